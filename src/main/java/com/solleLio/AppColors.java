package com.solleLio;

import android.content.Context;

/**
 * App-wide values the screens fall back on.
 */
public final class AppColors
{
	/**
	 * The primary colour of the app theme.
	 */
	public static int getDefaultColor(Context context)
	{
		return ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
	}

	/**
	 * The application label, for share texts with nothing else to name.
	 */
	public static String getAppName(Context context, int themeColor)
	{
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
