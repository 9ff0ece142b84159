// Stand-in for the support library's MenuItemCompat (obfuscated name g): hands on to MenuItem.
package android.support.v4.view;

import android.view.MenuItem;

public class g {
    /** collapseActionView */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    /** expandActionView */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
