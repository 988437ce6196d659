package com.landicorp.android.eptapi.card;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.StringUtil;

/**
 * The slot requests that every insert driver sends as {@link Sim4442Driver} does: 771 asks
 * whether a card is present, 772 powers it down.
 */
abstract class BaseInsertDriver implements InsertDriver {
    private final String packageName;
    private final String deviceName;
    private final String driverName;

    BaseInsertDriver(String packageName, String deviceName, String driverName) {
        Precondition.checkNotEmpty(packageName);
        Precondition.checkNotEmpty(deviceName);
        this.packageName = packageName;
        this.deviceName = deviceName;
        this.driverName = driverName;
    }

    @Override
    public boolean exists() throws RequestException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeByteArray(StringUtil.getGBK(deviceName));
            MasterController.getInstance().request(packageName, 771, data, reply);
            return reply.readInt() == 1;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    @Override
    public void halt() throws RequestException {
        Parcel data = Parcel.obtain();
        try {
            data.writeByteArray(StringUtil.getGBK(deviceName));
            MasterController.getInstance().request(packageName, 772, data);
        } finally {
            data.recycle();
        }
    }

    @Override
    public String getDriverName() {
        return driverName;
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }
}
