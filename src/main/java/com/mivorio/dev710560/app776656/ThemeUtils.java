package com.mivorio.dev710560.app776656;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the theme, e.g. the toolbar overlay that tints the music
 * controls.
 */
public final class ThemeUtils {
	/** The colour a theme attribute holds, 0 when the theme has none. */
	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed to the final value.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
	}

	/** The resource a theme attribute points to, 0 when the theme has none. */
	public static int resolveThemeResource(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context getThemedContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The theme's primary text colour, used for active icons. */
	public static int getPrimaryColor(Context context) {
		// Falls back to 0xDFFFFFFF when the theme has no such colour.
		return getColor(context, android.R.attr.textColorPrimary, 0xDFFFFFFF);
	}

	/** The active colour at the opacity of the theme's secondary text, used for inactive icons. */
	public static int getSecondaryColor(Context context, int activeColor) {
		int secondary = getColor(context, android.R.attr.textColorSecondary, activeColor);
		// Secondary alpha with active RGB: active 0xFF2196F3 with secondary alpha 0x8A gives
		// 0x8A2196F3.
		return (Color.alpha(secondary) << 24) | (activeColor & 0x00FFFFFF);
	}

	private static int getColor(Context context, int attr, int defaultColor) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		int color = a.getColor(0, defaultColor);
		// Recycled after reading; the array must not be used afterwards.
		a.recycle();
		return color;
	}
}
