/*
 * A Handler bound to the given looper, so messages posted to it run on that looper's thread.
 */
package com.landicorp.android.eptapi.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * The handler on which a listener receives its callbacks.
 */
public class PausableHandler extends Handler {
    public PausableHandler(Looper looper) {
        super(looper);
    }
}
