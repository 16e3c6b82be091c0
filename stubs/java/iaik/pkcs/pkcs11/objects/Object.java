/*
 * Stand-in for the IAIK PKCS#11 wrapper (no registry serves its API): an object on the token, or a
 * template for one. Each class of object holds the attributes PKCS#11 (v2.20) gives it; one it does
 * not hold is refused. See Module.java (iaik.pkcs.pkcs11) for the whole of it.
 */
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.UnsupportedAttributeException;

import org.xipki.pkcs11.wrapper.AttributeVector;
import org.xipki.pkcs11.wrapper.PKCS11Constants;
import org.xipki.pkcs11.wrapper.Session;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Object {

	/**
	 * Attributes SoftHSM2 refuses in a template (CKR_ATTRIBUTE_READ_ONLY) where a card takes them:
	 * the token sets them itself, or only the SO may set them. toTemplate leaves them out.
	 */
	private static final long[] SET_BY_TOKEN = { Attribute.TRUSTED, Attribute.NEVER_EXTRACTABLE, Attribute.ALWAYS_SENSITIVE,
			Attribute.LOCAL };
	/** The object's kind: a card takes its own in the template of a copy, SoftHSM2 refuses it there. */
	private static final long[] KIND = { Attribute.CLASS, Attribute.KEY_TYPE, Attribute.CERTIFICATE_TYPE };
	/** What findAgain searches by: the class, the type, the ID and label, the key itself. */
	private static final long[] IDENTITY = { Attribute.CLASS, Attribute.KEY_TYPE, Attribute.CERTIFICATE_TYPE, Attribute.ID,
			Attribute.LABEL, Attribute.MODULUS, Attribute.EC_POINT };

	private final Map<Long, Attribute> _attributes = new LinkedHashMap<Long, Attribute>();
	private long _objectHandle = -1;

	public Object() {
		hold(Attribute.CLASS, Attribute.TOKEN, Attribute.PRIVATE, Attribute.MODIFIABLE, Attribute.LABEL);
	}

	/** Used by the subclasses: the attributes this class of object holds. */
	void hold(long... types) {
		for (long type : types) {
			_attributes.put(type, Attribute.of(type));
		}
	}

	/** Used by the subclasses: an attribute whose value the class of object fixes (class, key type). */
	void fix(long type, long value) {
		_attributes.get(type).setValue(value);
	}

	/**
	 * Attributes are reached only by CKA_ type here, where IAIK's object classes also give a
	 * getter for each, such as getLabel or getId; a type the class does not hold gives null.
	 */
	public Attribute getAttribute(long type) {
		return _attributes.get(type);
	}

	public void putAttribute(long type, java.lang.Object value) throws UnsupportedAttributeException {
		Attribute attribute = _attributes.get(type);
		if (attribute == null) {
			throw new UnsupportedAttributeException(PKCS11Constants.ckaCodeToName(type) + " is no attribute of "
					+ getClass().getSimpleName());
		}
		attribute.setValue(value);
	}

	public void removeAttribute(long type) {
		_attributes.remove(type);
	}

	/** The handle on the token, -1 for an object not (or no longer) there. */
	public long getObjectHandle() {
		return _objectHandle;
	}

	public void setObjectHandle(long objectHandle) {
		_objectHandle = objectHandle;
	}

	/**
	 * Used by the stand-in's Session: the present attributes as a template for the token; for one
	 * that creates an object (create, copy, generate, unwrap) without those SoftHSM2 refuses.
	 */
	public AttributeVector toTemplate(boolean creates) {
		AttributeVector retVal = new AttributeVector();
		for (Attribute a : _attributes.values()) {
			if (a.isPresent() && !(creates && contains(SET_BY_TOKEN, a.getType()))) {
				retVal.attr(a.getType(), a.getValue());
			}
		}
		return retVal;
	}

	/**
	 * Used by the stand-in's Session: the present attributes as the template of a copy of source,
	 * without those SoftHSM2 refuses there (CKR_ATTRIBUTE_READ_ONLY) where a card takes them: the
	 * ones toTemplate leaves out, and a class or type that is source's own. Another still goes.
	 */
	public AttributeVector toCopyTemplate(Object source) {
		AttributeVector retVal = new AttributeVector();
		for (org.xipki.pkcs11.wrapper.attrs.Attribute a : toTemplate(true).snapshot()) {
			Attribute own = source._attributes.get(a.getType());
			if (!(contains(KIND, a.getType()) && own != null && a.getValue().equals(own.getValue()))) {
				retVal.attr(a.getType(), a.getValue());
			}
		}
		return retVal;
	}

	/** Used by the stand-in's Session: takes the present attributes of the template as its own. */
	public void takeValues(Object template) {
		for (Attribute a : template._attributes.values()) {
			if (a.isPresent() && _attributes.containsKey(a.getType())) {
				_attributes.get(a.getType()).setValue(a.getValue());
			}
		}
	}

	/**
	 * Used by the stand-in's Session: the object with that handle, of the class its CKA_CLASS and
	 * key or certificate type give, with every attribute of that class the token lets read.
	 */
	public static Object getInstance(Session session, long handle) throws TokenException {
		try {
			AttributeVector kind = session.getAttrValues(handle, Attribute.CLASS, Attribute.KEY_TYPE, Attribute.CERTIFICATE_TYPE);
			Object retVal = newInstance(kind.class_(), kind.keyType(), kind.certificateType());
			List<Long> types = new ArrayList<Long>(retVal._attributes.keySet());
			AttributeVector values = session.getAttrValues(handle, types);
			for (Attribute a : retVal._attributes.values()) {
				org.xipki.pkcs11.wrapper.attrs.Attribute value = values.getAttribute(a.getType());
				if (value != null && value.isPresent()) {
					a.setValue(value.getValue());
				}
			}
			retVal._objectHandle = handle;
			return retVal;
		} catch (org.xipki.pkcs11.wrapper.PKCS11Exception e) {
			throw new iaik.pkcs.pkcs11.wrapper.PKCS11Exception(e.getErrorCode());
		}
	}

	/**
	 * Only RSA and EC private and public keys, DES and DES3 secret keys and X.509 certificates get
	 * their own class; any other type gives the plain PrivateKey, PublicKey, SecretKey or
	 * Certificate, where IAIK's getInstance also has classes such as AESSecretKey and
	 * DSAPrivateKey, and an unknown or missing class gives a bare Object.
	 */
	private static Object newInstance(Long objectClass, Long keyType, Long certificateType) {
		long cls = objectClass == null ? -1 : objectClass;
		long key = keyType == null ? -1 : keyType;
		if (cls == PKCS11Constants.CKO_PRIVATE_KEY) {
			return key == PKCS11Constants.CKK_RSA ? new RSAPrivateKey()
					: key == PKCS11Constants.CKK_EC ? new ECDSAPrivateKey() : new PrivateKey();
		} else if (cls == PKCS11Constants.CKO_PUBLIC_KEY) {
			return key == PKCS11Constants.CKK_RSA ? new RSAPublicKey()
					: key == PKCS11Constants.CKK_EC ? new ECDSAPublicKey() : new PublicKey();
		} else if (cls == PKCS11Constants.CKO_SECRET_KEY) {
			return key == PKCS11Constants.CKK_DES ? new DESSecretKey()
					: key == PKCS11Constants.CKK_DES3 ? new DES3SecretKey() : new SecretKey();
		} else if (cls == PKCS11Constants.CKO_CERTIFICATE) {
			return certificateType != null && certificateType == PKCS11Constants.CKC_X_509 ? new X509PublicKeyCertificate()
					: new Certificate();
		}
		return new Object();
	}

	/**
	 * Used by the stand-in's Session: finds this object on the token again after SoftHSM2 dropped
	 * its handle (at logout or when the sessions closed, where a card keeps it), and keeps the new
	 * handle. Returns -1 when it is not there.
	 */
	public long findAgain(Session session) throws TokenException {
		AttributeVector identity = new AttributeVector();
		for (long type : IDENTITY) {
			Attribute a = _attributes.get(type);
			if (a != null && a.isPresent()) {
				identity.attr(type, a.getValue());
			}
		}
		try {
			long[] found = session.findObjectsSingle(identity, 1);
			_objectHandle = found.length == 0 ? -1 : found[0];
			return _objectHandle;
		} catch (org.xipki.pkcs11.wrapper.PKCS11Exception e) {
			throw new iaik.pkcs.pkcs11.wrapper.PKCS11Exception(e.getErrorCode());
		}
	}

	private static boolean contains(long[] types, long type) {
		for (long t : types) {
			if (t == type) {
				return true;
			}
		}
		return false;
	}
}
