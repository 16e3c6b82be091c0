package com.teltemex.android.cryptoservice.token;

import com.teltemex.android.token.ITokenReader;

/**
 * Class representing the IFD slot.
 *
 */
class IfdSlot {
    /**
     * A new slot always starts with no card present; only IfdHandlerImpl changes this.
     */
    private boolean cardPresent = false;

    /**
     * Final, so a different reader always means a new slot.
     */
    private final ITokenReader tokenReader;

    public IfdSlot() {
        this.tokenReader = null;
        this.cardPresent = false;
    }

    public IfdSlot(final ITokenReader tokenReader) {
        this.tokenReader = tokenReader;
    }

    /**
     * Returns the associated {@link ITokenReader}.
     */
    public ITokenReader getTokenReader() {
        return this.tokenReader;
    }

    public void setCardPresent(final boolean b) {
        this.cardPresent = b;
    }

    /**
     * Indicates if there is a card present in slot
     *
     * @return {@code true} if card is present in slot, {@code false} if not.
     */
    public boolean getCardPresent() {
        return this.cardPresent;
    }

}
