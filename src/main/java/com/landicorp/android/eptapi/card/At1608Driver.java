package com.landicorp.android.eptapi.card;

/**
 * AT88SC1608 (and AT153) memory card driver.
 */
public class At1608Driver extends BaseInsertDriver {
    public At1608Driver(String packageName, String deviceName) {
        super(packageName, deviceName, "INSERT_AT1608");
    }
}
