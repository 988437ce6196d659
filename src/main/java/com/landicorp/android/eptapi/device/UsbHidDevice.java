/*
 * Drives a USB HID link through a remote service: opening and closing the link, writing bytes and
 * setting a send mode. One instance is cached per package, and each call builds a RemoteInvoker
 * that fills a request Parcel, sends it with a command code through the MasterController captured
 * at construction, and returns the reply's first int as the error code. The request carries only
 * the arguments each method writes.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.Precondition;

import java.util.HashMap;
import java.util.Map;

public class UsbHidDevice  {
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
     * The value field, not the ordinal, is what setMode writes.
     */
    public enum ModeType {
        HID_SEND_MODE                        (0x01), ;
        private final int value;
        ModeType(int v) {
            this.value = v;
        }
    }
    // set mode para
    public enum ModeValue {
        /**
         * Codes are not contiguous (0x00, 0x03, 0x04, 0x05), which is why setMode sends value
         * rather than ordinal.
         */
        CHINESE_MODE_ORIGIN                  (0x00),
        CHINESE_MODE_TO_CODEPAGE             (0x03),
        CHINESE_MODE_DISABLE                 (0x04),
        CHINESE_MODE_TO_UNICODE              (0x05),;
        private final int value;
        ModeValue(int v) {
            this.value = v;
        }
    }

    /**
     * Keyed by package name alone, so each package has one HID instance.
     */
    private static final Map<String, UsbHidDevice> INSTANCES = new HashMap<>();

    /**
     * 使用默认应用包名获取实例。
     */
    public static UsbHidDevice getInstance() {
        return getInstance(MasterController.getInstance().getDefaultAppName());
    }

    public static UsbHidDevice getInstance(String packageName) {
        Precondition.checkNotEmpty(packageName);
        // Lookup and insert under the map lock keep concurrent callers from creating duplicates.
        synchronized (INSTANCES) {
            if (INSTANCES.containsKey(packageName)) {
                return INSTANCES.get(packageName);
            } else {
                UsbHidDevice instance = new UsbHidDevice(packageName);
                INSTANCES.put(packageName, instance);
                return instance;
            }
        }
    }

    /**
     * Removes the package's cached instance if present; a later getInstance builds a fresh one.
     */
    private static void removeInstance(String packageName) {
        synchronized (INSTANCES) {
            if (INSTANCES.containsKey(packageName)) {
                INSTANCES.remove(packageName);
            }
        }
    }

    /**
     * Captured once when the instance is built; every call through this instance uses this
     * controller.
     */
    private MasterController mMCtl = MasterController.getInstance();
    private String packageName;

    private UsbHidDevice(String packageName) {
        this.packageName = packageName;
    }

    /**
    * 链路连接
    *
    * @param mode 打开模式
    * @return 错误码 0：连接成功， 其它：连接失败 {@link UsbHidDevice#ERROR_FAIL} II 超时 {@link UsbHidDevice#ERROR_TIMEOUT} II 未断开 {@link UsbHidDevice#ERROR_HANDLE}
    */
    public int open(final int mode) {
        return new RemoteInvoker() {
            @Override
            protected void onRequest(Parcel data) {
                data.writeInt(mode);
            }
        }.invoke(5633);
    }
    /**
    * 链路断开
    *
    * @return 错误码 0：断开成功， 其它：断开失败 {@link UsbHidDevice#ERROR_FAIL} II 超时 {@link UsbHidDevice#ERROR_TIMEOUT} II 未连接 {@link UsbHidDevice#ERROR_HANDLE}
    */
    public int close() {
        return new RemoteInvoker() {
        }.invoke(5634);
    }
    /**
    * 写数据
    *
    * @param inData    写出数据
    * @param actLen    实际写出长度
    * @param timeoutMs 超时时间(单位：ms)
    * @return 错误码 0：写出成功， 其它：写出失败 {@link UsbHidDevice#ERROR_FAIL} II 超时 {@link UsbHidDevice#ERROR_TIMEOUT} II 未连接 {@link UsbHidDevice#ERROR_HANDLE}
    */
    public int write(final byte[] inData, final IntegerBuffer actLen, final int timeoutMs) {
        Precondition.checkNotNull(inData);
        Precondition.checkNotNull(actLen);
        Precondition.checkArgument(timeoutMs >= 0);

        // Request: data then timeout; reply after the result code: the count actually written,
        // stored in actLen even when the result code is nonzero.
        return new RemoteInvoker() {
            @Override
            protected void onRequest(Parcel data) {
                data.writeByteArray(inData);
                data.writeInt(timeoutMs);
            }
            @Override
            protected void onResponse(Parcel data) {
                if (actLen != null) {
                    actLen.setData(data.readInt());
                }
            }
        }.invoke(5635);
    }
    /**
    * 设置模式
    *
    * @param mode  mode取值定义: HID_SEND_MODE
    * @param value value取值定义: CHINESE_MODE_ORIGIN, CHINESE_MODE_TO_CODEPAGE, CHINESE_MODE_DISABLE,CHINESE_MODE_TO_UNICODE
    *              CHINESE_MODE_ORIGIN : 读取字节的ASCII值与HID码映射到U盘.通过读取字节到字节映射表中查找对应的键盘码发送给U盘,发送快。 不支持中文
    *              CHINESE_MODE_TO_CODEPAGE : 从终端读取的字节由码页1252(Latin I字符集)转码至码页936(GBK)，发送速度纯ASCII占1个字节，中文占2个字节，其它占3个字节以上
    *              CHINESE_MODE_DISABLE : 禁用中文模式，纯ASCII占1个字节，其它占3个字节以上
    *              CHINESE_MODE_TO_UNICODE : 从终端读取的字节由码页1252(Latin I)转码至Unicode(UTF-8),发送速度纯ASCII占1个字节，中文占3个字节，其它占3个字节以上
    *
    * @return 错误码 0：设置成功， 其它：设置失败 {@link UsbHidDevice#ERROR_FAIL} II 驱动错误 {@link UsbHidDevice#ERROR_DEVICE}
    */
    public int setMode(final ModeType mode, final ModeValue value) {
        Precondition.checkNotNull(mode);
        Precondition.checkNotNull(value);
        // Writes two ints, the mode code then the setting code, e.g. HID_SEND_MODE with
        // CHINESE_MODE_TO_UNICODE sends 0x01 then 0x05.
        return new RemoteInvoker() {
            @Override
            protected void onRequest(Parcel data) {
                data.writeInt(mode.value);
                data.writeInt(value.value);
            }
        }.invoke(5636);
    }

    private abstract class RemoteInvoker {
        public final int invoke(int cmd) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                onRequest(data);
                mMCtl.request(packageName, cmd, data, reply);
                // The first reply int is the error code returned to the caller; onResponse then
                // reads what follows.
                int result = reply.readInt();
                onResponse(reply);
                return result;
            } catch (RequestException e) {
                e.printStackTrace();
                return ERROR_FAIL;
            } finally {
                // Parcels are recycled on every exit, so hooks must not keep them.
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
