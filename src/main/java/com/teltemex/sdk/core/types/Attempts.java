package com.teltemex.sdk.core.types;

/**
 * Number of remaining attempts to enter the correct PIN for the specified user
 */
public enum Attempts {
	/**
	 * User's PIN is locked
	 */
	LOCKED,
	/**
	 * User's PIN can be verified for the last time and must be correct in order
	 * to avoid blocking
	 */
	LAST_TRY,
	/**
	 * User's PIN must be verified at least twice to invoke blocking
	 */
	AT_LEAST_2,
}
