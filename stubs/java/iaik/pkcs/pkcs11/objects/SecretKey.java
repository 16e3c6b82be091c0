/*
 * Stand-in for the IAIK PKCS#11 wrapper (no registry serves its API): a secret key, or a template
 * for one. See Module.java (iaik.pkcs.pkcs11) for the whole of it.
 */
package iaik.pkcs.pkcs11.objects;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class SecretKey extends Key {

	public SecretKey() {
		fix(Attribute.CLASS, PKCS11Constants.CKO_SECRET_KEY);
		// CKA_WRAP_TEMPLATE and CKA_UNWRAP_TEMPLATE, which PKCS#11 v2.20 gives secret keys, are
		// not held, so putAttribute refuses them.
		hold(Attribute.SENSITIVE, Attribute.ENCRYPT, Attribute.DECRYPT, Attribute.SIGN, Attribute.VERIFY, Attribute.WRAP,
				Attribute.UNWRAP, Attribute.EXTRACTABLE, Attribute.ALWAYS_SENSITIVE, Attribute.NEVER_EXTRACTABLE,
				Attribute.WRAP_WITH_TRUSTED, Attribute.TRUSTED);
	}
}
