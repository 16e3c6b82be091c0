/*
 * Stand-in for the IAIK PKCS#11 wrapper (no registry serves its API): a session with the token,
 * handing the work to org.xipki:ipkcs11wrapper. Where SoftHSM2 differs from the card it bridges
 * (see Module.java): an object whose handle SoftHSM2 dropped at logout or when the sessions closed
 * is found on the token again (handleOf), what creates an object leaves out the attributes
 * SoftHSM2 refuses in a template (objects.Object.toTemplate), and a key is wrapped and unwrapped
 * with DES or DES3 by encrypting and decrypting its value (wrapKey, unwrapKey).
 */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;

import org.xipki.pkcs11.wrapper.AttributeVector;
import org.xipki.pkcs11.wrapper.KeyPairTemplate;
import org.xipki.pkcs11.wrapper.PKCS11Constants;
import org.xipki.pkcs11.wrapper.PKCS11KeyPair;

public class Session {

	private final Token _token;
	private final org.xipki.pkcs11.wrapper.Session _session;

	Session(Token token, org.xipki.pkcs11.wrapper.Session session) {
		_token = token;
		_session = session;
	}

	public Token getToken() {
		return _token;
	}

	/** userType: true for the user, false for the security officer (SO). */
	public void login(boolean userType, char[] pin) throws TokenException {
		try {
			_session.login(userType ? PKCS11Constants.CKU_USER : PKCS11Constants.CKU_SO, pin);
		} catch (org.xipki.pkcs11.wrapper.TokenException e) {
			throw TokenException.of(e);
		}
	}

	public void logout() throws TokenException {
		try {
			_session.logout();
		} catch (org.xipki.pkcs11.wrapper.TokenException e) {
			throw TokenException.of(e);
		}
	}

	public void closeSession() throws TokenException {
		try {
			_session.closeSession();
		} catch (org.xipki.pkcs11.wrapper.TokenException e) {
			throw TokenException.of(e);
		}
	}

	public void setPIN(char[] oldPin, char[] newPin) throws TokenException {
		try {
			_session.setPIN(oldPin, newPin);
		} catch (org.xipki.pkcs11.wrapper.TokenException e) {
			throw TokenException.of(e);
		}
	}

	public void initPIN(char[] pin) throws TokenException {
		try {
			_session.initPIN(pin);
		} catch (org.xipki.pkcs11.wrapper.TokenException e) {
			throw TokenException.of(e);
		}
	}

	public byte[] generateRandom(int numberOfBytes) throws TokenException {
		try {
			return _session.generateRandom(numberOfBytes);
		} catch (org.xipki.pkcs11.wrapper.TokenException e) {
			throw TokenException.of(e);
		}
	}

	public void seedRandom(byte[] seed) throws TokenException {
		try {
			_session.seedRandom(seed);
		} catch (org.xipki.pkcs11.wrapper.TokenException e) {
			throw TokenException.of(e);
		}
	}

	public iaik.pkcs.pkcs11.objects.Object generateKey(Mechanism mechanism, iaik.pkcs.pkcs11.objects.Object template)
			throws TokenException {
		try {
			return read(_session.generateKey(mechanism.toXipki(), template.toTemplate(true)));
		} catch (org.xipki.pkcs11.wrapper.TokenException e) {
			throw TokenException.of(e);
		}
	}

	public KeyPair generateKeyPair(Mechanism mechanism, PublicKey publicKeyTemplate, PrivateKey privateKeyTemplate)
			throws TokenException {
		try {
			PKCS11KeyPair pair = _session.generateKeyPair(mechanism.toXipki(),
					new KeyPairTemplate(privateKeyTemplate.toTemplate(true), publicKeyTemplate.toTemplate(true)));
			return new KeyPair((PublicKey) read(pair.getPublicKey()), (PrivateKey) read(pair.getPrivateKey()));
		} catch (org.xipki.pkcs11.wrapper.TokenException e) {
			throw TokenException.of(e);
		}
	}

	public void encryptInit(Mechanism mechanism, Key key) throws TokenException {
		try {
			_session.encryptInit(mechanism.toXipki(), handleOf(key));
		} catch (org.xipki.pkcs11.wrapper.TokenException e) {
			throw TokenException.of(e);
		}
	}

	public byte[] encrypt(byte[] data) throws TokenException {
		try {
			return _session.encrypt(data);
		} catch (org.xipki.pkcs11.wrapper.TokenException e) {
			throw TokenException.of(e);
		}
	}

	public void decryptInit(Mechanism mechanism, Key key) throws TokenException {
		try {
			_session.decryptInit(mechanism.toXipki(), handleOf(key));
		} catch (org.xipki.pkcs11.wrapper.TokenException e) {
			throw TokenException.of(e);
		}
	}

	public byte[] decrypt(byte[] data) throws TokenException {
		try {
			return _session.decrypt(data);
		} catch (org.xipki.pkcs11.wrapper.TokenException e) {
			throw TokenException.of(e);
		}
	}

	public void signInit(Mechanism mechanism, Key key) throws TokenException {
		try {
			_session.signInit(mechanism.toXipki(), handleOf(key));
		} catch (org.xipki.pkcs11.wrapper.TokenException e) {
			throw TokenException.of(e);
		}
	}

	public byte[] sign(byte[] data) throws TokenException {
		try {
			return _session.sign(data);
		} catch (org.xipki.pkcs11.wrapper.TokenException e) {
			throw TokenException.of(e);
		}
	}

	public void verifyInit(Mechanism mechanism, Key key) throws TokenException {
		try {
			_session.verifyInit(mechanism.toXipki(), handleOf(key));
		} catch (org.xipki.pkcs11.wrapper.TokenException e) {
			throw TokenException.of(e);
		}
	}

	/** Returns when the signature is right; a wrong one throws (CKR_SIGNATURE_INVALID). */
	public void verify(byte[] data, byte[] signature) throws TokenException {
		try {
			_session.verify(data, signature);
		} catch (org.xipki.pkcs11.wrapper.TokenException e) {
			throw TokenException.of(e);
		}
	}

	public void digestInit(Mechanism mechanism) throws TokenException {
		try {
			_session.digestInit(mechanism.toXipki());
		} catch (org.xipki.pkcs11.wrapper.TokenException e) {
			throw TokenException.of(e);
		}
	}

	public byte[] digest(byte[] data) throws TokenException {
		try {
			return _session.digest(data);
		} catch (org.xipki.pkcs11.wrapper.TokenException e) {
			throw TokenException.of(e);
		}
	}

	public byte[] wrapKey(Mechanism mechanism, Key wrappingKey, Key key) throws TokenException {
		try {
			if (mechanism.isDesCipherMechanism()) {
				// SoftHSM2 wraps with no DES or DES3 mechanism (the card does): the key's value, encrypted
				byte[] value = _session.getAttrValues(handleOf(key), PKCS11Constants.CKA_VALUE).value();
				_session.encryptInit(mechanism.toXipki(), handleOf(wrappingKey));
				return _session.encrypt(value);
			}
			return _session.wrapKey(mechanism.toXipki(), handleOf(wrappingKey), handleOf(key));
		} catch (org.xipki.pkcs11.wrapper.TokenException e) {
			throw TokenException.of(e);
		}
	}

	public Key unwrapKey(Mechanism mechanism, Key unwrappingKey, byte[] wrappedKey, iaik.pkcs.pkcs11.objects.Object keyTemplate)
			throws TokenException {
		try {
			if (mechanism.isDesCipherMechanism()) {
				// as wrapKey: the value decrypted makes the key, its type (which SoftHSM2 requires in the
				// template, where the card takes it without) by its length
				_session.decryptInit(mechanism.toXipki(), handleOf(unwrappingKey));
				byte[] value = _session.decrypt(wrappedKey);
				AttributeVector template = keyTemplate.toTemplate(true).value(value);
				if (template.keyType() == null) {
					template.keyType(value.length == 8 ? PKCS11Constants.CKK_DES : value.length == 16 ? PKCS11Constants.CKK_DES2
							: value.length == 24 ? PKCS11Constants.CKK_DES3 : PKCS11Constants.CKK_GENERIC_SECRET);
				}
				return (Key) read(_session.createObject(template));
			}
			return (Key) read(_session.unwrapKey(mechanism.toXipki(), handleOf(unwrappingKey), wrappedKey,
					keyTemplate.toTemplate(true)));
		} catch (org.xipki.pkcs11.wrapper.TokenException e) {
			throw TokenException.of(e);
		}
	}

	public iaik.pkcs.pkcs11.objects.Object createObject(iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
		try {
			return read(_session.createObject(template.toTemplate(true)));
		} catch (org.xipki.pkcs11.wrapper.TokenException e) {
			throw TokenException.of(e);
		}
	}

	public iaik.pkcs.pkcs11.objects.Object copyObject(iaik.pkcs.pkcs11.objects.Object source,
			iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
		try {
			return read(_session.copyObject(handleOf(source), template.toTemplate(true)));
		} catch (org.xipki.pkcs11.wrapper.TokenException e) {
			throw TokenException.of(e);
		}
	}

	/** Sets the template's attributes on the token's object and in the object given. */
	public void setAttributeValues(iaik.pkcs.pkcs11.objects.Object object, iaik.pkcs.pkcs11.objects.Object template)
			throws TokenException {
		try {
			_session.setAttributeValues(handleOf(object), template.toTemplate(true));
			object.takeValues(template);
		} catch (org.xipki.pkcs11.wrapper.TokenException e) {
			throw TokenException.of(e);
		}
	}

	public void destroyObject(iaik.pkcs.pkcs11.objects.Object object) throws TokenException {
		try {
			_session.destroyObject(handleOf(object));
		} catch (org.xipki.pkcs11.wrapper.TokenException e) {
			throw TokenException.of(e);
		}
	}

	/** Starts a search for the objects that have the template's attributes; all objects for null. */
	public void findObjectsInit(iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
		try {
			_session.findObjectsInit(template == null ? new AttributeVector() : template.toTemplate(false));
		} catch (org.xipki.pkcs11.wrapper.TokenException e) {
			throw TokenException.of(e);
		}
	}

	/** The next objects found, at most maxObjectCount; none when the search is through. */
	public iaik.pkcs.pkcs11.objects.Object[] findObjects(int maxObjectCount) throws TokenException {
		try {
			long[] handles = _session.findObjects(maxObjectCount);
			iaik.pkcs.pkcs11.objects.Object[] retVal = new iaik.pkcs.pkcs11.objects.Object[handles.length];
			for (int i = 0; i < handles.length; i++) {
				retVal[i] = read(handles[i]);
			}
			return retVal;
		} catch (org.xipki.pkcs11.wrapper.TokenException e) {
			throw TokenException.of(e);
		}
	}

	public void findObjectsFinal() throws TokenException {
		try {
			_session.findObjectsFinal();
		} catch (org.xipki.pkcs11.wrapper.TokenException e) {
			throw TokenException.of(e);
		}
	}

	/** The object with that handle, read from the token. */
	private iaik.pkcs.pkcs11.objects.Object read(long handle) throws TokenException {
		return iaik.pkcs.pkcs11.objects.Object.getInstance(_session, handle);
	}

	/**
	 * The object's handle; when SoftHSM2 has dropped it (a card keeps it), the object is found on
	 * the token again by what identifies it.
	 */
	private long handleOf(iaik.pkcs.pkcs11.objects.Object object) throws TokenException {
		try {
			_session.getAttrValues(object.getObjectHandle(), PKCS11Constants.CKA_CLASS);
			return object.getObjectHandle();
		} catch (org.xipki.pkcs11.wrapper.PKCS11Exception e) {
			if (e.getErrorCode() != PKCS11Constants.CKR_OBJECT_HANDLE_INVALID) {
				throw TokenException.of(e);
			}
		}
		if (object.findAgain(_session) == -1) {
			throw new iaik.pkcs.pkcs11.wrapper.PKCS11Exception(PKCS11Constants.CKR_OBJECT_HANDLE_INVALID);
		}
		return object.getObjectHandle();
	}
}
