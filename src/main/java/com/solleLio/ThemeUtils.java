package com.solleLio;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups for the toolbar colours of the music control bar.
 */
public final class ThemeUtils
{
	/**
	 * The style or theme resource an attribute of the context's theme points to, or 0.
	 */
	public static int resolveThemeResource(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context themedContext(Context context, int themeRes)
	{
		return new ContextThemeWrapper(context, themeRes);
	}

	public static int primaryTextColor(Context themed)
	{
		return getAttrColor(themed, android.R.attr.textColorPrimary);
	}

	public static int secondaryTextColor(Context themed, int fallback)
	{
		return attrColor(themed, android.R.attr.textColorSecondary, fallback);
	}

	/**
	 * The colour of a theme attribute, 0 when it does not resolve.
	 */
	public static int getAttrColor(Context context, int attr)
	{
		return attrColor(context, attr, 0);
	}

	private static int attrColor(Context context, int attr, int fallback)
	{
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		int color = a.getColor(0, fallback);
		a.recycle();
		return color;
	}
}
