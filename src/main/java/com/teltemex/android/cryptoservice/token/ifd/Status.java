/*
 * Integer result codes that the IIfdHandler methods return and IfdHandler writes as the second int
 * of each reply, plus the PowerICC action values and the protocol negotiation flags.
 */
package com.teltemex.android.cryptoservice.token.ifd;

/**
 * Class about SCard return status.
 *
 */
public final class Status {

	public static final int IFD_SUCCESS = 0x00000000;
	public static final int IFD_ERROR_SET_FAILURE = 0x00000259;
	public static final int IFD_ERROR_VALUE_READ_ONLY = 0x0000025A;
	public static final int IFD_ERROR_TAG = 0x00000258;
	public static final int IFD_ERROR_NOT_SUPPORTED = 0x0000025E;
	public static final int IFD_ERROR_PTS_FAILURE = 0x0000025D;
	public static final int IFD_PROTOCOL_NOT_SUPPORTED = 0x0000025F;
	public static final int IFD_ERROR_POWER_ACTION = 0x00000260;
	public static final int IFD_ERROR_SWALLOW = 0x00000261;
	public static final int IFD_ERROR_EJECT = 0x00000262;
	public static final int IFD_ERROR_CONFISCATE = 0x00000263;
	public static final int IFD_COMMUNICATION_ERROR = 0x00000264;
	public static final int IFD_RESPONSE_TIMEOUT = 0x00000265;
	public static final int IFD_NOT_SUPPORTED = 0x00000266;
	public static final int IFD_ICC_PRESENT = 0x00000267;
	public static final int IFD_ICC_NOT_PRESENT = 0x00000268;
	public static final int IFD_NO_SUCH_DEVICE = 0x00000269;
    public static final int IFD_ERROR_INSUFFICIENT_BUFFER = 0x0000026A;


	// Power action
	public static final int IFD_POWER_UP = 0x000001F4;
	public static final int IFD_POWER_DOWN = 0x000001F5;
	public static final int IFD_RESET = 0x000001F6;


	// Protocol
	public static final int IFD_NEGOTIATE_PTS1 = 0x00000001;
	public static final int IFD_NEGOTIATE_PTS2 = 0x00000002;
	public static final int IFD_NEGOTIATE_PTS3 = 0x00000004;


}
