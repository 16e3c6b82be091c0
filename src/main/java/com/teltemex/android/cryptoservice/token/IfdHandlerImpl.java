/*
 * Adapts a single token reader to the IFD handler calls: each method fetches the reader held in
 * the current IfdSlot and maps the outcome, or any exception from the token's power or transmit
 * calls, to a Status code. The reader state listener callbacks replace that slot: onConnected
 * installs a reader only while none is held, and onDisconnected clears it when the reader with the
 * same name leaves. The slot's card-present flag is shared state: ICCPresence, PowerICC (up or
 * reset) and GetCapabilities(IFD_ATR) set it from a power-on attempt, a successful CloseChannel
 * clears it, and TransmitToICC sends an APDU only while it is true.
 */
package com.teltemex.android.cryptoservice.token;

import android.content.Context;
import android.util.Log;

import com.teltemex.android.cryptoservice.token.ifd.IIfdHandler;
import com.teltemex.android.cryptoservice.token.ifd.Status;
import com.teltemex.android.cryptoservice.token.ifd.Tags;
import com.teltemex.android.token.IToken;
import com.teltemex.android.token.ITokenReader;
import com.teltemex.android.token.ITokenReaderStateChangeListener;
import com.teltemex.android.token.exceptions.DataNotAvailableException;
import com.teltemex.android.token.exceptions.InternalErrorException;
import com.teltemex.android.token.exceptions.NotSupportedException;
import com.teltemex.android.token.exceptions.SecureElementNotAccessibleException;
import com.teltemex.android.token.exceptions.SecureElementPoweredOffException;
import com.teltemex.android.token.exceptions.SecureElementRemovedException;
import com.teltemex.android.token.exceptions.TokenReaderConnectionException;
import com.teltemex.android.token.exceptions.TokenReaderException;
import com.teltemex.android.token.exceptions.UndefinedErrorException;

/**
 * IFD Handler interface implementation.
 *
 */
public class IfdHandlerImpl implements IIfdHandler, ITokenReaderStateChangeListener {

	private static final String TAG = "Token Ifd Handler";

	/**
	 * Reported as a single byte by GetCapabilities for IFD_SLOTS_NUMBER.
	 */
	private static final int MAX_SLOTS = 1;

    /**
     * Replaced as a whole by the listener callbacks rather than given a new reader; until
     * onConnected runs it holds no reader, so the reader-dependent calls answer
     * IFD_NO_SUCH_DEVICE, or IFD_ICC_NOT_PRESENT for ICCPresence.
     */
    private IfdSlot slot;
    private final Context context;

    public IfdHandlerImpl(final Context context) {
        this.context = context;
        // Starting with an empty slot rather than a null one lets every method call
        // slot.getTokenReader() without a null check on slot itself.
        this.slot = new IfdSlot(null);
    }

	@Override
	public int CloseChannel(int Lun) {

        Log.d(TAG, "CloseChannel");
        Log.d(TAG, "Lun: " + Lun);

        // Preset so that a disconnect which throws TokenReaderException falls through and returns
        // a communication error.
        int rc = Status.IFD_COMMUNICATION_ERROR;
		final ITokenReader tokenReader = slot.getTokenReader();

		if ( tokenReader != null ) {
			try {
				tokenReader.disconnect();
				// The card is marked absent only after disconnect succeeds, so TransmitToICC
				// refuses until a later presence check, power-up or ATR query sets the flag again.
				slot.setCardPresent(false);
				rc = Status.IFD_SUCCESS;
			} catch (final TokenReaderException e) {
				Log.w(TAG, e.getMessage());
			}
		} else
			rc = Status.IFD_NO_SUCH_DEVICE;

		return rc;

	}

	@Override
	public int Control(int Lun, int ControlCode, byte[] TxBuffer,
			Out<byte[]> RxBuffer) {

        Log.d(TAG, "Control");
        Log.d(TAG, "Lun: " + Lun);

        int rc;
		final ITokenReader tokenReader = slot.getTokenReader();

		// RxBuffer is left unset here, so IfdHandler writes a zero length for it in the reply.
		if ( tokenReader != null )									// TODO check this
			rc = Status.IFD_SUCCESS;
		else
			rc = Status.IFD_NO_SUCH_DEVICE;

		return rc;

	}

	@Override
	public int CreateChannel(int Lun, int Channel) {

        Log.d(TAG, "CreateChannel");
        Log.d(TAG, "Lun: " + Lun);

        int rc;

		final ITokenReader tokenReader = slot.getTokenReader();

		// Channel is not examined; the result depends only on whether a reader is held.
		if (tokenReader == null) {
            Log.d(TAG, "No Token");
            rc = Status.IFD_NO_SUCH_DEVICE;
		} else {
            Log.d(TAG, "Token");
            rc = Status.IFD_SUCCESS;
		}

		return rc;

	}

	@Override
	public int CreateChannelByName(int Lun, String DeviceName) {

        Log.d(TAG, "CreateChannelByName");
        Log.d(TAG, "Lun: " + Lun);

        int rc;
		final ITokenReader tokenReader = slot.getTokenReader();

		// Short-circuiting keeps getName() from being called on a null reader; the name must equal
		// DeviceName exactly, including case.
		if ( tokenReader == null || ! tokenReader.getName().equals(DeviceName))
			rc = Status.IFD_NO_SUCH_DEVICE;
		else
			rc = Status.IFD_SUCCESS;
		return rc;

	}

	@Override
	public int GetCapabilities(int Lun, int Tag, Out<byte[]> Value) {

        Log.d(TAG, "GetCapabilities");
        Log.d(TAG, "Lun: " + Lun);
        Log.d(TAG, "TAG: " + Tag);

        // Stays success on every path that reaches the end; the error cases return early.
        int rc = Status.IFD_SUCCESS;

		switch (Tag) {
            case Tags.IFD_SIMULTANEOUS_ACCESS:
	            // Limits the number of slots supporting by this reader
	            Value.set(new byte[]{1});

                break;

            case Tags.IFD_SLOTS_NUMBER:
	            // Number of slots from this reader
	            Value.set(new byte[]{MAX_SLOTS});
                break;

            // With no reader, Value stays unset and the call still reports success, so the caller
            // gets a zero-length ATR.
            case Tags.IFD_ATR:
                try {
                    final ITokenReader tokenReader = slot.getTokenReader();
                    if (tokenReader != null) {
                        // The ATR comes from powering the secure element on, and it is powered
                        // straight back off; any exception, including one from getToken(), marks
                        // the card absent and returns IFD_NO_SUCH_DEVICE.
                        Value.set(tokenReader.getToken().powerSecureElementOn());
                        tokenReader.getToken().powerSecureElementOff();
                        slot.setCardPresent(true);
                    }
                } catch (Exception e) {
                    slot.setCardPresent(false);
                    return Status.IFD_NO_SUCH_DEVICE;
                }
                break;

	        // Both thread-safety tags answer a single zero byte.
	        case Tags.IFD_THREAD_SAFE:
	        case Tags.IFD_SLOT_THREAD_SAFE:
	            Value.set(new byte[]{0});
		        break;

            default:
                // Unknown tags return before the success log line and leave Value unset.
                return Status.IFD_ERROR_TAG;
		}

        Log.d(TAG,"STATUS: IFD SUCCESS");

        return rc;

	}

    @Override
    public int SetCapabilities(int Lun, int Tag, byte[] Value) {

        Log.d(TAG, "SetCapabilities");
        Log.d(TAG, "Lun: " + Lun);

        int rc;
        final ITokenReader tokenReader = slot.getTokenReader();
        // No tag can be written: with a reader present every value is refused as read-only, and
        // Value is never applied.
        if (tokenReader != null) {
            rc = Status.IFD_ERROR_VALUE_READ_ONLY;
        } else {
            rc = Status.IFD_NO_SUCH_DEVICE;
        }

        return rc;

    }

	@Override
	public int ICCPresence(int Lun) {

		// Stays not-present when no reader is held.
		int rc = Status.IFD_ICC_NOT_PRESENT;
		final ITokenReader tokenReader = slot.getTokenReader();

		if (tokenReader != null) {
			// A cached present flag answers without touching the token; only when it is false does
			// a power-on probe decide.
			if (slot.getCardPresent()) {
				rc = Status.IFD_SUCCESS;
            } else
            try
            {
                Log.d(TAG, "IICPresent: " + tokenReader.getName());
                // A non-null ATR counts as a card; the element is powered back off after the
                // probe.
                if(tokenReader.getToken().powerSecureElementOn() != null)
                {
                    Log.d(TAG, "OK");
                    tokenReader.getToken().powerSecureElementOff();
                    rc = Status.IFD_SUCCESS;
                    slot.setCardPresent(true);
                } else {
                    rc = Status.IFD_ICC_NOT_PRESENT;
                    slot.setCardPresent(false);
                }
			} catch (SecureElementPoweredOffException e) {
				rc = Status.IFD_SUCCESS;
				slot.setCardPresent(true);
			} catch (Exception e) {
				rc = Status.IFD_ICC_NOT_PRESENT;
                slot.setCardPresent(false);
			}
		}
			
		return rc;

	}

	@Override
	public int PowerICC(int Lun, int Action, Out<byte[]> Atr) {

        Log.d(TAG, "PowerICC");
        Log.d(TAG, "Lun: " + Lun);

		int rc;

		final ITokenReader tokenReader = slot.getTokenReader();

		if (tokenReader != null)
		{
			// IFD_POWER_UP and IFD_RESET are handled alike through connectToToken, which returns
			// the ATR; any other Action value, IFD_POWER_DOWN included, takes the power-off
			// branch.
			if(Action == Status.IFD_POWER_UP || Action == Status.IFD_RESET)
			{
                Log.d(TAG, "Action UP/RESET");
                try {
                    Atr.set(connectToToken(tokenReader.getToken()));
                    slot.setCardPresent(true);
                    rc = Status.IFD_SUCCESS;
                } catch (Exception e) {
					slot.setCardPresent(false);
					rc = Status.IFD_COMMUNICATION_ERROR;
				}
			} else {				// TODO Check this
                // Powering off leaves the card-present flag unchanged and leaves Atr unset, so the
                // reply carries a zero-length ATR.
                Log.d(TAG, "Action DOWN");
				try {
					tokenReader.getToken().powerSecureElementOff();
                    Log.d(TAG, "Powered Down");
                    rc = Status.IFD_SUCCESS;
				} catch (final InternalErrorException e) {
					rc = Status.IFD_COMMUNICATION_ERROR;
                } catch (final TokenReaderConnectionException e) {
                    e.printStackTrace();
                    rc = Status.IFD_COMMUNICATION_ERROR;
                }
			}
		} else {
			rc = Status.IFD_NO_SUCH_DEVICE;
		}

		return rc;

	}

	@Override
	public int SetProtocolParameters(int Lun, int Protocol, short Flags,
			short PTS1, short PTS2, short PTS3) {

        Log.d(TAG, "SetProtocolParameters");
        Log.d(TAG, "Lun: " + Lun);

        // Every parameter combination is refused, whether or not a reader is held.
        return Status.IFD_NOT_SUPPORTED;

	}

	@Override
	public int TransmitToICC(int Lun, byte[] apdu, Out<byte[]> rapdu) {

        Log.d(TAG, "TransmitToICC");
        Log.d(TAG, "Lun: " + Lun);

        int rc;

		final ITokenReader tokenReader = slot.getTokenReader();

		// Needs both a reader and a card-present flag set earlier by ICCPresence, PowerICC or an
		// IFD_ATR query.
		if ( tokenReader != null && slot.getCardPresent())
		{
			// Preset so that any exception from getToken() or transmitAPDU leaves a communication
			// error and rapdu unset.
			rc = Status.IFD_COMMUNICATION_ERROR;
			try {
				rapdu.set(tokenReader.getToken().transmitAPDU(apdu));
                rc = Status.IFD_SUCCESS;
            } catch (final Exception ignored) {
			}
		} else {
			rc = Status.IFD_NO_SUCH_DEVICE;
        }

		return rc;

	}

	// ************************************************************************
	// ************************************************************************
	// ************************************************************************
	//                              private routines
	// ************************************************************************
	// ************************************************************************
	// ************************************************************************

	private byte[] connectToToken(final IToken token) throws SecureElementRemovedException,
			SecureElementPoweredOffException,
			SecureElementNotAccessibleException, InternalErrorException,
			DataNotAvailableException, NotSupportedException, UndefinedErrorException,
			TokenReaderConnectionException
	{
        // These exceptions are logged and, as the removed, powered-off and not-accessible
        // conditions, propagate to PowerICC, which reports a communication error.
        try {
            // Unlike the ATR and presence probes, the element is left powered on here, because
            // PowerICC uses it for the APDUs that follow.
            return token.powerSecureElementOn();

        } catch (final InternalErrorException e) {
            e.printStackTrace();
            throw e;
        } catch (final DataNotAvailableException e) {
            e.printStackTrace();
            throw e;
        } catch (final NotSupportedException e) {
            e.printStackTrace();
            throw e;
        } catch (final UndefinedErrorException e) {
            e.printStackTrace();
            throw e;
        } catch (TokenReaderConnectionException e) {
            e.printStackTrace();
            throw e;
        }

	}



	@Override
	public void onConnected(ITokenReader tokenReader) {

		final String tokenName = tokenReader.getName();

		Log.d(TAG, "onConnected: " + tokenName);

		// Only the first reader is kept; another reader connecting while one is held is logged and
		// otherwise ignored.
		if ( slot.getTokenReader() == null ) {
		// The new slot starts with the card marked absent, so presence must be probed again before
		// transmitting.
		slot = new IfdSlot(tokenReader);
	}
	}

	@Override
	public void onDisconnected(ITokenReader tokenReader) {

		Log.d(TAG, "onDisconnected: " + tokenReader.getName());

		// check if name refers to the reader used
		String tokenReaderName = tokenReader.getName();
			// Readers are matched by name; the null check covers the empty slot, and a disconnect
			// from any other reader leaves the slot as it is.
			if(slot.getTokenReader() != null && slot.getTokenReader().getName().equals(tokenReaderName))
				slot = new IfdSlot();

	}

}
