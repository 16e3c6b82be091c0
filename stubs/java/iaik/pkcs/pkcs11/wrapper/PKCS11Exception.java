/*
 * Stand-in for the IAIK PKCS#11 wrapper (no registry serves its API): the error a PKCS#11 call
 * returns, by its CKR_ code. It takes the place of the class of this name in
 * org.xipki:ipkcs11wrapper (it comes first on the class path), so it keeps that class's shape
 * (constructor (long), getErrorCode()), which the jar's native code uses, and extends
 * TokenException as the project needs.
 */
package iaik.pkcs.pkcs11.wrapper;

import iaik.pkcs.pkcs11.TokenException;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class PKCS11Exception extends TokenException {

	private final long errorCode;

	public PKCS11Exception(long errorCode) {
		super(PKCS11Constants.ckrCodeToName(errorCode));
		this.errorCode = errorCode;
	}

	public long getErrorCode() {
		return errorCode;
	}
}
