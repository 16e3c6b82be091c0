/*
 * Wraps a PKCS#11 secret key from a token. Only the ID and the cached size carry data;
 * getAlgorithm, getEncoded and getFormat return null.
 */
package com.teltemex.smartcard.types;

import com.teltemex.sdk.core.smartcard.types.SmartCardSecretKey;

import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.DES3SecretKey;
import iaik.pkcs.pkcs11.objects.DESSecretKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.SecretKey;

public class P11SecretKey implements SmartCardSecretKey, P11Key {
	private SecretKey _p11SecretKey = null;
	private int _keySizeBits = 0;

	public P11SecretKey(SecretKey p11SecretKey) {
		this._p11SecretKey = p11SecretKey;

		// DES counts its 8 key bytes as 64 bits and triple DES its 24 bytes as 192, parity bits
		// included. Other key types stay at 0 unless the two-argument constructor supplies a size.
		if (p11SecretKey instanceof DESSecretKey) {
			_keySizeBits = 64;
		} else if (p11SecretKey instanceof DES3SecretKey) {
			_keySizeBits = 192;
		}
	}

	public P11SecretKey(SecretKey p11SecretKey, int keySizeBits) {
		this._p11SecretKey = p11SecretKey;
		this._keySizeBits = keySizeBits;
	}

	public SecretKey getP11SecretKey() {
		return _p11SecretKey;
	}

	@Override
	public int getKeySizeBits() {
		return _keySizeBits;
	}

	@Override
	public String getID() {
		Attribute attribute = _p11SecretKey.getAttribute(Attribute.ID);
		return P11Algorithm.getStringFromIDAttribute(attribute);
	}

	@Override
	public String getAlgorithm() {
		return null;
	}

	@Override
	public byte[] getEncoded() {
		return null;
	}

	@Override
	public String getFormat() {
		return null;
	}

	@Override
	public Key getP11Key() {
		return _p11SecretKey;
	}

	@Override
	public iaik.pkcs.pkcs11.objects.Object getP11Object() {
		return _p11SecretKey;
	}
}
