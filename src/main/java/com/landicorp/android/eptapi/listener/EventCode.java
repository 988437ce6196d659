package com.landicorp.android.eptapi.listener;

/**
 * Event ids that the device service sends to a client's listeners.
 */
public class EventCode {
    public static final int MAG_CARD_SEARCH = 0x101;
    public static final int MAG_CARD_AUTH_SEARCH = 0x102;
    public static final int SIGN_PANEL = 0x901;

    public static String getDescription(int eventId) {
        switch (eventId) {
            case MAG_CARD_SEARCH:
                return "MAG_CARD_SEARCH";
            case MAG_CARD_AUTH_SEARCH:
                return "MAG_CARD_AUTH_SEARCH";
            case SIGN_PANEL:
                return "SIGN_PANEL";
            default:
                return "EVENT_0x" + Integer.toHexString(eventId);
        }
    }
}
