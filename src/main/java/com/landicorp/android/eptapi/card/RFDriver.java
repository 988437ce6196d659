package com.landicorp.android.eptapi.card;

/**
 * A driver for a contactless card, as {@link com.landicorp.android.eptapi.device.factory.CardDriverFactory}
 * hands it out.
 */
public interface RFDriver {
}
