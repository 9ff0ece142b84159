package com.mivorio.dev710560.app776656;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Handles the initialization, loading, and showing of an interstitial ad.
 */
public abstract class InterstitialHelperBase {
    /**
     * Not read by any code in this class.
     */
    boolean enabled = true;
    private Runnable pendingAction;

    /** Whether the InterstitialHelperBase should wait for the {@link AudioService} to pause. */
    static boolean awaitingPause;
    /** Current audio item provided by {@link AudioService}. Before the first state change broadcast this will be null. */
    static AudioItem currentItem;
    /**
     * Not read by any code in this class.
     */
    static boolean active;
    /** The application context. */
    static Context appContext;
    /** Receiver for the service state change broadcast intent. */
    private static AudioServiceReceiver audioReceiver;

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent != null && "com.mivorio.dev710560.app776656.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                final String stateName = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.STATE");
                // valueOf throws on a null or unknown STATE extra, and the exception escapes
                // onReceive.
                final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                //noinspection EnumSwitchStatementWhichMissesCases (intentional)
                switch (newState) {
                    case Paused:
                        // Only the first Paused broadcast after awaitingPause is set is captured;
                        // later pauses leave currentItem unchanged.
                        if (awaitingPause) {
                            currentItem = intent.getParcelableExtra("com.mivorio.dev710560.app776656.extra.CURRENT_ITEM");
                            awaitingPause = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Guarded by the static receiver, so repeated calls register it only once per process.
     */
    static void registerReceiver(Context appContext) {
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app776656.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            appContext.registerReceiver(audioReceiver, filter);
        }
    }

    static void unregisterReceiver(Context appContext) {
        if (audioReceiver != null) {
            try {
                appContext.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            // Cleared even when unregistering failed, so a later registerReceiver registers a new
            // receiver.
            audioReceiver = null;
        }
    }

    protected abstract int getState();

    protected abstract boolean canShow(Activity activity);

    /**
     * Invokes the specified runnable before or after the interstitial is shown, depending on the ad configuration.
     *
     * @param activity The current activity.
     * @param runnable The runnable.
     */
    public final boolean show(Activity activity, Runnable runnable) {
        // Replaces any action still pending from an earlier show, which is then never run.
        pendingAction = runnable;
        if (getState() == InterstitialState.RUN_BEFORE_AD) {
            runPendingAction();
            AdManager.onInterstitialFinished();
        }
        boolean initializedAndRequestedLoad = showAd(activity);
        // If no load was started, the action runs now so the caller is never left waiting.
        // runPendingAction clears the action, so a RUN_BEFORE_AD action is not run twice.
        if (!initializedAndRequestedLoad || getState() == InterstitialState.RUN_AFTER_SHOW) {
            runPendingAction();
            AdManager.onInterstitialFinished();
        }
        return initializedAndRequestedLoad;
    }

    /**
     * Whether an ad is loaded and ready to show.
     *
     * @return <code>true</code> if the ad is loaded, otherwise <code>false</code>.
     */
    protected abstract boolean isLoaded();

    /**
     * Shows the interstitial ad.
     *
     * @param activity The current activity.
     * @return <code>true</code> if a request to load the ad was initiated, otherwise <code>false</code>.
     */
    protected abstract boolean showAd(Activity activity);

    /**
     * Begins loading the ad, if it is not already loaded.
     */
    protected abstract void load();

    protected void onDismissed() {
    }

    /**
     * RUN_AFTER_AD also runs on failure, since no close event will follow a failed ad.
     */
    protected final void onFailed() {
        if (getState() == InterstitialState.RUN_ON_FAILURE || getState() == InterstitialState.RUN_AFTER_AD) {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    protected final void onClosed() {
        if (getState() == InterstitialState.RUN_AFTER_AD) {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            // Cleared after run, so a runnable that throws stays pending and may run again.
            pendingAction = null;
        }
    }
}
