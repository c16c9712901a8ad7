package com.ralreria.Naff;

/**
 * How AudioService plays a playlist; the screens send 0 (STREAM) as com.ralreria.Naff.extra.PLAYER_TYPE.
 */
public enum PlayerType
{
	STREAM
}
