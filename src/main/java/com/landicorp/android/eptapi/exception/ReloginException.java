package com.landicorp.android.eptapi.exception;

/**
 * The client logged in again while its earlier session is still open.
 */
public class ReloginException extends Exception {
    private static final long serialVersionUID = 1L;
}
