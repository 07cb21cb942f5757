package com.solleLio;

/**
 * How AudioService plays; sent as the ordinal in the PLAYER_TYPE extras (0 = STREAM).
 */
public enum PlayerType {
	STREAM
}
