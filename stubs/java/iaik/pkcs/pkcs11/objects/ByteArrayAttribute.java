/*
 * Stand-in for the IAIK PKCS#11 wrapper (no registry serves its API): an attribute whose value is a
 * byte array (a key's ID, a modulus, a certificate). See Module.java (iaik.pkcs.pkcs11) for the
 * whole of it.
 */
package iaik.pkcs.pkcs11.objects;

public class ByteArrayAttribute extends Attribute {

	ByteArrayAttribute(long type) {
		super(type);
	}

	public byte[] getByteArrayValue() {
		return (byte[]) getValue();
	}
}
