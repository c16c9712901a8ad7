package com.ralreria.Naff;

/**
 * How AudioService plays a playlist. Its ordinal is the value of the
 * com.ralreria.Naff.extra.PLAYER_TYPE extra (0 = STREAM).
 */
public enum PlayerType
{
	STREAM
}
