package com.landicorp.android.eptapi.card;

import com.landicorp.android.eptapi.utils.Precondition;

/**
 * Mifare (S50, S70, Ultralight) contactless card driver.
 */
public class MifareDriver implements RFDriver {
    private final String packageName;
    private final String deviceName;

    public MifareDriver(String packageName, String deviceName) {
        Precondition.checkNotEmpty(packageName);
        Precondition.checkNotEmpty(deviceName);
        this.packageName = packageName;
        this.deviceName = deviceName;
    }
}
