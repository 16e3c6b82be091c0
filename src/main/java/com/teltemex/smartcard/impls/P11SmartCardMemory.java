/*
 * Stores, relabels, deletes and lists PKCS#11 objects (certificates, secret keys and key pairs) on
 * the token behind one module and reader pair, using IAIK PKCS#11 wrapper objects. Plain Java keys
 * and certificates are first turned into IAIK templates marked as token objects. Objects that
 * already sit on a card, meaning they have a handle above -1, are instead copied under the new ID.
 * Each store, modify, delete and find call gets a session from the shared P11SessionManager
 * singleton, keyed by module and reader, and closes it in a finally block. The PIN comes from the
 * cache filled by loadPrivate, or from a CallbackManager prompt when nothing is cached. Every ID
 * string is written both as the ID bytes and as the LABEL characters.
 */
package com.teltemex.smartcard.impls;

import com.teltemex.ASN1.ASN1OctetString;
import com.teltemex.sdk.core.exceptions.PINException;
import com.teltemex.sdk.core.exceptions.SmartCardNotInsertedException;
import com.teltemex.sdk.core.notification.CallbackManager;
import com.teltemex.sdk.core.reader.types.ReaderModuleDescription;
import com.teltemex.sdk.core.smartcard.interfaces.SmartCardPersistentMemoryFunctions;
import com.teltemex.sdk.core.smartcard.interfaces.exceptions.InvalidAttributeIdentifierException;
import com.teltemex.sdk.core.smartcard.interfaces.exceptions.InvalidCertificateException;
import com.teltemex.sdk.core.smartcard.interfaces.exceptions.InvalidSmartCardObjectException;
import com.teltemex.sdk.core.smartcard.interfaces.exceptions.SmartCardErrorException;
import com.teltemex.sdk.core.smartcard.types.SmartCardCertificate;
import com.teltemex.sdk.core.smartcard.types.SmartCardDummyCertificate;
import com.teltemex.sdk.core.smartcard.types.SmartCardKey;
import com.teltemex.sdk.core.smartcard.types.SmartCardObject;
import com.teltemex.sdk.core.smartcard.types.SmartCardObjectAttribute;
import com.teltemex.sdk.core.smartcard.types.SmartCardPrivateKey;
import com.teltemex.sdk.core.smartcard.types.SmartCardPublicKey;
import com.teltemex.sdk.core.smartcard.types.SmartCardSecretKey;
import com.teltemex.sdk.core.types.UserType;
import com.teltemex.smartcard.P11SessionManager;
import com.teltemex.smartcard.types.P11Algorithm;
import com.teltemex.smartcard.types.P11Certificate;
import com.teltemex.smartcard.types.P11Key;
import com.teltemex.smartcard.types.P11Object;
import com.teltemex.smartcard.types.P11PrivateKey;
import com.teltemex.smartcard.types.P11PublicKey;
import com.teltemex.smartcard.types.P11SecretKey;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.Certificate;
import iaik.pkcs.pkcs11.objects.DES3SecretKey;
import iaik.pkcs.pkcs11.objects.DESSecretKey;
import iaik.pkcs.pkcs11.objects.ECDSAPrivateKey;
import iaik.pkcs.pkcs11.objects.ECDSAPublicKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.cert.CertificateEncodingException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Vector;

/**
 * this class manages the pkcs#11 smartcard memory
 */
public class P11SmartCardMemory implements SmartCardPersistentMemoryFunctions {
	/**
	 * Key for every P11SessionManager call; together with the reader name it also builds the
	 * ReaderModuleDescription shown in the PIN prompt.
	 */
	private String _moduleName = null;
	/**
	 * Second half of the module and reader key that selects which managed session each call opens,
	 * switches or closes.
	 */
	private String _readerName = null;
	/**
	 * Set by loadPrivate only after a private session opened with that PIN, and reset to null by
	 * loadPublic; while null, getPIN prompts through CallbackManager on every call.
	 */
	private char[] _cachedPIN = null;
	/**
	 * Prompt subject passed to getPIN by every operation that opens a private session.
	 */
	private static final String SUBJECT_USER_PIN = "Please enter your user PIN";

	/**
	 * The constructor of class SmartCardMemory
	 * 
	 * @param moduleName
	 *            the name of the pkcs#11 module
	 */
	public P11SmartCardMemory(String moduleName, String readerName) {
		// Only stores the names; no session is opened until a later store, find or load call.
		_moduleName = moduleName;
		_readerName = readerName;
	}

	/**
	 * this method gets PIN, if the PIN cached, returns it
	 * if not, constructs a new ReaderModuleDescription object and calls the CallbackManager to get a password
	 * 
	 * @return
	 */
	private char[] getPIN(String subject) {
		char[] retVal;

		// A cached PIN is returned as the same array with no prompt. A prompted PIN is not stored,
		// so without loadPrivate each private operation prompts again.
		if (_cachedPIN != null) {
			retVal = _cachedPIN;
		} else {
			retVal = CallbackManager.getInstance().getPassword(new ReaderModuleDescription(_moduleName, _readerName), subject);
		}

		return retVal;
	}

	/**
	 * this method returns a byte array that represents the bigint
	 * it always prepends a byte of 0 to the two's complement representation.
	 * 
	 * @param bigInt
	 * @return
	 */
	private static byte[] getUnsignedBigIntByteArray(BigInteger bigInt) {
		// The result is one byte longer than toByteArray. For example, 65537 gives 01 00 01 from
		// toByteArray and 00 01 00 01 here. The zero is added even when toByteArray already starts
		// with a sign byte, so 0x80 (00 80) becomes 00 00 80.
		byte[] data = bigInt.toByteArray();
		byte[] retVal = new byte[data.length + 1];

		for (int i = 0; i < data.length; i++) {
			retVal[i + 1] = data[i];
		}
		retVal[0] = 0;

		return retVal;
	}

	/**
	 * this method returns the unsigned value as a big endian byte array of exactly the given length
	 */
	private static byte[] getFixedLengthByteArray(BigInteger value, int length) {
		// The value is right-aligned and left-padded with zeros. For example, 0x01FF with length 4
		// gives 00 00 01 FF. When toByteArray is longer than length, only the low-order bytes are
		// kept: a 32-byte coordinate with its top bit set arrives as 33 bytes with a leading 00,
		// and that sign byte is dropped.
		byte[] data = value.toByteArray();
		byte[] retVal = new byte[length];
		int copyLength = Math.min(data.length, length);
		System.arraycopy(data, data.length - copyLength, retVal, length - copyLength, copyLength);
		return retVal;
	}

	/**
	 * this method gets the uncompressed curve point
	 * the uncompressed curve point will be 0x04 || X || Y where || means contatenation
	 * 
	 * @param pubKey
	 * @return the uncompressed curve point
	 */
	private static byte[] getUncompressedCurvePoint(ECPublicKey pubKey) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Bits are rounded up to whole bytes: a 256-bit field gives (256+7)/8 = 32, and a 521-bit
		// field gives 66.
		int fieldLength = (pubKey.getParams().getCurve().getField().getFieldSize() + 7) / 8;
		byte[] x = getFixedLengthByteArray(pubKey.getW().getAffineX(), fieldLength);
		byte[] y = getFixedLengthByteArray(pubKey.getW().getAffineY(), fieldLength);
		// The 0x04 prefix marks the uncompressed form. Since X and Y each have exactly fieldLength
		// bytes, the point is 1 + 2 * fieldLength bytes long, for example 65 bytes for a 256-bit
		// field.
		stream.write(0x04);
		stream.write(x, 0, x.length);
		stream.write(y, 0, y.length);
		return stream.toByteArray();
	}

	private iaik.pkcs.pkcs11.objects.Object getP11Object(Class<? extends SmartCardObject> template)
			throws InvalidSmartCardObjectException {
		iaik.pkcs.pkcs11.objects.Object retVal;

		// isAssignableFrom is true when the template is the listed class or one of its supertypes.
		// The checks run in order, so a template that is a supertype of several listed classes
		// resolves to the first one that matches, the private key.
		if (template.isAssignableFrom(SmartCardPrivateKey.class)) {
			retVal = new iaik.pkcs.pkcs11.objects.PrivateKey();
		} else if (template.isAssignableFrom(SmartCardPublicKey.class)) {
			retVal = new iaik.pkcs.pkcs11.objects.PublicKey();
		} else if (template.isAssignableFrom(SmartCardSecretKey.class)) {
			retVal = new iaik.pkcs.pkcs11.objects.SecretKey();
		} else if (template.isAssignableFrom(SmartCardCertificate.class)) {
			retVal = new iaik.pkcs.pkcs11.objects.Certificate();
		} else {
			// Any class that is not one of the four listed types or a supertype of them is
			// rejected, so a find call fails before any search starts.
			throw new InvalidSmartCardObjectException(template.getName() + " is currently not supported");
		}

		return retVal;
	}

	private X509PublicKeyCertificate getP11CertFromByte(byte[] rawCert, String ID) {
		// Builds an unsaved certificate object: a public, modifiable token object whose VALUE is
		// the raw encoding and whose ID and LABEL are both derived from ID.
		X509PublicKeyCertificate retVal = new X509PublicKeyCertificate();

		try {
			retVal.putAttribute(Attribute.TOKEN, true);
			retVal.putAttribute(Attribute.PRIVATE, false);
			retVal.putAttribute(Attribute.MODIFIABLE, true);
			// SUBJECT, ISSUER and SERIAL_NUMBER are set to a single zero byte and are not parsed
			// from rawCert; only VALUE carries the certificate itself.
			retVal.putAttribute(Attribute.SUBJECT, new byte[] { 0 });
			retVal.putAttribute(Attribute.ISSUER, new byte[] { 0 });
			retVal.putAttribute(Attribute.SERIAL_NUMBER, new byte[] { 0 });
			retVal.putAttribute(Attribute.VALUE, rawCert);
			retVal.putAttribute(Attribute.ID, ID.getBytes());
			retVal.putAttribute(Attribute.LABEL, ID.toCharArray());
		} catch (iaik.pkcs.pkcs11.UnsupportedAttributeException e) {
			// On an unsupported attribute the whole object is dropped, and the caller receives
			// null instead of a partly filled certificate.
			retVal = null;
		}

		return retVal;
	}

	private iaik.pkcs.pkcs11.objects.Object getP11CertFromJavaCert(java.security.cert.Certificate cert, String ID)
			throws InvalidCertificateException {
		iaik.pkcs.pkcs11.objects.Object retVal;

		// Card certificates return their existing IAIK object, which still carries its card
		// handle; createObject uses that handle to decide whether to copy the object or create a
		// new one.
		if (cert instanceof SmartCardCertificate) {
			if (cert instanceof SmartCardDummyCertificate) {
				// A dummy certificate carries no certificate object, only a public key assumed to
				// be a P11PublicKey. The returned object is therefore that key, which createObject
				// copies as a PublicKey.
				P11PublicKey p11Key = (P11PublicKey) cert.getPublicKey();
				retVal = p11Key.getP11Key();
			} else {
				P11Certificate p11Cert = (P11Certificate) cert;
				retVal = p11Cert.getP11Certificate();
			}

			// The ID attributes are rewritten only when the stored label differs from ID; in that
			// case TRUSTED is dropped first.
			if (retVal.getAttribute(Attribute.LABEL).toString().compareTo(ID) != 0) {
				// Removing, putting and rewriting attributes only changes the in-memory object
				// held by cert; the card is changed only by the later copy in createObject.
				try {
					retVal.removeAttribute(Attribute.TRUSTED);
					retVal.putAttribute(Attribute.ID, ID.getBytes());
					retVal.putAttribute(Attribute.LABEL, ID.toCharArray());
				} catch (iaik.pkcs.pkcs11.UnsupportedAttributeException e) {
				}
			}
		} else {
			try {
				// Certificates that are not card objects are stored from their encoded form. Both
				// a null encoding and an encoding failure become InvalidCertificateException.
				byte[] rawCert = cert.getEncoded();
				if (rawCert != null) {
					retVal = getP11CertFromByte(rawCert, ID);
				} else {
					throw new InvalidCertificateException();
				}
			} catch (CertificateEncodingException e) {
				throw new InvalidCertificateException();
			}
		}

		return retVal;
	}

	private Key getP11KeyConvertedFromJavaKey(java.security.Key key, String ID) throws InvalidKeyException {
		Key retVal = null;
		// Secret keys are accepted only for the exact names DES, DES3 and DESede. Any other name,
		// such as AES, leaves retVal null and ends in InvalidKeyException below.
		if (key instanceof javax.crypto.SecretKey) {
			String algorithm = key.getAlgorithm();
			if (algorithm.compareTo("DES") == 0) {
				retVal = new DESSecretKey();

				try {
					// VALUE holds the raw key bytes from getEncoded; createObject later derives
					// the key size from this attribute's length.
					retVal.putAttribute(Attribute.VALUE, key.getEncoded());
					retVal.putAttribute(Attribute.ENCRYPT, true);
					retVal.putAttribute(Attribute.DECRYPT, true);
				} catch (iaik.pkcs.pkcs11.UnsupportedAttributeException e) {
				}
			} else if (algorithm.compareTo("DES3") == 0 || algorithm.compareTo("DESede") == 0) {
				retVal = new DES3SecretKey();

				try {
					retVal.putAttribute(Attribute.VALUE, key.getEncoded());
					retVal.putAttribute(Attribute.ENCRYPT, true);
					retVal.putAttribute(Attribute.DECRYPT, true);
				} catch (iaik.pkcs.pkcs11.UnsupportedAttributeException e) {
				}
			}
		} else if (key instanceof java.security.PrivateKey) {
			// Only the CRT form of an RSA private key is converted; other RSA private keys leave
			// retVal null. Each component is written with toByteArray in two's complement, so a
			// value whose top bit is set carries a leading zero byte.
			if (key instanceof RSAPrivateCrtKey) {
				RSAPrivateCrtKey rsaKey = (RSAPrivateCrtKey) key;
				retVal = new RSAPrivateKey();

				try {
					retVal.putAttribute(Attribute.MODULUS, rsaKey.getModulus().toByteArray());
					retVal.putAttribute(Attribute.PRIVATE_EXPONENT, rsaKey.getPrivateExponent().toByteArray());
					retVal.putAttribute(Attribute.PUBLIC_EXPONENT, rsaKey.getPublicExponent().toByteArray());
					retVal.putAttribute(Attribute.PRIME_1, rsaKey.getPrimeP().toByteArray());
					retVal.putAttribute(Attribute.PRIME_2, rsaKey.getPrimeQ().toByteArray());
					retVal.putAttribute(Attribute.EXPONENT_1, rsaKey.getPrimeExponentP().toByteArray());
					retVal.putAttribute(Attribute.EXPONENT_2, rsaKey.getPrimeExponentQ().toByteArray());
					retVal.putAttribute(Attribute.COEFFICIENT, rsaKey.getCrtCoefficient().toByteArray());
					retVal.putAttribute(Attribute.DECRYPT, true);
					retVal.putAttribute(Attribute.SIGN, true);
				} catch (iaik.pkcs.pkcs11.UnsupportedAttributeException e) {
				}
			} else if (key instanceof ECPrivateKey) {
				ECPrivateKey ecKey = (ECPrivateKey) key;
				// The curve must map to an OID whose bit size is positive. Otherwise no key object
				// is created and the method throws InvalidKeyException.
				byte[] oid = P11Algorithm.getCurveOID(ecKey.getParams());

				if (P11Algorithm.getBitsValueFromOID(oid) > 0) {
					retVal = new ECDSAPrivateKey();

					try {
						retVal.putAttribute(Attribute.EC_PARAMS, oid);
						retVal.putAttribute(Attribute.VALUE, ecKey.getS().toByteArray());
						// EC private keys are marked for signing only, while RSA private keys get
						// both DECRYPT and SIGN.
						retVal.putAttribute(Attribute.DECRYPT, false);
						retVal.putAttribute(Attribute.SIGN, true);
					} catch (iaik.pkcs.pkcs11.UnsupportedAttributeException e) {
					}
				}
			}
		} else if (key instanceof java.security.PublicKey) {
			if (key instanceof RSAPublicKey) {
				RSAPublicKey rsaKey = (RSAPublicKey) key;
				retVal = new iaik.pkcs.pkcs11.objects.RSAPublicKey();

				try {
					// Unlike the private key path, the public exponent and modulus always get an
					// extra leading zero byte from getUnsignedBigIntByteArray.
					retVal.putAttribute(Attribute.PUBLIC_EXPONENT, getUnsignedBigIntByteArray(rsaKey
							.getPublicExponent()));
					retVal.putAttribute(Attribute.MODULUS, getUnsignedBigIntByteArray(rsaKey.getModulus()));
					retVal.putAttribute(Attribute.ENCRYPT, true);
					retVal.putAttribute(Attribute.VERIFY, true);
				} catch (iaik.pkcs.pkcs11.UnsupportedAttributeException e) {
				}
			} else if (key instanceof ECPublicKey) {
				ECPublicKey ecKey = (ECPublicKey) key;
				// The curve point is built before the curve check, so unsupported curves still run
				// getUncompressedCurvePoint before being rejected.
				byte[] oid = P11Algorithm.getCurveOID(ecKey.getParams());
				byte[] point = getUncompressedCurvePoint(ecKey);
				ASN1OctetString octetString = new ASN1OctetString(point);

				if (P11Algorithm.getBitsValueFromOID(oid) > 0) {
					retVal = new ECDSAPublicKey();

					try {
						retVal.putAttribute(Attribute.EC_PARAMS, oid);
						// EC_POINT is not the raw point: it is the ASN1OctetString encoding that
						// wraps the 0x04 || X || Y bytes.
						retVal.putAttribute(Attribute.EC_POINT, octetString.getEncoded());
						retVal.putAttribute(Attribute.ENCRYPT, false);
						retVal.putAttribute(Attribute.VERIFY, true);
					} catch (iaik.pkcs.pkcs11.UnsupportedAttributeException e) {
					}
				}
			}

		}

		// Every key gets these attributes; a public key has no SENSITIVE and stops there, so ID and
		// LABEL come first. With a null ID, the ID and LABEL attributes are left unset.
		if (retVal == null) {
			// Reached for unsupported secret key names, non-CRT RSA private keys, EC keys on
			// unknown curves and any other key type.
			throw new InvalidKeyException();
		} else {
			try {
				retVal.putAttribute(Attribute.TOKEN, true);
				retVal.putAttribute(Attribute.PRIVATE, true);
				// A null ID leaves the key unlabelled, which getP11KeyFromJavaKey's conversion
				// path allows.
				if (ID != null) {
					retVal.putAttribute(Attribute.ID, ID.getBytes());
					retVal.putAttribute(Attribute.LABEL, ID.toCharArray());
				}
				retVal.putAttribute(Attribute.SENSITIVE, true);
				retVal.putAttribute(Attribute.EXTRACTABLE, false);
				retVal.putAttribute(Attribute.NEVER_EXTRACTABLE, true);
			} catch (iaik.pkcs.pkcs11.UnsupportedAttributeException e) {
			}
			return retVal;
		}
	}

	private Key getP11KeyFromJavaKey(java.security.Key key, String ID) throws InvalidKeyException {
		Key retVal;
		// A card key is reused as its IAIK object with its handle kept, so createObject copies it
		// on the card. Its ID and LABEL are rewritten in memory only when the stored label differs
		// from ID.
		if (key instanceof SmartCardKey) {
			retVal = ((P11Key) key).getP11Key();
			if (retVal.getAttribute(Attribute.LABEL).toString().compareTo(ID) != 0) {
				try {
					retVal.putAttribute(Attribute.ID, ID.getBytes());
					retVal.putAttribute(Attribute.LABEL, ID.toCharArray());
				} catch (iaik.pkcs.pkcs11.UnsupportedAttributeException e) {
				}
			}
		} else {
			// Keys that are not on a card are converted into new, unsaved IAIK objects with token
			// and private flags set.
			retVal = getP11KeyConvertedFromJavaKey(key, ID);
		}

		return retVal;
	}
	
	private SmartCardObject convertToSmartCardObject(iaik.pkcs.pkcs11.objects.Object p11Object) {
		SmartCardObject retVal = null;

		// The checks go by IAIK class, so any found object of another class, such as a data
		// object, yields null, and the find methods skip it.
		if (p11Object instanceof PrivateKey) {
			retVal = new P11PrivateKey((PrivateKey) p11Object);
		} else if (p11Object instanceof PublicKey) {
			retVal = new P11PublicKey((PublicKey) p11Object);
		} else if (p11Object instanceof SecretKey) {
			retVal = new P11SecretKey((SecretKey) p11Object);
		} else if (p11Object instanceof Certificate) {
			retVal = new P11Certificate((Certificate) p11Object);
		}

		return retVal;
	}

	@Override
	public SmartCardCertificate createObject(java.security.cert.Certificate cert, String ID)
			throws SmartCardNotInsertedException, PINException, InvalidCertificateException,
			SmartCardErrorException {
		SmartCardCertificate retVal = null;

		// The IAIK object comes back either as an existing card object or as a new unsaved
		// certificate.
		iaik.pkcs.pkcs11.objects.Object p11Certificate = getP11CertFromJavaCert(cert, ID);
		boolean makeACopy;

		// A handle above -1 marks an object already on the card. deleteObject sets the handle to
		// -1, so a deleted object is created anew rather than copied.
		if (p11Certificate.getObjectHandle() > -1) {
			makeACopy = true;
		} else {
			makeACopy = false;
		}

		if (p11Certificate != null) {
			// The PIN is fetched before the session opens, so a prompt may appear here when no PIN
			// is cached.
			char[] PIN = getPIN(SUBJECT_USER_PIN);
			Session session = null;

			try {
				session = P11SessionManager.getInstance().openPrivateSession(UserType.USER_TYPE_USER, _moduleName,
						_readerName, PIN);

				if (makeACopy) {
					iaik.pkcs.pkcs11.objects.Object template = null;
					// The copy template has the same class as the source object, so copyObject
					// gets a template whose ID and LABEL match that object's type.
					if (p11Certificate instanceof X509PublicKeyCertificate) {
						template = new X509PublicKeyCertificate();
					} else if (p11Certificate instanceof PublicKey) {
						template = new PublicKey();
					}

					try {
						template.putAttribute(Attribute.ID, ID.getBytes());
						template.putAttribute(Attribute.LABEL, ID.toCharArray());
					} catch (iaik.pkcs.pkcs11.UnsupportedAttributeException e) {
					}

					// copyObject creates a second card object with the template's ID and LABEL;
					// the source object stays on the card unchanged.
					p11Certificate = session.copyObject(p11Certificate, template);

					if (p11Certificate instanceof X509PublicKeyCertificate) {
						retVal = new P11Certificate((Certificate) p11Certificate);
					} else if (p11Certificate instanceof PublicKey) {
						// A copied public key is wrapped back into a dummy certificate, so callers
						// get the same kind of object they passed in.
						retVal = new SmartCardDummyCertificate(new P11PublicKey((PublicKey) p11Certificate));
					}
				} else {
					p11Certificate = session.createObject(p11Certificate);

					// Only the certificate path reaches this branch, because a dummy certificate's
					// key always carries a card handle.
					retVal = new P11Certificate((X509PublicKeyCertificate) p11Certificate);
				}
			} catch (SmartCardNotInsertedException s) {
				throw s;
			} catch (PINException s) {
				throw s;
			} catch (iaik.pkcs.pkcs11.TokenException t) {
				throw new SmartCardErrorException(t.getMessage());
			} finally {
				// Runs on success and on failure, so the private session opened above is never
				// left open by this call.
				P11SessionManager.getInstance().closePrivateSession(_moduleName, _readerName);
			}
		}

		return retVal;
	}

	@Override
	public SmartCardSecretKey createObject(javax.crypto.SecretKey key, String ID) throws SmartCardNotInsertedException,
			PINException, InvalidKeyException, SmartCardErrorException {
		SmartCardSecretKey retVal = null;

		// Card keys keep their handle and are copied; plain Java keys are converted and created
		// new.
		Key p11Key = getP11KeyFromJavaKey(key, ID);
		boolean makeACopy;

		if (p11Key.getObjectHandle() > -1) {
			makeACopy = true;
		} else {
			makeACopy = false;
		}

		if (p11Key != null) {
			char[] PIN = getPIN(SUBJECT_USER_PIN);
			Session session = null;

			try {
				session = P11SessionManager.getInstance().openPrivateSession(UserType.USER_TYPE_USER, _moduleName,
						_readerName, PIN);
				int keySize;

				if (makeACopy) {
					// A copied key takes its size from the source card key, since its value is not
					// read here.
					keySize = ((SmartCardSecretKey) key).getKeySizeBits();
					iaik.pkcs.pkcs11.objects.Object template = new iaik.pkcs.pkcs11.objects.SecretKey();

					try {
						template.putAttribute(Attribute.ID, ID.getBytes());
						template.putAttribute(Attribute.LABEL, ID.toCharArray());
					} catch (iaik.pkcs.pkcs11.UnsupportedAttributeException e) {
					}

					p11Key = (iaik.pkcs.pkcs11.objects.SecretKey) session.copyObject(p11Key, template);
				} else {
					// A new key's size comes from its VALUE length: an 8-byte DES key gives 64
					// bits, and a 24-byte DESede key gives 192 bits.
					byte[] byteValue = ((ByteArrayAttribute) p11Key.getAttribute(Attribute.VALUE)).getByteArrayValue();
					keySize = byteValue.length * 8;
					p11Key = (iaik.pkcs.pkcs11.objects.SecretKey) session.createObject(p11Key);
				}

				retVal = new P11SecretKey((iaik.pkcs.pkcs11.objects.SecretKey) p11Key, keySize);

			} catch (SmartCardNotInsertedException s) {
				throw s;
			} catch (PINException s) {
				throw s;
			} catch (iaik.pkcs.pkcs11.TokenException t) {
				// Any token error on this path is reported with the same fixed message rather than
				// the token's own message.
				throw new SmartCardErrorException("currently there is no smartcard inserted");
			} finally {
				P11SessionManager.getInstance().closePrivateSession(_moduleName, _readerName);
			}
		}

		return retVal;
	}

	@Override
	public KeyPair createObject(KeyPair keyPair, String ID) throws SmartCardNotInsertedException, PINException,
			InvalidKeyException, SmartCardErrorException {
		KeyPair retVal = null;
		boolean isPrivate;

		// Only one half of the pair is stored: the private key when present, otherwise the public
		// key.
		if (keyPair.getPrivate() != null) {
			isPrivate = true;
		} else {
			isPrivate = false;
		}

		PublicKey p11PublicKey = null;
		PrivateKey p11PrivateKey = null;
		boolean makeACopy;

		if (isPrivate) {
			p11PrivateKey = (PrivateKey) getP11KeyFromJavaKey(keyPair.getPrivate(), ID);
			if (p11PrivateKey.getObjectHandle() > -1) {
				makeACopy = true;
			} else {
				makeACopy = false;
			}
		} else {
			p11PublicKey = (PublicKey) getP11KeyFromJavaKey(keyPair.getPublic(), ID);
			if (p11PublicKey.getObjectHandle() > -1) {
				makeACopy = true;
			} else {
				makeACopy = false;
			}
		}

		if (p11PublicKey != null || p11PrivateKey != null) {
			char[] PIN = getPIN(SUBJECT_USER_PIN);
			Session session = null;

			try {
				session = P11SessionManager.getInstance().openPrivateSession(UserType.USER_TYPE_USER, _moduleName,
						_readerName, PIN);

				if (makeACopy) {
					// A generic Key template carries only the new ID and LABEL, so the copy keeps
					// every other attribute of the source key.
					iaik.pkcs.pkcs11.objects.Object template = new iaik.pkcs.pkcs11.objects.Key();

					try {
						template.putAttribute(Attribute.ID, ID.getBytes());
						template.putAttribute(Attribute.LABEL, ID.toCharArray());
					} catch (iaik.pkcs.pkcs11.UnsupportedAttributeException e) {
					}

					if (isPrivate) {
						p11PrivateKey = (PrivateKey) session.copyObject(p11PrivateKey, template);
					} else {
						p11PublicKey = (PublicKey) session.copyObject(p11PublicKey, template);
					}
				} else {
					if (isPrivate) {
						p11PrivateKey = (PrivateKey) session.createObject(p11PrivateKey);
					} else {
						p11PublicKey = (PublicKey) session.createObject(p11PublicKey);
					}
				}

				// Only the half that was stored is wrapped; the other half is set later by the
				// search below or stays null.
				SmartCardPublicKey publicKey = (!isPrivate) ? new P11PublicKey(p11PublicKey) : null;
				SmartCardPrivateKey privateKey = (isPrivate) ? new P11PrivateKey(p11PrivateKey) : null;

				if (privateKey != null) {
					// look up the public key stored under the same id
					PublicKey template = new PublicKey();

					try {
						template.putAttribute(Attribute.ID, ID.getBytes());
						template.putAttribute(Attribute.LABEL, ID.toCharArray());
					} catch (iaik.pkcs.pkcs11.UnsupportedAttributeException e) {
					}
					// The search runs in the order findObjectsInit, findObjects, findObjectsFinal.
					// findObjects(1) returns at most one object, so only the first public key with
					// this ID and LABEL is used.
					session.findObjectsInit(template);

					iaik.pkcs.pkcs11.objects.Object[] objectBuffer = session.findObjects(1);
					PublicKey foundPublicKey = null;
					if (objectBuffer.length == 1) {
						foundPublicKey = (PublicKey) objectBuffer[0];
					}
					// The search must be closed before the session is released in the finally
					// block.
					session.findObjectsFinal();
					// An imported private key has no public key on the card: the pair holds none.
					publicKey = (foundPublicKey != null) ? new P11PublicKey(foundPublicKey) : null;
				}

				// The returned pair may hold a null public key or a null private key.
				retVal = new KeyPair(publicKey, privateKey);
			} catch (SmartCardNotInsertedException s) {
				throw s;
			} catch (PINException s) {
				throw s;
			} catch (iaik.pkcs.pkcs11.TokenException t) {
				throw new SmartCardErrorException(t.getMessage());
			} finally {
				P11SessionManager.getInstance().closePrivateSession(_moduleName, _readerName);
			}
		}
		return retVal;
	}

	@Override
	public void modifyObject(SmartCardObject object, SmartCardObjectAttribute attribute)
			throws SmartCardNotInsertedException, PINException, InvalidAttributeIdentifierException,
			SmartCardErrorException {
		// The object must be a P11Object; its IAIK object names the card object whose attributes
		// are set.
		iaik.pkcs.pkcs11.objects.Object p11Object = ((P11Object) object).getP11Object();
		iaik.pkcs.pkcs11.objects.Object p11Template = null;

		// The template class follows the object kind. Only keys and certificates are handled, so
		// for anything else the template stays null.
		if (object instanceof SmartCardKey) {
			p11Template = new iaik.pkcs.pkcs11.objects.Key();
		} else if (object instanceof SmartCardCertificate) {
			p11Template = new iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate();
		}

		// Only attribute type value 0, the identifier, is supported; every other type throws
		// before a PIN is asked for.
		switch (attribute.getAttributeType().getValue()) {
		case 0: {
			// the object identifier attribute
			String ID = (String) attribute.getValue();
			try {
				p11Template.putAttribute(Attribute.ID, ID.getBytes());
				p11Template.putAttribute(Attribute.LABEL, ID.toCharArray());
			} catch (iaik.pkcs.pkcs11.UnsupportedAttributeException e) {
			}

			char[] PIN = getPIN(SUBJECT_USER_PIN);
			Session session = null;

			try {
				session = P11SessionManager.getInstance().openPrivateSession(UserType.USER_TYPE_USER, _moduleName,
						_readerName, PIN);

				// Writes both the new ID bytes and the new LABEL characters onto the card object
				// in one call.
				session.setAttributeValues(p11Object, p11Template);
			} catch (SmartCardNotInsertedException s) {
				throw s;
			} catch (iaik.pkcs.pkcs11.TokenException t) {
				throw new SmartCardErrorException(t.getMessage());
			} finally {
				P11SessionManager.getInstance().closePrivateSession(_moduleName, _readerName);
			}
			break;
		}
		default:
			// Rejected attribute types open no session and leave the object unchanged.
			throw new InvalidAttributeIdentifierException();
		}
	}

	@Override
	public void deleteObject(SmartCardObject object) throws SmartCardNotInsertedException, PINException,
			SmartCardErrorException {
		char[] PIN = getPIN(SUBJECT_USER_PIN);
		Session session = null;

		try {
			session = P11SessionManager.getInstance().openPrivateSession(UserType.USER_TYPE_USER, _moduleName,
					_readerName, PIN);

			// After the card object is destroyed, its in-memory handle is set to -1, so a later
			// createObject with this object creates it again rather than copying it.
			session.destroyObject(((P11Object) object).getP11Object());
			((P11Object) object).getP11Object().setObjectHandle(-1L);
		} catch (SmartCardNotInsertedException s) {
			throw s;
		} catch (iaik.pkcs.pkcs11.TokenException t) {
			throw new SmartCardErrorException(t.getMessage());
		} finally {
			P11SessionManager.getInstance().closePrivateSession(_moduleName, _readerName);
		}
	}

	@Override
	public Vector<SmartCardObject> findPrivateObjects(Class<? extends SmartCardObject> template)
			throws SmartCardNotInsertedException, SmartCardErrorException, InvalidSmartCardObjectException,
			PINException {
		// Stays empty when nothing matches or every match is of an unconverted class.
		Vector<SmartCardObject> retVal = new Vector<SmartCardObject>();

		char[] PIN = getPIN(SUBJECT_USER_PIN);
		Session session = null;

		try {
			session = P11SessionManager.getInstance().openPrivateSession(UserType.USER_TYPE_USER, _moduleName,
					_readerName, PIN);

			iaik.pkcs.pkcs11.objects.Object[] objectBuffer;
			iaik.pkcs.pkcs11.objects.Object p11Template = null;

			// A null class is passed to findObjectsInit as a null template, with no getP11Object
			// check.
			if (template != null) {
				p11Template = getP11Object(template);
			}

			session.findObjectsInit(p11Template);

			// Objects are fetched one at a time until findObjects returns an empty array.
			objectBuffer = session.findObjects(1);

			while (objectBuffer.length > 0) {
				iaik.pkcs.pkcs11.objects.Object p11Object = objectBuffer[0];

				SmartCardObject objectToAdd = this.convertToSmartCardObject(p11Object);
				if (objectToAdd != null) {
					retVal.add(objectToAdd);
				}

				objectBuffer = session.findObjects(1);
			}

			// Closes the search before the finally block releases the private session.
			session.findObjectsFinal();
		} catch (SmartCardNotInsertedException s) {
			throw s;
		} catch (iaik.pkcs.pkcs11.TokenException t) {
			throw new SmartCardErrorException(t.getMessage());
		} finally {
			P11SessionManager.getInstance().closePrivateSession(_moduleName, _readerName);
		}

		return retVal;
	}

	@Override
	public Vector<SmartCardObject> findPublicObjects(Class<? extends SmartCardObject> template)
			throws SmartCardNotInsertedException, SmartCardErrorException, InvalidSmartCardObjectException {
		Vector<SmartCardObject> retVal = new Vector<SmartCardObject>();

		Session session = null;

		try {
			// A public session needs no PIN, so this search never triggers a prompt.
			session = P11SessionManager.getInstance().openPublicSession(_moduleName, _readerName);

			iaik.pkcs.pkcs11.objects.Object[] objectBuffer;
			iaik.pkcs.pkcs11.objects.Object p11Template = null;

			if (template != null) {
				p11Template = getP11Object(template);
			}

			session.findObjectsInit(p11Template);

			objectBuffer = session.findObjects(1);

			while (objectBuffer.length > 0) {
				iaik.pkcs.pkcs11.objects.Object p11Object = objectBuffer[0];

				SmartCardObject objectToAdd = this.convertToSmartCardObject(p11Object);
				if (objectToAdd != null) {
					retVal.add(objectToAdd);
				}

				objectBuffer = session.findObjects(1);
			}

			session.findObjectsFinal();
		} catch (SmartCardNotInsertedException s) {
			throw s;
		} catch (iaik.pkcs.pkcs11.TokenException t) {
			throw new SmartCardErrorException(t.getMessage());
		} finally {
			// The public session is closed here, unlike the private-session close used by the
			// other operations.
			P11SessionManager.getInstance().closePublicSession(_moduleName, _readerName);
		}

		return retVal;
	}

	@Override
	public void loadPrivate(char[] PIN) throws SmartCardNotInsertedException, PINException {
		// A null PIN is rejected before any session is touched.
		if (PIN == null) {
			throw new PINException("PIN is not allowed to be null");
		} else {
			try {
				// Opening the private session tests the PIN. If it throws, the exception
				// propagates and the cache keeps its earlier value.
				P11SessionManager.getInstance().openPrivateSession(UserType.USER_TYPE_USER, _moduleName, _readerName,
						PIN);
				try {
					// Errors from switching the mode are ignored, so the PIN is still cached when
					// the mode change fails.
					P11SessionManager.getInstance().setSessionMode(_moduleName, _readerName, true, false);
				} catch (Exception e) {
				}
				// The caller's array itself is kept, not a copy, and getPIN returns it from now
				// on.
				_cachedPIN = PIN;
			} finally {
				P11SessionManager.getInstance().closePrivateSession(_moduleName, _readerName);
			}
		}
	}

	@Override
	public void loadPublic() throws SmartCardNotInsertedException {
		// Clearing the cache makes every later private operation prompt through CallbackManager.
		_cachedPIN = null;
		// When in private mode, a public session is opened before the private one is closed, so
		// the module and reader keep an open session during the switch.
		if (P11SessionManager.getInstance().isPrivateMode(_moduleName, _readerName)) {
			P11SessionManager.getInstance().openPublicSession(_moduleName, _readerName);
			try {
				P11SessionManager.getInstance().setSessionMode(_moduleName, _readerName, false, false);
			} catch (Exception e) {
			}
			P11SessionManager.getInstance().closePrivateSession(_moduleName, _readerName);
		}

		try {
			// The mode is then set whether or not the switch above ran; errors are ignored as in
			// loadPrivate.
			P11SessionManager.getInstance().setSessionMode(_moduleName, _readerName, false, true);
		} catch (Exception e) {
		}

		// Opens a public session and closes it at once, so loadPublic ends with no public session
		// left open by this call.
		P11SessionManager.getInstance().openPublicSession(_moduleName, _readerName);
		P11SessionManager.getInstance().closePublicSession(_moduleName, _readerName);
	}

	@Override
	public void onSmartCardRemovedEvent() {
		// Only the managed session state is reset; a cached PIN stays in place until loadPublic
		// clears it.
		P11SessionManager.getInstance().resetSession(_moduleName, _readerName);
	}
}
