/*
 * Stand-in for the IAIK PKCS#11 wrapper (no registry serves its API): a certificate, or a template
 * for one. See Module.java (iaik.pkcs.pkcs11) for the whole of it.
 */
package iaik.pkcs.pkcs11.objects;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class Certificate extends Object {

	public Certificate() {
		// CKA_CERTIFICATE_CATEGORY, which PKCS#11 v2.20 gives certificates, is not held, so
		// putAttribute refuses it.
		fix(Attribute.CLASS, PKCS11Constants.CKO_CERTIFICATE);
		hold(Attribute.CERTIFICATE_TYPE, Attribute.TRUSTED);
	}
}
