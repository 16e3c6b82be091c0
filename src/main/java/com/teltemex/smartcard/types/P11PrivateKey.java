/*
 * Wraps a PKCS#11 private key from a token for the SDK's smart-card key interfaces. The key size
 * is worked out once in the constructor, or supplied, and then cached. ID, algorithm name, signing
 * algorithm and origin are read from the wrapped object on each call. Only ECDSA and RSA keys are
 * recognised: for other types the size stays 0, getAlgorithm returns an empty string and
 * getSigningAlgorithm returns null. getEncoded and getFormat return null.
 */
package com.teltemex.smartcard.types;

import com.teltemex.sdk.core.smartcard.types.SmartCardPrivateKey;
import com.teltemex.sdk.core.types.Algorithm;
import com.teltemex.sdk.core.types.AlgorithmType;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.ECDSAPrivateKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;

public class P11PrivateKey implements SmartCardPrivateKey, P11Key {
	private PrivateKey _p11PrivateKey = null;
	/**
	 * Cached size in bits; 0 when the key type is not recognised and no size was given.
	 */
	private int _keySizeBits = 0;

	/**
	 * Construct P11PrivateKey. The key size is determined using "modulus" or "eliptic curve parameters"
	 * attributes.
	 * @param p11PrivateKey the <code>PrivateKey</code> object.
	 */
	public P11PrivateKey(PrivateKey p11PrivateKey) {
		this._p11PrivateKey = p11PrivateKey;

		if (p11PrivateKey instanceof ECDSAPrivateKey) {
			ByteArrayAttribute OID = (ByteArrayAttribute) p11PrivateKey.getAttribute(Attribute.EC_PARAMS);
			// EC keys take their size from the curve parameters, mapped to bits by P11Algorithm.
			_keySizeBits = P11Algorithm.getBitsValueFromOID(OID.getByteArrayValue());
		} else if (p11PrivateKey instanceof RSAPrivateKey) {
			ByteArrayAttribute attribute = (ByteArrayAttribute) p11PrivateKey.getAttribute(Attribute.MODULUS);
			// RSA size is the modulus byte length times 8, so a 256-byte modulus gives 2048 bits.
			_keySizeBits = attribute.getByteArrayValue().length * 8;
		}
	}

	/**
	 * Construct P11PrivateKey
	 * @param p11PrivateKey the <code>PrivateKey</code> object.
	 * @param keySizeBits the key size in bit
	 */
	public P11PrivateKey(PrivateKey p11PrivateKey, int keySizeBits) {
		this._p11PrivateKey = p11PrivateKey;
		this._keySizeBits = keySizeBits;
	}

	public PrivateKey getP11PrivateKey() {
		return _p11PrivateKey;
	}

	@Override
	public int getKeySizeBits() {
		return _keySizeBits;
	}

	@Override
	public String getID() {
		Attribute attribute = _p11PrivateKey.getAttribute(Attribute.ID);
		return P11Algorithm.getStringFromIDAttribute(attribute);
	}

	@Override
	public String getAlgorithm() {
		String retVal = "";
		if (_p11PrivateKey instanceof ECDSAPrivateKey) {
			retVal = "ECDSA Private Key";
		} else if (_p11PrivateKey instanceof RSAPrivateKey) {
			retVal = "RSA Private Key";
		}

		return retVal;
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
		return _p11PrivateKey;
	}

	@Override
	public iaik.pkcs.pkcs11.objects.Object getP11Object() {
		return _p11PrivateKey;
	}

	@Override
	public Algorithm getSigningAlgorithm() {
		P11Algorithm algorithm = null;
		// Mechanism and size range are fixed values built locally per key type, not queried from
		// the token's mechanism list.
		if (_p11PrivateKey instanceof ECDSAPrivateKey) {
			// ECDSA supports key sizes from 160 to 384
			Mechanism mech = new Mechanism(4162);
			MechanismInfo info = new MechanismInfo();
			info.setMinKeySize(160);
			info.setMaxKeySize(384);
			info.setSign(true);

			algorithm = new P11Algorithm(mech, info, AlgorithmType.ALGO_TYPE_SIGNATURE);
		} else if (_p11PrivateKey instanceof RSAPrivateKey) {
			// RSA supports key sizes from 512 to 2048
			Mechanism mech = new Mechanism(6);
			MechanismInfo info = new MechanismInfo();
			info.setMinKeySize(512);
			info.setMaxKeySize(2048);
			info.setSign(true);

			algorithm = new P11Algorithm(mech, info, AlgorithmType.ALGO_TYPE_SIGNATURE);
		}

		return algorithm;
	}

	@Override
	public boolean isGeneratedOnCard() {
		// LOCAL is the PKCS#11 flag a token sets on keys it generated itself; isImported is just
		// its negation.
		return _p11PrivateKey.getLocal().getBooleanValue();
	}

	@Override
	public boolean isImported() {
		return (!_p11PrivateKey.getLocal().getBooleanValue());
	}
}
