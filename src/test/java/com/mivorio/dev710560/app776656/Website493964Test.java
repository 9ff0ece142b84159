package com.mivorio.dev710560.app776656;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class Website493964Test {

	@Test
	public void loadsItsContentRefreshesAndGoesBackAPageBeforeLeaving() {
		Website493964 activity = Robolectric.buildActivity(Website493964.class).setup().get();
		WebView webView = activity.findViewById(R.id.webView1);
		assertEquals("file:///android_asset/Website493964/index.html", shadowOf(webView).getLastLoadedUrl());
		assertEquals(activity.getString(R.string.Website493964_activity_title), activity.getActionBar().getTitle());

		// The refresh item reloads the page once.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		assertEquals(1, shadowOf(webView).getReloadInvocations());

		// The page engine's part: the start page and a followed link enter the history.
		shadowOf(webView).pushEntryToHistory("file:///android_asset/Website493964/index.html");
		// With two entries there is a page to go back to, so the back key goes back in the view
		// and the activity stays open.
		shadowOf(webView).pushEntryToHistory("file:///android_asset/Website493964/about.html");
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(activity.isFinishing());

		// Back on the start page, a second back key adds no goBack call, and onBackPressed then
		// finishes the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void upLeadsToTheLauncher() {
		Website493964 activity = Robolectric.buildActivity(Website493964.class).setup().get();
		// Up is handled, starts LauncherActivity and finishes this screen.
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertEquals(LauncherActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void anAppLinkOpensTheScreenItNames() {
		Website493964 activity = Robolectric.buildActivity(Website493964.class).setup().get();
		// The link's host names the screen and its path becomes the NAVIGATION_PAGE extra, while a
		// host that names no screen is refused with false.
		assertTrue(MarketLinks.handleLink(activity, android.net.Uri.parse("mivorio://Website493964/about.html")));
		assertEquals("/about.html", shadowOf(activity).getNextStartedActivity().getStringExtra("com.mivorio.dev710560.app776656.NAVIGATION_PAGE"));
		assertFalse(MarketLinks.handleLink(activity, android.net.Uri.parse("mivorio://NoSuchScreen/")));
	}
}
