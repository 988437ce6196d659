package com.landicorp.android.eptapi.service;

/**
 * Names the request codes that the devices send, for the log.
 */
public class RequestCode {
    private RequestCode() {
    }

    /**
     * The device the code belongs to, with the code: 4099 gives "SIGN_PANEL(4099)".
     */
    public static String getDescription(int code) {
        String device;
        if (code >= 1 && code <= 4) {
            device = "MAG_CARD_READER";
        } else if (code == 771 || code == 772) {
            device = "INSERT_CARD";
        } else if (code >= 785 && code <= 794) {
            device = "SIM4442";
        } else if (code >= 4097 && code <= 4108) {
            device = "SIGN_PANEL";
        } else if (code >= 4865 && code <= 4871) {
            device = "VBT_SERIAL_PORT";
        } else if (code == 5120) {
            device = "DOCKER";
        } else if (code >= 5633 && code <= 5636) {
            device = "USB_HID";
        } else if (code >= 5643 && code <= 5648) {
            device = "USB_CDC";
        } else if (code >= 5653 && code <= 5658) {
            device = "USB";
        } else {
            device = "REQUEST";
        }
        return device + "(" + code + ")";
    }
}
