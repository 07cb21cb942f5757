package com.solleLio;

import android.widget.Toast;

final class Audio605302$19
	implements Runnable
{
	final Audio605302 this$0;
	
	Audio605302$19(Audio605302 audio605302)
	{
		this.this$0 = audio605302;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// The 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
