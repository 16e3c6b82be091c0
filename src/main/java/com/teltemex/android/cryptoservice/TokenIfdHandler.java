/*
 * Links the available token readers to an IFD handler and removes that link again. The constructor
 * takes the reader list from a TokenManager. start() builds an IfdHandlerImpl, registers it as
 * state-change listener on each reader, asks each reader to connect, and then wraps the listener
 * in an IfdHandler. stop() unregisters the listener, closes the IfdHandler and clears the fields.
 * The running flag and both handler objects are static, so all instances share them.
 */
package com.teltemex.android.cryptoservice;

import android.app.Application;
import android.util.Log;

import com.teltemex.android.cryptoservice.token.IfdHandlerImpl;
import com.teltemex.android.cryptoservice.token.ifd.IfdHandler;
import com.teltemex.android.token.ITokenReader;
import com.teltemex.android.token.ITokenReaderStateChangeListener;
import com.teltemex.android.token.TokenManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

class TokenIfdHandler {

    private static final String TAG = "Token IFD Handler";
    /**
     * Passed unchanged to every reader's connect call.
     */
    private static final boolean AUTO_CONNECT = true;
    /**
     * Static, so a start() on any instance is ignored while another start() has succeeded and no
     * stop() has followed. It is set only after the IfdHandler was built.
     */
    private static boolean isRunning = false;

    private static IfdHandlerImpl ifdHandlerImpl;
    private static IfdHandler ifdHandler;
    private final Application app;
    private List<ITokenReader> tokenReaderList;


    public TokenIfdHandler(Application app) {
        this.app = app;
        // The reader list is taken here, and again by a start() after stop(). Readers that appear
        // in between are not seen by this instance.
        tokenReaderList = new TokenManager(this.app).getAvailableTokenReaders();
    }


    public void start() {
        Log.d(TAG, "start");
        if (!isRunning) {

            // stop() dropped the reader list
            if (tokenReaderList == null) {
                tokenReaderList = new TokenManager(app).getAvailableTokenReaders();
            }

            // Initialize IFD Handler
            ifdHandlerImpl = initializeIfdHandler();

            // Connect to the available token readers
            try {
                connectToToken(ifdHandlerImpl);
                // If this constructor throws, isRunning and ifdHandler stay unset, so a later
                // start() tries again and stop() does nothing.
                ifdHandler = new IfdHandler("cgTokenIFD", ifdHandlerImpl);
                isRunning = true;
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }


    /**
     * The one listener object is registered on every reader, so a single IfdHandlerImpl receives
     * state changes from all of them.
     */
    private void connectToToken(ITokenReaderStateChangeListener tokenReaderStateChangeListener) {
        Iterator<ITokenReader> iterator = tokenReaderList.iterator();
        while (iterator.hasNext()) {
            ITokenReader reader = iterator.next();
            reader.registerTokenReaderStateChangeListener(tokenReaderStateChangeListener);
            reader.connect(AUTO_CONNECT);
        }
    }


    private IfdHandlerImpl initializeIfdHandler() {
        return new IfdHandlerImpl(app.getApplicationContext());
    }


    public void stop() {
        Log.d(TAG, "stop");

        // ifdHandler is non-null only after a successful start(), so calling stop() before
        // start(), or calling it twice, has no effect.
        if (ifdHandler != null) {
            try {
                Iterator<ITokenReader> iterator = tokenReaderList.iterator();
                while (iterator.hasNext()) {
                    ITokenReader reader = iterator.next();
                    reader.unregisterTokenReaderStateChangeListener(ifdHandlerImpl);
                }
                ifdHandler.close();
            } catch (IOException e) {
                // Ignore error
            } finally {
                // Cleared in finally, even when close fails, so the next start() reads the reader
                // list again and builds a new handler.
                ifdHandlerImpl = null;
                tokenReaderList = null;
                ifdHandler = null;
            }

            isRunning = false;
        }
    }
}
