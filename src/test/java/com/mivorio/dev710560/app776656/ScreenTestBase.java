package com.mivorio.dev710560.app776656;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.standin.StandInServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part for the playlist screens' tests: it brings up the services a screen binds to and
 * runs the service intents the screen starts, tells Robolectric's media shadows what a device would
 * read from the files, and serves the network tracks from the stand-in server on this machine.
 */
abstract class ScreenTestBase {
	static final String PACKAGE = "com.mivorio.dev710560.app776656";


	final String screen;
	Application app;
	HostServices host;
	ActivityController<? extends Activity> controller;
	Activity activity;
	StandInServer server;
	File media;

	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	ScreenTestBase(String screen) {
		this.screen = screen;
	}

	@Before
	public void startHost() throws Exception {
		app = RuntimeEnvironment.getApplication();
		HostMedia.install(app, screen);
		host = new HostServices(app);
		startServer();
	}

	/** Starts the stand-in server, serving a copy of its folder. */
	void startServer() throws Exception {
		media = temporaryFolder.newFolder("media");
		// Resolved against the working directory, so the tests must run from the project root.
		Path from = new File("stubs/com/mivorio/standin/media").toPath();
		try (Stream<Path> paths = Files.walk(from)) {
			// Files.walk yields a folder before its contents, so copying a folder creates it
			// before its files are copied in.
			for (Path path : (Iterable<Path>) paths::iterator) {
				// The root is skipped because media already exists, and copying onto it would
				// throw.
				if (!path.equals(from)) {
					Files.copy(path, media.toPath().resolve(from.relativize(path).toString()));
				}
			}
		}
		server = new StandInServer(media, StandInServer.PORT);
		server.start();
		HostMedia.serve(server.url(""), media);
	}

	@After
	public void stopHost() {
		if (controller != null) {
			// The screen is torn down before the host services and the server it uses are stopped.
			controller.pause().stop().destroy();
		}
		host.stop();
		stopServer();
	}
	// --- host ---------------------------------------------------------------------------------

	void openFromLauncher() {
		ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
		int position = -1;
		// There is no break, so the last match wins. With no match, position stays -1 and the
		// getItem call below fails.
		for (int i = 0; i < LauncherActivity.SECTIONS.length; i++) {
			if (LauncherActivity.SECTIONS[i].getSimpleName().equals(screen)) {
				position = i;
			}
		}
		ListView entries = launcher.get().getListView();
		// Checks that the entry clicked is this screen's before starting it.
		assertEquals(app.getString(titleRes()), entries.getAdapter().getItem(position));
		shadowOf(entries).performItemClick(position);
		Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
		controller = Robolectric.buildActivity(activityClass(), intent).setup();
		activity = controller.get();
		pump();
	}

	void pump() {
		host.pump();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		pump();
	}

	void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		pump();
	}

	ListView list() {
		ListView list = activity.findViewById(R.id.recycler);
		// The list is measured and laid out so it creates its child rows; before that, getChildAt
		// returns null. Rows beyond the 1600-pixel height are never created.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		return list;
	}

	View row(int index) {
		// Children are counted from the first visible row, not from the start of the list.
		return list().getChildAt(index - list().getFirstVisiblePosition());
	}

	String rowTitle(int index) {
		return ((TextView) row(index).findViewById(R.id.row_title)).getText().toString();
	}

	/** The first row of this kind. */
	int firstRow(AudioItem.Source source) {
		for (int i = 0; i < list().getCount(); i++) {
			if (item(i).source == source) {
				return i;
			}
		}
		throw new AssertionError("the screen has no " + source + " track");
	}

	AudioItem item(int index) {
		return (AudioItem) list().getAdapter().getItem(index);
	}

	/** The track-info entry (group 6) of the row's context menu. */
	void trackInfo(int index) {
		contextMenu(index, 6);
	}

	/** Selects the entry of this group in the row's context menu. */
	void contextMenu(int index, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(index).createContextMenu(menu);
		MenuItem entry = null;
		for (int i = 0; i < menu.size(); i++) {
			// If a group has several entries, the last one is chosen.
			if (menu.getItem(i).getGroupId() == group) {
				entry = menu.getItem(i);
			}
		}
		assertNotNull("no entry of group " + group, entry);
		activity.onContextItemSelected(entry);
	}

	void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/**
	 * Stops the stand-in server and puts at the stream's address a server whose status page is
	 * not in the 7.html form; it counts the fetches of that page.
	 */
	HttpServer badStatusServer(String streamUrl, AtomicInteger fetches) throws IOException {
		stopServer();
		// Same port as the stream, so the screen's stream URL now reaches this server. A backlog
		// of 0 means the system default.
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", new URL(streamUrl).getPort()), 0);
		other.createContext("/7.html", exchange -> {
			fetches.incrementAndGet();
			byte[] body = "<html><body>It works!</body></html>".getBytes(StandardCharsets.UTF_8);
			// The body length is known, so the response is sent with a fixed length.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		other.start();
		return other;
	}

	String get(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	String playlistFile(int index) {
		return item(index).url;
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	void assertShowsPause(boolean pause) {
		assertEquals(pause ? View.GONE : View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(pause ? View.VISIBLE : View.GONE, activity.findViewById(R.id.pause).getVisibility());
	}

	int drawableOf(int id) {
		return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	int tint(int id) {
		return ((PorterDuffColorFilter) ((ImageButton) activity.findViewById(id)).getColorFilter()).getColor();
	}

	Dialog waitForDialog(int viewId) {
		// Waits up to 200 rounds of 10 ms plus main-looper idling; asynchronous fetches finish off
		// the main thread.
		for (int i = 0; i < 200; i++) {
			idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null) {
				return dialog;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no dialog showed");
	}

	/**
	 * Cancels the info dialog. Robolectric's showDialog prepares a managed dialog only when it
	 * creates it, where a device prepares it on every show: the dialog is removed too, so that the
	 * next show creates and prepares it.
	 */
	void close(Dialog dialog) {
		dialog.cancel();
		idle();
		activity.removeDialog(2);
	}

	static String dialogText(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	String managerStatus() {
		SharedPreferences prefs = app.getSharedPreferences(PACKAGE + "." + screen + ".PlaylistManager", 0);
		// UNKNOWN is returned when the manager has never written a status.
		return prefs.getString("STATUS", "UNKNOWN");
	}

	String[] array(String suffix) {
		return app.getResources().getStringArray(
				app.getResources().getIdentifier(screen + "_" + suffix, "array", PACKAGE));
	}

	int titleRes() {
		return app.getResources().getIdentifier(screen + "_activity_title", "string", PACKAGE);
	}

	@SuppressWarnings("unchecked")
	Class<? extends Activity> activityClass() {
		try {
			// Each screen's activity class has the screen's simple name inside the package.
			return (Class<? extends Activity>) Class.forName(PACKAGE + "." + screen);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** A tag of a served file, as the device (HostMedia) reads it. */
	static String urlTag(String url, int key) throws IOException {
		try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
			retriever.setDataSource(url, new HashMap<>());
			return retriever.extractMetadata(key);
		}
	}

	/** A tag of an asset, as the device (HostMedia) reads it. */
	String tag(String path, int key) throws IOException {
		try (AssetFileDescriptor afd = app.getAssets().openFd(path);
				MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
			// An asset descriptor can point into a larger file, so its offset and length are
			// passed along.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return retriever.extractMetadata(key);
		}
	}
}
