/*
 * Sends USB link operations to a remote service through MasterController, with one cached object
 * per package and USB type. Each public method builds a RemoteInvoker whose hooks add call
 * arguments after the USB type and read extra reply fields. invoke writes the type's ordinal,
 * sends the command code, and returns the first int of the reply as the error code, turning a
 * RequestException into ERROR_FAIL.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.DeviceKeys;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.Precondition;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UsbDevice {
    /**
     * Keyed by DeviceKeys.createKey(packageName, usbType.toString()), so one package can hold a
     * separate instance for each UsbType.
     */
    private static final Map<String, UsbDevice> INSTANCES = new HashMap<>();

    /**
     * The ordinal of each constant is written as the first request field, so reordering or
     * inserting constants changes what the service receives.
     */
    public enum UsbType {
        HIDKBD, CDC, HIDBIDIR
    }

    //control error code
    public static final int ERROR_NONE     = 0;
    /**
     * 通用错误
     */
    public static final int ERROR_FAIL     = 0x01;
    /**
     * 超时
     */
    public static final int ERROR_TIMEOUT  = 0x8a;
    /**
     * 参数错误
     */
    public static final int ERROR_PARAM    = 0x8b;
    /**
     * 句柄不可用
     */
    public static final int ERROR_HANDLE   = 0x8c;
    /**
     * 设备错误
     */
    public static final int ERROR_DEVICE   = 0x8d;

    /**
     * 使用默认应用包名获取实例。
     */
    public static UsbDevice getInstance(UsbType usbType) {
        return getInstance(MasterController.getInstance().getDefaultAppName(), usbType);
    }

    public static UsbDevice getInstance(String packageName, UsbType usbType) {
        Precondition.checkNotEmpty(packageName);
        Precondition.checkNotNull(usbType);
        // Check and insert happen under the map lock, so concurrent callers never create two
        // instances for the same key.
        synchronized (INSTANCES) {
            String key = DeviceKeys.createKey(packageName, usbType.toString());
            if (INSTANCES.containsKey(key)) {
                return INSTANCES.get(key);
            } else {
                UsbDevice instance = new UsbDevice(packageName, usbType);
                INSTANCES.put(key, instance);
                return instance;
            }
        }
    }

    /**
     * Drops every cached entry whose key DeviceKeys.matchPackageName ties to the package, across
     * all USB types; removal goes through the iterator, since removing from the key set directly
     * while looping would throw ConcurrentModificationException.
     */
    private static void removeInstance(String packageName) {
        synchronized (INSTANCES) {
            Iterator<String> keys = INSTANCES.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                if (DeviceKeys.matchPackageName(key, packageName)) {
                    keys.remove();
                }
            }
        }
    }

    private String packageName;
    private UsbType usbType;

    private UsbDevice(String packageName,  UsbType usbType) {
        this.packageName = packageName;
        this.usbType = usbType;
    }

    /**
    * 链路连接
    *
    * @param mode 打开模式
    * @return 错误码 0：连接成功， 其它：连接失败 {@link UsbDevice#ERROR_FAIL} II 超时 {@link UsbDevice#ERROR_TIMEOUT} II 未断开 {@link UsbDevice#ERROR_HANDLE}
    */
    public int open(final int mode) {
        return new RemoteInvoker() {
            @Override
            protected void onRequest(Parcel data) {
                data.writeInt(mode);
            }
        }.invoke(5653);
    }
    /**
    * 链路断开
    *
    * @return 错误码 0：断开成功， 其它：断开失败 {@link UsbDevice#ERROR_FAIL} II 超时 {@link UsbDevice#ERROR_TIMEOUT} II 未连接 {@link UsbDevice#ERROR_HANDLE}
    */
    public int close() {
        return new RemoteInvoker() {
        }.invoke(5654);
    }

    /**
    * 写数据
    *
    * @param data      写出数据
    * @param actLen    实际写出长度
    * @param timeoutMs 超时时间(单位：ms)
    * @return 错误码 0：写出成功， 其它：写出失败 {@link UsbDevice#ERROR_FAIL} II 超时 {@link UsbDevice#ERROR_TIMEOUT} II 未连接 {@link UsbDevice#ERROR_HANDLE}
    */
    public int write(final byte[] data, final IntegerBuffer actLen, final int timeoutMs) {
        Precondition.checkNotNull(data);
        Precondition.checkNotNull(actLen);
        Precondition.checkArgument(timeoutMs >= 0);

        // Request layout after the type: byte array then timeout; reply layout after the result
        // code: the count actually written.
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
        }.invoke(5655);
    }
    /**
    * 读数据
    *
    * @param expectedLen 期望读取长度
    * @param data        读取的数据
    * @param timeoutMs   超时时间(单位：ms)
    * @return 错误码 0：读取成功， 其它：读取失败 {@link UsbDevice#ERROR_FAIL} II 超时 {@link UsbDevice#ERROR_TIMEOUT} II 未连接 {@link UsbDevice#ERROR_HANDLE}
    */
    public int read(final int expectedLen, final BytesBuffer data, final int timeoutMs) {
        Precondition.checkNotNull(data);
        Precondition.checkArgument(timeoutMs >= 0);
        // Asks for expectedLen bytes within timeoutMs; the bytes come back as a byte array after
        // the result code, and createByteArray leaves null in data when the reply holds a null
        // array.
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
        }.invoke(5656);
    }
    /**
    * 清空数据缓冲
    *
    * @return 错误码 0：清空成功， 其它：清空失败 {@link UsbDevice#ERROR_FAIL} II 驱动错误 {@link UsbDevice#ERROR_DEVICE}
    */
    public int clearRx() {
        return new RemoteInvoker() {
        }.invoke(5657);
    }
    /**
    * 读取输入队列状态
    *
    * @param status 输入队列状态
    * @return 错误码 0：成功， 其它：失败 {@link UsbDevice#ERROR_FAIL} II 驱动错误 {@link UsbDevice#ERROR_DEVICE}
    */
    public int ifRxEmpty(final IntegerBuffer status) {
        Precondition.checkNotNull(status);
        // No request fields beyond the USB type; the status int follows the result code in the
        // reply.
        return new RemoteInvoker() {
            @Override
            protected void onResponse(Parcel data) {
                if (status != null) {
                    status.setData(data.readInt());
                }
            }
        }.invoke(5658);
    }

    private abstract class RemoteInvoker  {
        public final int invoke(int cmd) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // USB类型总是作为第一个参数发送
                data.writeInt(usbType.ordinal());
                onRequest(data);
                MasterController.getInstance().request(packageName, cmd, data, reply);
                // The result code is read first; onResponse runs after it whatever its value, so
                // hooks read the fields behind it.
                int result = reply.readInt();
                onResponse(reply);
                return result;
            } catch (RequestException e) {
                e.printStackTrace();
                return ERROR_FAIL;
            } finally {
                // Both parcels go back to the pool here, so hooks must copy out what they need
                // rather than keep the Parcel.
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
