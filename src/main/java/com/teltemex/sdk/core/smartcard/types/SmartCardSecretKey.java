package com.teltemex.sdk.core.smartcard.types;

import javax.crypto.SecretKey;

/**
 * This interface defines all functions needed for a SmartCardSecretKey.<br>
 */
public interface SmartCardSecretKey extends SmartCardKey, SecretKey
{
}
