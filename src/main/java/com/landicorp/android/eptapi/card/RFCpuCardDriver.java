package com.landicorp.android.eptapi.card;

import com.landicorp.android.eptapi.utils.Precondition;

/**
 * Contactless CPU card driver.
 */
public class RFCpuCardDriver implements RFDriver {
    private final String packageName;
    private final String deviceName;

    public RFCpuCardDriver(String packageName, String deviceName) {
        Precondition.checkNotEmpty(packageName);
        Precondition.checkNotEmpty(deviceName);
        this.packageName = packageName;
        this.deviceName = deviceName;
    }
}
