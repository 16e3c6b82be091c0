/*
 * Lets SmartCardService.newInstance give a freshly created SPI its provider and algorithm.
 */
package com.teltemex.sdk.jce.service.interfaces;

import com.teltemex.sdk.core.exceptions.SmartCardNotInsertedException;
import com.teltemex.sdk.core.types.Algorithm;
import com.teltemex.sdk.jce.SmartCardAuthProvider;

public interface SmartCardProviderSpi {
	/**
	 * The algorithm is null for services built from a name string.
	 */
	void setSpiProperties(SmartCardAuthProvider provider, Algorithm algorithm) throws SmartCardNotInsertedException;
}
