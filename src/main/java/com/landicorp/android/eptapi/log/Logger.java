package com.landicorp.android.eptapi.log;

import com.landicorp.android.eptapi.utils.Log;

/**
 * Writes through {@link Log}, tagged with the simple name of the owning class, so the level and
 * message handler set there govern it.
 */
public class Logger {
    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger(Class<?> cls) {
        return new Logger(cls.getSimpleName());
    }

    public void debug(String msg) {
        Log.d(tag, msg);
    }

    public void info(String msg) {
        Log.i(tag, msg);
    }

    public void warn(String msg) {
        Log.w(tag, msg);
    }

    public void error(String msg) {
        Log.e(tag, msg);
    }
}
