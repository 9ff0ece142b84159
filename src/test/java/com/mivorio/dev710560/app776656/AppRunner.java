package com.mivorio.dev710560.app776656;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivorio.standin.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: starts the app as Android would, with Robolectric as the host. It prints the texts
 * the launcher's window shows and saves a PNG of it; with -Dentry=TITLE it taps that entry and
 * does the same for the screen it opens. Run: mvn -q test -Dtest=AppRunner [-Dentry=Website]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

	@Test
	public void run() throws Exception {
		// The host's part: media a device would read from the app's assets, and the system's
		// running of the services the screens bind to and start.
		Application app = RuntimeEnvironment.getApplication();
		// Only asset folders whose names start with "Audio" are installed as media.
		HostMedia.install(app, java.util.Arrays.stream(app.getAssets().list(""))
			.filter(folder -> folder.startsWith("Audio")).toArray(String[]::new));
		HostServices host = new HostServices(app);
		// The network the playlists reach: the stand-in server on this machine, unless one runs already.
		File media = new File("stubs/com/mivorio/standin/media");
		// A BindException means the port is taken; the server already there is used, and it must
		// serve the same media.
		try {
			new StandInServer(media, StandInServer.PORT).start();
		} catch (BindException e) {
			System.out.println("stand-in server: using the one on port " + StandInServer.PORT);
		}
		HostMedia.serve("http://127.0.0.1:" + StandInServer.PORT, media);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setClassName("com.mivorio.dev710560.app776656", LauncherActivity.class.getName());
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
		show(launcher, "target/launcher.png");

		// Without -Dentry only the launcher is shown.
		String entry = System.getProperty("entry", "");
		if (entry.isEmpty()) {
			return;
		}
		ListView list = launcher.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			// The entry must equal the list item exactly, case included.
			if (entry.equals(list.getItemAtPosition(i))) {
				shadowOf(list).performItemClick(i);
				Intent next = shadowOf(launcher).getNextStartedActivity();
				// An intent without a component is for another app, which Robolectric doesn't
				// start.
				if (next == null || next.getComponent() == null) {
					System.out.println("started outside the app: " + next);
					return;
				}
				Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				Activity opened = Robolectric.buildActivity(screen, next).setup().get();
				// Lets the host run the services the new screen binds to or starts before it is
				// drawn.
				host.pump();
				show(opened, "target/screen.png");
				// Only the first entry with that title is opened.
				return;
			}
		}
		System.out.println("no entry named " + entry);
	}

	private static void show(Activity activity, String png) throws Exception {
		// Runs pending layout and posted work, so texts and size are final.
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
		printTexts(root);
		// createBitmap throws on a zero width or height, so the window must have been laid out.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: " + png);
	}

	private static void printTexts(View view) {
		// A view that isn't VISIBLE is skipped together with its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof WebView) {
			// A WebView's page isn't text in the view tree; its last loaded URL is printed
			// instead.
			System.out.println("  [page " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
