/*
 * Two Robolectric checks of small view helpers: AspectRatioImageView with adjust set to height
 * derives its height from its width and the image's ratio, and DelayedAnimationStarter sets its
 * animation on a view unless that view is GONE.
 */
package com.mivorio.dev710560.app776656;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.animation.AlphaAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	@Test
	public void aspectRatioImageViewMeasuresFromTheImageRatio() {
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
			Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "height").build());
		view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
			Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		// Width is fixed at 300 and the 200 by 100 bitmap has a 2:1 ratio, so the height becomes
		// 300 * 100 / 200 = 150, which is under the 1000 limit.
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void delayedAnimationStarterSkipsAGoneView() {
		View view = new View(RuntimeEnvironment.getApplication());
		AlphaAnimation animation = new AlphaAnimation(0, 1);
		view.setVisibility(View.GONE);
		new DelayedAnimationStarter(view, animation).run();
		assertNull(view.getAnimation());

		// INVISIBLE is not skipped, and assertSame checks that the very same animation object was
		// set.
		view.setVisibility(View.INVISIBLE);
		new DelayedAnimationStarter(view, animation).run();
		assertSame(animation, view.getAnimation());
	}
}
