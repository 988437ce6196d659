package com.landicorp.android.eptapi.device;

import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.Precondition;

/**
 * Serial port access<br>
 * Get an instance of serial port by {@link SerialPort#SerialPort(String)}, open the serial
 * port by {@link SerialPort#open()} and then send commands or receive response.
 * After that, close the serial port if it is no longer used.
 * <br>
 * when you use listen mode of serial port, you can use:
 * {@link #clearInputBuffer}
 * {@link #isBufferEmpty}
 */
public class SerialPort {

    /**
     * These are codes passed to init, not baud rates, and they are not in rate order: BPS_19200 is
     * 7 while BPS_38400 is 10.
     */
    public static final int BPS_1200 = 1;
    public static final int BPS_2400 = 2;
    public static final int BPS_4800 = 3;
    public static final int BPS_9600 = 4;
    public static final int BPS_14400 = 5;
    public static final int BPS_28800 = 6;
    public static final int BPS_38400 = 10;
    public static final int BPS_19200 = 7;
    public static final int BPS_57600 = 8;
    public static final int BPS_115200 = 9;

    /**
     * no 'parity' check
     */
    public static final int PAR_NOPAR = 'N';
    /**
     * even 'parity' check
     */
    public static final int PAR_EVEN = 'E';
    /**
     * odd 'parity' check
     */
    public static final int PAR_ODD = 'O';

    public static final int DBS_7 = 7;

    public static final int DBS_8 = 8;


    static {
        // The native library must load when the class initializes, before any native method is
        // called.
        System.loadLibrary("eptand_jni");
    }

    /**
     * 执行操作成功
     */
    public static final int ERROR_NONE = 0;
    /**
     * 参数错误
     */
    public static final int ERROR_ERRPARAM = 0x8B;
    /**
     * 执行操作超时
     */
    public static final int ERROR_TIMEOUT = 0x8A;
    /**
     * 其他错误
     */
    public static final int ERROR_OTHER = 0x01;

    /**
     * 打开错误：设备没有消费权利
     */
    public static final int ERROR_DEVICE_DISABLE = 0x8D;

    private static final int INVALID_DEV_HANDLE = -1;
    private int devHandle = INVALID_DEV_HANDLE;
    private String devName;

    /**
     * the name of serial device
     *
     * @param devName name of serial device
     */
    public SerialPort(String devName) {
        Precondition.checkNotEmpty(devName);
        this.devName = devName;
    }

    /**
     * open a serial port with initialized parameters
     *
     * @return error code
     */
    public native int open();


    /**
     * @param bps      波特率
     * @param parity   校验位
     * @param dataBits 数据位
     *                 init serial device with some parameters
     * @return error code
     */
    public native int init(int bps, int parity, int dataBits);

    /**
     * @param data    串口读取的 data 数据
     * @param timeout unit as milliseconds（ms）<br>
     *                read input data once, data may contain some bytes, timeout
     *                〉0 poll mode, means the number of milliseconds the read operation with block
     *                =0 poll mode, once data is available, return the read data immediately
     *                <0 listen mode, it means it wait until data is coming
     *                <p>
     *                从串口接收数据
     * @return 成功返回读取的数据长度,失败返回<0,超时返回“超时错误”
     */
    public native int read(byte[] data, int timeout);

    /**
     * @param data    串口读取的 data 数据
     * @param offset  Buffer 中要写入的起始位置
     * @param len     要写入的数据的长度
     * @param timeout unit as milliseconds（ms）, must not be negative.
     *                <p>
     *                从串口接收数据
     * @return 实际接收到的字符数, 参数错误返回 {@link #ERROR_ERRPARAM}
     */
    public int read(byte[] data, int offset, int len, int timeout) {
        // Bad ranges return ERROR_ERRPARAM instead of throwing.
        if (!verifyParameter(data, offset, len, timeout)) {
            return ERROR_ERRPARAM;
        }
        // The native read fills a temporary copy of the range. Only the bytes actually read are
        // copied back: with offset 4, len 10 and a return of 6, only data[4] to data[9] change.
        byte[] buffer = BytesUtil.subBytes(data, offset, len);
        if (buffer != null && buffer.length != len) {
            throw new ArrayIndexOutOfBoundsException();
        }
        int ret = read(buffer, timeout);
        // A zero or negative result, or one above len such as ERROR_TIMEOUT, leaves the caller's
        // array untouched.
        if (ret > 0 && ret <= len && buffer != null) {
            System.arraycopy(buffer, 0, data, offset, ret);
        }
        return ret;
    }

    /**
     * @param toWrite data to be written
     * @param timeout unit as millisecond
     * @return the number of bytes acutal written
     * Obviously, It means you write data to serial port device.
     */
    public native int write(byte[] toWrite, int timeout);

    /**
     * @param toWrite 串口写入的 data 数据
     * @param offset  Buffer 中要写入的起始位置
     * @param len     要写入的数据的长度
     * @param timeout 超时毫秒数, 不能为负数
     *                发送命令
     * @return 实际写入的字符数, 参数错误返回 {@link #ERROR_ERRPARAM}
     */
    public int write(byte[] toWrite, int offset, int len, int timeout) {
        if (!verifyParameter(toWrite, offset, len, timeout)) {
            return ERROR_ERRPARAM;
        }
        // Only the selected range is copied and passed to the native write.
        byte[] buffer = BytesUtil.subBytes(toWrite, offset, len);
        if (buffer != null && buffer.length != len) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return write(buffer, timeout);
    }

    /**
     * Accepted input is a non-empty buffer, non-negative timeout, offset and length, an offset
     * inside the buffer, and offset + length no greater than its size. With a 16-byte buffer,
     * offset 10 and length 6 pass, while length 7 fails. Length 0 passes when the offset is valid.
     */
    private static boolean verifyParameter(byte[] buffer, int offset, int length, int timeout) {
        if (buffer == null || buffer.length == 0) {
            return false;
        }

        if (timeout < 0 || offset < 0 || length < 0) {
            return false;
        }
        if (offset >= buffer.length || offset + length > buffer.length) {
            return false;
        }
        return true;
    }


    /**
     * @return error code
     * close serial port
     */
    public native int close();


    /**
     * @return error code
     * clear input buffer of the serial port
     */
    public native int clearInputBuffer();

    /**
     * @param isWait whether to wait, this is useful for listen mode
     * @return is input buffer empty
     */
    public native boolean isBufferEmpty(boolean isWait);

    public native int writeMs(byte[] bytes, int timeoutMs);

    public native int readMs(int ms, BytesBuffer buffer, int timeoutMillis);
}
