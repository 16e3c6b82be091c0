/*
 * Manages PKCS#11 modules, loaded through the IAIK wrapper, behind the SDK's ModuleManager
 * interface as a single shared instance that getInstance(Context) must create before the
 * no-argument getInstance works. The constructor builds the native library paths from the data
 * directory of another installed package. registerModule loads and initializes a module and
 * records each slot's ID and name. waitForModuleEvent then compares the current slot list with
 * that record to tell a reader being attached or detached from a card being inserted or removed.
 * Lookups match readers by trimmed slot description and fall back to additional reader names
 * registered per module.
 */
package com.teltemex.smartcard;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.teltemex.sdk.core.exceptions.SmartCardNotInsertedException;
import com.teltemex.sdk.core.notification.types.Event;
import com.teltemex.sdk.core.notification.types.ReaderEvent;
import com.teltemex.sdk.core.notification.types.ReaderState;
import com.teltemex.sdk.core.notification.types.SystemEvent;
import com.teltemex.sdk.core.notification.types.SystemReaderEvent;
import com.teltemex.sdk.core.reader.info.types.ModuleInfo;
import com.teltemex.sdk.core.reader.info.types.ReaderInfo;
import com.teltemex.sdk.core.reader.interfaces.ModuleManager;
import com.teltemex.sdk.core.smartcard.Smartcard;
import com.teltemex.sdk.jce.legacy.LegacySmartCardAuthProvider;
import com.teltemex.smartcard.impls.P11SmartCardAdmin;
import com.teltemex.smartcard.impls.P11SmartCardCrypto;
import com.teltemex.smartcard.impls.P11SmartCardInfo;
import com.teltemex.smartcard.impls.P11SmartCardMemory;
import com.teltemex.smartcard.types.P11Algorithm;

import iaik.pkcs.pkcs11.DefaultInitializeArgs;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class P11ModuleManager implements ModuleManager {
    /**
     * A single additional reader name with an empty ReaderInfo, built in the static block and
     * handed out as is by the getDefault methods.
     */
    private static Vector<String> DEFAULT_ADDITIONAL_READERS = null;
    private static HashMap<String, ReaderInfo> DEFAULT_ADDITIONAL_READER_INFOS = null;
    private static Vector<String> DEFAULT_MODULES = null;
    /**
     * Static, but written by the instance constructor, which runs only once because of the
     * singleton in getInstance.
     */
    private static String DEFAULT_P11_PATH = null;
    private static String DEFAULT_PKCS11WRAPPER_PATH = null;
    /**
     * Package whose data directory holds the native PKCS#11 and wrapper libraries; the constructor
     * throws when it is not installed.
     */
    private static String PACKAGE_NAME = "com.teltemex.android.cryptoservice";


    static {
        //register foreign methods at jce legacy authority
        LegacySmartCardAuthProvider.registerLegacyAlgorithmFactory(new P11Algorithm.P11LegacyAlgorithmFactory());

        DEFAULT_ADDITIONAL_READERS = new Vector<String>();
        DEFAULT_ADDITIONAL_READERS.add("cgToken 00 00");

        DEFAULT_ADDITIONAL_READER_INFOS = new HashMap<String, ReaderInfo>();
        DEFAULT_ADDITIONAL_READER_INFOS.put("cgToken 00 00", new ReaderInfo("cgToken 00 00", new Properties()));
    }

    private static P11ModuleManager _myInstance = null;

    //contains the IDs of the connected readers of the modules, modulePath is key, HashMap -key reader-ID, Value Name of the reader- contains the connect reader IDs of the module
    private HashMap<String, HashMap<Integer, String>> _connectedReaderIDs = null;

    //contains the loaded modules, modulePath is key
    private HashMap<String, iaik.pkcs.pkcs11.Module> _modules = null;

    //contains the additional Readers of every module
    private HashMap<String, List<String>> _additionalReadersPerModule = null;
    /**
     * Reader infos from every registered module share this map keyed by reader name, so a later
     * registration with the same name replaces the earlier info.
     */
    private HashMap<String, ReaderInfo> _additionalReaderInfos = null;

    /**
     * Throws IOException until getInstance(Context) has created the instance.
     */
    public static P11ModuleManager getInstance() throws IOException {
        if (_myInstance == null) {
            throw new IOException("first call getInstance with application context as parameter");
        } else {
            return _myInstance;
        }
    }

    /**
     * Creates the instance on the first call only; later calls ignore their context and return the
     * existing instance.
     */
    public static P11ModuleManager getInstance(Context c) throws IOException {
        if (_myInstance == null) {
            _myInstance = new P11ModuleManager(c);
        }
        return _myInstance;
    }

    private P11ModuleManager(Context c) throws IOException {
        ApplicationInfo info;
        try {
            info = c.getPackageManager().getApplicationInfo(PACKAGE_NAME, 0);
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            throw new IOException("cgJCE is not installed");
        }

        // With a data directory D, the module becomes D/libarm64/libcertgatepkcs11.so and the
        // wrapper D/libarm64/libpkcs11wrapper.so.
        DEFAULT_P11_PATH = info.dataDir + "/libarm64/libcertgatepkcs11.so";
        DEFAULT_PKCS11WRAPPER_PATH = info.dataDir + "/libarm64/libpkcs11wrapper.so";

        // The choice follows the calling app's own native library directory: one ending in "arm64"
        // counts as 64-bit, while one ending in "arm" switches both paths to libarm32.
        boolean is64BitApp = c.getApplicationInfo().nativeLibraryDir.endsWith("64");

        if (!is64BitApp) {
            DEFAULT_P11_PATH = DEFAULT_P11_PATH.replace("libarm64", "libarm32");
            DEFAULT_PKCS11WRAPPER_PATH = DEFAULT_PKCS11WRAPPER_PATH.replace("libarm64", "libarm32");
        }

        DEFAULT_MODULES = new Vector<String>();
        // Only the PKCS#11 library is a module; the wrapper path is passed to Module.getInstance
        // instead.
        DEFAULT_MODULES.add(DEFAULT_P11_PATH);

        _modules = new HashMap<String, iaik.pkcs.pkcs11.Module>();
        _additionalReadersPerModule = new HashMap<String, List<String>>();
        _additionalReaderInfos = new HashMap<String, ReaderInfo>();
        _connectedReaderIDs = new HashMap<String, HashMap<Integer, String>>();
    }

    /**
     * Returns the name of the first current slot whose ID is missing from the module's record and
     * adds that slot to the record, or null if there is none. At most one reader is reported per
     * call. Example: record {1, 2}, slots {1, 2, 3} gives slot 3's description. If the description
     * cannot be read, the ID is still recorded but null is returned.
     */
    private String checkIfReaderAdded(String moduleName) {
        String retVal = null;
        //mutex
        synchronized (_connectedReaderIDs) {
            HashMap<Integer, String> IDs = _connectedReaderIDs.get(moduleName);
            Slot[] slotList = null;
            try {
                // With tokenPresent false, the list includes empty slots, so inserting or removing
                // a card leaves this set unchanged. Only attaching or detaching a reader changes
                // it.
                // A module unregistered meanwhile has no IDs any more and no slots to list.
                if (IDs != null) slotList = _modules.get(moduleName).getSlotList(false);
            } catch (TokenException e) {

            }
            // A failed listing or an unregistered module leaves slotList null, so the result is
            // null.
            if (slotList != null) {
                for (Slot s : slotList) {
                    boolean found = false;
                    for (int id : IDs.keySet()) {
                        if (s.getSlotID() == id) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        String readerName = null;
                        try {
                            readerName = s.getSlotInfo().getSlotDescription().trim();
                        } catch (TokenException e) {

                        }
                        // Slot IDs are long; the record keys them as int.
                        IDs.put((int) s.getSlotID(), readerName);
                        retVal = readerName;
                        break;
                    }
                }
            }
        }
        return retVal;
    }


    /**
     * Returns the stored name of the first recorded ID that no current slot has, and drops that ID
     * from the record. Example: record {1, 2, 3}, slots {1, 3} returns the name stored for 2.
     */
    private String checkIfReaderRemoved(String moduleName) {
        String retVal = null;
        //mutex
        synchronized (_connectedReaderIDs) {
            HashMap<Integer, String> IDs = _connectedReaderIDs.get(moduleName);
            Slot[] slotList = null;
            try {
                // A module unregistered meanwhile has no IDs any more and no slots to list.
                if (IDs != null) slotList = _modules.get(moduleName).getSlotList(false);
            } catch (TokenException e) {

            }
            if (slotList != null) {
                for (int id : IDs.keySet()) {
                    boolean found = false;
                    for (Slot s : slotList) {
                        if (s.getSlotID() == id) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        //find the reader name
                        retVal = IDs.get(id);
                        IDs.remove(id);
                        // Leaving the loop right after the removal keeps the keySet iteration from
                        // continuing over a changed map, which would throw
                        // ConcurrentModificationException.
                        break;
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Returns the token of the first slot whose trimmed description equals readerName, or null for
     * an unknown module or reader; getReaderState treats null as no card. Any TokenException from
     * listing or reading slots becomes SmartCardNotInsertedException.
     */
    public Token getToken(String moduleName, String readerName) throws SmartCardNotInsertedException {
        Token retVal = null;
        if (_modules.containsKey(moduleName)) {
            iaik.pkcs.pkcs11.Module module = _modules.get(moduleName);
            if (module != null) {
                try {
                    Slot[] slots = module.getSlotList(false);

                    for (Slot s : slots) {
                        if (s.getSlotInfo().getSlotDescription().trim().compareTo(readerName) == 0) {
                            retVal = s.getToken();
                            break;
                        }
                    }

                } catch (TokenException e) {
                    throw new SmartCardNotInsertedException("currently there is no smartcard inserted");
                }
            }
        }
        return retVal;
    }


    @Override
    public ReaderInfo getDefaultAdditionalReaderInfo(String readerName) {
        return DEFAULT_ADDITIONAL_READER_INFOS.get(readerName);
    }

    /**
     * Returns the static list itself, so changes made by a caller are visible to all later
     * callers.
     */
    @Override
    public List<String> getDefaultAdditionalReaders() {
        return DEFAULT_ADDITIONAL_READERS;
    }

    @Override
    public List<String> getDefaultModules() {
        return DEFAULT_MODULES;
    }

    /**
     * Returns false without doing anything for a path that is already registered. Otherwise it
     * loads the module with the wrapper library, initializes it, and records its slots. A null
     * additionalReaders stores an empty list, so every registered module has a non-null entry.
     * Otherwise the given list itself is stored and its infos are copied into the shared map.
     * Returns true only after all steps succeed.
     */
    @Override
    public boolean registerModule(List<String> additionalReaders, Map<String, ReaderInfo> additionalReaderInfos, String modulePath) {
        boolean retVal = false;

        if (!_modules.containsKey(modulePath)) {
            iaik.pkcs.pkcs11.Module module;
            try {
                module = iaik.pkcs.pkcs11.Module.getInstance(modulePath, DEFAULT_PKCS11WRAPPER_PATH);
                if (module != null) {
                    module.initialize(new DefaultInitializeArgs());
                    // Stored before the slots are listed, so the TokenException branch can find
                    // the module and finalize it through unregisterModule.
                    _modules.put(modulePath, module);

                    //get all currently connected readers

                    HashMap<Integer, String> IDs = new HashMap<Integer, String>();

                    // Passing false lists empty slots too, so the record covers attached readers
                    // whether or not a card is in them.
                    Slot[] slotList = module.getSlotList(false);

                    for (Slot s : slotList) {
                        String readerName = null;
                        try {
                            readerName = s.getSlotInfo().getSlotDescription().trim();
                        } catch (TokenException e) {

                        }
                        IDs.put((int) s.getSlotID(), readerName);
                    }

                    // This record is the baseline that checkIfReaderAdded and checkIfReaderRemoved
                    // compare against.
                    _connectedReaderIDs.put(modulePath, IDs);

                    if (additionalReaders == null) {
                        _additionalReadersPerModule.put(modulePath, new Vector<String>());
                    } else {
                        _additionalReadersPerModule.put(modulePath, additionalReaders);

                        for (String s : additionalReaderInfos.keySet()) {
                            _additionalReaderInfos.put(s, additionalReaderInfos.get(s));
                        }
                    }

                    retVal = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TokenException e) {
                e.printStackTrace();
                // A module whose slots could not be listed is not kept, so it can be registered again.
                if (_modules.containsKey(modulePath)) unregisterModule(modulePath);
            }
        }

        return retVal;
    }

    @Override
    public Vector<String> getRegisteredModules() {
        // Returns a new Vector, so changing it does not affect the registered modules.
        Vector<String> retVal = new Vector<String>();
        for (String s : _modules.keySet()) {
            retVal.add(s);
        }
        return retVal;
    }

    /**
     * Lists the trimmed descriptions of all slots, including those without a card, and then
     * appends each additional reader not already listed. If listing fails, only the additional
     * readers are returned. Unknown modules give an empty Vector.
     */
    @Override
    public Vector<String> getCompatibleReaders(String moduleName) {
        Vector<String> retVal = new Vector<String>();

        if (_modules.containsKey(moduleName)) {
            iaik.pkcs.pkcs11.Module module = _modules.get(moduleName);

            if (module != null) {
                try {
                    Slot[] slots = module.getSlotList(false);
                    for (Slot s : slots) {
                        retVal.add(s.getSlotInfo().getSlotDescription().trim());
                    }
                } catch (TokenException e) {
                    e.printStackTrace();
                }

                List<String> additionalReaders = _additionalReadersPerModule.get(moduleName);

                if (additionalReaders != null) {
                    for (String s : additionalReaders) {
                        if (!retVal.contains(s)) {
                            retVal.add(s);
                        }
                    }
                }
            }
        }

        return retVal;
    }

    /**
     * True if a slot description or one of the module's additional reader names exactly matches
     * readerName. A failed slot listing still lets the additional names match.
     */
    @Override
    public boolean existsReader(String moduleName, String readerName) {
        boolean retVal = false;

        if (_modules.containsKey(moduleName)) {
            iaik.pkcs.pkcs11.Module module = _modules.get(moduleName);

            if (module != null) {
                try {
                    Slot[] slots = module.getSlotList(false);

                    for (Slot s : slots) {
                        if (s.getSlotInfo().getSlotDescription().trim().compareTo(readerName) == 0) {
                            retVal = true;
                            break;
                        }
                    }
                } catch (TokenException e) {
                    e.printStackTrace();
                }

                if (!retVal) { //maybe it is an additional reader
                    List<String> additionalReaders = _additionalReadersPerModule.get(moduleName);

                    if (additionalReaders != null) {
                        for (String s : additionalReaders) {
                            if (s.compareTo(readerName) == 0) {
                                retVal = true;
                                break;
                            }
                        }
                    }
                }

            }
        }

        return retVal;
    }

    /**
     * Consults only the additional reader names, so a physical slot with the same name also counts
     * as an additional reader.
     */
    @Override
    public boolean isAdditionallyReader(String moduleName, String readerName) {
        boolean retVal = false;

        if (_modules.containsKey(moduleName)) {
            List<String> additionalReaders = _additionalReadersPerModule.get(moduleName);

            if (additionalReaders != null) {
                for (String s : additionalReaders) {
                    if (s.compareTo(readerName) == 0) {
                        retVal = true;
                        break;
                    }
                }
            }
        }

        return retVal;
    }

    /**
     * Returns true only if finalize succeeds, but the module and its slot record are removed
     * either way, so the path can be registered again.
     */
    @Override
    public boolean unregisterModule(String moduleName) {
        boolean retVal = false;

        if (_modules.containsKey(moduleName)) {
            iaik.pkcs.pkcs11.Module module = _modules.get(moduleName);

            if (module != null) {
                try {
                    module.finalize(null);
                    retVal = true;
                } catch (TokenException e) {
                    e.printStackTrace();
                }
            }

            //mutex with the event checks, which read both maps
            synchronized (_connectedReaderIDs) {
                //remove module in all cases
                _modules.remove(moduleName);
                //remove the connected reader IDs of the module
                _connectedReaderIDs.remove(moduleName);
            }
        }

        return retVal;
    }

    /**
     * Blocks until the module reports a slot event and turns it into one Event. Reader changes are
     * checked before card changes, because attaching or detaching a reader also raises a slot
     * event and would otherwise be reported as a card change. Returns null for unknown modules,
     * failed waits, or when nothing is found.
     */
    @Override
    public Event waitForModuleEvent(String moduleName) {
        Event retVal = null;

        if (_modules.containsKey(moduleName)) {
            iaik.pkcs.pkcs11.Module module = _modules.get(moduleName);

            if (module != null) {
                try {
                    // With dontBlock false, the call waits until some slot of this module changes.
                    Slot slot = module.waitForSlotEvent(false, null);

                    if (slot != null) {
                        //first ask for added or removed reader
                        String newReader = checkIfReaderAdded(moduleName);

                        if (newReader != null) {
                            retVal = new SystemEvent(newReader, SystemReaderEvent.SYSTEM_EVENT_READER_ADDED);
                        } else {
                            //may the reader was removed
                            String removedReader = checkIfReaderRemoved(moduleName);

                            if (removedReader != null) {
                                retVal = new SystemEvent(removedReader, SystemReaderEvent.SYSTEM_EVENT_READER_REMOVED);
                            } else {

                                String readerName = slot.getSlotInfo().getSlotDescription().trim();
                                // When the slot record is unchanged, the event is about a card,
                                // and its state is read again by reader name through
                                // getReaderState.
                                retVal = new ReaderEvent(readerName, getReaderState(moduleName, readerName));
                            }
                        }
                    }
                } catch (PKCS11Exception e) {
                    // Every PKCS11Exception leaves the result null.
                } catch (TokenException e) {
                    e.printStackTrace();
                }
            }
        }

        return retVal;
    }

    /**
     * Defaults to READER_CARD_REMOVED. It becomes READER_CARD_INSERTED only when getToken finds a
     * token; an exception keeps the default.
     */
    @Override
    public ReaderState getReaderState(String moduleName, String readerName) {
        ReaderState retVal = ReaderState.READER_CARD_REMOVED;

        try {
            Token t = getToken(moduleName, readerName);

            if (t != null) {
                retVal = ReaderState.READER_CARD_INSERTED;
            }
        } catch (SmartCardNotInsertedException e) {

        }

        return retVal;
    }

    /**
     * A matching slot yields a new ReaderInfo with empty Properties. Otherwise a matching
     * additional name yields the info stored under that name, which can be null if none was
     * supplied.
     */
    @Override
    public ReaderInfo getReaderInfo(String moduleName, String readerName) {
        ReaderInfo retVal = null;

        if (_modules.containsKey(moduleName)) {
            iaik.pkcs.pkcs11.Module module = _modules.get(moduleName);

            if (module != null) {
                try {
                    Slot[] slots = module.getSlotList(false);

                    for (Slot s : slots) {
                        if (s.getSlotInfo().getSlotDescription().trim().compareTo(readerName) == 0) {
                            retVal = new ReaderInfo(readerName, new Properties());
                            break;
                        }
                    }
                } catch (TokenException e) {

                }

                if (retVal == null) { //check additionally reader
                    List<String> additionalReaders = _additionalReadersPerModule.get(moduleName);

                    // Registered modules always have an entry here, because registerModule stores
                    // a list even when none is given.
                    for (String s : additionalReaders) {
                        if (s.compareTo(readerName) == 0) {
                            retVal = _additionalReaderInfos.get(readerName);
                            break;
                        }
                    }
                }
            }
        }

        return retVal;
    }

    /**
     * Any registered module gets an info with empty Properties; unknown modules get null.
     */
    @Override
    public ModuleInfo getModuleInfo(String moduleName) {
        ModuleInfo retVal = null;

        if (_modules.containsKey(moduleName)) {
            iaik.pkcs.pkcs11.Module module = _modules.get(moduleName);

            if (module != null) {
                retVal = new ModuleInfo(new Properties());
            }
        }

        return retVal;
    }

    /**
     * Builds the four smartcard parts from the module and reader names without checking here that
     * either exists. allowPINCaching reaches only the crypto part.
     */
    @Override
    public Smartcard getSmartcard(String moduleName, String readerName, boolean allowPINCaching) throws SmartCardNotInsertedException {
        P11SmartCardAdmin scAdmin = new P11SmartCardAdmin(moduleName, readerName);
        P11SmartCardCrypto scCrypto = new P11SmartCardCrypto(allowPINCaching, moduleName, readerName);
        P11SmartCardInfo scInfo = new P11SmartCardInfo(moduleName, readerName);
        P11SmartCardMemory scMemory = new P11SmartCardMemory(moduleName, readerName);

        return new Smartcard(scInfo, scAdmin, scCrypto, scMemory);
    }
}
