/*
 * Splits data into fixed-size blocks for block cipher modes that run one block at a time on a
 * smart card, carries partial blocks between calls, and pads or checks padding at the end. A
 * subclass's engineUpdate calls getBlocks to cut the input into blocks and sends each block to the
 * card. engineDoFinal runs a last engineUpdate, applies PKCS5 or checks for leftovers, then clears
 * the carry buffer. _currentBlock and _currentPosition are the shared state: getBlocks fills them
 * and getRemainingBytes reads them, so one message must go through zero or more updates and then
 * exactly one doFinal.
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

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public abstract class BlockMode {
	
	//Properties
	protected Algorithm						_algorithm			= null;
	protected StreamCipherImpl.OpMode		_opMode				= null;
	protected Smartcard 					_card 				= null;
	protected StreamCipherImpl.PaddingMode	_padding			= null;
	protected Key							_key				= null;
	/**
	 * The size comes from the algorithm's BlockSize entry, or from the key's size when that entry
	 * is 0; the byte size is the bit size divided by 8.
	 */
	protected int							_blockSizeBits	 	= 0;
	protected int							_blockSizeBytes		= 0;
	
	/**
	 * The block being filled. Only its first _currentPosition bytes are input, except in PKCS5
	 * decryption, where a whole block can wait here with _currentPosition equal to
	 * _blockSizeBytes.
	 */
	private byte[]							_currentBlock		= null;
	private int								_currentPosition		= 0;

	
	
	public BlockMode(Smartcard 	card,
					 Algorithm 	algorithm,
					 StreamCipherImpl.OpMode     opMode,
					 StreamCipherImpl.PaddingMode padding,
					 Key        key) throws IllegalBlockSizeException {
		_card 				= card;
		_algorithm			= algorithm;
		_opMode				= opMode;
		_padding			= padding;
		_key				= key;
		// A BlockSize of 0 falls back to the key length, so a 1024-bit key gives 128-byte blocks;
		// in that case the key must be a SmartCardKey, or the cast throws ClassCastException.
		_blockSizeBits	 	= ((Integer)algorithm.get("BlockSize"));
		if(_blockSizeBits == 0) {
			_blockSizeBits	 	= (((SmartCardKey) key).getKeySizeBits());
		}
		_blockSizeBytes		= (_blockSizeBits / 8);
		_currentBlock		= new byte[_blockSizeBytes];
		_currentPosition		= 0;
		
		// This check runs after the buffer is allocated. With 100 bits, 100/8 gives 12 bytes, and
		// the 4 bits left over are rejected here.
		if((_blockSizeBits % 8) != 0) {
			throw new IllegalBlockSizeException("blocksize of "+_blockSizeBits+" bits is not supported");
		}
	}

	public byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException, SmartCardNotInsertedException, PINException, SmartCardErrorException{
		byte[] retVal 		= null;
		
		// The last input goes through the normal update path first, which leaves any partial or
		// held-back block in the carry buffer for the padding step.
		byte[] result = engineUpdate(input,inputOffset,inputLen,false);
		
		switch (_padding) {
			case NO_PADDING :
				if(getRemainingBytes().length != 0) {
					throw new IllegalBlockSizeException("no padding cipher -> the total input length of the data processed by this cipher is not a multiple of block size");
				}
				retVal = result;
				break;
			case PKCS5 :
				if(_opMode == StreamCipherImpl.OpMode.ENCRYPT) {
					ByteArrayOutputStream buffer 				= new ByteArrayOutputStream();
					
					// no complete block may have been produced yet
					if(result != null) {
						buffer.write(result, 0, result.length);
					}
					
					// With 8-byte blocks and 3 bytes left, the result is those 3 bytes plus five
					// 0x05 bytes. With no bytes left it is eight 0x08 bytes, so encryption always
					// adds one block.
					byte[] padding 								= Padding.getPKCS5Padding(getRemainingBytes(),_blockSizeBytes);
					// ignoreRemainingBytes=true makes getBlocks cut this block on its own and
					// restore the carry buffer afterwards; the reset below then clears that
					// buffer.
					result 										= engineUpdate(padding,0,padding.length,true);
					
					buffer.write(result, 0, result.length);
					retVal 										= buffer.toByteArray();
					
				} else if(_opMode == StreamCipherImpl.OpMode.DECRYPT) {
					ByteArrayOutputStream buffer 				= new ByteArrayOutputStream();
					
					// no complete block may have been produced yet
					if(result != null) {
						buffer.write(result, 0, result.length);
					}
					
					// the last block, which getBlocks held back, carries the padding
					byte[] last 								= getRemainingBytes();
					// A held-back block is always full. A shorter length means the ciphertext did
					// not end on a block boundary, and an empty message arrives here with length
					// 0.
					if(last.length != _blockSizeBytes) {
						throw new IllegalBlockSizeException("pkcs5 padding cipher -> the total input length of the data to decrypt is not a multiple of block size");
					}
					result 										= engineUpdate(last,0,last.length,true);
					
					if(result != null) {
						buffer.write(result, 0, result.length);
					}
					// Padding is stripped only after every block of the message has been
					// decrypted, so removePKCS5Padding sees the whole plaintext.
					retVal 										= Padding.removePKCS5Padding(buffer.toByteArray(),_blockSizeBytes);
				}
				break;
			default :
				break;
		}
		
		// the next message starts as after init, with no bytes left over
		_currentPosition		= 0;
		_currentBlock		= new byte[_blockSizeBytes];
	
		return retVal;
	}
	
	public int getBlockSize() {
		return _blockSizeBits;
	}

	/**
	 * Returns the completed blocks, each one a fresh array, and keeps the leftover bytes for the
	 * next call. With 8-byte blocks, an empty buffer and 20 input bytes, two blocks come back and
	 * 4 bytes stay buffered with _currentPosition at 4.
	 */
	protected Vector<byte[]> getBlocks(byte[] input, int inputOffset, int inputLen,boolean ignoreRemainingBytes) {
		Vector<byte[]> 	retVal 			= new Vector<byte[]>();

		int 			oldValuePos 	= _currentPosition;
		byte[] 			oldValueBytes	= _currentBlock;
		
		// PKCS5 decryption holds a full block back until more input comes: the last block, whose
		// padding doFinal removes, is left to doFinal
		boolean holdBack				= !ignoreRemainingBytes && _padding == StreamCipherImpl.PaddingMode.PKCS5 && _opMode == StreamCipherImpl.OpMode.DECRYPT;
		
		// With ignoreRemainingBytes the input is cut from an empty buffer, and the old carry state
		// is put back at the end, so the buffered bytes are left untouched.
		if(ignoreRemainingBytes) {
			_currentPosition 			= 0;
			_currentBlock				= new byte[_blockSizeBytes];
		}
		for(int i=0;i<inputLen;i++) {
			// This is reached only when holding back: a full block is emitted once one more byte
			// arrives. After 16 bytes with 8-byte blocks, one block is returned and the second one
			// waits.
			if(_currentPosition == _blockSizeBytes) {
				retVal.add(_currentBlock);
				_currentBlock = new byte[_blockSizeBytes];
				_currentPosition = 0;
			}
			_currentBlock[_currentPosition] = input[inputOffset+i];
			if(!holdBack && (_currentPosition % _blockSizeBytes) == (_blockSizeBytes-1)) {
				retVal.add(_currentBlock);
				_currentBlock = new byte[_blockSizeBytes];
				_currentPosition = 0;
			} else {
				_currentPosition++;
			}
		}
		
		if(ignoreRemainingBytes) {
			_currentPosition 			= oldValuePos;
			_currentBlock				= oldValueBytes;
		}
		
		return retVal;
	}
	
	/**
	 * Returns a copy of the buffered bytes, or an empty array when nothing is buffered.
	 */
	protected byte[] getRemainingBytes() {
		byte[] retVal = new byte[_currentPosition];
		
		for(int i=0;i<_currentPosition;i++) {
			retVal[i] = _currentBlock[i];
		}
		
		return retVal;
	}

	public abstract byte[] getIV();

	public abstract byte[] engineUpdate(byte[] input, int inputOffset,int inputLen, boolean ignoreRemainingBytes) throws SmartCardNotInsertedException, PINException, SmartCardErrorException;
}
