package com.landicorp.android.eptapi.card;

/**
 * AT24Cxx EEPROM card driver.
 */
public class At24CxxDriver extends BaseInsertDriver {
    private static final String[] NAMES = {"AT24C01", "AT24C02", "AT24C04", "AT24C08", "AT24C16",
            "AT24C32", "AT24C64", "AT24C128", "AT24C256"};

    /**
     * @param index 0 to 8 for AT24C01 to AT24C256, as the factory maps them
     */
    public At24CxxDriver(String packageName, int index, String deviceName) {
        super(packageName, deviceName, "INSERT_" + NAMES[index]);
    }
}
