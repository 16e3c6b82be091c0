/*
 * Declares the secure-element operations a token offers: choosing a transport protocol, powering
 * on to get the ATR, exchanging APDUs, and powering off. BluetoothToken implements them over Sap
 * messages, and each failure is reported through the checked exceptions listed on the methods.
 */
package com.teltemex.android.token;

import com.teltemex.android.token.exceptions.DataNotAvailableException;
import com.teltemex.android.token.exceptions.InternalErrorException;
import com.teltemex.android.token.exceptions.InvalidAPDUException;
import com.teltemex.android.token.exceptions.NotSupportedException;
import com.teltemex.android.token.exceptions.SecureElementNotAccessibleException;
import com.teltemex.android.token.exceptions.SecureElementPoweredOffException;
import com.teltemex.android.token.exceptions.SecureElementRemovedException;
import com.teltemex.android.token.exceptions.TokenReaderConnectionException;
import com.teltemex.android.token.exceptions.UndefinedErrorException;

public interface IToken {
	public boolean setCommunicationProtocol(byte protocolNumber) 
			throws TokenReaderConnectionException, InternalErrorException;
	
	/**
	 * BluetoothToken returns the ATR bytes, or null when no exception is thrown but no ATR was
	 * obtained.
	 */
	public byte[] powerSecureElementOn() throws TokenReaderConnectionException, InternalErrorException,
													SecureElementRemovedException, 
													SecureElementPoweredOffException, 
													SecureElementNotAccessibleException, 
													DataNotAvailableException, 
													NotSupportedException, UndefinedErrorException;
	
	/**
	 * BluetoothToken rejects a null command or one shorter than four bytes with
	 * InvalidAPDUException.
	 */
	public byte[] transmitAPDU(byte[] apdu) throws InternalErrorException, TokenReaderConnectionException,
													InvalidAPDUException;

	public boolean powerSecureElementOff() throws TokenReaderConnectionException, InternalErrorException;
}
