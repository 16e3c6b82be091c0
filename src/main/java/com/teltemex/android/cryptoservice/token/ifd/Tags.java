/*
 * Integer tags carried in GetCapabilities and SetCapabilities requests;
 * IfdHandlerImpl.GetCapabilities answers five of them (simultaneous access, slot count, ATR and
 * both thread-safety tags) and returns IFD_ERROR_TAG for the rest.
 */
package com.teltemex.android.cryptoservice.token.ifd;

/**
 * Class about Pcsc IOCTL tags.
 *
 */
public final class Tags {

	public static final int IFD_ATR =                       0x00000303;


    public static final int IFD_SLOTNUM =                   0x00000180;
    public static final int IFD_SLOTS_NUMBER =              0x00000FAE;
	public static final int IFD_STOP_POLLING_THREAD =		0x00000FB2;
	public static final int IFD_POLLING_THREAD_WITH_TIMEOUT = 0x00000FB3;
	public static final int IFD_SLOT_THREAD_SAFE =			0x00000FAC;
	public static final int IFD_SIMULTANEOUS_ACCESS =		0x00000FAF;
	public static final int IFD_POLLING_THREAD =			0x00000FB0;
	public static final int IFD_POLLING_THREAD_KILLABLE = 	0x00000FB1;
	public static final int IFD_THREAD_SAFE =				0x00000FAD;

}
