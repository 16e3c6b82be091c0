/*
 * Stand-in for the IAIK PKCS#11 wrapper (no registry serves its API): thrown when an object is
 * given an attribute its class of object does not have. See Module.java (iaik.pkcs.pkcs11) for the
 * whole of it.
 */
package iaik.pkcs.pkcs11;

public class UnsupportedAttributeException extends TokenException {

	public UnsupportedAttributeException(String message) {
		super(message);
	}
}
