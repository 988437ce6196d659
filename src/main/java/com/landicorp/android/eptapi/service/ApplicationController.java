package com.landicorp.android.eptapi.service;

import android.os.Process;

/**
 * What the service may ask of the client application: to quit, and the marking of the threads
 * that run inside a call from the service.
 */
class ApplicationController {
    /** Set on a thread for as long as it runs a call from the service, with the caller's pid. */
    private final ThreadLocal<Integer> ipcInvokePid = new ThreadLocal<Integer>();

    /**
     * Ends the client application's process.
     */
    void quitApp() {
        Process.killProcess(Process.myPid());
    }

    void setIPCInvokePid(int pid) {
        ipcInvokePid.set(pid);
    }

    void clearIPCInvokePid() {
        ipcInvokePid.remove();
    }

    boolean isInIPCInvoke() {
        return ipcInvokePid.get() != null;
    }
}
