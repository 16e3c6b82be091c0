/*
 * Stand-in for the IAIK PKCS#11 wrapper (no registry serves its API): a public and a private key
 * made together, or the templates for them. See Module.java (iaik.pkcs.pkcs11) for the whole of it.
 */
package iaik.pkcs.pkcs11.objects;

public class KeyPair {

	private final PublicKey _publicKey;
	private final PrivateKey _privateKey;

	public KeyPair(PublicKey publicKey, PrivateKey privateKey) {
		_publicKey = publicKey;
		_privateKey = privateKey;
	}

	public PublicKey getPublicKey() {
		return _publicKey;
	}

	public PrivateKey getPrivateKey() {
		return _privateKey;
	}
}
