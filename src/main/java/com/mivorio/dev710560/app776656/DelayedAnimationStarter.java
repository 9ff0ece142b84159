package com.mivorio.dev710560.app776656;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * Runnable that starts an animation on a view if the view is still around
 * and not gone.
 */
final class DelayedAnimationStarter implements Runnable {
	/**
	 * The view to animate.
	 */
	private final WeakReference<View> viewRef;

	/**
	 * The animation to render.
	 */
	private final Animation animation;

	/**
	 * @param view
	 *            The view to animate.
	 * @param animation
	 *            The animation to render.
	 */
	public DelayedAnimationStarter(View view, Animation animation) {
		super();
		// Held weakly so a pending run does not keep the view alive after it is discarded.
		this.viewRef = new WeakReference<View>(view);
		this.animation = animation;
	}

	/**
	 * Start the animation.
	 */
	@Override
	public void run() {
		View view = viewRef.get();
		Animation animation = this.animation;
		// The view may have been collected before the delayed run; then nothing happens.
		if (view != null && animation != null) {
			// Invisible views still animate; only gone views are skipped.
			if (view.getVisibility() != View.GONE) {
				view.startAnimation(animation);
			}
		}
	}

}
