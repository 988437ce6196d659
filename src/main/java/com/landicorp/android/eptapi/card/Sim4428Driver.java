package com.landicorp.android.eptapi.card;

/**
 * SLE4428 memory card driver.
 */
public class Sim4428Driver extends BaseInsertDriver {
    public Sim4428Driver(String packageName, String deviceName) {
        super(packageName, deviceName, "INSERT_SIM4428");
    }
}
