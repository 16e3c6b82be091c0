package com.teltemex.sdk.core.smartcard.types;

import java.security.Key;

/**
 * This interface defines all functions needed for a SmartCardKey.<br>
 */
public interface SmartCardKey extends SmartCardObject, Key
{
	/**
	 * This function specifies the size of this key in bit.<br>
	 * 
	 * @return size in bit
	 */
	public int getKeySizeBits();
}
