/*
 * Sizes an image view so its box follows the drawable's intrinsic aspect ratio, with an optional
 * cap taken from a fraction of a chosen ancestor's size. The constructor reads a bit mask that
 * picks which dimension to derive, plus an ancestor id and two ratios. onMeasure first shrinks the
 * available content box by the ancestor cap. Depending on the mask, it then derives height from
 * width, derives width from height, or scales both to fit. The result goes to ImageView as exact
 * specs.
 */
package com.mivorio.dev710560.app776656;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean adjustHeight;
	private final boolean adjustWidth;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 of the mode value asks for a derived height and bit 2 for a derived width, so 3
		// sets both and 0 leaves ImageView's own measuring.
		adjustHeight = (a.getInt(0, 0) & 1) == 1;
		adjustWidth = (a.getInt(0, 0) & 2) == 2;
		// -1 means no ancestor cap; onMeasure checks for this value.
		parentId = a.getResourceId(2, -1);
		// Both ratios default to 1, and when both are 1 the ancestor search is skipped even if an
		// id is set.
		widthRatio = a.getFloat(3, 1f);
		heightRatio = a.getFloat(1, 1f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int wMode = MeasureSpec.getMode(widthMeasureSpec);
		final int hMode = MeasureSpec.getMode(heightMeasureSpec);

		final int wSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		final int hSpecSize = MeasureSpec.getSize(heightMeasureSpec);
	
		final int paddingHorizontal = getPaddingLeft() + getPaddingRight();
		final int paddingVertical = getPaddingTop() + getPaddingBottom();
		// The content box left inside the padding, which the ancestor cap below may reduce.
		double scaleWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
		double scaleHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;

		// Limit the available size by a ratio of the given ancestor's size
		if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent thisParent = getParent();
			// Walks up the parents to the first one with the matching id; a parent that is not a
			// View ends the search with no cap.
			while (thisParent != null) {
				if (thisParent instanceof View) {
					View thisView = (View) thisParent;
					if (thisView.getId() == parentId) {
						ViewGroup.LayoutParams lp = thisView.getLayoutParams();
						if (lp != null) {
							final double spw;
							// A positive layout width is a fixed size, while MATCH_PARENT and
							// WRAP_CONTENT are negative, so the ancestor's last measured width is
							// used instead; width 400, ratio 0.5 and padding 20 give 180.
							if (lp.width > 0)
								spw = (lp.width * this.widthRatio) - paddingHorizontal;
							else
								spw = (thisView.getMeasuredWidth() * this.widthRatio) - paddingHorizontal;
							final double sph;
							if (lp.height > 0)
								sph = (lp.height * this.heightRatio) - paddingVertical;
							else
								sph = (thisView.getMeasuredHeight() * this.heightRatio) - paddingVertical;
							
							// Only a positive cap that is smaller than the current size applies,
							// so the cap can shrink the box but never grow it.
							if (sph > 0 && scaleHeight > sph) {
								scaleHeight = sph;
							}
							if (spw > 0 && scaleWidth > spw) {
								scaleWidth = spw;
							}
						}
						break;
					}
					thisParent = thisView.getParent();
				}
				else
					break;
			}
		}
		
		Drawable d = getDrawable();

		if (d == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else if (adjustHeight && adjustWidth) {
			double imgWidth = d.getIntrinsicWidth();
			double imgHeight = d.getIntrinsicHeight();
			// Drawables without an intrinsic size report non-positive values, and for those the
			// default measuring is kept.
			if (imgWidth > 0 && imgHeight > 0) {
				double scaleFactorW = Math.abs(scaleWidth / imgWidth);
				double scaleFactorH = Math.abs(scaleHeight / imgHeight);
				// The smaller factor fits the image inside both bounds. For a 200x100 image in
				// 300x300, the factors are 1.5 and 3, so the result is 300x150.
				// A dimension with an unspecified mode gives no bound, so only the other factor is used.
				double scaleFactorMin = hMode == MeasureSpec.UNSPECIFIED ? scaleFactorW
						: wMode == MeasureSpec.UNSPECIFIED ? scaleFactorH
						: Math.min(scaleFactorW, scaleFactorH);
				// Adding 0.5 before truncation rounds to the nearest pixel, and padding is added
				// back so the exact spec covers the whole view.
				final int reqWidth = (int)(imgWidth * scaleFactorMin + 0.5);
				final int reqHeight = (int)(imgHeight * scaleFactorMin + 0.5);

				super.onMeasure(
							MeasureSpec.makeMeasureSpec(reqWidth + paddingHorizontal, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(reqHeight + paddingVertical, MeasureSpec.EXACTLY));
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else if (adjustHeight) {
			double imgWidth = d.getIntrinsicWidth();
			if (imgWidth > 0) {
				// Height follows width: a 200x100 image with 300 available width gives 150 plus
				// vertical padding, while the width spec passes through unchanged.
				int reqHeight = (int)((scaleWidth * d.getIntrinsicHeight() / imgWidth) + 0.5);
				super.onMeasure(
					widthMeasureSpec,
					MeasureSpec.makeMeasureSpec(reqHeight + paddingVertical, MeasureSpec.EXACTLY));
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else if (adjustWidth) {
			double imgHeight = d.getIntrinsicHeight();
			if (imgHeight > 0) {
				// Width follows height: a 200x100 image with 50 available height gives 100 plus
				// horizontal padding.
				int reqWidth = (int)((scaleHeight * d.getIntrinsicWidth() / imgHeight) + 0.5);
				super.onMeasure(
					MeasureSpec.makeMeasureSpec(reqWidth + paddingHorizontal, MeasureSpec.EXACTLY),
					heightMeasureSpec);
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
