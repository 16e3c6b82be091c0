package com.teltemex.sdk.core.reader.info.types;

import java.util.Properties;

/**
 * The ModuleInfo provides information about a module. This might basically be information about a driver or a device.
 */
public class ModuleInfo
{
	/**
	 * Additional properties
	 */
	private Properties _additionalInformation = null;
	
	/**
	 * Instantiates a new module info.
	 *
	 * @param additionalInformation additional module info properties
	 */
	public ModuleInfo(Properties additionalInformation)
	{
		// The properties object is kept as given, not copied, so later changes by the caller show
		// through the getter. Null is accepted and returned unchanged.
		_additionalInformation = additionalInformation;
	}
	
	
	/**
	 * Returns additional informational properties regarding the module.
	 *
	 * @return the additional information
	 */
	public Properties getAdditionalInformation()
	{
		return _additionalInformation;
	}
}
