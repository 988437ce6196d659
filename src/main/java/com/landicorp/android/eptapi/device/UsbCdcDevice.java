package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.Precondition;

import java.util.HashMap;
import java.util.Map;

/**
 * USB CDC ACM 数据传输<br>
 * 使用前需要调用{@link UsbCdcDevice#open(int)}建立链路连接，否则读写会失败。<br>
 */
public class UsbCdcDevice {

    /**
     * There is one instance per package name. Access happens only under synchronized(INSTANCES),
     * so concurrent getInstance calls for a package get the same object.
     */
    private static final Map<String, UsbCdcDevice> INSTANCES = new HashMap<>();

    //control error code
    public static final int ERROR_NONE = 0;
    /**
     * 通用错误
     */
    public static final int ERROR_FAIL = 0x01;
    /**
     * 超时
     */
    public static final int ERROR_TIMEOUT = 0x8a;
    /**
     * 参数错误
     */
    public static final int ERROR_PARAM = 0x8b;
    /**
     * 句柄不可用
     */
    public static final int ERROR_HANDLE = 0x8c;
    /**
     * 设备错误
     */
    public static final int ERROR_DEVICE = 0x8d;

    /**
     * 使用默认应用包名获取实例。
     */
    public static UsbCdcDevice getInstance() {
        return getInstance(MasterController.getInstance().getDefaultAppName());
    }

    public static UsbCdcDevice getInstance(String packageName) {
        Precondition.checkNotEmpty(packageName);
        synchronized (INSTANCES) {
            if (INSTANCES.containsKey(packageName)) {
                return INSTANCES.get(packageName);
            } else {
                UsbCdcDevice instance = new UsbCdcDevice(packageName);
                INSTANCES.put(packageName, instance);
                return instance;
            }
        }
    }

    private static void removeInstance(String packageName) {
        synchronized (INSTANCES) {
            if (INSTANCES.containsKey(packageName)) {
                INSTANCES.remove(packageName);
            }
        }
    }

    /**
     * The controller is captured once per instance and used for every request.
     */
    private MasterController mMCtl = MasterController.getInstance();

    private String packageName;

    private UsbCdcDevice(String packageName) {
        this.packageName = packageName;
    }

    /**
     * 链路连接
     *
     * @param mode 打开模式
     * @return 错误码 0：连接成功， 其它：连接失败 {@link UsbCdcDevice#ERROR_FAIL} II 超时 {@link UsbCdcDevice#ERROR_TIMEOUT} II 未断开 {@link UsbCdcDevice#ERROR_HANDLE}
     */
    public int open(final int mode) {
        return new RemoteInvoker() {
            @Override
            protected void onRequest(Parcel data) {
                data.writeInt(mode);
            }
        }.invoke(5643);
    }

    /**
     * 链路断开
     *
     * @return 错误码 0：断开成功， 其它：断开失败 {@link UsbCdcDevice#ERROR_FAIL} II 超时 {@link UsbCdcDevice#ERROR_TIMEOUT} II 未连接 {@link UsbCdcDevice#ERROR_HANDLE}
     */
    public int close() {
        return new RemoteInvoker() {
        }.invoke(5644);
    }

    /**
     * 写数据
     *
     * @param data      写出数据
     * @param actLen    实际写出长度
     * @param timeoutMs 超时时间(单位：ms)
     * @return 错误码 0：写出成功， 其它：写出失败 {@link UsbCdcDevice#ERROR_FAIL} II 超时 {@link UsbCdcDevice#ERROR_TIMEOUT} II 未连接 {@link UsbCdcDevice#ERROR_HANDLE}
     */
    public int write(final byte[] data, final IntegerBuffer actLen, final int timeoutMs) {
        Precondition.checkNotNull(data);
        Precondition.checkNotNull(actLen);
        Precondition.checkArgument(timeoutMs >= 0);

        // The request carries the byte array, then the timeout; the remote side reads them in that
        // order. After the status, the reply holds the written length, which goes into actLen.
        return new RemoteInvoker() {
            @Override
            protected void onRequest(Parcel request) {
                request.writeByteArray(data);
                request.writeInt(timeoutMs);
            }

            @Override
            protected void onResponse(Parcel reply) {
                if (actLen != null) {
                    actLen.setData(reply.readInt());
                }
            }
        }.invoke(5645);
    }

    /**
     * 读数据
     *
     * @param expectedLen 期望读取长度
     * @param data        读取的数据
     * @param timeoutMs   超时时间(单位：ms)
     * @return 错误码 0：读取成功， 其它：读取失败 {@link UsbCdcDevice#ERROR_FAIL} II 超时 {@link UsbCdcDevice#ERROR_TIMEOUT} II 未连接 {@link UsbCdcDevice#ERROR_HANDLE}
     */
    public int read(final int expectedLen, final BytesBuffer data, final int timeoutMs) {
        Precondition.checkNotNull(data);
        Precondition.checkArgument(timeoutMs >= 0);
        // The request carries expectedLen, then timeout. After the status, the reply holds the
        // received bytes as one array, stored in data.
        return new RemoteInvoker() {
            @Override
            protected void onRequest(Parcel request) {
                request.writeInt(expectedLen);
                request.writeInt(timeoutMs);
            }

            @Override
            protected void onResponse(Parcel reply) {
                if (data != null) {
                    data.setData(reply.createByteArray());
                }
            }
        }.invoke(5646);
    }

    /**
     * 清空数据缓冲
     *
     * @return 错误码 0：清空成功， 其它：清空失败 {@link UsbCdcDevice#ERROR_FAIL} II 驱动错误 {@link UsbCdcDevice#ERROR_DEVICE}
     */
    public int clearRx() {
        return new RemoteInvoker() {
        }.invoke(5647);
    }

    /**
     * 读取输入队列状态
     *
     * @param status 输入队列状态
     * @return 错误码 0：成功， 其它：失败 {@link UsbCdcDevice#ERROR_FAIL} II 驱动错误 {@link UsbCdcDevice#ERROR_DEVICE}
     */
    public int ifRxEmpty(final IntegerBuffer status) {
        Precondition.checkNotNull(status);
        // Nothing is sent besides the command. The reply int after the status is stored in status.
        return new RemoteInvoker() {
            @Override
            protected void onResponse(Parcel reply) {
                if (status != null) {
                    status.setData(reply.readInt());
                }
            }
        }.invoke(5648);
    }

    /**
     * Every call follows this order. onRequest writes the arguments, the controller fills reply,
     * and the first reply int is the status. onResponse then reads the rest, even when the status
     * is non-zero. A RequestException becomes ERROR_FAIL instead of propagating. Both parcels are
     * recycled on every path.
     */
    private abstract class RemoteInvoker {
        public final int invoke(int cmd) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                onRequest(data);
                mMCtl.request(packageName, cmd, data, reply);
                int result = reply.readInt();
                onResponse(reply);
                return result;
            } catch (RequestException e) {
                e.printStackTrace();
                return ERROR_FAIL;
            } finally {
                data.recycle();
                reply.recycle();
            }
        }

        protected void onRequest(Parcel data) {

        }

        protected void onResponse(Parcel data) {

        }
    }
}
