package com.landicorp.android.eptapi.exception;

/**
 * The device service has no room for another client.
 */
public class ServiceOccupiedException extends Exception {
    private static final long serialVersionUID = 1L;
}
