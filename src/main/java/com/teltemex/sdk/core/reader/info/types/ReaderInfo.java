package com.teltemex.sdk.core.reader.info.types;

import java.util.Properties;

/**
 * The ReaderInfo provides additional informations about a certain reader.
 */
public class ReaderInfo
{
	/**
	 * Unique reader name
	 */
	private String _readerName = null;

	/**
	 * Properties related to this reader
	 */
	private Properties _additionalInformation = null;

	/**
	 * Instantiates a new reader info.
	 *
	 * @param readerName the reader name
	 * @param additionalInformation the additional reader properties
	 */
	public ReaderInfo(String readerName,
							Properties		  additionalInformation)
	{
		// Neither argument is checked. A null name or null properties are stored and returned as
		// they are, and the properties object is kept as given, so later changes by the caller
		// show through.
		_readerName = readerName;
		_additionalInformation = additionalInformation;
	}
	
	/**
	 * Returns the reader name.
	 *
	 * @return the reader name
	 */
	public String getReaderName()
	{
		return _readerName;
	}
	
	/**
	 * Returns additional informational properties regarding the reader.
	 *
	 * @return the additional information
	 */
	public Properties getAdditionalInformation()
	{
		return _additionalInformation;
	}
}
