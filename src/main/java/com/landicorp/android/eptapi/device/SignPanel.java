/*
 * Drives a remote hand-sign device through MasterController requests. Each operation packs the
 * GBK-encoded device name and its arguments into a Parcel and sends it under a numeric request
 * code; the reply begins with an error int, and any result fields follow it. Instances are cached
 * per package-and-device key, so each pair maps to one SignPanel. startSign is asynchronous: it
 * saves an OnSignListener in ServiceVariable and keeps its ID in mOnSignListenerID. The listener
 * drops that registration when the result arrives, and until then a second startSign or an endSign
 * is refused. closeDevice and stopSign also drop the registration locally before sending their
 * request.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.RequestCode;
import com.landicorp.android.eptapi.service.ServiceVariable;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.DeviceKeys;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hand sign device
 */
public class SignPanel {
    /**
     * Package-private so the nested OnSignListener can log through the same logger.
     */
    static final Logger logger = Logger.getLogger(SignPanel.class);

    /**
     * EM_SUCCESS, EM_CANCEL and EM_TIMEOUT are matched against the check-signed result in
     * OnSignListener, and EM_ERROR is the code this class passes to onFail for its own failures.
     */
    public static final int EM_SUCCESS = 0x00;
    public static final int EM_ERROR = 0x01;
    public static final int EM_ABOLISH = 0x1B;//27;
    public static final int EM_CANCEL = 0x32;
    public static final int EM_SIGN_COMMERR = 0x33;    // 51

    public static final int EM_DEVICE_USED = 0x89;
    public static final int EM_TIMEOUT = 0x8A;    // 138
    public static final int EM_ERRPARAM = 0x8B;
    public static final int EM_ERRHANDLE = 0x8C;
    public static final int EM_DEVICE_DISABLE = 0x8D;
    public static final int EM_ALLOCERR = 0x8E;
    /**
     * Same value as OnSignListener.RECONNECT.
     */
    public static final int EM_RECONNECT = 0xFDC1;
    public static final int EM_DISCONNECT = 0xFDC2;

    // 数据格式
    public static final int DATA_TYPE_BMP = 0;
    /**
     * jbigCompression maps reply codes 0 and 1 to these two values, and jbigDecompression accepts
     * only these two.
     */
    public static final int DATA_TYPE_PBM = 1;

    /**
     * Keyed by DeviceKeys.createKey(packageName, deviceName).
     */
    private static Map<String, SignPanel> sInstances = new ConcurrentHashMap<String, SignPanel>();

    /**
     * packageName is assigned by getInstance right after construction, not by the constructor.
     */
    private String packageName, deviceName;

    /**
     * Holds the ServiceVariable ID of the listener saved by the last startSign; it starts at 0,
     * and startSign, endSign and stopSignLocal use it to find or remove the pending listener.
     */
    private int mOnSignListenerID = 0;
    private MasterController mMCtl = MasterController.getInstance();


    /**
     * Sent on the wire as ordinal() + 1, so CHECKSIGNED is 1 and SETPENTHICK is 7; reordering or
     * inserting constants changes the values the device receives.
     */
    public enum SignCmd {
        /**
         * check if or not signed
         */
        CHECKSIGNED,
        /**
         * 设置语言
         */
        LANGUAGE,
        /**
         * 签名数据的格式
         */
        DATAFORMAT,
        /**
         * get data format
         */
        DEJBIGDATAFMT,
        /**
         * set and get call brate
         */
        CALLBRATE,
        /**
         * get data storage status
         */
        STORAGE,
        /**
         * set and get pen thick value
         */
        SETPENTHICK,
        ;
    }

    public enum ESP_RES_CMD {
        START,
        HANDSHAKE,
        NUMS
    }

    /**
     * Private, so instances come only from getInstance and the cache.
     */
    private SignPanel(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Get an instance of SignPanel.
     * Note: Once you call this method twice with same parameters,
     * the got instances are same instances
     *
     * @param deviceName the name of device.
     * @return the instance of sign panel device
     */
    public static SignPanel getInstance(String deviceName) {
        return getInstance(MasterController.getInstance().getDefaultAppName(), deviceName);
    }

    /**
     * Get an instance of SignPanel.
     * Note: Once you call this method twice with same parameters,
     * the got instances are same instances
     *
     * @param packageName 使用此设备的软件包名
     * @param deviceName  the name of device.
     * @return the instance of sign panel device
     */
    public static SignPanel getInstance(String packageName, String deviceName) {
        Precondition.checkNotEmpty(packageName);
        Precondition.checkNotEmpty(deviceName);

        // The lock makes the containsKey, get and put sequence atomic, so two threads asking for
        // the same key get the same instance; the concurrent map alone would not prevent a double
        // insert.
        synchronized (sInstances) {
            String key = DeviceKeys.createKey(packageName, deviceName);
            if (sInstances.containsKey(key)) {
                return sInstances.get(key);
            }
            SignPanel sp = new SignPanel(deviceName);
            sp.packageName = packageName;
            sInstances.put(key, sp);
            return sp;
        }
    }

    // 清理指定包名下的所有实例及其监听器
    private static void removeInstance(String packageName) {
        synchronized (sInstances) {
            // Removing entries while iterating keySet is allowed here because ConcurrentHashMap
            // iterators are weakly consistent and do not throw ConcurrentModificationException.
            for (String key : sInstances.keySet()) {
                if (DeviceKeys.matchPackageName(key, packageName)) {
                    SignPanel sp = sInstances.remove(key);
                    if (null != sp) {
                        // Drops the listener saved under this instance's ID, and if one was
                        // registered, also uninstalls its ID from MasterController for the given
                        // package.
                        Integer id = ServiceVariable.removeListener(sp.packageName, sp.mOnSignListenerID);
                        if (null != id) {
                            MasterController.getInstance().uninstallListener(packageName, id);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends request 4097 with the device name and returns true only when the reply is non-empty
     * and its leading error int is 0.
     */
    public boolean openDevice() {
        return new RemoteInvoker() {
            @Override
            protected void onRequest(Parcel data) {
                data.writeByteArray(StringUtil.getGBK(deviceName));
            }

        }.invoke(4097);
    }

    public boolean closeDevice() {
        // The pending sign listener is released first, so it is gone locally even if the close
        // request then fails.
        stopSignLocal();
        return new RemoteInvoker() {

            @Override
            protected void onRequest(Parcel data) {
                data.writeByteArray(StringUtil.getGBK(deviceName));
            }

        }.invoke(4098);
    }

    /**
     * Safe to call when nothing is pending: with no saved listener, removeListener yields null and
     * MasterController is not contacted.
     */
    private void stopSignLocal() {
        Integer id = ServiceVariable.removeListener(packageName, mOnSignListenerID);
        if (null != id) {
            mMCtl.uninstallListener(packageName, id);
        }
    }

    /**
     * @param listener the call back use to listen the start sign result.
     *                 开始签名
     */
    public void startSign(final String specialCode, final int timeout, OnSignListener listener) throws RequestException {
        Precondition.checkNotNull(listener);
        Precondition.checkNotNull(specialCode);
        // While an earlier sign listener is still registered, this call fails through
        // onFail(EM_ERROR) and sends nothing.
        if (null != ServiceVariable.getListener(packageName, mOnSignListenerID)) {
            logger.error("### startSign has not finished! ###");
            listener.onFail(EM_ERROR);
            return;
        }
        // Locks on the listener, the same monitor that OnSignListener uses to clear isStarted. A
        // started listener bound to a different panel is rejected, but reusing it with this panel
        // is allowed.
        synchronized (listener) {
            if (listener.isStarted() && listener.getSignPanel() != this) {
                throw new IllegalArgumentException("one listener cannot be used to listen two devices!");
            }

            listener.setSignPanel(this);
            listener.setStarted(true);
            listener.setPackageName(packageName);
        }

        // The listener must already be bound to this panel, because on a RequestException invoke
        // calls listener.stopSignLocal, which unregisters through that panel; the result itself
        // arrives later in onListened.
        new RemoteInvoker() {

            @Override
            protected void onRequest(Parcel data) {
                data.writeByteArray(StringUtil.getGBK(deviceName));
                data.writeByteArray(StringUtil.getGBK(specialCode));
                // A negative timeout is sent as 0; for example, -5 becomes 0, while 3000 is sent
                // unchanged.
                data.writeInt((timeout < 0) ? 0 : timeout);
            }

        }.invoke(4099, listener);

    }

    /**
     * 停止签名，不会回调OnSignListener
     */
    @Deprecated
    public boolean stopSign() {
        stopSignLocal();
        return new RemoteInvoker() {

            @Override
            protected void onRequest(Parcel data) {
                data.writeByteArray(StringUtil.getGBK(deviceName));
            }

        }.invoke(4108);
    }

    public void endSign() {
        // Refused while a sign listener is registered; the result must arrive first, or stopSign
        // or closeDevice must release it.
        if (null != ServiceVariable.getListener(packageName, mOnSignListenerID)) {
            logger.error("### sign panel should be confirmed or canelled before end sign! ###");
            return;
        }
        // Unlike RemoteInvoker, no reply parcel is read, so the device's answer is not checked,
        // and a RequestException is only printed.
        Parcel data = Parcel.obtain();
        data.writeByteArray(StringUtil.getGBK(deviceName));
        try {
            mMCtl.request(packageName, 4100, data);
        } catch (RequestException e) {
            e.printStackTrace();
        } finally {
            data.recycle();
        }
    }

    /**
     * 设置签名数据参数
     */
    public boolean setSignParam(final SignCmd cmd, final int param) {
        // A param that Precondition.checkNotInRange flags against the bounds 0 and 10 makes this
        // return false without sending a request.
        if (Precondition.checkNotInRange(param, 0L, 10L)) {
            return false;
        }
        return new RemoteInvoker() {

            @Override
            protected void onRequest(Parcel data) {
                data.writeByteArray(StringUtil.getGBK(deviceName));
                data.writeInt(cmd.ordinal() + 1);
                data.writeInt(param);
            }

        }.invoke(4101);
    }

    /**
     * 获取签名参数信息
     */
    public boolean getSignParam(final SignCmd cmd, final IntegerBuffer param) {
        Precondition.checkNotNull(cmd);
        Precondition.checkNotNull(param);
        return new RemoteInvoker() {

            @Override
            protected void onRequest(Parcel data) {
                data.writeByteArray(StringUtil.getGBK(deviceName));
                data.writeInt(cmd.ordinal() + 1);
            }

            @Override
            protected void onResponse(Parcel reply) {
                // onResponse runs only when the reply holds data beyond a zero error int.
                if (param != null) {
                    param.setData(reply.readInt());
                }
            }

        }.invoke(4102);
    }

    /**
     * 获取已签名的数据
     */
    public boolean getSignData(final BytesBuffer signData, final IntegerBuffer seqNum) {
        Precondition.checkNotNull(signData);
        Precondition.checkNotNull(seqNum);
        return new RemoteInvoker() {

            @Override
            protected void onRequest(Parcel data) {
                data.writeByteArray(StringUtil.getGBK(deviceName));
            }

            @Override
            protected void onResponse(Parcel reply) {
                // Reads must follow the reply layout: the sequence number int first, then the
                // signature byte array.
                if (seqNum != null) {
                    seqNum.setData(reply.readInt());
                }
                if (signData != null) {
                    signData.setData(reply.createByteArray());
                }
            }

        }.invoke(4103);
    }

    /**
     * 签名图片格式压缩
     */
    public final boolean jbigCompression(final byte[] data, final BytesBuffer compData, final IntegerBuffer dataType) {
        Precondition.checkNotNull(data);
        Precondition.checkNotNull(compData);
        Precondition.checkNotNull(dataType);
        return new RemoteInvoker() {

            @Override
            protected void onRequest(Parcel request) {
                // The JBIG and bitmap requests carry only the caller's bytes and not the device
                // name.
                request.writeByteArray(data);
            }

            @Override
            protected void onResponse(Parcel reply) {
                // Reply code 0 sets DATA_TYPE_BMP and 1 sets DATA_TYPE_PBM; any other code leaves
                // dataType unchanged, while compData is still filled from the rest of the reply.
                int ret = reply.readInt();
                if (dataType != null) {
                    switch (ret) {
                        case 0:
                            dataType.setData(DATA_TYPE_BMP);
                            break;
                        case 1:
                            dataType.setData(DATA_TYPE_PBM);
                            break;
                    }
                }

                if (compData != null) {
                    compData.setData(reply.createByteArray());
                }
            }

        }.invoke(4104);
    }

    /**
     * 签名图片格式解压缩
     */
    public final boolean jbigDecompression(final byte[] data, final int dataType, final BytesBuffer decompData) {
        Precondition.checkNotNull(data);
        Precondition.checkNotNull(decompData);
        // Any value other than the two DATA_TYPE constants throws before anything is sent; for
        // example, 2 is rejected.
        if (dataType != DATA_TYPE_BMP && dataType != DATA_TYPE_PBM) {
            throw new IllegalArgumentException("dataType illegal");
        }

        return new RemoteInvoker() {

            @Override
            protected void onRequest(Parcel request) {
                request.writeByteArray(data);
                request.writeInt(dataType);
            }

            @Override
            protected void onResponse(Parcel reply) {
                if (decompData != null) {
                    decompData.setData(reply.createByteArray());
                }
            }

        }.invoke(4105);
    }

    /**
     * bitmap 转换成打印指令
     */
    public boolean transBitmapToPrinter(final byte[] data, final BytesBuffer printData) {
        Precondition.checkNotNull(data);
        Precondition.checkNotNull(printData);

        return new RemoteInvoker() {

            @Override
            protected void onRequest(Parcel request) {
                request.writeByteArray(data);
            }

            @Override
            protected void onResponse(Parcel reply) {
                if (printData != null) {
                    printData.setData(reply.createByteArray());
                }
            }

        }.invoke(4106);
    }

    /**
     * Each operation overrides onRequest to write its arguments and, if the reply carries results,
     * onResponse to read them. As an inner class, it uses this panel's packageName,
     * MasterController and listener ID.
     */
    private abstract class RemoteInvoker {
        /**
         * The listener is saved and its ID stored before the request is sent. A RequestException
         * releases it again and is reported through listener.onFail(EM_ERROR).
         */
        final void invoke(int code, OnSignListener listener) {

            Parcel data = Parcel.obtain();
            try {
                onRequest(data);
                mOnSignListenerID = ServiceVariable.saveListener(packageName, listener);
                mMCtl.requestCallback(packageName, code, data, listener);
            } catch (RequestException e) {
                // Clears the listener's started flag and removes the registration that was just
                // saved, so a later startSign is not blocked by a request that never went out.
                listener.stopSignLocal();
                listener.onFail(EM_ERROR);
                e.printStackTrace();
            } finally {
                data.recycle();
            }
        }

        /**
         * Example: a reply holding only 0 returns true without calling onResponse; a reply
         * starting with 5 logs a warning and returns false; an empty reply returns false.
         */
        final boolean invoke(int code) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
                onRequest(data);
                mMCtl.request(packageName, code, data, reply);
                if (reply.dataAvail() == 0) {
                    logger.error("# RemoteInvoker | invoke[" + RequestCode.getDescription(code) + "]| reply data error!");
                    return false;
                }
                int error = reply.readInt();
                if (error != 0) {
                    logger.warn("invoke[" + RequestCode.getDescription(code) + "] | error: " + error);
                    return false;
                }
                if (reply.dataAvail() > 0)
                    onResponse(reply);
                return error == 0;
            } catch (RequestException e) {
                e.printStackTrace();
                return false;
            } finally {
                data.recycle();
                reply.recycle();
            }
        }

        protected void onRequest(Parcel data) {

        }

        protected void onResponse(Parcel reply) {

        }
    }

    /**
     * 签名事件监听器
     * Listener used, which can return result of {@link SignPanel#startSign(String, int, OnSignListener)}
     */
    public static abstract class OnSignListener extends RemoteListener {
        /**
         * Returned by getEventId and used as this listener's event identifier.
         */
        public static final int ID = 0x901;

        static final int RECONNECT = 0xFDC1;

        /**
         * Bound by startSign; onListened and stopSignLocal dereference it, so the listener must
         * pass through startSign before a callback arrives.
         */
        private SignPanel device;

        /**
         * Written under the listener's own monitor by startSign, stopSignLocal and onDetached.
         */
        private boolean isStarted;

        public void setStarted(boolean b) {
            isStarted = b;
        }

        public boolean isStarted() {
            return isStarted;
        }

        public OnSignListener() {
        }

        public OnSignListener(PausableHandler handler) {
            super(handler);
        }

        @Override
        protected final void onListened(Parcel reply) {
            // Unregistered before any callback runs, so the pending check no longer blocks a new
            // startSign or an endSign by the time onSigned or the other callbacks run.
            stopSignLocal();

            if (reply.dataAvail() == 0) {
                logger.error("# OnSignListener | onListened | reply data error!");
                onFail(EM_ERROR);
                return;
            }

            // Reply layout: error int, device name string, and, only when the error is 0, a
            // command int followed by a result int.
            int error = reply.readInt();

            String deviceName = reply.readString();
            // A result naming another device is reported as onFail(EM_ERROR) rather than delivered
            // as a sign event.
            if (!device.deviceName.equals(deviceName)) {
                logger.error("# OnSignListener | onListened | device name error: " + deviceName);
                onFail(EM_ERROR);
                return;
            }

            // A nonzero error from the device is passed to onFail unchanged; for example, 0x8A
            // arrives as onFail(138), not as onTimeout.
            if (error != 0) {
                onFail(error);
                return;
            }
            int cmd = reply.readInt();
            int result = reply.readInt();
            switch (cmd) {
                case 1: // SignCmd.CHECKSIGNED.ordinal() + 1
                    // For the check-signed command, only these three results produce a callback.
                    if (result == EM_SUCCESS) {
                        onSigned();
                    } else if (result == EM_CANCEL) {
                        onCancel();
                    } else if (result == EM_TIMEOUT) {
                        onTimeout();
                    }
                    break;
                default:
                    logger.error("# OnSignListener | onListened | cmd error: " + cmd);
                    onFail(EM_ERROR);
                    break;
            }
        }

        /**
         * The panel reference is read before the lock, the started flag is cleared under this
         * listener's monitor, and then the panel removes the saved registration.
         */
        private void stopSignLocal() {
            SignPanel sp = device;
            synchronized (this) {
                setStarted(false);
            }
            sp.stopSignLocal();
        }

        /**
         * 签名成功
         */
        public abstract void onSigned();

        /**
         * 签名取消
         */
        public abstract void onCancel();

        /**
         * 签名超时
         */
        public abstract void onTimeout();

        /**
         * 签名出错
         */
        public abstract void onFail(int error);

        @Override
        public final int getEventId() {
            return ID;
        }

        /**
         * Get current sign panel listened by this listener
         *
         * @return The instance of {@link SignPanel}
         */
        public SignPanel getSignPanel() {
            return device;
        }

        void setSignPanel(SignPanel device) {
            this.device = device;
        }

        /**
         * Only the started flag is cleared here; the saved registration in ServiceVariable is left
         * untouched.
         */
        @Override
        public void onDetached() {
            synchronized (this) {
                setStarted(false);
            }
        }
    }
}
