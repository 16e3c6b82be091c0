/*
 * Stand-in for the IAIK PKCS#11 wrapper (no registry serves its API): an RSA private key, or a
 * template for one. See Module.java (iaik.pkcs.pkcs11) for the whole of it.
 */
package iaik.pkcs.pkcs11.objects;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class RSAPrivateKey extends PrivateKey {

	public RSAPrivateKey() {
		fix(Attribute.KEY_TYPE, PKCS11Constants.CKK_RSA);
		hold(Attribute.MODULUS, Attribute.PUBLIC_EXPONENT, Attribute.PRIVATE_EXPONENT, Attribute.PRIME_1, Attribute.PRIME_2,
				Attribute.EXPONENT_1, Attribute.EXPONENT_2, Attribute.COEFFICIENT);
	}
}
