package com.landicorp.android.eptapi.exception;

/**
 * A request could not reach the device service: the service is missing or down, the caller has no
 * permission, or the client is not logged in.
 */
public class RequestException extends Exception {
    private static final long serialVersionUID = 1L;

    public RequestException() {
    }

    public RequestException(String message) {
        super(message);
    }
}
