// Stand-in for the support library's AlertDialog (obfuscated name c) and its Builder (c.a):
// a plain android.app.AlertDialog built from the values the builder collects.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends android.app.AlertDialog {
    protected c(Context context) {
        super(context);
    }

    public static class a {
        private final Context context;
        private CharSequence message;
        private View view;
        private DialogInterface.OnClickListener positive;
        private DialogInterface.OnClickListener negative;
        private DialogInterface.OnCancelListener cancel;

        public a(Context context) {
            this.context = context;
        }

        /** A fixed setting that the callers ask for first; it changes nothing here. */
        public a a() {
            return this;
        }

        /** setView */
        public a a(View view) {
            this.view = view;
            return this;
        }

        /** setMessage */
        public a b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** setPositiveButton with the built-in label */
        public a a(DialogInterface.OnClickListener listener) {
            this.positive = listener;
            return this;
        }

        /** setNegativeButton with the built-in label */
        public a b(DialogInterface.OnClickListener listener) {
            this.negative = listener;
            return this;
        }

        /** setOnCancelListener */
        public a a(DialogInterface.OnCancelListener listener) {
            this.cancel = listener;
            return this;
        }

        /** create */
        public c b() {
            c dialog = new c(context);
            if (message != null) dialog.setMessage(message);
            if (view != null) dialog.setView(view);
            // Buttons always get the platform's OK and Cancel labels; the library's builder shows
            // the label its caller passes.
            if (positive != null) dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positive);
            if (negative != null) dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negative);
            dialog.setOnCancelListener(cancel);
            return dialog;
        }
    }
}
