/*
 * Stand-in for the IAIK PKCS#11 wrapper (no registry serves its API): an RSA public key, or a
 * template for one. See Module.java (iaik.pkcs.pkcs11) for the whole of it.
 */
package iaik.pkcs.pkcs11.objects;

public class RSAPublicKey extends PublicKey {

	public RSAPublicKey() {
		fix(Attribute.KEY_TYPE, 0L); // CKK_RSA
		hold(Attribute.MODULUS, Attribute.MODULUS_BITS, Attribute.PUBLIC_EXPONENT);
	}
}
