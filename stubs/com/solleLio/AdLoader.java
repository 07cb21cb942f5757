package com.solleLio;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: it loads nothing and leaves the ad container empty.
 */
public final class AdLoader
{
	public static void loadAd(Activity activity, LinearLayout adLayout)
	{
	}

	public static void refresh()
	{
	}
}
