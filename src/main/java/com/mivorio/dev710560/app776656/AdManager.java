package com.mivorio.dev710560.app776656;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Offers a screen's ad section to each ad policy in turn; the app's policies are all no-ops, so
 * no ad is shown.
 */
public final class AdManager {
	/**
	 * A policy's position in this array is the priority it receives, so reordering the entries
	 * changes which policy is offered the section first.
	 */
	private static final AdPolicyBase[] POLICIES = {
		new NoopAdPolicyOne(), new NoopAdPolicyTwo(), new NoopAdPolicyThree(), new NoopAdPolicyFour()
	};

	public static void setupAds(Activity activity, LinearLayout adSection, AdSettings.Type type) {
		for (int priority = 0; priority < POLICIES.length; priority++) {
			// The first policy that inserts an ad ends the loop, so at most one banner is tracked
			// per call, and none when every policy declines.
			if (POLICIES[priority].insertAd(activity, adSection, priority)) {
				Analytics.trackBannerAd();
				return;
			}
		}
	}

	/** A playlist screen's banner goes in its content ad section. */
	public static void showBanner(Activity activity, LinearLayout adSection) {
		setupAds(activity, adSection, AdSettings.Type.DEFAULT);
	}

	/** Called when a screen comes back; no policy shows a banner that could need refreshing. */
	public static void refresh() {
	}

	/** Called when an interstitial is done; no policy shows one, so nothing waits for it. */
	public static void onInterstitialFinished() {
	}
}
