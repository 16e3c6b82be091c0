/*
 * Declares what a module implementation must offer: registering and unregistering a named module
 * with its reader names and ReaderInfo map, listing default, registered, compatible and additional
 * readers, looking up module and reader info and reader state, fetching a module event, and
 * obtaining a Smartcard for a reader.
 */
package com.teltemex.sdk.core.reader.interfaces;

import com.teltemex.sdk.core.exceptions.SmartCardNotInsertedException;
import com.teltemex.sdk.core.notification.types.Event;
import com.teltemex.sdk.core.notification.types.ReaderState;
import com.teltemex.sdk.core.reader.info.types.ModuleInfo;
import com.teltemex.sdk.core.reader.info.types.ReaderInfo;
import com.teltemex.sdk.core.smartcard.Smartcard;

import java.util.List;
import java.util.Map;

public interface ModuleManager
{
	/**
	 * The boolean return is the only result the signature gives for registration, so callers
	 * cannot learn more than success or failure here.
	 */
	public boolean registerModule(List<String> 				lstReadersForModule, 
								  Map<String,ReaderInfo>	mapReaderInfo, 
								  String 					strModuleName);
	public boolean unregisterModule(String 		strModuleName);
	public List<String> getDefaultModules();
	public List<String> getRegisteredModules();
	public List<String> getCompatibleReaders(String 	strRegisteredModule);
	public List<String> getDefaultAdditionalReaders();
	public ModuleInfo	getModuleInfo(String strModuleName);
	/**
	 * Readers are addressed by a reader name plus a module name, the same pair that
	 * ReaderModuleDescription combines.
	 */
	public ReaderInfo	getReaderInfo(String readerName, String moduleName);
	public ReaderInfo	getDefaultAdditionalReaderInfo(String additionalReaderName);
	public ReaderState	getReaderState(String readerName, String moduleName);
	public Event		waitForModuleEvent(String strModuleName);
	/**
	 * Unlike the other lookups, this one may throw SmartCardNotInsertedException.
	 */
	public Smartcard	getSmartcard(String strModuleName, String strReaderName, boolean forceReload)
		throws SmartCardNotInsertedException;
	public boolean	existsReader(String readerName, String moduleName);
	public boolean	isAdditionallyReader(String readerName, String moduleName);
}
