/*
 * Stand-in for the IAIK PKCS#11 wrapper (no registry serves its API): an EC (ECDSA) private key, or
 * a template for one. See Module.java (iaik.pkcs.pkcs11) for the whole of it.
 */
package iaik.pkcs.pkcs11.objects;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class ECDSAPrivateKey extends PrivateKey {

	public ECDSAPrivateKey() {
		fix(Attribute.KEY_TYPE, PKCS11Constants.CKK_EC);
		hold(Attribute.EC_PARAMS, Attribute.VALUE);
	}
}
