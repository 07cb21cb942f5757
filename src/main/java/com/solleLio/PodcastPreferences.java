package com.solleLio;

import android.content.Context;

public final class PodcastPreferences {
	private PodcastPreferences() {}

	/**
	 * STREAM is the only player type there is.
	 */
	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
