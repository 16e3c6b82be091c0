/*
 * Stand-in for the IAIK PKCS#11 wrapper (no registry serves its API): a single DES key, or a
 * template for one. See Module.java (iaik.pkcs.pkcs11) for the whole of it.
 */
package iaik.pkcs.pkcs11.objects;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class DESSecretKey extends SecretKey {

	public DESSecretKey() {
		fix(Attribute.KEY_TYPE, PKCS11Constants.CKK_DES);
		hold(Attribute.VALUE);
	}
}
