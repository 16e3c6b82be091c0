package com.teltemex.android.token;

import com.teltemex.android.token.exceptions.TokenReaderException;
import com.teltemex.net.bluetooth.SapMessage;

/**
 * Carries an outcome flag, SUCCESS or ERROR, together with a reply message and a reader exception
 * as public fields.
 */
class TokenResponseResult {
    public Type type;
    public SapMessage message;
    public TokenReaderException exception;

    public enum Type {
        SUCCESS,
        ERROR
    }
}
