/*
 * Wraps a PKCS#11 public key from a token and rebuilds standard DER structures from its
 * attributes. For RSA, the modulus and public exponent become a SubjectPublicKeyInfo-style
 * SEQUENCE of an algorithm identifier and a BIT STRING. For ECDSA, EC_PARAMS supplies the curve
 * OID and EC_POINT supplies the BIT STRING contents. getPublicKeyBitString returns only the BIT
 * STRING part of that layout, so the two builders must stay in step. The cached key size drives
 * getDummySignature, which builds zero-filled placeholder signatures shaped for the key type.
 * getDummySigningAlgorithm names the matching mechanism. Keys that are neither RSA nor ECDSA get
 * null from these methods.
 */
package com.teltemex.smartcard.types;

import com.teltemex.ASN1.ASN1Bitstring;
import com.teltemex.ASN1.ASN1Integer;
import com.teltemex.ASN1.ASN1Null;
import com.teltemex.ASN1.ASN1ObjectIdentifier;
import com.teltemex.ASN1.ASN1OctetString;
import com.teltemex.ASN1.ASN1Sequence;
import com.teltemex.sdk.core.smartcard.types.SmartCardPublicKey;
import com.teltemex.sdk.core.types.Algorithm;
import com.teltemex.sdk.core.types.AlgorithmType;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.ECDSAPublicKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.LongAttribute;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;

import java.util.Vector;

public class P11PublicKey implements SmartCardPublicKey, P11Key {
	private PublicKey _p11PublicKey = null;
	/**
	 * Cached size in bits. It stays 0 for an RSA key whose MODULUS_BITS attribute is absent, and a
	 * 0 size leaves the dummy-signature buffers empty.
	 */
	private int _keySizeBits = 0;

	/**
	 * Construct P11PublicKey. The key size is determined using "modulus" or "eliptic curve parameters" attributes.
	 * @param p11PublicKey the <code>PublicKey</code> object.
	 */
	public P11PublicKey(PublicKey p11PublicKey) throws NullPointerException {
		// Rejecting null here lets later methods read _p11PublicKey without a null check.
		if (p11PublicKey == null) {
			throw new NullPointerException();
		}

		this._p11PublicKey = p11PublicKey;

		if (p11PublicKey instanceof ECDSAPublicKey) {
			ByteArrayAttribute OID = (ByteArrayAttribute) p11PublicKey.getAttribute(Attribute.EC_PARAMS);
			_keySizeBits = P11Algorithm.getBitsValueFromOID(OID.getByteArrayValue());
		} else if (p11PublicKey instanceof RSAPublicKey) {
			// Unlike P11PrivateKey, the RSA size comes from MODULUS_BITS rather than the modulus
			// length, and only when that attribute is present.
			LongAttribute attribute = (LongAttribute) p11PublicKey.getAttribute(Attribute.MODULUS_BITS);
			if (attribute.isPresent()) {
				_keySizeBits = (int) attribute.getLongValue();
			}
		}
	}

	/**
	 * Construct P11PublicKey
	 * @param p11PublicKey the <code>PublicKey</code> object.
	 * @param keySizeBits the key size of the public key
	 * @throws NullPointerException thrown if parameter is null
	 */
	public P11PublicKey(PublicKey p11PublicKey, int keySizeBits) throws NullPointerException {
		if (p11PublicKey == null) {
			throw new NullPointerException();
		}

		this._p11PublicKey = p11PublicKey;
		this._keySizeBits = keySizeBits;
	}

	public PublicKey getP11PublicKey() {
		return _p11PublicKey;
	}

	@Override
	public int getKeySizeBits() {
		return _keySizeBits;
	}

	@Override
	public String getID() {
		Attribute attribute = _p11PublicKey.getAttribute(Attribute.ID);
		return P11Algorithm.getStringFromIDAttribute(attribute);
	}

	@Override
	public String getAlgorithm() {
		String retVal = "";
		if (_p11PublicKey instanceof ECDSAPublicKey) {
			retVal = "ECDSA Public Key";
		} else if (_p11PublicKey instanceof RSAPublicKey) {
			retVal = "RSA Public Key";
		}

		return retVal;
	}

	/**
	 * Returns null unless both needed attributes exist and are present. The EC branch also returns
	 * null when parsing the curve OID or the point throws.
	 */
	@Override
	public byte[] getEncoded() {
		byte[] retVal = null;
		if (_p11PublicKey instanceof RSAPublicKey) {
			byte[] OID_RSA_PKCS = { 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01 };

			ByteArrayAttribute exponentAttribute = (ByteArrayAttribute) _p11PublicKey.getAttribute(Attribute.PUBLIC_EXPONENT);
			ByteArrayAttribute modulusAttribute = (ByteArrayAttribute) _p11PublicKey.getAttribute(Attribute.MODULUS);
			if ((exponentAttribute != null && modulusAttribute != null) &&
					(exponentAttribute.isPresent() && modulusAttribute.isPresent())) {
				ASN1Integer modulus = new ASN1Integer(modulusAttribute.getByteArrayValue());
				ASN1Integer exponent = new ASN1Integer(exponentAttribute.getByteArrayValue());

				ASN1Sequence sequence = new ASN1Sequence();
				sequence.addObject(modulus);
				sequence.addObject(exponent);

				// The inner SEQUENCE of modulus and exponent is DER-encoded first and then carried
				// as the BIT STRING contents.
				ASN1Bitstring bitstring = new ASN1Bitstring(sequence.getEncoded());

				ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(OID_RSA_PKCS);

				ASN1Sequence sequence1 = new ASN1Sequence();
				sequence1.addObject(oid);
				// The algorithm identifier pairs the OID with an explicit NULL parameter.
				sequence1.addObject(new ASN1Null());

				ASN1Sequence root = new ASN1Sequence();
				root.addObject(sequence1);
				root.addObject(bitstring);

				retVal = root.getEncoded();
			}
		} else if (_p11PublicKey instanceof ECDSAPublicKey) {
			byte[] OID_EC_PUBLIC_KEY = { 0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 0x02, (byte) 0x01 };

			ByteArrayAttribute paramAttribute = (ByteArrayAttribute) _p11PublicKey.getAttribute(Attribute.EC_PARAMS);
			ByteArrayAttribute pointAttribute = (ByteArrayAttribute) _p11PublicKey.getAttribute(Attribute.EC_POINT);

			if ((paramAttribute != null && pointAttribute != null) &&
					(paramAttribute.isPresent() && pointAttribute.isPresent())) {
				try {
					ASN1Sequence sequence = new ASN1Sequence();
					ASN1ObjectIdentifier oidEC = new ASN1ObjectIdentifier(OID_EC_PUBLIC_KEY);
					// EC_PARAMS holds the curve as encoded OID bytes, which are parsed back into
					// an object so they can be re-encoded inside the identifier.
					ASN1ObjectIdentifier oidCurve =
							ASN1ObjectIdentifier.getASN1OIDFromBinaryASN1OID(paramAttribute.getByteArrayValue());

					sequence.addObject(oidEC);
					sequence.addObject(oidCurve);

					// The card stores the point as a DER OCTET STRING; the BIT STRING holds its content.
					byte[] keyVal = ASN1OctetString.getValueFromBinaryOctetString(pointAttribute.getByteArrayValue());
					ASN1Bitstring key = new ASN1Bitstring(keyVal);

					ASN1Sequence root = new ASN1Sequence();
					root.addObject(sequence);
					root.addObject(key);
					retVal = root.getEncoded();
				} catch (Exception e) {
					// do nothing
				}
			}
		}

		return retVal;
	}

	@Override
	public String getFormat() {
		return null;
	}

	/**
	 * Only the wrapped object is replaced; the cached key size is kept. An argument that is not a
	 * P11PublicKey fails the cast.
	 */
	@Override
	public void setModified(SmartCardPublicKey updatedKey) {
		this._p11PublicKey = ((P11PublicKey) updatedKey).getP11PublicKey();
	}

	@Override
	public Key getP11Key() {
		return _p11PublicKey;
	}

	@Override
	public iaik.pkcs.pkcs11.objects.Object getP11Object() {
		return _p11PublicKey;
	}

	/**
	 * Uses the same attribute checks and encodings as getEncoded but returns only the BIT STRING,
	 * without the algorithm identifier. It returns null on missing attributes or an EC parse
	 * failure.
	 */
	@Override
	public ASN1Bitstring getPublicKeyBitString() {
		ASN1Bitstring retVal = null;

		if (_p11PublicKey instanceof RSAPublicKey) {
			ByteArrayAttribute exponentAttribute = (ByteArrayAttribute) _p11PublicKey.getAttribute(Attribute.PUBLIC_EXPONENT);
			ByteArrayAttribute modulusAttribute = (ByteArrayAttribute) _p11PublicKey.getAttribute(Attribute.MODULUS);
			if ((exponentAttribute != null && modulusAttribute != null) &&
					(exponentAttribute.isPresent() && modulusAttribute.isPresent())) {
				ASN1Integer modulus = new ASN1Integer(modulusAttribute.getByteArrayValue());
				ASN1Integer exponent = new ASN1Integer(exponentAttribute.getByteArrayValue());

				ASN1Sequence sequence = new ASN1Sequence();
				sequence.addObject(modulus);
				sequence.addObject(exponent);

				retVal = new ASN1Bitstring(sequence.getEncoded());
			}
		} else if (_p11PublicKey instanceof ECDSAPublicKey) {
			ByteArrayAttribute paramAttribute = (ByteArrayAttribute) _p11PublicKey.getAttribute(Attribute.EC_PARAMS);
			ByteArrayAttribute pointAttribute = (ByteArrayAttribute) _p11PublicKey.getAttribute(Attribute.EC_POINT);

			if ((paramAttribute != null && pointAttribute != null) &&
					(paramAttribute.isPresent() && pointAttribute.isPresent())) {
				try {
					byte[] keyVal = ASN1OctetString.getValueFromBinaryOctetString(pointAttribute.getByteArrayValue());
					retVal = new ASN1Bitstring(keyVal);
				} catch (Exception e) {
					// do nothing
				}
			}
		}

		return retVal;
	}

	/**
	 * Returns the same fixed digest mechanism for every key type, with 20 as both the minimum and
	 * maximum size; nothing is read from the token.
	 */
	@Override
	public Algorithm getIdentifyingAlgorithm() {
		Mechanism mech = new Mechanism(0x220);
		MechanismInfo info = new MechanismInfo();
		info.setMinKeySize(20);
		info.setMaxKeySize(20);
		info.setDigest(true);

		return new P11Algorithm(mech, info, AlgorithmType.ALGO_TYPE_DIGEST);
	}

	/**
	 * Placeholder shaped by size only: every value byte is zero, and the length follows
	 * _keySizeBits.
	 */
	@Override
	public byte[] getDummySignature() {
		byte[] retVal = null;

		if (_p11PublicKey instanceof ECDSAPublicKey) {
			ASN1Sequence seq = new ASN1Sequence();
			// EC form is a BIT STRING wrapping a SEQUENCE of two INTEGERs, each built from
			// _keySizeBits/8 zero bytes; a 256-bit key gives two 32-byte integers.
			byte[] buf = new byte[_keySizeBits / 8];
			ASN1Integer int1 = new ASN1Integer(buf);
			ASN1Integer int2 = new ASN1Integer(buf);

			seq.addObject(int1);
			seq.addObject(int2);

			ASN1Bitstring bitString = new ASN1Bitstring(seq.getEncoded());
			retVal = bitString.getEncoded();
		} else if (_p11PublicKey instanceof RSAPublicKey) {
			// RSA form is the encoded algorithm identifier (the OID reported by
			// getDummySigningAlgorithm, then NULL) followed directly by an encoded BIT STRING of
			// _keySizeBits/8 zero bytes, for example 256 bytes for a 2048-bit key.
			ASN1Sequence seq = new ASN1Sequence();
			ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(this.getDummySigningAlgorithm().getOID());
			ASN1Null asn1NULL = new ASN1Null();
			seq.addObject(oid);
			seq.addObject(asn1NULL);

			byte[] buf = new byte[_keySizeBits / 8];
			ASN1Bitstring bitString = new ASN1Bitstring(buf);

			// The two encodings are joined through a byte Vector into one flat array.
			Vector<Byte> temp = new Vector<Byte>();
			for (byte b : seq.getEncoded())
				temp.add(b);
			for (byte b : bitString.getEncoded())
				temp.add(b);

			retVal = new byte[temp.size()];
			for (int i = 0; i < temp.size(); i++)
				retVal[i] = temp.get(i);
		}
		return retVal;
	}

	/**
	 * Mechanism and size range are fixed constants per key type; any other key type gets null.
	 */
	@Override
	public Algorithm getDummySigningAlgorithm() {
		P11Algorithm algorithm = null;
		if (_p11PublicKey instanceof ECDSAPublicKey) {
			// ECDSA with SHA-1
			Mechanism mech = new Mechanism(0x1042);
			MechanismInfo info = new MechanismInfo();
			info.setMinKeySize(160);
			info.setMaxKeySize(384);
			info.setSign(true);

			algorithm = new P11Algorithm(mech, info, AlgorithmType.ALGO_TYPE_SIGNATURE);
		} else if (_p11PublicKey instanceof RSAPublicKey) {
			// RSA with SHA-1, PKCS #1 v1.5
			Mechanism mech = new Mechanism(0x06);
			MechanismInfo info = new MechanismInfo();
			info.setMinKeySize(512);
			info.setMaxKeySize(2048);
			info.setSign(true);

			algorithm = new P11Algorithm(mech, info, AlgorithmType.ALGO_TYPE_SIGNATURE);
		}

		return algorithm;
	}
}
