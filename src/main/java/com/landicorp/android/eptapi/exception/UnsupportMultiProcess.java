package com.landicorp.android.eptapi.exception;

/**
 * The package is already logged in from another process.
 */
public class UnsupportMultiProcess extends Exception {
    private static final long serialVersionUID = 1L;
}
