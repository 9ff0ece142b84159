package com.mivorio.dev710560.app776656;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A way of placing ads into a screen's ad section.
 */
public abstract class AdPolicyBase {

	/** Places an ad into the section; true when one was inserted. */
	public abstract boolean insertAd(Activity activity, ViewGroup adSection, int placePriority);

	/**
	 * setupAds calls only insertAd; these three hooks are for subclasses to use while deciding
	 * whether to insert.
	 */
	protected abstract int getAdType();

	protected abstract boolean isActive();

	protected abstract boolean isViewEligible(Activity activity, View sibling);
}
