/*
 * Holds one reader's fixed description and info together with its current state and inserted card,
 * and fans state changes out to observers. notifyObservers writes the state and card under a
 * one-permit semaphore, then calls high-priority ReaderObservers, then low-priority ones, then
 * plain Observers. getReaderState and getSmartcard take only the semaphore, so they do not wait on
 * callbacks running under the monitor. Identity is the ReaderModuleDescription, used by both
 * equals and hashCode.
 */
package com.teltemex.sdk.core.reader.types;

import com.teltemex.sdk.core.exceptions.SmartCardNotInsertedException;
import com.teltemex.sdk.core.notification.types.ReaderState;
import com.teltemex.sdk.core.notification.types.ReaderStateBundle;
import com.teltemex.sdk.core.reader.info.types.ModuleInfo;
import com.teltemex.sdk.core.reader.info.types.ReaderInfo;
import com.teltemex.sdk.core.smartcard.Smartcard;

import java.util.Observable;
import java.util.Observer;
import java.util.Vector;
import java.util.concurrent.Semaphore;

public class Reader extends Observable
{
	boolean 						_isAdditionallyReader	= false;
	boolean							_allowPINCaching		= false;

	private ReaderInfo				_readerInfo		 	= null;
	private ModuleInfo				_moduleInfo		 	= null;
	/**
	 * ReaderObservers are kept apart from Observable's own list so they are always notified before
	 * plain observers, high list before low list.
	 */
	private Vector<ReaderObserver>	_specialObserversHigh	= null;
	private Vector<ReaderObserver>	_specialObserversLow	= null;
	
	private ReaderModuleDescription _description		= null;
	private ReaderState				_currentState	= null;
	private Smartcard				_smartcard		= null;
	
	/**
	 * One permit guards _currentState and _smartcard together, so a reader never sees the state of
	 * one update with the card of another.
	 */
	private Semaphore				_semaphore		= new Semaphore(1);

	/**
	 * Description, module info and reader info must be non-null; state and smartcard may be null,
	 * and a null smartcard makes getSmartcard throw until an update supplies a card.
	 */
	public Reader(boolean 					allowPINCaching,
				  ReaderModuleDescription 	description,
				  ModuleInfo 				moduleInfo,
				  ReaderInfo 				readerInfo,
				  ReaderState 				state,
				  Smartcard 				smartcard,
				  boolean 					isAdditionallyReader)
		throws NullPointerException
	{
		if(description == null)
			throw new NullPointerException("ReaderModuleDescription is not allowed to be null!");

		if(moduleInfo == null)
			throw new NullPointerException("moduleInfo is not allowed to be null!");
		
		if(readerInfo == null)
			throw new NullPointerException("readerInfo is not allowed to be null!");
		
		_allowPINCaching 		= allowPINCaching;
		_moduleInfo 				= moduleInfo;
		_readerInfo 				= readerInfo;
		_description 			= description;
		_currentState 			= state;
		_smartcard 				= smartcard;
		_isAdditionallyReader	= isAdditionallyReader;
		_specialObserversHigh 	= new Vector<ReaderObserver>();
		_specialObserversLow 	= new Vector<ReaderObserver>();
	}
	
	/**
	 * Dispatch iterates a clone, so an observer that adds or deletes observers from its callback,
	 * which reenters the monitor on the same thread, does not disturb the loop.
	 */
	@SuppressWarnings("unchecked")
	private Vector<ReaderObserver> getCopySpecialObserversHigh()
	{ return (Vector<ReaderObserver>)_specialObserversHigh.clone(); }
	@SuppressWarnings("unchecked")
	private Vector<ReaderObserver> getCopySpecialObserversLow()
	{ return (Vector<ReaderObserver>)_specialObserversLow.clone(); }
	
	@Override
	public synchronized void addObserver(Observer o)
	{
		// Any priority other than HIGH, including null, puts the observer in the low list.
		if(o instanceof ReaderObserver)
		{
			if(((ReaderObserver)o).getPrio() == ReaderObserver.ReaderObserverPrio.READER_OBSERVER_PRIO_HIGH)
				_specialObserversHigh.add((ReaderObserver)o);
			else
				_specialObserversLow.add((ReaderObserver)o);				
		}
		else
			super.addObserver(o);
	}
	@Override
	public synchronized void deleteObserver(Observer o)
	{
		// The priority is fixed at construction, so removal searches the same list the observer
		// was added to.
		if(o instanceof ReaderObserver)
		{
			if(((ReaderObserver)o).getPrio() == ReaderObserver.ReaderObserverPrio.READER_OBSERVER_PRIO_HIGH)
				_specialObserversHigh.remove(o);
			else
				_specialObserversLow.remove(o);				
		}
		else
			super.deleteObserver(o);
	}
	
	@Override
	public void notifyObservers(Object stateInfo)
	{
		synchronized(this)
		{
			// stateInfo must be a ReaderStateBundle; any other type throws ClassCastException and
			// null fails on bundle.readerState before the semaphore is taken.
			ReaderStateBundle bundle = ((ReaderStateBundle)stateInfo);
			
			// getReaderState and getSmartcard use this semaphore, not the monitor. They can
			// therefore read state and card without waiting for the observer callbacks that
			// run under the monitor. An interrupt does not skip the update; it stays set.
			_semaphore.acquireUninterruptibly();
			
			// The previously held card, if any, is told of the removal before it is replaced by
			// the bundle's card.
			if((bundle.readerState == ReaderState.READER_CARD_REMOVED) && (_smartcard != null))
				_smartcard.onRemovedEvent();
			
			_currentState = bundle.readerState;
			_smartcard = bundle.smartCard;
			
			_semaphore.release();
			 
			// Every callback runs while the monitor is held, so a concurrent notifyObservers waits
			// until all of them return.
			for(ReaderObserver o : getCopySpecialObserversHigh())
				o.update(this, stateInfo);
			for(ReaderObserver o : getCopySpecialObserversLow())
				o.update(this, stateInfo);
			
			// Observable.notifyObservers delivers nothing unless the changed flag is set, and
			// clears it afterwards.
			setChanged();
			super.notifyObservers(stateInfo);
		}
	}
	
	public ReaderState 	getReaderState()
	{
		ReaderState retVal;
		
		_semaphore.acquireUninterruptibly();
		retVal = this._currentState;
		_semaphore.release();
		
		return retVal;
	}

	public Smartcard 	getSmartcard()
		throws SmartCardNotInsertedException
	{ 
		Smartcard retVal;
		
		_semaphore.acquireUninterruptibly();
		retVal = _smartcard;
		_semaphore.release();
		
		// A null card is reported as SmartCardNotInsertedException, never returned.
		if(retVal == null)
			throw new SmartCardNotInsertedException("currently there is no smartcard inserted");
		
		return retVal;
	}
	public ReaderModuleDescription 	getReaderModuleDescription()
	{ return _description; }
	public ModuleInfo 	getModuleInfo()
	{ return _moduleInfo; }
	public ReaderInfo 	getReaderInfo()
	{ return _readerInfo; }
	public boolean		isPINCachingAllowed()
	{ return _allowPINCaching; }
	public boolean		isAdditionallyReader()
	{ return _isAdditionallyReader; }
		
	@Override
	public boolean equals(Object o)
	{
		boolean retVal = false;
		
		if(o == this)
			retVal = true;
		else if(o instanceof Reader)
		{
			Reader reader = (Reader)o;
			
			// Never null here, as the constructor rejects a null description.
			if(reader.getReaderModuleDescription().equals(_description))
				retVal = true;
		}
		else if(o instanceof ReaderModuleDescription)
		{
			ReaderModuleDescription description = (ReaderModuleDescription)o;
			
			if(description.equals(_description))
				retVal = true;
		}
		
		return retVal;
	}
	
	/**
	 * Equal Readers share a description, so hashing it keeps hashCode consistent with equals
	 * between Readers.
	 */
	@Override
	public int hashCode()
	{ return _description.hashCode(); }
}
