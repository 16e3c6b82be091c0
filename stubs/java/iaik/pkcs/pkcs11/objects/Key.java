/*
 * Stand-in for the IAIK PKCS#11 wrapper (no registry serves its API): a key of any kind, or a
 * template for one (without a class: it matches every key). See Module.java (iaik.pkcs.pkcs11) for
 * the whole of it.
 */
package iaik.pkcs.pkcs11.objects;

public class Key extends Object {

	public Key() {
		// CKA_START_DATE, CKA_END_DATE and CKA_KEY_GEN_MECHANISM, which PKCS#11 v2.20 gives keys,
		// are not held, so putAttribute refuses them.
		hold(Attribute.KEY_TYPE, Attribute.ID, Attribute.DERIVE, Attribute.LOCAL);
	}

	/** Whether the key was made on the token. */
	public BooleanAttribute getLocal() {
		return (BooleanAttribute) getAttribute(Attribute.LOCAL);
	}
}
