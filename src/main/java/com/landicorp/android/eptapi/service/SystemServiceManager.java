package com.landicorp.android.eptapi.service;

import android.os.IBinder;

/**
 * Reaches the hidden android.os.ServiceManager, where the device service registers.
 */
class SystemServiceManager {
    private SystemServiceManager() {
    }

    static IBinder getService(String name) throws Exception {
        Class<?> serviceManager = Class.forName("android.os.ServiceManager");
        return (IBinder) serviceManager.getMethod("getService", String.class).invoke(null, name);
    }
}
