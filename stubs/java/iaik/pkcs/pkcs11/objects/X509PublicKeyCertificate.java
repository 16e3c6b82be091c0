/*
 * Stand-in for the IAIK PKCS#11 wrapper (no registry serves its API): an X.509 certificate, or a
 * template for one. See Module.java (iaik.pkcs.pkcs11) for the whole of it.
 */
package iaik.pkcs.pkcs11.objects;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class X509PublicKeyCertificate extends Certificate {

	public X509PublicKeyCertificate() {
		fix(Attribute.CERTIFICATE_TYPE, PKCS11Constants.CKC_X_509);
		// CKA_URL and the hashes of the subject's and issuer's public keys, which PKCS#11 v2.20
		// gives X.509 certificates, are not held, so putAttribute refuses them.
		hold(Attribute.SUBJECT, Attribute.ID, Attribute.ISSUER, Attribute.SERIAL_NUMBER, Attribute.VALUE);
	}
}
