/*
 * Argument checks that throw at once: NullPointerException for null, and IllegalArgumentException
 * for a false condition or an empty string. checkNotInRange only reports.
 */
package com.landicorp.android.eptapi.utils;

import android.text.TextUtils;

/**
 * Argument checks shared by the devices.
 */
public class Precondition {
    private Precondition() {
    }

    public static void checkNotNull(Object obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
    }

    public static void checkNotEmpty(String str) {
        // TextUtils.isEmpty is true for both null and "", so a null string also ends here.
        if (TextUtils.isEmpty(str)) {
            throw new IllegalArgumentException("string can't be empty!");
        }
    }

    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    public static void checkArgument(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * @return true when value lies outside min..max, both ends included in the range
     */
    public static boolean checkNotInRange(long value, long min, long max) {
        // With min 1 and max 5, the value 5 gives false and 6 gives true.
        return value < min || value > max;
    }
}
