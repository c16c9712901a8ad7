package com.ralreria.Naff;

import android.content.Context;

public final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	/**
	 * The app has a single player type, so every screen plays through the streaming player.
	 */
	public static PlayerType getPlayerType(Context context)
	{
		return PlayerType.STREAM;
	}
}
