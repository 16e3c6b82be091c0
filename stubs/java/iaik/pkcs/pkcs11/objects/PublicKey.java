/*
 * Stand-in for the IAIK PKCS#11 wrapper (no registry serves its API): a public key, or a template
 * for one. See Module.java (iaik.pkcs.pkcs11) for the whole of it.
 */
package iaik.pkcs.pkcs11.objects;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class PublicKey extends Key {

	public PublicKey() {
		fix(Attribute.CLASS, PKCS11Constants.CKO_PUBLIC_KEY);
		// CKA_VERIFY_RECOVER, which PKCS#11 v2.20 gives public keys, is not held, so putAttribute
		// refuses it.
		hold(Attribute.SUBJECT, Attribute.ENCRYPT, Attribute.VERIFY, Attribute.WRAP, Attribute.TRUSTED);
	}
}
