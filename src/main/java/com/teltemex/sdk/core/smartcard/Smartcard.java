/*
 * Groups a card's info, administration, crypto and persistent memory functions. The constructor
 * takes the semaphore's only permit and starts a thread that loads SmartCardInfo and the serial,
 * releasing the permit when done, so getSmartCardSerial and getSmartCardInfo block until that
 * first load finishes. onRemovedEvent forwards a removal to all four function objects.
 */
package com.teltemex.sdk.core.smartcard;

import com.teltemex.sdk.core.exceptions.SmartCardNotInsertedException;
import com.teltemex.sdk.core.reader.info.types.SmartCardInfo;
import com.teltemex.sdk.core.smartcard.interfaces.SmartCardAdministrationFunctions;
import com.teltemex.sdk.core.smartcard.interfaces.SmartCardCryptoFunctions;
import com.teltemex.sdk.core.smartcard.interfaces.SmartCardInfoFunctions;
import com.teltemex.sdk.core.smartcard.interfaces.SmartCardPersistentMemoryFunctions;
import com.teltemex.sdk.core.smartcard.types.SmartCardPrivateKey;
import com.teltemex.sdk.core.smartcard.types.SmartCardPublicKey;
import com.teltemex.sdk.core.smartcard.types.SmartCardSecretKey;

import java.util.concurrent.Semaphore;

public class Smartcard
{
	public interface SmartCardKeyGenerationObserver
	{
		public void keyPairGenerated(SmartCardPublicKey 	publicKey, 
									 SmartCardPrivateKey 	privateKey);		
		public void keyGenerated(SmartCardSecretKey 		secretKey);		
	}
	
	private SmartCardInfoFunctions 					_infoFunctions 	 = null;
	private SmartCardAdministrationFunctions 		_adminFunctions	 = null;
	private SmartCardCryptoFunctions 				_cryptoFunctions 	 = null;
	private SmartCardPersistentMemoryFunctions 		_persistentMemoryFunctions 	 = null;
	private String									_smartCardSerial = null;
	private Semaphore								_semaphore		 = null;
	private SmartCardInfo							_smartCardInfo	 = null;
	
	public Smartcard(SmartCardInfoFunctions 			cInfo,
						   SmartCardAdministrationFunctions 	cAdmin,
						   SmartCardCryptoFunctions 			cCrypto,
						   SmartCardPersistentMemoryFunctions 	cObject)
		throws SmartCardNotInsertedException, 
			   NullPointerException
	{
		_infoFunctions 	= cInfo;
		_adminFunctions 	= cAdmin;
		_cryptoFunctions 	= cCrypto;
		_persistentMemoryFunctions 	= cObject;
		
		// Fields are assigned before this check, but any null still aborts construction before the
		// loader thread starts.
		if(    (cInfo 	== null)
			|| (cAdmin 	== null)
			|| (cCrypto == null)
			|| (cObject == null))
			throw new NullPointerException();
		
		_semaphore = new Semaphore(1);
		
		// held until the background thread has loaded the card info
		_semaphore.acquireUninterruptibly();
		
		// Only SmartCardNotInsertedException is caught; after it the info and serial stay null and
		// the permit is still released, so waiting getters proceed and see null.
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					_smartCardInfo = _infoFunctions.getSmartCardInfo();
					
					if(_smartCardInfo != null)
						_smartCardSerial = _smartCardInfo.getSerial();
				} 
				catch (SmartCardNotInsertedException e) {}
				
				_semaphore.release();
			}
		});
		
		t.start();
	}

	public SmartCardInfoFunctions 				getSmartCardInfoFunctions() 				{ return _infoFunctions; }
	public SmartCardAdministrationFunctions 	getSmartCardAdministrationFunctions() 		{ return _adminFunctions; }
	public SmartCardCryptoFunctions 			getSmartCardCryptoFunctions() 				{ return _cryptoFunctions; }
	public SmartCardPersistentMemoryFunctions 	getSmartCardPersistentMemoryFunctions() 	{ return _persistentMemoryFunctions; }
	/**
	 * Returns the serial from the initial load; a later refresh through getSmartCardInfo(true)
	 * does not update it.
	 */
	public String								getSmartCardSerial()
	{
		// An interrupt does not end the wait for the load; it stays set.
		_semaphore.acquireUninterruptibly();
		String retVal = _smartCardSerial;
		_semaphore.release();
		return retVal;
	}
	/**
	 * With needCurrentValues true the info is queried again under the permit and replaces the
	 * cached copy; if that query throws, finally still releases the permit and the exception
	 * propagates.
	 */
	public SmartCardInfo						getSmartCardInfo(boolean needCurrentValues)
		throws SmartCardNotInsertedException
	{
		_semaphore.acquireUninterruptibly();

		SmartCardInfo retVal;

		try
		{
			if(needCurrentValues)
				_smartCardInfo = getSmartCardInfoFunctions().getSmartCardInfo();

			retVal = _smartCardInfo;
		}
		finally
		{
			_semaphore.release();
		}

		// Tests the value read under the permit, so a null from either the initial load or a
		// refresh raises SmartCardNotInsertedException.
		if(retVal == null)
			throw new SmartCardNotInsertedException("there is currently no smartcard inserted");

		return retVal;
	}
	
	/**
	 * Reader calls this when a READER_CARD_REMOVED update replaces a held card; functions are
	 * notified in the order administration, info, persistent memory, crypto.
	 */
	public void		onRemovedEvent()
	{
		_adminFunctions.onSmartCardRemovedEvent();
		_infoFunctions.onSmartCardRemovedEvent();
		_persistentMemoryFunctions.onSmartCardRemovedEvent();
		_cryptoFunctions.onSmartCardRemovedEvent();
	}
}
