/*
 * Stand-in for the IAIK PKCS#11 wrapper (no registry serves its API): a session with the token,
 * handing the work to org.xipki:ipkcs11wrapper. Where SoftHSM2 differs from the card it bridges
 * (see Module.java): an object whose handle SoftHSM2 dropped at logout or when the sessions closed
 * is found on the token again (handleOf), what creates an object leaves out the attributes
 * SoftHSM2 refuses in a template (objects.Object.toTemplate), a copy also the object's own class
 * and type (objects.Object.toCopyTemplate), and a key is wrapped and unwrapped
 * with DES or DES3 by encrypting and decrypting its value (wrapKey, unwrapKey).
 */
package iaik.pkcs.pkcs11;

import static iaik.pkcs.pkcs11.TokenException.call;
import static iaik.pkcs.pkcs11.TokenException.run;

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
		run(() -> _session.login(userType ? PKCS11Constants.CKU_USER : PKCS11Constants.CKU_SO, pin));
	}

	public void logout() throws TokenException {
		run(() -> _session.logout());
	}

	public void closeSession() throws TokenException {
		run(() -> _session.closeSession());
	}

	public void setPIN(char[] oldPin, char[] newPin) throws TokenException {
		run(() -> _session.setPIN(oldPin, newPin));
	}

	public void initPIN(char[] pin) throws TokenException {
		run(() -> _session.initPIN(pin));
	}

	public byte[] generateRandom(int numberOfBytes) throws TokenException {
		return call(() -> _session.generateRandom(numberOfBytes));
	}

	public void seedRandom(byte[] seed) throws TokenException {
		run(() -> _session.seedRandom(seed));
	}

	public iaik.pkcs.pkcs11.objects.Object generateKey(Mechanism mechanism, iaik.pkcs.pkcs11.objects.Object template)
			throws TokenException {
		return call(() -> read(_session.generateKey(mechanism.toXipki(), template.toTemplate(true))));
	}

	public KeyPair generateKeyPair(Mechanism mechanism, PublicKey publicKeyTemplate, PrivateKey privateKeyTemplate)
			throws TokenException {
		return call(() -> {
			PKCS11KeyPair pair = _session.generateKeyPair(mechanism.toXipki(),
					new KeyPairTemplate(privateKeyTemplate.toTemplate(true), publicKeyTemplate.toTemplate(true)));
			return new KeyPair((PublicKey) read(pair.getPublicKey()), (PrivateKey) read(pair.getPrivateKey()));
		});
	}

	public void encryptInit(Mechanism mechanism, Key key) throws TokenException {
		run(() -> _session.encryptInit(mechanism.toXipki(), handleOf(key)));
	}

	public byte[] encrypt(byte[] data) throws TokenException {
		return call(() -> _session.encrypt(data));
	}

	public void decryptInit(Mechanism mechanism, Key key) throws TokenException {
		run(() -> _session.decryptInit(mechanism.toXipki(), handleOf(key)));
	}

	public byte[] decrypt(byte[] data) throws TokenException {
		return call(() -> _session.decrypt(data));
	}

	public void signInit(Mechanism mechanism, Key key) throws TokenException {
		run(() -> _session.signInit(mechanism.toXipki(), handleOf(key)));
	}

	public byte[] sign(byte[] data) throws TokenException {
		return call(() -> _session.sign(data));
	}

	public void verifyInit(Mechanism mechanism, Key key) throws TokenException {
		run(() -> _session.verifyInit(mechanism.toXipki(), handleOf(key)));
	}

	/** Returns when the signature is right; a wrong one throws (CKR_SIGNATURE_INVALID). */
	public void verify(byte[] data, byte[] signature) throws TokenException {
		run(() -> _session.verify(data, signature));
	}

	public void digestInit(Mechanism mechanism) throws TokenException {
		run(() -> _session.digestInit(mechanism.toXipki()));
	}

	public byte[] digest(byte[] data) throws TokenException {
		return call(() -> _session.digest(data));
	}

	public byte[] wrapKey(Mechanism mechanism, Key wrappingKey, Key key) throws TokenException {
		return call(() -> {
			if (mechanism.isDesCipherMechanism()) {
				// SoftHSM2 wraps with no DES or DES3 mechanism (the card does): the key's value, encrypted
				byte[] value = _session.getAttrValues(handleOf(key), PKCS11Constants.CKA_VALUE).value();
				_session.encryptInit(mechanism.toXipki(), handleOf(wrappingKey));
				return _session.encrypt(value);
			}
			return _session.wrapKey(mechanism.toXipki(), handleOf(wrappingKey), handleOf(key));
		});
	}

	public Key unwrapKey(Mechanism mechanism, Key unwrappingKey, byte[] wrappedKey, iaik.pkcs.pkcs11.objects.Object keyTemplate)
			throws TokenException {
		return call(() -> {
			if (mechanism.isDesCipherMechanism()) {
				// as wrapKey: the value decrypted makes the key, its type (which SoftHSM2 requires in the
				// template, where the card takes it without) by its length
				_session.decryptInit(mechanism.toXipki(), handleOf(unwrappingKey));
				byte[] value = _session.decrypt(wrappedKey);
				AttributeVector template = keyTemplate.toTemplate(true).value(value);
				// Only a template with no key type gets one, chosen by the value's length: 8 bytes
				// give DES, 16 give DES2, 24 give DES3, and any other length gives a generic
				// secret. IAIK leaves the whole unwrap to C_UnwrapKey.
				if (template.keyType() == null) {
					template.keyType(value.length == 8 ? PKCS11Constants.CKK_DES : value.length == 16 ? PKCS11Constants.CKK_DES2
							: value.length == 24 ? PKCS11Constants.CKK_DES3 : PKCS11Constants.CKK_GENERIC_SECRET);
				}
				return (Key) read(_session.createObject(template));
			}
			return (Key) read(_session.unwrapKey(mechanism.toXipki(), handleOf(unwrappingKey), wrappedKey,
					keyTemplate.toTemplate(true)));
		});
	}

	public iaik.pkcs.pkcs11.objects.Object createObject(iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
		return call(() -> read(_session.createObject(template.toTemplate(true))));
	}

	public iaik.pkcs.pkcs11.objects.Object copyObject(iaik.pkcs.pkcs11.objects.Object source,
			iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
		return call(() -> read(_session.copyObject(handleOf(source), template.toCopyTemplate(source))));
	}

	/** Sets the template's attributes on the token's object and in the object given. */
	public void setAttributeValues(iaik.pkcs.pkcs11.objects.Object object, iaik.pkcs.pkcs11.objects.Object template)
			throws TokenException {
		run(() -> {
			_session.setAttributeValues(handleOf(object), template.toTemplate(true));
			object.takeValues(template);
		});
	}

	public void destroyObject(iaik.pkcs.pkcs11.objects.Object object) throws TokenException {
		run(() -> _session.destroyObject(handleOf(object)));
	}

	/** Starts a search for the objects that have the template's attributes; all objects for null. */
	public void findObjectsInit(iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
		run(() -> _session.findObjectsInit(template == null ? new AttributeVector() : template.toTemplate(false)));
	}

	/** The next objects found, at most maxObjectCount; none when the search is through. */
	public iaik.pkcs.pkcs11.objects.Object[] findObjects(int maxObjectCount) throws TokenException {
		return call(() -> {
			long[] handles = _session.findObjects(maxObjectCount);
			iaik.pkcs.pkcs11.objects.Object[] retVal = new iaik.pkcs.pkcs11.objects.Object[handles.length];
			for (int i = 0; i < handles.length; i++) {
				retVal[i] = read(handles[i]);
			}
			return retVal;
		});
	}

	public void findObjectsFinal() throws TokenException {
		run(() -> _session.findObjectsFinal());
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
			// Any failure other than CKR_OBJECT_HANDLE_INVALID is passed on as a TokenException.
			// Only a dropped handle goes on to findAgain, which gives -1 when nothing on the token
			// matches. Otherwise it leaves the object with the handle returned below, whereas IAIK
			// uses the handle as it stands.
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
