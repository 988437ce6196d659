/*
 * Drives a serial port on a Bluetooth base through remote requests sent with MasterController.
 * Each public operation builds an anonymous RemoteInvoker that writes its arguments, sends a
 * numeric request code and reads back an int result plus an optional payload. The volatile isOpen
 * flag is set by open and cleared only by a successful close. While it is false, write, read and
 * clearBuffer return ERROR_HANDLE and isBufferEmpty returns true, all without a request, so open
 * must succeed first. getBaseState is sent whether or not the port is open.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.StringUtil;

/**
 * 蓝牙基座串口设备对象.<br> 该对象用于蓝牙基座串口数据传输.
 */
public class VBTSerialPort {

    static final Logger logger = Logger.getLogger(VBTSerialPort.class);

    /**
     * The BPS values are codes passed through unchanged, not rates, and they do not rise with the
     * rate: BPS_14400 is 5 and BPS_28800 is 6, but BPS_19200 is 7.
     */
    public static final int BPS_1200 = 1;
    public static final int BPS_2400 = 2;
    public static final int BPS_4800 = 3;
    public static final int BPS_9600 = 4;
    public static final int BPS_14400 = 5;
    public static final int BPS_28800 = 6;
    public static final int BPS_19200 = 7;
    public static final int BPS_57600 = 8;
    public static final int BPS_115200 = 9;
    public static final int BPS_38400 = 10;

    public static final int PAR_EVEN = 0x45; // Even
    public static final int PAR_ODD = 0x4F; // Odd
    public static final int PAR_NONE = 0x4E; // None

    public static final int DBS_7 = 7;
    public static final int DBS_8 = 8;

    /**
     * 动作执行成功
     */
    public static final int ERROR_NONE = 0;

    /**
     * 未知错误
     */
    public static final int ERROR_UNKNOWN = 1;

    /**
     * 执行失败
     */
    public static final int ERROR_FAIL = 2;

    /**
     * 设备不可用。
     */
    public static final int ERROR_DEVICE_DISABLE = 0x20;

    /**
     * 无效句柄
     */
    public static final int ERROR_HANDLE = 0x8B;

    /**
     * 硬件异常
     */
    public static final int ERROR_ABNORMAL = 0x8D;

    /**
     * 不支持蓝牙基座
     */
    public static final int ERROR_UNSUPPORT = 0xFE;

    /**
     * 基座不可用
     */
    public static final int BTBASE_UNAVAILABLE = 0x99;

    /**
     * 基座已连接
     */
    public static final int BTBASE_CONNECTED = 0x00;

    /**
     * 基座已禁用
     */
    public static final int BTBASE_DISENABLE = 0x0100;

    /**
     * 基座已经断开连接
     */
    public static final int BTBASE_UNPAIRED = 0x0101;

    /**
     * 基座未连接
     */
    public static final int BTBASE_DISCONNECT = 0x0102;

    /**
     * 基座已连接，串口连接失败
     */
    public static final int BTBASE_CONNECT_FAIL = 0x0103;

    /**
     * 串口设置失败
     */
    public static final int BTBASE_SET_FAIL  = 0x0104;

    /**
     * 参数错误
     */
    public static final int BTBASE_ERROR_PARAM = 0x0105;

    /**
     * 串口被占用。<br>
     * 串口未断开。
     */
    public static final int BTBASE_COMM_OCCUPIED = 0x0107;

    /**
     * Fixed at construction; its GBK bytes are written first in every request parcel.
     */
    private String deviceName;
    private MasterController mMCtl = MasterController.getInstance();
    /**
     * Read from the controller's default app name once, in the constructor, and sent with every
     * request.
     */
    private String packageName;
    /**
     * Local record of whether the last open succeeded. It is volatile so a change made by open or
     * close on one thread is seen by calls on another.
     */
    private volatile boolean isOpen;

    public VBTSerialPort(String serialPortName) {

        this.deviceName = serialPortName;
        this.packageName = MasterController.getInstance().getDefaultAppName();
    }

    /**
     * 打开设备
     *
     * @param bpsCode 比特率:<br> {@link #BPS_1200}<br> {@link #BPS_2400}<br>
     * {@link #BPS_4800}<br> {@link #BPS_9600}<br> {@link #BPS_14400}<br>
     * {@link #BPS_28800}<br> {@link #BPS_19200}<br> {@link #BPS_57600}<br>
     * {@link #BPS_115200}<br> {@link #BPS_38400}<br>
     * @param parity 奇偶校验:<br> {@link #PAR_NONE}<br> {@link #PAR_ODD}<br>
     * {@link #PAR_EVEN}<br>
     * @param databits 数据位:<br> {@link #DBS_7}<br> {@link #DBS_8}<br>
     * @return 如果返回值为以下清单中的一个，则说明请求失败:<br> {@link #ERROR_FAIL}<br>
     * {@link #ERROR_UNSUPPORT}<br> {@link #ERROR_UNKNOWN}<br>
     * {@link #BTBASE_UNAVAILABLE}<br> {@link #BTBASE_SET_FAIL}<br>
     */
    public int open(final int bpsCode, final int parity, final int databits) {

        // Request parcel layout: device name, then bps code, parity and data bits, in that order.
        int result = new RemoteInvoker() {

            protected void onRequest(Parcel data) {
                data.writeInt(bpsCode);
                data.writeInt(parity);
                data.writeInt(databits);
            }
        }.invoke(4865);

        // Any non-zero result clears the flag, even if the port was open before this call. Later
        // write, read and clearBuffer calls then return ERROR_HANDLE until an open succeeds.
        isOpen = (result == ERROR_NONE);
        return result;
    }

    /**
     * 关闭串口
     *
     * @return 如果返回值为以下清单中的一个，则说明请求失败:<br> {@link #ERROR_FAIL}<br>
     * {@link #ERROR_HANDLE}<br> {@link #BTBASE_DISENABLE}<br>
     * {@link #BTBASE_COMM_OCCUPIED}<br>
     */
    public int close() {

        // Returns without contacting the service when no open has succeeded.
        if (!isOpen) {
            return ERROR_HANDLE;
        }

        int result = new RemoteInvoker() {
        }.invoke(4866);

        // The flag stays set when close fails, so the caller can retry close.
        if (result == ERROR_NONE) {
            isOpen = false;
        }

        return result;
    }

    /**
     * 向串口写数据
     *
     * @param sendData 所需要发送的数据
     * @param timeout 超时时间，单位：ms, 列如: 100即为100ms
     * @return 如果返回值为以下清单中的一个，则说明请求失败:<br> {@link #ERROR_FAIL}<br>
     * {@link #ERROR_HANDLE}<br> {@link #BTBASE_DISENABLE}<br>
     * {@link #BTBASE_UNPAIRED}<br> {@link #BTBASE_DISCONNECT}<br>
     * {@link #BTBASE_CONNECT_FAIL}<br>
     */
    public int write(final byte[] sendData, final int timeout) {
        Precondition.checkArgument(timeout >= 0, "timeout can't be negative!");
        if (!isOpen) {
            return ERROR_HANDLE;
        }
        // Layout: device name, then the data array as Parcel.writeByteArray writes it (length,
        // then bytes), then timeout. The service's result code is returned unchanged.
        return new RemoteInvoker() {

            protected void onRequest(Parcel data) {
                data.writeByteArray(sendData);
                data.writeInt(timeout);
            }
        }.invoke(4867);
    }

    /**
     * 读取串口接收缓冲区中的数据
     *
     * @param expectedLen 设备希望接收到的数据的长度。如果为{@code 0}，那么设备将会接收当前可用的数据。此时，设备会尽快将读取到的数据返回。
     * @param buffer 返回的读取到的数据
     * @param timeout 超时时间，单位：ms, 列如: 100即为100ms
     * @return 如果返回值为以下清单中的一个，则说明请求失败:<br> {@link #ERROR_FAIL}<br>
     * {@link #ERROR_HANDLE}<br> {@link #BTBASE_DISENABLE}<br>
     * {@link #BTBASE_UNPAIRED}<br> {@link #BTBASE_DISCONNECT}<br>
     * {@link #BTBASE_CONNECT_FAIL}<br>
     */
    public int read(final int expectedLen, final BytesBuffer buffer, final int timeout) {
        Precondition.checkArgument(expectedLen >= 0, "expectedLen can't be negative!");
        Precondition.checkArgument(timeout >= 0, "timeout can't be negative!");
        if (!isOpen) {
            return ERROR_HANDLE;
        }
        return new RemoteInvoker() {

            protected void onRequest(Parcel data) {
                data.writeInt(expectedLen);
                data.writeInt(timeout);
            }

            protected void onResponse(Parcel reply) {
                // The reply may carry the bytes read after the result int. Example: result 0
                // followed by a 3-byte array sets buffer to those 3 bytes. If nothing follows, or
                // buffer is null, buffer is left as it was.
                if (buffer != null) {
                    if (reply.dataAvail() > 0) {
                        buffer.setData(reply.createByteArray());
                    }
                }
            }
        }.invoke(4868);
    }

    /**
     * 是否为空数据
     */
    public boolean isBufferEmpty() {

        // A closed port is reported as empty without any request.
        if (!isOpen) {
            return true;
        }

        final IntegerBuffer baseStatus = new IntegerBuffer();
        int result = new RemoteInvoker() {

            protected void onResponse(Parcel reply) {
                baseStatus.setData(reply.readInt());
            }

        }.invoke(4869);

        // On success the answer is whether the int after the result code is non-zero; any failure
        // code gives true.
        return (result == ERROR_NONE) ? (baseStatus.getData() != 0) : true;
    }

    /**
     * 清空串口接收缓冲区。<br> 当串口设备读取到数据后，数据将会保存到缓冲区，等待被应用读走。该方法可以将当前未读走的缓冲数据清空。
     */
    public int clearBuffer() {
        if (!isOpen) {
            return ERROR_HANDLE;
        }

        return new RemoteInvoker() {
        }.invoke(4870);
    }

    /**
     * 获取蓝牙基座当前状态
     *
     * @return 如果返回值为以下清单中的一个，则说明请求失败:<br> {@link #ERROR_FAIL}<br>
     * {@link #ERROR_HANDLE}<br> {@link #BTBASE_DISENABLE}<br>
     * {@link #BTBASE_UNPAIRED}<br> {@link #BTBASE_DISCONNECT}<br>
     * {@link #BTBASE_CONNECT_FAIL}<br>
     */
    public int getBaseState() {

        final IntegerBuffer status = new IntegerBuffer();
        int result = new RemoteInvoker() {

            protected void onResponse(Parcel reply) {
                status.setData(reply.readInt());
            }
        }.invoke(4871);

        // Status values and failure codes share one return value. ERROR_NONE and BTBASE_CONNECTED
        // are both 0, so a 0 here can only mean the reply carried status 0. A failed request
        // returns its own code, such as ERROR_FAIL.
        return (result == ERROR_NONE) ? status.getData() : result;
    }

    /**
     * Template for one request. Subclasses override onRequest to append arguments and onResponse
     * to read the payload after the result int; both hooks do nothing by default. As an inner
     * class it reads the enclosing port's deviceName, packageName and mMCtl.
     */
    private abstract class RemoteInvoker {

        public final int invoke(int request) {

            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
                data.writeByteArray(StringUtil.getGBK(deviceName));
                onRequest(data);
                mMCtl.request(packageName, request, data, reply);
                // An empty reply is logged and gives ERROR_FAIL without calling onResponse, so
                // callers' buffers keep their initial values.
                if (reply.dataAvail() == 0) {
                    logger.error("# RemoteInvoker | reply data error!");
                    return ERROR_FAIL;
                }

                // The first int is taken as the result code. onResponse runs after it whatever
                // that code is, which is why read checks dataAvail before reading bytes.
                int retControl = reply.readInt();
                onResponse(reply);
                return retControl;
            } catch (RequestException e) {
                // A failed request is printed and mapped to ERROR_FAIL instead of being thrown to
                // callers.
                e.printStackTrace();
                return ERROR_FAIL;
            } finally {
                // Runs on every path, including the early returns, so both pooled parcels are
                // recycled.
                data.recycle();
                reply.recycle();
            }
        }

        protected void onRequest(Parcel data) {
        }

        protected void onResponse(Parcel reply) {
        }
    }
}
