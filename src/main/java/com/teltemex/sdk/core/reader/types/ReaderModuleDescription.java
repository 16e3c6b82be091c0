package com.teltemex.sdk.core.reader.types;

/**
 * The Class ReaderModuleDescription. This is a two part identification for readers: the combination
 * of Reader-Name and Module-Name identifies the reader.
 */
public class ReaderModuleDescription
{
	/**
	 * The module name.
	 */
	private String			_moduleName = null;
	
	/**
	 * The reader name.
	 */
	private String			_readerName = null;
	
	/**
	 * Instantiates a new reader module description.
	 *
	 * @param strModuleName the module name
	 * @param strReaderName the reader name
	 */
	public ReaderModuleDescription(String strModuleName,
							 		 	String strReaderName)
	{ 
		// Both names must be non-null, because hashCode and equals dereference them.
		_moduleName 		= strModuleName; 
		_readerName 		= strReaderName; 
	}

	/**
	 * Gets the module name.
	 *
	 * @return the module name
	 */
	public String		getModuleName()
	{ return _moduleName; }

	/**
	 * Gets the reader name.
	 *
	 * @return the reader name
	 */
	public String		getReaderName()
	{ return _readerName; }

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int 			hashCode()
	{ return _moduleName.hashCode() ^ _readerName.hashCode(); }
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean		equals(Object obj)
	{
		boolean retVal = false;
		
		if(obj == this)
			retVal = true;
		else if(obj instanceof ReaderModuleDescription)
		{
			ReaderModuleDescription other = (ReaderModuleDescription)obj;
			
			// compareTo returning 0 means equal strings, so two descriptions match only when both
			// names match exactly. The XOR hash makes swapped pairs collide: ("a","b") and
			// ("b","a") share a hash but are not equal.
			if(		   (other._moduleName.compareTo(_moduleName) == 0)
					&& (other._readerName.compareTo(_readerName) == 0))
				retVal = true;
		}
		
		return retVal;
	}
	
	@Override
	public String		toString()
	{
		// For display only; module "m1" with reader "r1" gives "m1 <-/-/-> r1".
		return _moduleName + " <-/-/-> " + _readerName;
	}
}
