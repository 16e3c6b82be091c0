package com.teltemex.sdk.core.reader;

import com.teltemex.sdk.core.exceptions.ReaderManagerException;
import com.teltemex.sdk.core.exceptions.SmartCardNotInsertedException;
import com.teltemex.sdk.core.notification.interfaces.SystemEventHandler;
import com.teltemex.sdk.core.notification.types.Event;
import com.teltemex.sdk.core.notification.types.ReaderEvent;
import com.teltemex.sdk.core.notification.types.ReaderState;
import com.teltemex.sdk.core.notification.types.ReaderStateBundle;
import com.teltemex.sdk.core.notification.types.SystemEvent;
import com.teltemex.sdk.core.reader.info.types.ModuleInfo;
import com.teltemex.sdk.core.reader.info.types.ReaderInfo;
import com.teltemex.sdk.core.reader.interfaces.ModuleManager;
import com.teltemex.sdk.core.reader.types.Reader;
import com.teltemex.sdk.core.reader.types.ReaderModuleDescription;
import com.teltemex.sdk.core.smartcard.Smartcard;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton class for handling the reader modules.
 *<p>Uses a ModuleManager for accessing the reader with the help of included SDK modules or with custom built modules.
 *<p>May hold different Readers.
 */

public class ReaderManager {
    /** singleton instance variable */
    private static ReaderManager _myInstance = new ReaderManager();

    /**
     * Set at most once. Listening threads read it for each event, so system events that arrive
     * before registration are dropped.
     */
    private SystemEventHandler _systemEventHandler = null;

    /**
     * Every public operation checks this through checkModuleManagerAvail. It is reset to false if
     * a default module fails to register.
     */
    private boolean _moduleManagerAvail = false;
    private ModuleManager _moduleManager = null;

    /**
     * Only events for readers in this list are forwarded. It is kept in step with _readers under
     * the lock on this.
     */
    private Vector<ReaderModuleDescription> _attachedReaders = null;

    private ConcurrentHashMap<ReaderModuleDescription, Reader> _readers = null;

    /**
     * One thread per registered module, found by the name "<modulePath>_listeningThread".
     */
    private Vector<Thread> _listeningThreads = null;


    public static ReaderManager getInstance() {
        return _myInstance;
    }

    /** the thread handling the events on a module */
    private static void listeningThread(Thread t, String moduleName) {
        // Runs until interrupted, and a null event is skipped. stopListeningThread joins on this
        // loop ending.
        while (!t.isInterrupted()) {
            Event e = _myInstance._moduleManager.waitForModuleEvent(moduleName);
            if (e != null) {
                if (e instanceof ReaderEvent) {
                    ReaderModuleDescription description =
                        new ReaderModuleDescription(moduleName, e.getReaderName());
                    // Reader events for readers the application has not attached (or has detached
                    // meanwhile) are dropped.
                    Reader reader = _myInstance._readers.get(description);
                    if ((reader != null) && _myInstance._attachedReaders.contains(description)) {
                        ReaderState state = ((ReaderEvent) e).getReaderEvent();
                        Smartcard card = null;
                        try {
                            // The card is looked up on every reader event, not only on insertion.
                            // PIN caching follows the setting chosen at attach time.
                            card = _myInstance._moduleManager.getSmartcard(moduleName, e.getReaderName(),
                                                                           reader.isPINCachingAllowed());
                        } catch (SmartCardNotInsertedException e1) {
                        }

                        /* an insertion without a readable card is not reported */
                        if ((card != null) || (state != ReaderState.READER_CARD_INSERTED)) {
                            reader.notifyObservers(new ReaderStateBundle(state, card));
                        }

                        /* An event handler shouldn't perform blocking operations. There for no wait is needed (e.g.: to wait until the card is removed) */
                    }
                } else if (e instanceof SystemEvent) {
                    // System events are delivered for every reader of the module, attached or not.
                    if (_myInstance._systemEventHandler != null) {
                        ReaderModuleDescription description =
                            new ReaderModuleDescription(moduleName, e.getReaderName());
                        // Runs on the module's listening thread, so later events from this module
                        // wait until the handler returns.
                        switch (((SystemEvent) e).getSystemEvent()) {
                            case SYSTEM_EVENT_READER_ADDED:
                                _myInstance._systemEventHandler.onSystemEventReaderAdded(description);
                                break;
                            case SYSTEM_EVENT_READER_REMOVED:
                                _myInstance._systemEventHandler.onSystemEventReaderRemoved(description);
                                break;
                        }
                    }
                }
            }
        }
    }

    private ReaderManager() {
        _moduleManagerAvail = false;
        _moduleManager = null;
        _attachedReaders = new Vector<ReaderModuleDescription>();
        _readers = new ConcurrentHashMap<ReaderModuleDescription, Reader>();
        _listeningThreads = new Vector<Thread>();
    }

    /**
     * Either returns true or throws, so callers that test "== true" never see false.
     */
    private boolean checkModuleManagerAvail() throws ReaderManagerException {
        if (_moduleManagerAvail == false)
            throw new ReaderManagerException(
                    "module manager has not been registered yet");
        return true;
    }

    /**
     * Returns null when no thread has that name.
     */
    private Thread getListeningThread(final String modulePath) {
        Thread retVal = null;

        // Iterates over a copy, as a new listening thread looks itself up here without the lock
        // under which other registrations add to the list.
        for (Thread t : _listeningThreads.toArray(new Thread[0])) {
            if (t.getName().compareTo(modulePath + "_listeningThread") == 0) {
                retVal = t;
                break;
            }
        }

        return retVal;
    }

    /**
     * Start listening threads
     * @param modulePath module path
     */
    private void startListeningThread(final String modulePath) {
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                Thread t = getListeningThread(modulePath);
                ReaderManager.listeningThread(t, modulePath);
            }
        };

        Thread t = new Thread(myRunnable);
        t.setName(modulePath + "_listeningThread");
        // Must be added before start(), because the runnable finds its own Thread by name in this
        // list.
        _listeningThreads.addElement(t);
        t.start();
    }

    /**
     * Stop listening threads
     * @param modulePath module path
     */
    private void stopListeningThread(final String modulePath) {
        Thread t = getListeningThread(modulePath);
        // Interrupt, then join, so the thread has left its loop before it is removed from the
        // list.
        t.interrupt();
        try {
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        _listeningThreads.remove(t);
    }

    /**
     * Set the ModuleManager.
     * <p>The ModuleManager is used by the ReaderManager to handle all modules.
     * <p>Before the ReaderManager class is used, the application must
     * set the ModuleManger SDK component or a custom built module.
     *
     * @param m a non-null implementation of the ModuleManager interface
     * @see ModuleManager
     */

    public void setModuleManager(final ModuleManager m) throws ReaderManagerException {
        // Tested before the already-set check, so a null argument always gives
        // NullPointerException.
        if (m == null)
            throw new NullPointerException(
                    "a null value is not allowed for the ModuleManager instance\nPlease call again with a proper instance\n");
        if (_moduleManagerAvail == true)
            throw new ReaderManagerException("ModuleManager was already set");

        // Must be set before the default modules are registered, because registerNewModule checks
        // _moduleManagerAvail.
        _moduleManager = m;
        _moduleManagerAvail = true;

        List<String> additionalReaders =
            _moduleManager.getDefaultAdditionalReaders();
        List<String> defaultModules = _moduleManager.getDefaultModules();
        HashMap<String, ReaderInfo> additionalReaderInfos =
            new HashMap<String, ReaderInfo>();

        // Info for each additional reader is fetched once, then passed with the list to every
        // default module.
        for (String reader : additionalReaders) {
            additionalReaderInfos.put(reader,
                                      _moduleManager.getDefaultAdditionalReaderInfo(reader));
        }

        Vector<String> registered = new Vector<String>();
        if (defaultModules != null) {
            for (String defaultModule : defaultModules) {
                try {
                    registerNewModule(additionalReaders, additionalReaderInfos,
                                      defaultModule);
                    registered.add(defaultModule);
                } catch (ReaderManagerException r) {
                    // Unregisters the modules registered so far, stopping their listening threads,
                    // and clears the manager so that a later setModuleManager call is accepted.
                    for (String module : registered)
                        unregisterModule(module);
                    _moduleManager = null;
                    _moduleManagerAvail = false;
                    throw r;
                }
            }
        }

        return;
    }

    /** Get the registered module manager instance */
    public ModuleManager getModuleManager() throws ReaderManagerException {
        if (_moduleManagerAvail == false)
            throw new ReaderManagerException(
                    "module manager has not been registered yet");

        return _moduleManager;
    }

    /** Register the system event handler */
    public void setSystemEventHandler(SystemEventHandler s)
        throws ReaderManagerException {
        // Only the first non-null handler is kept. Passing null leaves the field unset, so another
        // call is still accepted.
        synchronized (this) {
            if (_systemEventHandler != null)
                throw new ReaderManagerException(
                        "System event handler was already set");
            _systemEventHandler = s;
        }
    }

    /**
     * Register a new module.
     *
     * @param additionalReaders a list with the names of the user defined /additionally
     *                  readers (e.g. software reader). May be an empty list
     * @param additionalReaderInfos information about the additionally reader. May be an empty map
     * @param modulePath the path to the module
     *
     * @throws NullPointerException An invalid module path was supplied
     * @throws ReaderManagerException An error occurred (e.g. module could not be registered)
     * @see ModuleManager
     */
    public void registerNewModule(List<String> additionalReaders, Map<String, ReaderInfo> additionalReaderInfos,
                                  String modulePath) throws NullPointerException, ReaderManagerException {
        // An empty path also raises NullPointerException.
        if ((modulePath == null) || (modulePath.isEmpty()))
            throw new NullPointerException("default module path was empty");

        synchronized (this) {
            if (checkModuleManagerAvail() == true) {
                boolean result = _moduleManager.registerModule(additionalReaders, additionalReaderInfos, modulePath);
                if (result == false)
                    throw new ReaderManagerException(
                            "the module could not be registered");
                // Started only after the module registered successfully, so a failed module gets
                // no thread.
                startListeningThread(modulePath);
            }
        }

        return;
    }

    /** Unregister a module, called with its name, which indicates the custom module path */
    public void unregisterModule(String modulePath)
        throws NullPointerException, ReaderManagerException {
        if ((modulePath == null) || (modulePath.isEmpty()))
            throw new NullPointerException("default module path was empty");

        synchronized (this) {
            if (checkModuleManagerAvail() == true) {
                /* detach all attached readers of that module */
                Vector<ReaderModuleDescription> readers = getAttachedReaders();
                for (ReaderModuleDescription description : readers) {
                    if (description.getModuleName().compareTo(modulePath) == 0) {
                        // Each attached reader's observers receive READER_DETACHED before the
                        // module is unregistered.
                        detachReader(description);
                    }
                }

                boolean result = _moduleManager.unregisterModule(modulePath);
                if (result == false)
                    throw new ReaderManagerException(
                            "the module could not be unregistered");
                // Reached only when unregistration succeeded; if it fails, the listening thread
                // keeps running.
                stopListeningThread(modulePath);
            }
        }

        return;
    }

    /** Get the current list of additionally and system-readers as ReaderModuleDescriptions */
    public Vector<ReaderModuleDescription> getSystemReaders()
        throws ReaderManagerException {
        // Rebuilt from the module manager on every call, and empty when no module is registered.
        Vector<ReaderModuleDescription> retVal =
            new Vector<ReaderModuleDescription>();

        synchronized (this) {
            if (checkModuleManagerAvail() == true) {
                List<String> modules = _moduleManager.getRegisteredModules();

                for (String s : modules) {
                    List<String> readers =
                        _moduleManager.getCompatibleReaders(s);
                    for (String r : readers) {
                        retVal.add(new ReaderModuleDescription(s, r));
                    }
                }
            }
        }

        return retVal;
    }

    /**
     * Get the current list of detached smart card readers in the system.
     * <p>This list might change after the getSystemReaders() method was called.
     * Normally the method must be called once a system.SystemEventHandler) event occurs.
     */

    public Vector<ReaderModuleDescription> getDetachedReaders()
        throws ReaderManagerException {
        // Removal depends on ReaderModuleDescription equality. For example, with system readers A,
        // B and C and only B attached, the result is A and C.
        Vector<ReaderModuleDescription> retVal = getSystemReaders();

        synchronized (this) {
            if (checkModuleManagerAvail() == true) {
                for (ReaderModuleDescription description : _attachedReaders) {
                    retVal.remove(description);
                }
            }
        }

        return retVal;
    }

    /**
     * Get the current list of attached readers.
     */
    public Vector<ReaderModuleDescription> getAttachedReaders()
        throws ReaderManagerException {
        // A copy is taken under the lock, so callers can iterate without holding it.
        Vector<ReaderModuleDescription> retVal =
            new Vector<ReaderModuleDescription>();

        synchronized (this) {
            if (checkModuleManagerAvail() == true) {
                for (ReaderModuleDescription description : _attachedReaders) {
                    retVal.add(description);
                }
            }
        }

        return retVal;
    }

    /**
     * Attach the reader to the application
     */

    public Reader attachReader(final boolean allowPINCaching,
                               ReaderModuleDescription description)
        throws NullPointerException, ReaderManagerException {
        Reader retVal = null;

        if (description == null)
            throw new NullPointerException("invalid reader module description");

        synchronized (this) {
            if (checkModuleManagerAvail() == true) {
                // A reader can be attached only once until it is detached.
                if (_attachedReaders.contains(description)) {
                    throw new ReaderManagerException("reader " + description +
                                                     " was already attached");
                }
                boolean result =
                    _moduleManager.existsReader(description.getModuleName(),
                                                description.getReaderName());
                boolean isAdditionallyReader =
                    _moduleManager.isAdditionallyReader(description.getModuleName(),
                                                        description.getReaderName());
                if (result == false)
                    throw new ReaderManagerException("reader " + description +
                                                     " is not existing");

                ModuleInfo mInfo =
                    _moduleManager.getModuleInfo(description.getModuleName());
                ReaderState state =
                    _moduleManager.getReaderState(description.getModuleName(),
                                                  description.getReaderName());
                ReaderInfo rInfo =
                    _moduleManager.getReaderInfo(description.getModuleName(),
                                                 description.getReaderName());

                Smartcard smartCard = null;
                // A missing card is allowed; the Reader is then created with a null Smartcard.
                try {
                    smartCard =
                            _moduleManager.getSmartcard(description.getModuleName(),
                                                        description.getReaderName(),
                                                        allowPINCaching);
                } catch (SmartCardNotInsertedException e) {
                }

                retVal =
                        new Reader(allowPINCaching, description, mInfo, rInfo, state, smartCard, isAdditionallyReader);
                // Both collections are updated together under the lock. The listening thread
                // reads _readers and then checks _attachedReaders.
                _readers.put(description, retVal);
                _attachedReaders.add(description);
            }
        }

        return retVal;
    }

    /**
     * Detach the reader from the application.
     */

    public void detachReader(ReaderModuleDescription description)
        throws NullPointerException, ReaderManagerException {
        if (description == null)
            throw new NullPointerException("invalid reader module description");

        synchronized (this) {
            if (checkModuleManagerAvail() == true) {
                if (_attachedReaders.contains(description) == false) {
                    throw new ReaderManagerException("reader " + description +
                                                     " is not attached");
                }
                Reader reader = _readers.get(description);
                ReaderStateBundle bundle =
                    new ReaderStateBundle(ReaderState.READER_DETACHED, null);
                // Observers are notified while the reader is still in both collections.
                reader.notifyObservers(bundle);

                _readers.remove(description);
                _attachedReaders.remove(description);
            }
        }

        return;
    }

    /**
     * Unregister all modules.
     * @see ModuleManager
     */

    public void unregisterAllModules()
        throws NullPointerException, ReaderManagerException {
        // Not synchronized as a whole; each unregisterModule call takes the lock itself. The
        // module list is read once, and the first failure stops the loop.
        if (checkModuleManagerAvail() == true) {
            List<String> modules = _moduleManager.getRegisteredModules();
            for (String module : modules) {
                unregisterModule(module);
            }
        }
    }

    /**
     * Check if smart card is inserted into specific reader.
     *
     * @param description Reader module description
     * @return True if smart card is inserted, otherwise false
     */
    public boolean isSmartCardInserted(ReaderModuleDescription description) {
        boolean   retVal = false;
        ReaderState state =
            _moduleManager.getReaderState(description.getModuleName(),
                                          description.getReaderName());

        // Only READER_CARD_INSERTED counts. Any other state, or null, gives false.
        if (state == ReaderState.READER_CARD_INSERTED)
            retVal = true;

        return retVal;
    }

    /**
     * Get the first additionally reader
     * @return Reader if found, otherwise null
     */
    public ReaderModuleDescription getFirstAdditionallyReader() {
        // Returns the first match in the order of getSystemReaders. A ReaderManagerException, for
        // example when no module manager is set, also gives null.
        ReaderModuleDescription retVal = null;
        try {
            for (ReaderModuleDescription description : getSystemReaders()) {
                if (_moduleManager.isAdditionallyReader(description.getModuleName(),
                                                        description.getReaderName())) {
                    retVal = description;
                    return retVal;
                }
            }
        } catch (ReaderManagerException e) {
        }
        return retVal;
    }
}
