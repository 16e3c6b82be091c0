/*
 * Reads facts about the card in one reader: a summary of token information, and the list of
 * mechanisms that match an algorithm type. Both methods open the shared public session through the
 * session manager, use its token, and always close it in a finally block, which releases the
 * reader's permit. The mechanism list and each mechanism's info are read from the card on the
 * first successful call and kept in this object for later calls.
 */
package com.teltemex.smartcard.impls;

import com.teltemex.sdk.core.exceptions.SmartCardNotInsertedException;
import com.teltemex.sdk.core.reader.info.types.SmartCardInfo;
import com.teltemex.sdk.core.smartcard.interfaces.SmartCardInfoFunctions;
import com.teltemex.sdk.core.types.Algorithm;
import com.teltemex.sdk.core.types.AlgorithmType;
import com.teltemex.sdk.core.types.Attempts;
import com.teltemex.smartcard.P11SessionManager;
import com.teltemex.smartcard.types.P11Algorithm;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;

import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

public class P11SmartCardInfo implements SmartCardInfoFunctions {
	
	// VARIABLES
	///////////////////////////////////////////

	private String _moduleName = null;
	private String _readerName = null;
	/**
	 * Mechanisms reported by the card, kept after the first call and reset to null when reading
	 * them fails.
	 */
	private Mechanism[] _mechanisms = null;
	/**
	 * Info for each cached mechanism, filled in during the same first pass.
	 */
	private HashMap<Mechanism, MechanismInfo> _mechanismInfos = null;
	
	// INIT
	///////////////////////////////////////////
	
	public P11SmartCardInfo( String moduleName, String readerName ) {
		_moduleName = moduleName;
		_readerName = readerName;
	}
	
	// SMART CARD DATA
	///////////////////////////////////////////

	@Override
	public SmartCardInfo getSmartCardInfo() 
		throws SmartCardNotInsertedException {
		SmartCardInfo retVal = null;
		try { 
			Session s = P11SessionManager.getInstance().openPublicSession(_moduleName, _readerName);
			
			Token token = s.getToken();
				
			if (token != null) {
				TokenInfo info = token.getTokenInfo();
				
				// Both values start as LOCKED and change only when the matching locked flag is
				// false.
				Attempts attemptsUser = Attempts.LOCKED;
				Attempts attemptsAdmin = Attempts.LOCKED;
				Properties properties = new Properties();
				
				// Example: a user PIN that is not locked, with the final-try flag set, gives
				// LAST_TRY; without that flag it gives AT_LEAST_2. A locked SO PIN stays LOCKED
				// whatever its final-try flag says.
				if (info.isUserPinLocked() == false)
				{
					if (info.isUserPinFinalTry() == true) attemptsUser = Attempts.LAST_TRY;
					else attemptsUser = Attempts.AT_LEAST_2;
				}
				if (info.isSoPinLocked() == false)
				{
					if (info.isSoPinFinalTry() == true) attemptsAdmin = Attempts.LAST_TRY;
					else attemptsAdmin = Attempts.AT_LEAST_2;
				}
				
				// Free memory is reported as the sum of the private and public counts; the
				// properties passed are always empty.
				retVal =
					new SmartCardInfo(
						info.getFirmwareVersion().toString(),
						info.getSerialNumber(),
						info.getManufacturerID(),
						attemptsUser,
						attemptsAdmin,
						info.getFreePrivateMemory() + info.getFreePublicMemory(),
						info.isRNG(),
						properties);
			}
		} 
		catch (TokenException ex) {
			// An error while reading token info gives null rather than an exception.
			retVal = null;
		}
		finally { 
			P11SessionManager.getInstance().closePublicSession(_moduleName, _readerName); 	
		}
		return retVal;
	}

	@Override
	public Vector<Algorithm> getAlgorithms(
		final AlgorithmType algorithmType) 
		throws SmartCardNotInsertedException {		
		Vector<Algorithm> retVal = new Vector<Algorithm>();
		try { 
			Session s = P11SessionManager.getInstance().openPublicSession(_moduleName, _readerName);
			Token token = s.getToken();
			
			if (token != null) {
				
				// Marks the pass that fills the info map; later calls take infos from the map and
				// never ask the card.
				boolean isFirstCall = false;
				
				if (_mechanisms == null) {
					_mechanisms = token.getMechanismList();
					_mechanismInfos = new HashMap<Mechanism, MechanismInfo>();
					isFirstCall = true;
				}
				for (Mechanism m : _mechanisms) {
					MechanismInfo info;
					if (isFirstCall == true) {
						info = token.getMechanismInfo(m);
						_mechanismInfos.put(m, info);
					} else {
						info = _mechanismInfos.get(m);
					}
					// Each test below adds its own entry, so a mechanism that passes two tests for
					// the same type appears twice; for example, one that is both full and
					// single-operation sign-verify appears twice under ALGO_TYPE_SIGNATURE.
					if (m.isDigestMechanism() && algorithmType == AlgorithmType.ALGO_TYPE_DIGEST)
						retVal.add(new P11Algorithm(m, info,AlgorithmType.ALGO_TYPE_DIGEST));
					// A full encrypt-decrypt mechanism counts as a stream or single-block cipher
					// only when its name ends in ECB; a name ending in CBC is left out of both.
					if (m.isFullEncryptDecryptMechanism() && algorithmType == AlgorithmType.ALGO_TYPE_STREAM_CIPHER
						&& m.getName().endsWith("ECB") == true)
						retVal.add(new P11Algorithm(m, info, AlgorithmType.ALGO_TYPE_STREAM_CIPHER));
					if (m.isFullSignVerifyMechanism() && algorithmType == AlgorithmType.ALGO_TYPE_SIGNATURE)
						retVal.add(new P11Algorithm(m, info, AlgorithmType.ALGO_TYPE_SIGNATURE));
					if (m.isKeyGenerationMechanism() && algorithmType == AlgorithmType.ALGO_TYPE_KEYGEN)
						retVal.add(new P11Algorithm(m, info, AlgorithmType.ALGO_TYPE_KEYGEN));
					if (m.isKeyPairGenerationMechanism() && algorithmType == AlgorithmType.ALGO_TYPE_KEYPAIRGEN)
						retVal.add(new P11Algorithm(m, info, AlgorithmType.ALGO_TYPE_KEYPAIRGEN));
					// Single-operation encrypt-decrypt mechanisms are listed as single-block
					// ciphers with no name check.
					if (m.isSingleOperationEncryptDecryptMechanism() && algorithmType == AlgorithmType.ALGO_TYPE_SINGLE_BLOCK_CIPHER) 
					{
						retVal.add(new P11Algorithm(m, info, AlgorithmType.ALGO_TYPE_SINGLE_BLOCK_CIPHER));
					}
					if (m.isFullEncryptDecryptMechanism() && algorithmType == AlgorithmType.ALGO_TYPE_SINGLE_BLOCK_CIPHER
						&& m.getName().endsWith("ECB") == true) 
					{
						retVal.add(new P11Algorithm(m, info, AlgorithmType.ALGO_TYPE_SINGLE_BLOCK_CIPHER));
					}
					if (m.isSingleOperationSignVerifyMechanism() && algorithmType == AlgorithmType.ALGO_TYPE_SIGNATURE) {
						retVal.add(new P11Algorithm(m, info, AlgorithmType.ALGO_TYPE_SIGNATURE));
					}	
				}
			}
		} 
		catch (TokenException ex) 
		{
			// Only the first call asks the card: a list whose infos were not all read is dropped,
			// so the next call asks again.
			_mechanisms = null;
			throw new SmartCardNotInsertedException("currently there is no smartcard inserted");
		}
		finally 
		{ 
			// Runs even after the TokenException has been turned into a missing-card exception, so
			// the permit is released on every path that reaches the open.
			P11SessionManager.getInstance().closePublicSession(_moduleName, _readerName); 
		}
		return retVal;
	}
	
	// CALLS FROM SDK
	///////////////////////////////////////////

	@Override
	public void onSmartCardRemovedEvent() {
	}
}
