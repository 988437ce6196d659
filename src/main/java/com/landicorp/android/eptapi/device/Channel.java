package com.landicorp.android.eptapi.device;

/**
 * 串口通道：直连，或经蓝牙、WIFI底座
 */
public enum Channel {
    WIRED,
    BT,
    WIFI
}
