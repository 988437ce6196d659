/*
 * Encodes strings as GBK bytes for the service.
 */
package com.landicorp.android.eptapi.utils;

import java.nio.charset.Charset;

public class StringUtil {
    private StringUtil() {
    }

    /**
     * The string's bytes in GBK, the encoding in which the service reads device names.
     */
    public static byte[] getGBK(String str) {
        // Characters GBK cannot map become the charset's replacement byte instead of throwing.
        return str.getBytes(Charset.forName("GBK"));
    }
}
