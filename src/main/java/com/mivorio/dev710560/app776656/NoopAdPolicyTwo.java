package com.mivorio.dev710560.app776656;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * This class represents a no-op ad policy that causes no ads to be displayed.
 * 
 */
public final class NoopAdPolicyTwo extends AdPolicyBase {

	@Override
	public boolean insertAd(Activity activity, ViewGroup adSection,
			int placePriority) {
		// Always false, so callers never get an ad inserted into the section.
		return false;
	}

	@Override
	protected int getAdType() {
		return 0;
	}

	@Override
	protected boolean isActive() {
		// Never active, so this policy takes no part in ad placement.
		return false;
	}

	@Override
	protected boolean isViewEligible(Activity activity, View sibling) {
		return false;
	}

}
