package com.teltemex.sdk.core.notification.types;

/**
 * Describes the different states the reader can switch to (e.g. card inserted)
 */
public enum ReaderState {
  READER_CARD_INSERTED, 
  READER_CARD_REMOVED,
  /**
   * Produced by ReaderManager.detachReader, always with a null card.
   */
  READER_DETACHED
}
