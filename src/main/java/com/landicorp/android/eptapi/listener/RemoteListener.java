package com.landicorp.android.eptapi.listener;

import android.os.Looper;
import android.os.Parcel;

import com.landicorp.android.eptapi.utils.PausableHandler;

/**
 * Receives the events that the device service sends for one event id. Data arrives through
 * {@link #notifyData(Parcel)} on any thread and is handed to {@link #onListened(Parcel)} on the
 * listener's handler.
 */
public abstract class RemoteListener {
    private final PausableHandler handler;
    private String packageName;

    /**
     * Callbacks run on the main looper.
     */
    public RemoteListener() {
        this(new PausableHandler(Looper.getMainLooper()));
    }

    public RemoteListener(PausableHandler handler) {
        this.handler = handler;
    }

    public abstract int getEventId();

    protected abstract void onListened(Parcel data);

    /**
     * Posts the parcel to the handler, which passes it to onListened and then recycles it.
     */
    public void notifyData(final Parcel data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    onListened(data);
                } finally {
                    data.recycle();
                }
            }
        });
    }

    /**
     * Called when the listener is uninstalled from its client.
     */
    public void onDetached() {
    }

    /**
     * Called when the device service died while the listener was installed; leads to onCrash on
     * the handler.
     */
    public void notifyRemoteCrash() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onCrash();
            }
        });
    }

    public void onCrash() {
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
