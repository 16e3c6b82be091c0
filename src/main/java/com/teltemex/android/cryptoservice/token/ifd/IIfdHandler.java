package com.teltemex.android.cryptoservice.token.ifd;

/**
 * Pcsc interface as defined by official documentation.
 *
 */
public interface IIfdHandler {

	/**
	 * Every method returns a Status code; outputs go through Out holders, which stay null when
	 * nothing is produced.
	 */
	int CloseChannel(final int Lun);

	int Control(final int Lun, final int ControlCode, final byte[] TxBuffer,
			final Out<byte[]> RxBuffer);

	/**
	 * The logical unit number (LUN) identifies which reader in a multi-reader
	 * configuration is being querried.
	 */
	int CreateChannel(final int Lun, final int Channel);

	int CreateChannelByName(final int Lun, final String DeviceName);

	int GetCapabilities(final int Lun, final int Tag, final Out<byte[]> Value);

	int SetCapabilities(final int Lun, final int Tag, final byte[] Value);

	int ICCPresence(final int Lun);

	/**
	 * This function is used to activate and "warm" reset the ICC.
	 */
	int PowerICC(final int Lun, final int Action, final Out<byte[]> AtrBuffer);

	/**
	 * This function is part of an attempt to establish a common ground in terms
	 * of a reader configuration when using both non-intelligent readers and
	 * some integrated readers.
	 */
	int SetProtocolParameters(final int Lun, final int Protocol,
			final short Flags, final short PTS1, final short PTS2,
			final short PTS3);

	/**
	 * This function is the heart of the Chip/Smart card resource manager.
	 */
	int TransmitToICC(final int Lun, final byte[] Cmd, final Out<byte[]> Rsp);

	/**
	 * Holder for output values.
	 */
	class Out<E> {
		private E value;
		public Out(final E value) {
			this.value = value;
		}
		/**
		 * Accepts byte[] whatever E is, through an unchecked cast, so only Out<byte[]> holders are
		 * used with it.
		 */
		public void set(final byte[] value) {
			this.value = (E) value;
		}
		public E get() {
			return this.value;
		}
	}

}
