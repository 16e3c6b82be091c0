/*
 * Stand-in for the IAIK PKCS#11 wrapper (no registry serves its API): an attribute whose value is a
 * number (a class, a key type, a size). See Module.java (iaik.pkcs.pkcs11) for the whole of it.
 */
package iaik.pkcs.pkcs11.objects;

public class LongAttribute extends Attribute {

	LongAttribute(long type) {
		super(type);
	}

	public long getLongValue() {
		// Unboxing throws when absent; IAIK returns a Long, null then.
		return (Long) getValue();
	}
}
