/*
 * Turns the ReaderStateBundle that Reader passes to update into calls to onCardInsertion,
 * onCardRemoval and onDetached; the priority given at construction decides whether Reader notifies
 * it in its high or low round.
 */
package com.teltemex.sdk.core.reader.types;

import com.teltemex.sdk.core.notification.types.ReaderStateBundle;
import com.teltemex.sdk.core.smartcard.Smartcard;

import java.util.Observable;
import java.util.Observer;

public abstract class ReaderObserver implements Observer
{
	static public enum ReaderObserverPrio
	{
		READER_OBSERVER_PRIO_HIGH,
		READER_OBSERVER_PRIO_LOW
	}
	
	private ReaderObserverPrio _prio = null;
	
	public ReaderObserver(ReaderObserverPrio prio)
	{
		_prio = prio;
	}
	
	@Override
	public void update(Observable o, Object arg)
	{
		ReaderStateBundle 	bundle 	= (ReaderStateBundle)arg;
		
		switch(bundle.readerState)
		{
			case READER_CARD_INSERTED:
				onCardInsertion(bundle.smartCard);
				break;
			
			case READER_CARD_REMOVED:
				onCardRemoval();
				break;
			
			// A detach reports the card removal first, then the detach itself; any other state is
			// ignored.
			case READER_DETACHED:
				onCardRemoval();
				onDetached();
				break;
			
			default:
		}
	}
	
	public ReaderObserverPrio getPrio()
	{
		return _prio;
	}
	
	public abstract void onCardInsertion(Smartcard smartcard);
	public abstract void onCardRemoval();
	public abstract void onDetached();
}
