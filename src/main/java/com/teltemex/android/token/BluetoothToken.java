/*
 * Runs secure-element operations for a Bluetooth token by exchanging Sap messages through the
 * reader it was given. Each public method builds a request with SapParameterFactory and
 * SapMessageFactory, sends it with the reader's sendMessage, checks that the reply has the
 * matching response type, and reads the first byte of its result parameter. Power-on is the only
 * multi-step path: a connect exchange, then a wait on the reader's status queue for a
 * STATUS_CHANGE, then an optional power-on request, and finally the ATR request. Result codes that
 * mean a card fault are turned into checked exceptions by throwSEException.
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
import com.teltemex.net.bluetooth.InvalidMessageFormatException;
import com.teltemex.net.bluetooth.InvalidParameterTypeException;
import com.teltemex.net.bluetooth.InvalidPayloadException;
import com.teltemex.net.bluetooth.ParameterNotFoundException;
import com.teltemex.net.bluetooth.SapCardStatus;
import com.teltemex.net.bluetooth.SapConnectionStatus;
import com.teltemex.net.bluetooth.SapMessage;
import com.teltemex.net.bluetooth.SapMessageException;
import com.teltemex.net.bluetooth.SapMessageFactory;
import com.teltemex.net.bluetooth.SapMessageResult;
import com.teltemex.net.bluetooth.SapMessageType;
import com.teltemex.net.bluetooth.SapParameter;
import com.teltemex.net.bluetooth.SapParameterException;
import com.teltemex.net.bluetooth.SapParameterFactory;
import com.teltemex.net.bluetooth.SapParameterType;

import java.security.InvalidParameterException;

/**
 * Holds no state beyond the reader, so calls on one instance share only that reader and its
 * connection.
 */
final class BluetoothToken implements IToken {

	/**
	 * Sent as the MAX_MESSAGE_SIZE parameter of every connect request, high byte first.
	 */
	private final static byte[] MAX_MESSAGE_SIZE = new byte[] { 0x01, 0x18 }; // 0x0118
																			// =
																			// 280
																			// bytes

	private final ITokenReader tokenReader;

	/**
	 * The reader must be a BluetoothTokenReader, because every request casts it to reach
	 * sendMessage and getStatusQueueMessage.
	 */
	public BluetoothToken(final ITokenReader tokenReader) {
		super();
		this.tokenReader = tokenReader;
	}

	@Override
	public boolean setCommunicationProtocol(final byte protocolNumber)
			throws TokenReaderConnectionException, InternalErrorException {
		// Only protocol numbers 0 and 1 pass. Any other byte throws the unchecked
		// InvalidParameterException before anything is sent.
		if (protocolNumber != 0x00 && protocolNumber != 0x01) {
			throw new InvalidParameterException(
					"Communication protocol is not supported: " + protocolNumber);
		}
		
		boolean isSuccessful = false;

		SapMessage responseMessage = null;
		try {
			// The protocol byte becomes a one-byte TRANSPORT_PROTOCOL payload of a
			// SET_TRANSPORT_PROTOCOL_REQ.
			final SapParameter requestParam = SapParameterFactory
					.createParameter(SapParameterType.TRANSPORT_PROTOCOL, new byte[] { protocolNumber });
			final SapMessage requestMessage = SapMessageFactory
					.createMessage(SapMessageType.SET_TRANSPORT_PROTOCOL_REQ, requestParam);
			responseMessage = ((BluetoothTokenReader) tokenReader)
					.sendMessage(requestMessage);
		} catch (InvalidPayloadException e) {
			// A failure while building the request is reported with the same message as a missing
			// reply.
			throw new InternalErrorException("Unable to get Token response.",
					tokenReader);
		} catch (InvalidParameterTypeException e) {
			throw new InternalErrorException("Unable to get Token response.",
					tokenReader);
		} catch (InvalidMessageFormatException e) {
			throw new InternalErrorException("Unable to get Token response.",
					tokenReader);
		}
		// A missing reply ends in InternalErrorException here; an exception of sendMessage
		// itself reaches the caller as it is.
		if (responseMessage == null) {
			throw new InternalErrorException(
					"Unable to get Token response.", tokenReader);
		}

		// A reply of any other type is an error, not a false result.
		if (responseMessage.getType() != SapMessageType.SET_TRANSPORT_PROTOCOL_RESP) {
			throw new InternalErrorException("Invalid response.", tokenReader);
		} else {
			try {
				// Only the first payload byte of RESULT_CODE is read. Any status other than OK
				// returns false and throws nothing.
				final byte status = responseMessage.getParameter(SapParameterType.RESULT_CODE)
						.getPayload()[0];
				if (status == SapMessageResult.OK) {
					isSuccessful = true;
				}
			} catch (ParameterNotFoundException e) {
				throw new InternalErrorException(
						"Invalid Token response.", tokenReader);
			}
		}

		return isSuccessful;
	}

	@Override
	public byte[] powerSecureElementOn() throws TokenReaderConnectionException,
			InternalErrorException, SecureElementRemovedException,
			SecureElementPoweredOffException,
			SecureElementNotAccessibleException, DataNotAvailableException,
			NotSupportedException, UndefinedErrorException {
		byte[] result = null;

		// The connect exchange comes before the status read. A failed connect throws, and no
		// status is read and no ATR is requested.
		sendConnectionRequest();

		// wait for status message
		try {
			// get status parameter
			final SapParameter param = ((BluetoothTokenReader) tokenReader)
					.getStatusQueueMessage().getParameter(SapParameterType.STATUS_CHANGE);
			// The first byte of the STATUS_CHANGE payload picks the path. Reading it blocks on the
			// reader's status queue, and an interrupt there becomes
			// TokenReaderConnectionException.
			final byte status = param.getPayload()[0];
			// An inserted or reset card gets the ATR request at once. A not-accessible card is
			// powered on first. Any other status goes to throwSEException, and if that returns
			// without throwing, this method returns null.
			if (status == SapCardStatus.CARD_INSERTED || status == SapCardStatus.CARD_RESET) {
				// no, we do not have to power on SE before ATR request
				result = getSecureElementATR();
			} else if (status == SapCardStatus.CARD_NOT_ACCESSIBLE) {
				// yes, we have to power on SE before ATR request
				final boolean isPowered = powerSecureElement();
				// When power-on returns false, no ATR is requested and null is returned.
				if (isPowered) {
					result = getSecureElementATR();
				}
			} else {
				throwSEException(status);
			}
		} catch (InterruptedException e) {
			throw new TokenReaderConnectionException(
					"Could not get token response.", tokenReader);
		} catch (ParameterNotFoundException e) {
			throw new InternalErrorException("Invalid token response.",
					tokenReader);
		}

		return result;
	}

	@Override
	public byte[] transmitAPDU(final byte[] apdu) throws InternalErrorException,
			TokenReaderConnectionException, InvalidAPDUException {
		// Four bytes is the shortest accepted command, the CLA, INS, P1 and P2 header of an ISO
		// 7816 APDU. A null array is rejected the same way.
		if (apdu == null || apdu.length < 4) {
			throw new InvalidAPDUException("Invalid APDU.", apdu);
		}
		
		SapMessage responseMessage = null;
		try {
			// The APDU bytes are the COMMAND_APDU_7816 payload of a TRANSFER_APDU_REQ.
			final SapParameter param = SapParameterFactory.createParameter(
					SapParameterType.COMMAND_APDU_7816, apdu);
			final SapMessage requestMessage = SapMessageFactory
					.createMessage(SapMessageType.TRANSFER_APDU_REQ, param);
			responseMessage = ((BluetoothTokenReader) tokenReader)
					.sendMessage(requestMessage);
		} catch (InvalidPayloadException e) {
			// TODO do not catch this exception
		} catch (InvalidParameterTypeException e) {
			// TODO do not catch this exception
		} catch (InvalidMessageFormatException e) {
			// TODO do not catch this exception
		}

		// A failure while building the request leaves responseMessage null, so it surfaces here as
		// "Unable to get Token response.".
		if (responseMessage == null) {
			throw new InternalErrorException("Unable to get Token response.",
					tokenReader);
		} else if (responseMessage.getType() != SapMessageType.TRANSFER_APDU_RESP) {
			throw new InternalErrorException("Invalid APDU response.",
					tokenReader);
		} else {
			try {
				final byte status = responseMessage.getParameter(SapParameterType.RESULT_CODE)
						.getPayload()[0];
				// Any result code other than OK throws. Unlike setCommunicationProtocol, this
				// method has no false-style return.
				if (status != SapMessageResult.OK) {
					throw new InternalErrorException(
							"Invalid token response.", tokenReader);
				}
				
				// A missing RESULT_CODE or RESPONSE_APDU parameter both end in "Invalid APDU.".
				return responseMessage.getParameter(SapParameterType.RESPONSE_APDU).getPayload();
			} catch (ParameterNotFoundException e) {
				throw new InternalErrorException("Invalid APDU.", tokenReader);
			}
		}
	}

	@Override
	public boolean powerSecureElementOff() throws TokenReaderConnectionException,
			InternalErrorException {
		boolean isPoweredOff = false;

		SapMessage responseMessage = null;
		try {
			// POWER_SIM_OFF_REQ carries no parameter.
			final SapMessage requestMessage = SapMessageFactory.createMessage(
					SapMessageType.POWER_SIM_OFF_REQ, null);
			responseMessage = ((BluetoothTokenReader) tokenReader).sendMessage(requestMessage);
		} catch (SapMessageException e) {
		}

		if (responseMessage.getType() != SapMessageType.POWER_SIM_OFF_RESP) {
			throw new InternalErrorException("Invalid token response.", tokenReader);
		} else {
			// get status parameter
			try {
				final SapParameter param = responseMessage.getParameter(SapParameterType.RESULT_CODE);
				final byte status = param.getPayload()[0];
				// CARD_POWERED_OFF counts as success, so powering off an element that is already
				// off returns true. Any other code returns false and throws nothing.
				if (status == SapMessageResult.OK || status == SapMessageResult.CARD_POWERED_OFF) {
					isPoweredOff = true;
				}
			} catch (ParameterNotFoundException e) {
				throw new InternalErrorException("Invalid token response.",
						tokenReader);
			}
		}

		return isPoweredOff;
	}

	/**
	 * Sends CONNECT_REQ with the maximum message size. It returns normally only when the reply is
	 * CONNECT_RESP and its connection status is OK or the parameter lookup gives null.
	 */
	private final void sendConnectionRequest()
			throws TokenReaderConnectionException, InternalErrorException {
		SapMessage responseMessage = null;
		try {
			SapParameter requestParam = SapParameterFactory.createParameter(
					SapParameterType.MAX_MESSAGE_SIZE, MAX_MESSAGE_SIZE);
			SapMessage requestMessage = SapMessageFactory.createMessage(
					SapMessageType.CONNECT_REQ, requestParam);
			responseMessage = ((BluetoothTokenReader) tokenReader)
					.sendMessage(requestMessage);
		} catch (SapMessageException e) {
		} catch (SapParameterException e) {
		}

		// check response message type
		if (responseMessage.getType() != SapMessageType.CONNECT_RESP) {
			throw new InternalErrorException("Invalid token response.",
					tokenReader);
		} else {
			try {
				final SapParameter param = responseMessage
						.getParameter(SapParameterType.CONNECTION_STATUS);
				// A null parameter passes as a successful connection. Only a present, non-OK first
				// status byte throws TokenReaderConnectionException.
				if (param != null) {
					final byte status = param.getPayload()[0];
					if (status != SapConnectionStatus.OK) {
						throw new TokenReaderConnectionException(
								"Connection to secure element could not be established",
								tokenReader);
					}
				}
			} catch (ParameterNotFoundException e) {
				throw new InternalErrorException(
						"Unable to get connection state.", tokenReader);
			}
		}
	}

	/**
	 * Requests the ATR. On OK it returns the ATR payload. Otherwise it passes the result code to
	 * throwSEException and returns null if that does not throw.
	 */
	private final byte[] getSecureElementATR()
			throws TokenReaderConnectionException, InternalErrorException,
			SecureElementRemovedException, SecureElementPoweredOffException,
			SecureElementNotAccessibleException, DataNotAvailableException,
			NotSupportedException, UndefinedErrorException {

		byte[] atr = null;

		SapMessage responseMessage = null;

		try {
			final SapMessage requestMessage = SapMessageFactory.createMessage(
					SapMessageType.TRANSFER_ATR_REQ, null);
			responseMessage = ((BluetoothTokenReader) tokenReader)
					.sendMessage(requestMessage);
		} catch (SapMessageException e) {
		}

		if (responseMessage.getType() != SapMessageType.TRANSFER_ATR_RESP) {
			throw new InternalErrorException("nvalid token response.",
					tokenReader);
		} else {
			try {
				final SapParameter param = responseMessage
						.getParameter(SapParameterType.RESULT_CODE);
				final byte status = param.getPayload()[0];

				if (status == SapMessageResult.OK) {
					// get ATR
					final SapParameter atrParam;
					// A missing ATR parameter is caught here and gives "Invalid token response.".
					// The outer catch, with "Unable to get ATR.", is left for a missing
					// RESULT_CODE.
					try {
						atrParam = responseMessage
								.getParameter(SapParameterType.ATR);
					} catch (ParameterNotFoundException e) {
						throw new InternalErrorException(
								"Invalid token response.", tokenReader);
					}
					atr = atrParam.getPayload();
				} else {
					throwSEException(status);
				}
			} catch (ParameterNotFoundException e) {
				throw new InternalErrorException("Unable to get ATR.",
						tokenReader);
			}
		}

		return atr;
	}

	/**
	 * Sends POWER_SIM_ON_REQ. OK and CARD_POWERED_ON both count as powered, so an element that is
	 * already on is accepted. Other codes go to throwSEException, and false is returned only if it
	 * does not throw.
	 */
	private boolean powerSecureElement()
			throws TokenReaderConnectionException, InternalErrorException,
			SecureElementRemovedException, SecureElementPoweredOffException,
			SecureElementNotAccessibleException, DataNotAvailableException,
			NotSupportedException, UndefinedErrorException {
		boolean isPowered = false;

		SapMessage responseMessage = null;

		try {
			final SapMessage requestMessage = SapMessageFactory.createMessage(
					SapMessageType.POWER_SIM_ON_REQ, null);
			responseMessage = ((BluetoothTokenReader) tokenReader)
					.sendMessage(requestMessage);
		} catch (SapMessageException e) {
			// TODO do not catch exceptions
		}

		if (responseMessage.getType() != SapMessageType.POWER_SIM_ON_RESP) {
			throw new InternalErrorException("Invalid token response",
					tokenReader);
		} else {
			try {
				final SapParameter param = responseMessage
						.getParameter(SapParameterType.RESULT_CODE);
				final byte status = param.getPayload()[0];
				if (status == SapMessageResult.OK || status == SapMessageResult.CARD_POWERED_ON) {
					isPowered = true;
				} else {
					throwSEException(status);
				}
			} catch (ParameterNotFoundException e) {
				throw new InternalErrorException("Invalid token response",
						tokenReader);
			}
		}

		return isPowered;
	}

	/**
	 * Maps a Sap result code to the matching checked exception. A code not listed in these
	 * branches returns normally, and the caller then falls through to its default result.
	 */
	private void throwSEException(final byte status)
			throws SecureElementRemovedException,
			SecureElementPoweredOffException,
			SecureElementNotAccessibleException, DataNotAvailableException,
			NotSupportedException, UndefinedErrorException {
		if (status == SapMessageResult.CARD_REMOVED) {
			throw new SecureElementRemovedException(
					"Secure Element is not available.", tokenReader);
		} else if (status == SapMessageResult.CARD_POWERED_OFF) {
			throw new SecureElementPoweredOffException(
					"Secure Element is powered off.", tokenReader);
		} else if (status == SapMessageResult.UNDEFINED) {
			throw new UndefinedErrorException(
					"Secure Element state is not defined.", tokenReader);
		} else if (status == SapMessageResult.CARD_NOT_ACCESSIBLE) {
			throw new SecureElementNotAccessibleException(
					"Secure Element cannot be accessed.", tokenReader);
		} else if (status == SapMessageResult.DATA_NOT_AVAILABLE) {
			throw new DataNotAvailableException("Data not available.",
					tokenReader);
		} else if (status == SapMessageResult.NOT_SUPPORTED) {
			throw new NotSupportedException("Command is not supported.",
					tokenReader);
		} else if (status == SapMessageResult.UNDEFINED) {
			throw new UndefinedErrorException("No Reason defined.", tokenReader);
		}
	}
}
