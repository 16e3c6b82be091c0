/*
 * Builds the final PKCS5 block for encryption and checks and strips PKCS5 padding after
 * decryption; BlockMode.engineDoFinal uses both.
 */
package com.teltemex.jce.crypto.utils;

import javax.crypto.BadPaddingException;

public class Padding {

	public static byte[] getPKCS5Padding(byte[] remainingBytes, int blockSizeByte) {
		byte[] retVal 	= new byte[blockSizeByte];
		int remainder	= remainingBytes.length % blockSizeByte;
		
		for(int i=0;i<retVal.length;i++) {
			if(i < remainingBytes.length ) {
				retVal[i] = remainingBytes[i];
			} else {
				retVal[i] = (byte) (blockSizeByte - remainder);
			}
		}
		
		return retVal;
	}

	public static byte[] getPKCS1Padding(byte[] remainingBytes,int blockSizeByte) {
		return null;
	}

	public static byte[] removePKCS1Padding(byte[] padded_data,int block_size_byte) throws BadPaddingException{
		return null;
	}

	public static byte[] removePKCS5Padding(byte[] paddedData,int blockSizeByte) throws BadPaddingException {
		if((paddedData.length % blockSizeByte) != 0) {
			throw new BadPaddingException("datalength "+paddedData.length+" is not a multiple of "+blockSizeByte);
		}
		
		// The last byte gives the pad count. An empty input yields 0, which is rejected as
		// invalid.
		int pad = (paddedData.length == 0) ? 0 : (paddedData[paddedData.length-1] & 0xFF);
		if(pad < 1 || pad > blockSizeByte || pad > paddedData.length) {
			throw new BadPaddingException("invalid padding");
		}
		
		int mismatch = 0;
		// Every pad byte is checked and the differences are OR-ed together before anything is
		// stripped: an ending of 03 03 03 passes, and 02 03 03 fails.
		for(int i=paddedData.length-pad;i<paddedData.length;i++) {
			mismatch |= (paddedData[i] & 0xFF) ^ pad;
		}
		if(mismatch != 0) {
			throw new BadPaddingException("invalid padding");
		}
		
		int originalLength = paddedData.length - pad;
		byte[] retVal = new byte[originalLength];
		
		for(int i=0;i<originalLength;i++) {
			retVal[i] = paddedData[i];
		}
	
		return retVal;
	}
}
