package com.mivorio.dev710560.app776656;

/** When an interstitial's pending action runs, relative to the ad. */
public final class InterstitialState {
	/**
	 * Distinct values, compared as plain ints.
	 */
	public static final int RUN_BEFORE_AD = 0;
	public static final int RUN_AFTER_SHOW = 1;
	public static final int RUN_ON_FAILURE = 2;
	public static final int RUN_AFTER_AD = 3;
}
