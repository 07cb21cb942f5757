package com.solleLio;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start and stop.
 */
public class BlinkTimer
{
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable()
	{
		@Override
		public void run()
		{
			tick.run();
			handler.postDelayed(this, 500);
		}
	};

	public BlinkTimer(Runnable tick)
	{
		this.tick = tick;
	}

	public void start()
	{
		if(!running)
		{
			running = true;
			handler.postDelayed(loop, 500);
		}
	}

	public void stop()
	{
		running = false;
		handler.removeCallbacks(loop);
	}
}
