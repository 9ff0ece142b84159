/*
 * Drives LauncherActivity's list through Robolectric and checks what each entry starts: the web
 * screen, the store's market intent, its browser fallback and failure toast, and the analytics
 * events logged per screen. The store setting and recorded events are static, so each test resets
 * them before a fresh launcher is built.
 */
package com.mivorio.dev710560.app776656;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
	private LauncherActivity launcher;

	@Before
	public void startLauncher() {
		// Ending any session and clearing the static event list first means events.get(0) in a
		// test is the launch event this setup logs.
		com.flurry.android.FlurryAgent.endSession();
		com.flurry.android.FlurryAgent.events.clear();
		MarketLinks.store = "play";
		launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
	}

	/**
	 * Returns the position of the list entry whose item equals the string of titleRes; the
	 * AssertionError names the missing title, so a renamed entry fails clearly.
	 */
	private int entry(int titleRes) {
		ListView list = launcher.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (launcher.getString(titleRes).equals(list.getItemAtPosition(i))) {
				return i;
			}
		}
		throw new AssertionError("no entry " + launcher.getString(titleRes));
	}

	@Test
	public void tappingTheWebEntryOpensTheWebScreen() {
		shadowOf(launcher.getListView()).performItemClick(entry(R.string.Website493964_activity_title));

		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Website493964.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void theStoreEntrySendsTheMarketIntent() {
		shadowOf(launcher.getListView()).performItemClick(entry(R.string.Market240272_title));

		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("market://details?id=com.mivorio.dev710560.app776656", started.getDataString());
	}

	@Test
	public void theStoreLinkFallsBackToTheBrowserWhenNoStoreAppTakesIt() {
		shadowOf(launcher.getApplication()).checkActivities(true);
		Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.mivorio.dev710560.app776656");
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(launcher.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);

		new Market240272().runIntent(launcher);
		assertEquals(web, shadowOf(launcher).getNextStartedActivity().getData());

		// Once the browser is removed neither address resolves, and runIntent shows the failure
		// toast instead of starting anything.
		shadowOf(launcher.getPackageManager()).removeResolveInfosForIntent(new Intent(Intent.ACTION_VIEW, web), "browser");
		new Market240272().runIntent(launcher);
		assertEquals(launcher.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theAmazonStoreNeedsAnAsinInTheLink() {
		MarketLinks.store = "amazon";
		new Market240272().runIntent(launcher);
		assertEquals(launcher.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPageViewIsLoggedOnlyWhileASessionIsActive() {
		// Index 0 is the launch event from setup and index 1 the page view of the web screen;
		// after the session ends, a second web screen adds nothing, so the size stays 2.
		assertTrue(com.flurry.android.FlurryAgent.events.get(0).startsWith("app_launch"));
		Robolectric.buildActivity(Website493964.class).setup();
		assertTrue(com.flurry.android.FlurryAgent.events.get(1).contains("activity_type=Website"));

		Analytics.endSession();
		Robolectric.buildActivity(Website493964.class).setup();
		assertEquals(2, com.flurry.android.FlurryAgent.events.size());
	}
}
