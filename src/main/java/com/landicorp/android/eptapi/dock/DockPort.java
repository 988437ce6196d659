/*
 * Drives a serial port on the dock through native JNI methods. open takes the BPS_, PAR_ and DBS_
 * codes, and reopening an open port closes it first so the new settings take effect. While closed,
 * the other operations return ERROR_FAIL, except isBufferEmpty, which reports true. Instances come
 * from the package-private constructor; BTDocker.getDockPort caches one per key. All public
 * operations are synchronized on the instance, which serializes the isOpen checks against open and
 * close.
 */
package com.landicorp.android.eptapi.dock;

import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.Precondition;

/**
 * 通过扩展板交互的串口通信接口
 * <p>
 * 该类定义了扩展板串口的操作接口。
 */
public class DockPort {
    static final Logger logger = Logger.getLogger (DockPort.class);


    static {
        // Loads the native library at class initialization so the native methods below can link.
        System.loadLibrary ("eptand_jni");
    }


    /**
     * 串口波特率－1200 bits/s
     */
    public static final int BPS_1200 = 1;
    /**
     * 串口波特率－2400 bits/s
     */
    public static final int BPS_2400 = 2;
    /**
     * 串口波特率－4800 bits/s
     */
    public static final int BPS_4800 = 3;
    /**
     * 串口波特率－9600 bits/s
     */
    public static final int BPS_9600 = 4;
    /**
     * 串口波特率－19200 bits/s
     */
    public static final int BPS_19200 = 7;
    /**
     * 串口波特率－57600 bits/s
     */
    public static final int BPS_57600 = 8;
    /**
     * 串口波特率－115200 bits/s
     */
    public static final int BPS_115200 = 9;
    /**
     * 串口波特率－38400 bits/s
     */
    public static final int BPS_38400 = 10;


    /**
     * 串口校验位－偶校验
     */
    public static final int PAR_EVEN = 'E';
    /**
     * 串口校验位－奇校验
     */
    public static final int PAR_ODD = 'O';
    /**
     * 串口校验位－无校验
     */
    public static final int PAR_NONE = 'N';


    /**
     * 串口数据位－7 bits
     */
    public static final int DBS_7 = 7;
    /**
     * 串口数据位－8 bits
     */
    public static final int DBS_8 = 8;


    /**
     * 功能执行成功
     */
    public static final int ERROR_NONE = 0;
    /**
     * 功能执行失败
     */
    public static final int ERROR_FAIL = 1;

    /**
     * 设备已被占用
     */
    public static final int ERROR_DEVICE_USED = 137;

    /**
     * 操作超时
     */
    public static final int ERROR_TIMEOUT = 138;

    /**
     * 参数错误
     */
    public static final int ERROR_PARAM = 139;

    /**
     * 设备不可用
     */
    public static final int ERROR_DEVICE_DISABLE = 141;
    /**
     * 扩展板服务不存在
     */
    public static final int ERROR_SERVER_NOT_EXIST = 165;
    /**
     * 状态错误
     */
    public static final int ERROR_STATUS_ERROR = 167;

    /**
     * 初始化失败
     */
    public static final int ERROR_INIT = 176;

    /**
     * 通信错误
     */
    public static final int ERROR_COMM = 177;

    private String packageName;
    private String dockerName;
    private String portName;
    private int devHandle;

    private boolean isOpen;

    DockPort(String packageName, String dockerName, String portName) {
        this.packageName = packageName;
        this.dockerName = dockerName;
        this.portName = portName;
    }

    /**
     * 打开设备，在进行其他操作之前必须先打开设备<br>
     *
     * @param bps 波特率，参照类开头处的关于波特率的常量定义。
     * @param par 校验方式，参照类开头处的关于校验方式的常量定义。
     * @param dbs 数据位，参照类开头处的关于数据位的常量定义。
     * @return 错误值，参照类开头处的关于错误值的常量定义。
     */
    public synchronized int open(int bps, int par, int dbs) {

        // An open port is closed before reopening so new bps/par/dbs take effect; close's result
        // is not checked before nativePortOpen runs.
        if (isOpen) {
            close ();
        }

        int ret = nativePortOpen (dockerName, portName, bps, par, dbs);

        // Only ERROR_NONE counts as open; a failed open leaves the port closed.
        isOpen = ret == ERROR_NONE;

        return ret;
    }

    /**
     * 关闭设备，需要释放资源
     *
     * @return 错误值，参照类开头处的关于错误值的常量定义。
     */
    public synchronized int close() {

        if (!isOpen) {
            return ERROR_NONE;
        }


        int ret = nativePortClose ();

        // A failed native close keeps isOpen true, so the port still counts as open and close can
        // be retried.
        isOpen = ret != ERROR_NONE;

        return ret;
    }

    /**
     * 更新设备配置
     *
     * @param bps 波特率，参照类开头处的关于波特率的常量定义。
     * @param par 校验方式，参照类开头处的关于校验方式的常量定义。
     * @param dbs 数据位，参照类开头处的关于数据位的常量定义。
     * @return 错误值，参照类开头处的关于错误值的常量定义。
     */
    public synchronized int updateConfig(int bps, int par, int dbs) {

        if (!isOpen) {
            return ERROR_FAIL;
        }

        // Changes line settings without a close/reopen cycle, and only while the port is open.
        return nativePortUpdateConfig (bps, par, dbs);
    }

    /**
     * 写数据到串口
     *
     * @param sendData  要写的数据
     * @param timeoutMs 超时时间
     * @return 写的字节数
     */
    public synchronized int write(byte[] sendData, int timeoutMs) {

        Precondition.checkNotNull (sendData);
        // A timeout of 0 is allowed; negatives are rejected before the port is touched.
        Precondition.checkArgument (timeoutMs >= 0, "timeout can't be negative!");

        if (!isOpen) {
            // ERROR_FAIL equals 1, the same number a one-byte write would return.
            return ERROR_FAIL;
        }

        return nativePortWrite (sendData, timeoutMs);
    }

    /**
     * 从串口读数据
     *
     * @param expectedLen   期望读取的数量
     * @param receiveBuffer 接收数据的缓冲区
     * @param timeoutMs     超时时间
     * @return 读取的字节数
     */
    public synchronized int read(int expectedLen, BytesBuffer receiveBuffer, int timeoutMs) {

        Precondition.checkNotNull (receiveBuffer);
        Precondition.checkArgument (expectedLen >= 0, "expectedLen can't be negative!");
        Precondition.checkArgument (timeoutMs >= 0, "timeout can't be negative!");


        if (!isOpen) {
            return ERROR_FAIL;
        }

        // expectedLen of 0 passes the checks; received bytes are delivered through receiveBuffer.
        return nativePortRead (expectedLen, receiveBuffer, timeoutMs);
    }

    /**
     * 内部输入缓冲区有未读的数据，这与{@link #read read}不一样，
     * {@link #read read}是从串口读数据
     *
     * @return 缓冲区有未读数据，返回 <code>false</code>；<br>
     * 缓冲区无未读数据，返回 <code>true</code>。
     */
    public synchronized boolean isBufferEmpty() {

        // A closed port is reported as empty rather than as an error.
        if (!isOpen) {
            return true;
        }

        IntegerBuffer baseStatusBuf = new IntegerBuffer ();

        int ret = nativePortIsBufferEmpty (baseStatusBuf);

        // Per the doc, a non-zero status means empty. Example: ret 0 with status 0 gives false
        // (data pending), and ret 138 gives true, so a failed query also reads as empty.
        return ret == ERROR_NONE ? baseStatusBuf.getData () != 0 : true;
    }

    /**
     * 清除内部输入缓冲区，这与{@link #read read}不一样，
     * {@link #read read}是从串口读数据
     *
     * @return 错误值，参照类开头处的关于错误值的常量定义。
     */
    public synchronized int clearBuffer() {

        if (!isOpen) {
            return ERROR_FAIL;
        }

        // Discards buffered input without reading it; while closed it returns ERROR_FAIL.
        return nativePortClearBuffer ();
    }

    private native int nativePortOpen(String dockerName, String portName, int bps, int par, int dbs);

    private native int nativePortClose();

    private native int nativePortUpdateConfig(int bps, int par, int dbs);

    private native int nativePortWrite(byte[] sendData, int timeoutMs);

    private native int nativePortRead(int expectedLen, BytesBuffer receiveBuffer, int timeout);

    private native int nativePortIsBufferEmpty(IntegerBuffer baseStatus);

    private native int nativePortClearBuffer();
}
