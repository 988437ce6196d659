/*
 * Carries one int out of a call: the call stores it and the caller reads it afterwards; it starts
 * at zero.
 */
package com.landicorp.android.eptapi.utils;

/**
 * Holds a int that a call fills in for its caller.
 */
public class IntegerBuffer {
    private int data;

    public int getData() {
        return data;
    }

    public void setData(int data) {
        this.data = data;
    }
}
