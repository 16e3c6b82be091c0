package com.teltemex.sdk.core.smartcard.interfaces;

import com.teltemex.sdk.core.exceptions.SmartCardNotInsertedException;
import com.teltemex.sdk.core.reader.info.types.SmartCardInfo;
import com.teltemex.sdk.core.types.Algorithm;
import com.teltemex.sdk.core.types.AlgorithmType;

import java.util.List;

/**
 * This interface class provides all functions for performing SmartCard information tasks.
 */
public interface SmartCardInfoFunctions
{
	/**
	 * This function is called when a smart card has been removed by the user.
	 */
	public void onSmartCardRemovedEvent();

	/**
	 * This function returns general {@link SmartCardInfo} about the smart card.<br>
	 * 
	 * @return {@link SmartCardInfo} containing general details
	 * @throws SmartCardNotInsertedException if the smart card is not inserted
	 */
	public SmartCardInfo getSmartCardInfo() throws SmartCardNotInsertedException;

	/**
	 * This function returns all {@link Algorithm} that the smart card supports.<br>
	 * 
	 * @param type types of algorithms to be searched for
	 * @return list of supported {@link Algorithm}
	 * @throws SmartCardNotInsertedException if the smart card is not inserted
	 */
	public List<Algorithm> getAlgorithms(AlgorithmType type) throws SmartCardNotInsertedException;
}
