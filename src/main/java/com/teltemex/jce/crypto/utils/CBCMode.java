/*
 * Runs cipher block chaining on top of BlockMode: each block is XORed with the previous ciphertext
 * block around the card's single-block encrypt or decrypt. On encryption an all-zero block is
 * placed before the first data, so the first output block is the encryption of the IV and later
 * blocks chain from it. Decryption takes the first ciphertext block as its chaining value and
 * outputs nothing for it, so no IV is needed. _firstCall and _lastCipherBlock carry the chaining
 * across engineUpdate calls, and engineDoFinal resets both.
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
import java.security.SecureRandom;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class CBCMode extends BlockMode {
	private SecureRandom					_random				= null;
	private boolean							_firstCall			= true;
	private byte[]							_IV					= null;
	private byte[]							_lastCipherBlock	= null;
	
	public CBCMode(Smartcard 	card,
			   	   Algorithm 	algorithm,
			   	   StreamCipherImpl.OpMode    	opMode,
			   	   StreamCipherImpl.PaddingMode  padding,
			   	   Key          key,
			   	   SecureRandom random) throws SmartCardNotInsertedException, SmartCardErrorException, IllegalBlockSizeException {
		super(card,algorithm,opMode,padding,key);
		_random						= random;
		
		// Only encryption creates an IV, taken from the given SecureRandom or, when none is given,
		// from the card's random generator. In decryption _IV stays null, and getIV returns null.
		if(opMode == StreamCipherImpl.OpMode.ENCRYPT){
			if(_random == null) {
				_IV 						= _card.getSmartCardCryptoFunctions().generateRandom(_blockSizeBytes);	
			} else {
				_IV 						= new byte[_blockSizeBytes];
				_random.nextBytes(_IV);
			}
		}
		_lastCipherBlock			= _IV;
	}
	
	/**
	 * XORs byte by byte. The result has the length of block and stays all zero when the two
	 * lengths differ.
	 */
	private byte[] xorBlocks(byte[] block, byte[] anotherBlock) {
		byte[] retVal = new byte[block.length];
		
		if(block.length == anotherBlock.length) {
			for(int i=0;i<block.length;i++) {
				retVal[i] = (byte) (block[i] ^ anotherBlock[i]);
			}
		}
		
		return retVal;
	}
	
	@Override
	public byte[] getIV() {
		return _IV;
	}
	
	@Override
	public byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException, SmartCardNotInsertedException, PINException, SmartCardErrorException {
		byte[] retVal 				= super.engineDoFinal(input, inputOffset, inputLen);
		
		// the next message chains from the IV again, as after init
		_firstCall					= true;
		_lastCipherBlock			= _IV;
		
		return retVal;
	}
	
	@Override
	public byte[] engineUpdate(byte[] input, int inputOffset,int inputLen, boolean ignoreRemainingBytes) throws SmartCardNotInsertedException, SmartCardErrorException, PINException {
		byte[] 				retVal 		= null;
		ByteArrayOutputStream buffer	= new ByteArrayOutputStream();
	
		Vector<byte[]> blocks = getBlocks(input, inputOffset, inputLen, ignoreRemainingBytes);
		
		// Runs once per message, on the first call that produces a block. A short first update
		// that only buffers bytes leaves _firstCall set.
		if(_firstCall && blocks.size() > 0) {
			_firstCall = false;
			if(_opMode == StreamCipherImpl.OpMode.ENCRYPT) {
				byte[] ZERO = new byte[_blockSizeBytes];
				// Zero XOR IV sends the IV itself to the card, so output block 0 is E(IV) and
				// block 1 is E(P1 XOR E(IV)).
				blocks.insertElementAt(ZERO, 0);
			} else if(_opMode == StreamCipherImpl.OpMode.DECRYPT) {
				// This mirrors the encryption side: D(C1) XOR C0 gives P1, so C0 is used only for
				// chaining.
				_lastCipherBlock = blocks.get(0);
				blocks.remove(0);
			}
		}
		
		for(byte[] block : blocks) {
			byte[] result = null;

			if(_opMode == StreamCipherImpl.OpMode.DECRYPT) {
				result 			= _card.getSmartCardCryptoFunctions().decrypt(_algorithm,(SmartCardKey)_key,block);
				result 			= xorBlocks(result,_lastCipherBlock);
				// When decrypting, the chaining value is the ciphertext input block, saved after
				// it has been used.
				_lastCipherBlock 	= block;
			} else 
			if(_opMode == StreamCipherImpl.OpMode.ENCRYPT) {
				byte[] data 	= xorBlocks(block,_lastCipherBlock);
				result 			= _card.getSmartCardCryptoFunctions().encrypt(_algorithm,(SmartCardKey)_key, data);
				_lastCipherBlock 	= result;
			}
			buffer.write(result, 0, result.length);
		}
		
		// Returns null, not an empty array, when no full block was processed; engineDoFinal checks
		// for null before writing.
		if(buffer.size() > 0) {
			retVal 				= buffer.toByteArray();
		}
						 		 
		return retVal;
	}
}
