/*
 * Stand-in for the IAIK PKCS#11 wrapper (no registry serves its API): a private key, or a template
 * for one. See Module.java (iaik.pkcs.pkcs11) for the whole of it.
 */
package iaik.pkcs.pkcs11.objects;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class PrivateKey extends Key {

	public PrivateKey() {
		fix(Attribute.CLASS, PKCS11Constants.CKO_PRIVATE_KEY);
		// CKA_SIGN_RECOVER and CKA_ALWAYS_AUTHENTICATE, which PKCS#11 v2.20 gives private keys,
		// are not held, so putAttribute refuses them.
		hold(Attribute.SUBJECT, Attribute.SENSITIVE, Attribute.DECRYPT, Attribute.SIGN, Attribute.UNWRAP, Attribute.EXTRACTABLE,
				Attribute.ALWAYS_SENSITIVE, Attribute.NEVER_EXTRACTABLE, Attribute.WRAP_WITH_TRUSTED);
	}
}
