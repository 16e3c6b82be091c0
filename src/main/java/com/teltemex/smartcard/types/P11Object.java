/*
 * Smart-card object that can hand back its wrapped PKCS#11 object.
 */
package com.teltemex.smartcard.types;

import com.teltemex.sdk.core.smartcard.types.SmartCardObject;

public interface P11Object extends SmartCardObject {
	public iaik.pkcs.pkcs11.objects.Object getP11Object();
}
