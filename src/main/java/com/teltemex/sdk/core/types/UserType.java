package com.teltemex.sdk.core.types;

/**
 * Specifies the type of user when using user authentication
 */
public enum UserType {
	/**
	 * Ordinary user
	 */
	USER_TYPE_USER,
	/**
	 * Smartcard administrator
	 */
	USER_TYPE_ADMIN
}
