package com.landicorp.android.eptapi.card;

/**
 * AT88SC102/1604 memory card driver.
 */
public class At1604Driver extends BaseInsertDriver {
    /**
     * In the default slot "USERCARD".
     */
    public At1604Driver(String packageName, int cardType) {
        this(packageName, cardType, "USERCARD");
    }

    /**
     * @param cardType the AT88SC102/1604 family member, as the factory gives it (4 for AT102)
     */
    public At1604Driver(String packageName, int cardType, String deviceName) {
        super(packageName, deviceName, "INSERT_AT1604_" + cardType);
    }
}
