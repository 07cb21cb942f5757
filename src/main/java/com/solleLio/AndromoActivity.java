package com.solleLio;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the audio screens. onCreate sets the content view through the setContentView() hook,
 * installs the toolbar of that layout as the action bar and closes the screen when its parent is
 * not reachable. Once the subclass has built its views the toolbar colours are handed to
 * onToolbarSwatchReady, and a little later onDelayedAdLoad is called.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	private final Handler handler = new Handler();
	private final Runnable delayedAdLoad = new Runnable()
	{
		@Override
		public void run()
		{
			onDelayedAdLoad();
		}
	};

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract void setContentView();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isToolbarEnabled();

	/**
	 * backgroundColor is for the music control bar, textColor for its icons and text. -1 means
	 * none for either.
	 */
	protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		if(isToolbarEnabled())
		{
			setSupportActionBar(findViewById(R.id.toolbar));
		}
		if(!isParentReachable())
		{
			finish();
		}
		handler.postDelayed(delayedAdLoad, 3000);
	}

	/**
	 * Runs after the subclass onCreate, when the music controls are inflated.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0)
		{
			onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary),
					ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, toolbarTheme)));
		}
		else
		{
			onToolbarSwatchReady(-1, -1);
		}
	}

	@Override
	protected void onDestroy()
	{
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	protected void setToolbarTitle(int stringResId)
	{
		// Shown by the support action bar, which is the toolbar when one is installed.
		setTitle(stringResId);
	}

	public void onDelayedAdLoad()
	{
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag)
	{
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * A parent is reachable when every parent screen class the activity names exists.
	 */
	public static class ParentChecker
	{
		public boolean check(AndromoActivity activity, String parentKey)
		{
			for(String className : activity.getParentClassNamesArray())
			{
				try
				{
					Class.forName(className);
				}
				catch(ClassNotFoundException e)
				{
					return false;
				}
			}
			return true;
		}
	}
}
