/*
 * Key type that also exposes its underlying PKCS#11 key object.
 */
package com.teltemex.smartcard.types;

import com.teltemex.sdk.core.smartcard.types.SmartCardKey;

import iaik.pkcs.pkcs11.objects.Key;

public interface P11Key extends SmartCardKey, P11Object {
	public Key getP11Key();
}
