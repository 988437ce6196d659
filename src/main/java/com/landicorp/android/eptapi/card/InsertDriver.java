package com.landicorp.android.eptapi.card;

import com.landicorp.android.eptapi.exception.RequestException;

/**
 * A driver for a contact card in a named slot.
 */
public interface InsertDriver {
    /**
     * @return true when a card sits in the driver's slot
     */
    boolean exists() throws RequestException;

    /**
     * Powers the card in the slot down.
     */
    void halt() throws RequestException;

    String getDriverName();

    String getDeviceName();
}
