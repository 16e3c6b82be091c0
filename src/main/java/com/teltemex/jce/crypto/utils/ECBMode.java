/*
 * Runs electronic codebook mode over BlockMode: each block from getBlocks goes to the card on its
 * own, for encryption or decryption with the same key and no chaining. The only state kept between
 * calls is BlockMode's carry buffer.
 */
package com.teltemex.jce.crypto.utils;

import com.teltemex.jce.crypto.impls.StreamCipherImpl;
import com.teltemex.sdk.core.exceptions.PINException;
import com.teltemex.sdk.core.exceptions.SmartCardNotInsertedException;
import com.teltemex.sdk.core.smartcard.Smartcard;
import com.teltemex.sdk.core.smartcard.interfaces.exceptions.SmartCardErrorException;
import com.teltemex.sdk.core.smartcard.types.SmartCardKey;
import com.teltemex.sdk.core.types.Algorithm;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.util.Vector;

import javax.crypto.IllegalBlockSizeException;

public class ECBMode extends BlockMode {

	public ECBMode(Smartcard card, Algorithm algorithm, StreamCipherImpl.OpMode opMode, StreamCipherImpl.PaddingMode padding, Key key) throws IllegalBlockSizeException {
		super(card, algorithm, opMode, padding, key);
	}

	/**
	 * This mode uses no IV.
	 */
	@Override
	public byte[] getIV() {
		return null;
	}

	@Override
	public byte[] engineUpdate(byte[] input, int inputOffset,int inputLen, boolean ignoreRemainingBytes) throws SmartCardNotInsertedException, SmartCardErrorException, PINException {
		byte[] 				retVal 		= null;
		ByteArrayOutputStream buffer		= new ByteArrayOutputStream();

		// Blocks are processed in input order and their outputs are joined. The method returns
		// null when the call completes no block, for example 5 bytes fed into an empty 8-byte
		// buffer.
		Vector<byte[]> blocks = getBlocks(input,inputOffset,inputLen,ignoreRemainingBytes);
		
		for(byte[] block : blocks) {
			byte[] result = null;

			if(_opMode == StreamCipherImpl.OpMode.DECRYPT) {
				result 			= _card.getSmartCardCryptoFunctions().decrypt(_algorithm,(SmartCardKey)_key,block);
			} else 
			if(_opMode == StreamCipherImpl.OpMode.ENCRYPT) {
				result 			= _card.getSmartCardCryptoFunctions().encrypt(_algorithm,(SmartCardKey)_key, block);
			}
			buffer.write(result, 0, result.length);
		}
		
		if(buffer.size() > 0) {
			retVal 				= buffer.toByteArray();
		}
						 		 
		return retVal;
	}

}
