package com.landicorp.android.eptapi.card;

/**
 * Contact CPU card driver.
 */
public class InsertCpuCardDriver extends BaseInsertDriver {
    public InsertCpuCardDriver(String packageName, String deviceName) {
        super(packageName, deviceName, "INSERT_CPU");
    }
}
