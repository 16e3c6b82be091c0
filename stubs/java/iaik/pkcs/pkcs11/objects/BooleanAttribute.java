/*
 * Stand-in for the IAIK PKCS#11 wrapper (no registry serves its API): an attribute whose value is a
 * flag. See Module.java (iaik.pkcs.pkcs11) for the whole of it.
 */
package iaik.pkcs.pkcs11.objects;

public class BooleanAttribute extends Attribute {

	BooleanAttribute(long type) {
		super(type);
	}

	public boolean getBooleanValue() {
		// Unboxing throws when absent; IAIK returns a Boolean, null then.
		return (Boolean) getValue();
	}
}
