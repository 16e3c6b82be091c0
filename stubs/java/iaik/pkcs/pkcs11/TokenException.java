/*
 * Stand-in for the IAIK PKCS#11 wrapper (no registry serves its API): the base of the errors the
 * wrapper gives. See Module.java (iaik.pkcs.pkcs11) for the whole of it.
 */
package iaik.pkcs.pkcs11;

public class TokenException extends Exception {

	public TokenException(String message) {
		super(message);
	}

	/** Turns an error of org.xipki:ipkcs11wrapper, which does the work, into this wrapper's. */
	static TokenException of(org.xipki.pkcs11.wrapper.TokenException e) {
		if (e instanceof org.xipki.pkcs11.wrapper.PKCS11Exception) {
			return new iaik.pkcs.pkcs11.wrapper.PKCS11Exception(((org.xipki.pkcs11.wrapper.PKCS11Exception) e).getErrorCode());
		}
		return new TokenException(e.getMessage());
	}
}
