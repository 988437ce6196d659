package com.landicorp.android.eptapi.service;

import android.os.Binder;
import android.os.Parcel;

/**
 * Sent with a run-on-IPC request: when the service calls it back, the runnable runs inside that
 * call, so the client's requests made there take the direct path.
 */
class RunnableBinder extends Binder {
    private final ClientInfo client;
    private final Runnable runnable;

    RunnableBinder(ClientInfo client, Runnable runnable) {
        this.client = client;
        this.runnable = runnable;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        ApplicationController controller = client.getApplicationController();
        controller.setIPCInvokePid(getCallingPid());
        try {
            runnable.run();
        } finally {
            controller.clearIPCInvokePid();
        }
        return true;
    }
}
