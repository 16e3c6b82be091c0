/*
 * Stand-in for the IAIK PKCS#11 wrapper (no registry serves its API): an attribute of an object, by
 * its CKA_ type, with the types the project names; present once it has a value. See Module.java
 * (iaik.pkcs.pkcs11) for the whole of it.
 */
package iaik.pkcs.pkcs11.objects;

import java.util.HexFormat;

public class Attribute {

	public static final long CLASS = 0x0L;
	public static final long TOKEN = 0x1L;
	public static final long PRIVATE = 0x2L;
	public static final long LABEL = 0x3L;
	public static final long VALUE = 0x11L;
	public static final long CERTIFICATE_TYPE = 0x80L;
	public static final long ISSUER = 0x81L;
	public static final long SERIAL_NUMBER = 0x82L;
	public static final long TRUSTED = 0x86L;
	public static final long KEY_TYPE = 0x100L;
	public static final long SUBJECT = 0x101L;
	public static final long ID = 0x102L;
	public static final long SENSITIVE = 0x103L;
	public static final long ENCRYPT = 0x104L;
	public static final long DECRYPT = 0x105L;
	public static final long WRAP = 0x106L;
	public static final long UNWRAP = 0x107L;
	public static final long SIGN = 0x108L;
	public static final long VERIFY = 0x10aL;
	public static final long DERIVE = 0x10cL;
	public static final long MODULUS = 0x120L;
	public static final long MODULUS_BITS = 0x121L;
	public static final long PUBLIC_EXPONENT = 0x122L;
	public static final long PRIVATE_EXPONENT = 0x123L;
	public static final long PRIME_1 = 0x124L;
	public static final long PRIME_2 = 0x125L;
	public static final long EXPONENT_1 = 0x126L;
	public static final long EXPONENT_2 = 0x127L;
	public static final long COEFFICIENT = 0x128L;
	public static final long EXTRACTABLE = 0x162L;
	public static final long LOCAL = 0x163L;
	public static final long NEVER_EXTRACTABLE = 0x164L;
	public static final long ALWAYS_SENSITIVE = 0x165L;
	public static final long MODIFIABLE = 0x170L;
	public static final long EC_PARAMS = 0x180L;
	public static final long EC_POINT = 0x181L;
	public static final long WRAP_WITH_TRUSTED = 0x210L;

	private final long _type;
	private java.lang.Object _value;

	protected Attribute(long type) {
		_type = type;
	}

	/** An attribute of the given type without a value, of the class that holds its kind of value. */
	static Attribute of(long type) {
		org.xipki.pkcs11.wrapper.attrs.Attribute kind = org.xipki.pkcs11.wrapper.attrs.Attribute.getInstance(type);
		if (kind instanceof org.xipki.pkcs11.wrapper.attrs.BooleanAttribute) {
			return new BooleanAttribute(type);
		} else if (kind instanceof org.xipki.pkcs11.wrapper.attrs.LongAttribute) {
			return new LongAttribute(type);
		} else if (kind instanceof org.xipki.pkcs11.wrapper.attrs.ByteArrayAttribute) {
			return new ByteArrayAttribute(type);
		}
		return new Attribute(type);
	}

	public boolean isPresent() {
		return _value != null;
	}

	long getType() {
		return _type;
	}

	java.lang.Object getValue() {
		return _value;
	}

	/** Sets the value (null: not present); the token's text comes as a String, kept as char[]. */
	void setValue(java.lang.Object value) {
		_value = value instanceof String ? ((String) value).toCharArray() : value;
	}

	/** The value as text: a char[] as its characters, a byte[] in hex, "" when not present. */
	@Override
	public String toString() {
		if (_value instanceof char[]) {
			return new String((char[]) _value);
		} else if (_value instanceof byte[]) {
			return HexFormat.of().formatHex((byte[]) _value);
		}
		// An absent value gives an empty string here, where IAIK's Attribute.toString gives a
		// placeholder text saying the information is unavailable.
		return _value == null ? "" : _value.toString();
	}
}
