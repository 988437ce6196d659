/*
 * Drives a serial barcode scanner through a UartDevice, with one cached instance per package and
 * device pair. startScan opens the port, sends a framed start command, expects an ACK byte and an
 * echo of the command, then closes the port and launches a thread that reopens it and polls for
 * frames. Decode frames are acknowledged, checked and reduced to barcode bytes; other frames are
 * passed on unchanged, and each result reaches the OnScanListener as a Parcel. stopScan joins that
 * thread before sending the stop command the same way, and isStarted, listenThread and
 * onScanListener are shared between the caller and the listening thread.
 */
package com.landicorp.android.eptapi.device;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.text.TextUtils;

import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.DeviceKeys;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.eptapi.utils.Precondition;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 串口扫码头类
 *
 * 主机发送的命令格式：STX（1 BYTE）+ 数据长度（2 BYTE，低字节在前）+ 数据（N BYTE）+ 校验和（2 BYTE）+ ETX（1 BYTE）
 * 从机收到命令后应答ACK（0x05）或NAK（0x15），随后按相同格式返回命令数据，主机再以ACK或NAK应答
 *
 * 开始扫码发送SW00001，结束扫码发送SW00000；
 * 扫码过程中由监听线程接收数据，收到解码数据帧时回复数据应答帧，并通过{@link OnScanListener}通知条码数据
 */
@SuppressLint("Recycle")
public class BRScanner {

    static final Logger logger = Logger.getLogger(BRScanner.class);

    private static final byte STX = 0x02;  // 数据的开始
    private static final byte ETX = 0x03;  // 数据的结束
    private static final byte ACK = 0x05;  // 确认
    private static final byte NAK = 0x15;  // 错误

    private static final String CMD_START_SCAN = "SW00001";   // 打开扫描引擎
    private static final String CMD_STOP_SCAN = "SW00000";    // 关闭扫描引擎
    // 解码数据应答帧
    private static final String ACK_DECODE_DATA = "04D00400FF28";

    /**
     * Timeouts passed to UartDevice; the two longer ones cover the start and stop handshakes, and
     * LISTEN_TIMEOUT is the short read used by the listening thread.
     */
    private static final int SEND_TIMEOUT = 5000;
    private static final int RECV_TIMEOUT = 5000;
    private static final int LISTEN_TIMEOUT = 100;

    static final String DEVICE_NAME = "/ttyACM0";

    /**
     * Cache keyed by DeviceKeys.createKey(packageName, deviceName) and guarded by synchronizing on
     * the map itself.
     */
    private static final Map<String, BRScanner> INSTANCES =
            new HashMap<String, BRScanner>(5);

    private UartDevice uartDevice;

    private Thread listenThread;
    private OnScanListener onScanListener;
    private String deviceName;
    /**
     * Set to true by startListen before the thread runs; cleared by the thread when it fails to
     * open the port or exits, and by stopScan.
     */
    private boolean isStarted;

    public static BRScanner getInstance() {
        return getInstance(DEVICE_NAME);
    }

    public static BRScanner getInstance(String deviceName) {
        return getInstance(MasterController.getInstance().getDefaultAppName(), deviceName);
    }

    /**
     * Repeated calls with the same package and device pair return the same object; empty names are
     * rejected before the key is built.
     */
    public static BRScanner getInstance(String packageName, String deviceName) {
        Precondition.checkNotEmpty(packageName);
        Precondition.checkNotEmpty(deviceName);
        String key = DeviceKeys.createKey(packageName, deviceName);
        synchronized (INSTANCES) {
            if (INSTANCES.containsKey(key)) {
                return INSTANCES.get(key);
            } else {
                BRScanner reader = new BRScanner(packageName, deviceName);
                INSTANCES.put(key, reader);
                return reader;
            }
        }
    }

    private BRScanner(String packageName, String deviceName) {
        this.deviceName = TextUtils.isEmpty(deviceName) ? DEVICE_NAME : deviceName;
        uartDevice = UartDevice.getInstance(packageName, this.deviceName);
        // Every new instance starts on the wired channel; initChannel can switch it afterwards.
        initChannel(Channel.WIRED);
    }

    public void initChannel(Channel channel) {
        uartDevice.init(channel);
    }

    /**
     * A scan already running is stopped first; every failed step closes the port and returns false
     * without storing the listener.
     */
    public boolean startScan(OnScanListener listener) {
        if (isStarted) {
            stopScan();
        }

        if (!openDevice()) {
            return false;
        }

        // 打开扫描引擎
        if (!sendRequest(BytesUtil.toBytes(CMD_START_SCAN))) {
            closeDevice();
            return false;
        }

        byte[] recvCmd = receiveReply();
        if (recvCmd == null || recvCmd.length == 0) {
            closeDevice();
            return false;
        }
        // The scanner confirms the command by returning a frame whose data is the same command
        // bytes.
        if (!Arrays.equals(recvCmd, BytesUtil.toBytes(CMD_START_SCAN))) {
            closeDevice();
            return false;
        }

        // 设备开启成功，关闭设备
        closeDevice();
        onScanListener = listener;
        // 启动监听线程
        startListen();

        return true;
    }

    /**
     * The thread is joined first so it has closed the port before the stop handshake reopens it;
     * isStarted is cleared even if the handshake then fails.
     */
    public boolean stopScan() {
        // 停止监听线程
        stopListen();
        onScanListener = null;
        isStarted = false;

        if (!openDevice()) {
            return false;
        }

        if (!sendRequest(BytesUtil.toBytes(CMD_STOP_SCAN))) {
            closeDevice();
            return false;
        }

        byte[] recvCmd = receiveReply();
        if (recvCmd == null || recvCmd.length == 0) {
            closeDevice();
            return false;
        }
        if (!Arrays.equals(recvCmd, BytesUtil.toBytes(CMD_STOP_SCAN))) {
            closeDevice();
            return false;
        }

        closeDevice();
        return true;
    }

    private boolean openDevice() {
        int ret = uartDevice.open(UartDevice.BaudRate.BPS_9600, UartDevice.Parity.NONE, UartDevice.DataBit.DBS_8);
        if (ret != 0) {
            logger.debug("/// openDevice | open | devName = " + this.deviceName + ", ret = " + ret);
            return false;
        }
        return true;
    }

    private boolean closeDevice() {
        int ret = uartDevice.close();
        logger.debug("/// closeDevice | close | ret = " + ret);
        return ret == 0;
    }

    private boolean isDataReceived() {
        return !uartDevice.isRxEmpty();
    }

    /**
     * Reads up to 1024 bytes and returns only the bytes read, or null when read returns zero or a
     * negative value.
     */
    private byte[] receiveData() {
        byte[] buffer = new byte[1024];
        int iRet = uartDevice.read(buffer, LISTEN_TIMEOUT);
        logger.debug("/// receiveData | iRet = " + iRet + ", buffer = " + BytesUtil.bytes2HexString(buffer));
        return iRet > 0 ? Arrays.copyOf(buffer, iRet) : null;
    }

    /**
     * Succeeds only when the whole frame is written and the single answer byte is ACK; NAK, a
     * short write or no answer all give false.
     */
    private boolean sendRequest(byte[] insData) {
        byte[] cmd = makeCommand(insData);
        logger.debug("/// sendRequest | cmd = " + BytesUtil.bytes2HexString(cmd));
        
        int iRet = uartDevice.write(cmd, SEND_TIMEOUT);
        logger.debug("/// sendRequest | write | iRet = " + iRet);
        if (iRet != cmd.length) {
            return false;
        }

        byte[] ack = new byte[10];
        iRet = uartDevice.read(ack, 0, 1, RECV_TIMEOUT);
        logger.debug("/// sendRequest | read | iRet = " + iRet);
        if (iRet != 1) {
            return false;
        }

        return ack[0] == ACK;
    }

    /**
     * Reads a reply frame in three reads: STX, a two-byte little-endian length, then length + 3
     * bytes holding the data, two checksum bytes and ETX. Every failure answers NAK and returns
     * null; success answers ACK and returns only the data bytes.
     */
    private byte[] receiveReply() {
        byte[] buffer = new byte[32];
        int iRet = uartDevice.read(buffer, 0, 1, RECV_TIMEOUT);
        if (iRet != 1) {
            logger.debug("/// receiveReply | read1 | iRet = " + iRet);
            sendReply(NAK);
            return null;
        }
        logger.debug("/// receiveReply | read1 | buffer = " + BytesUtil.bytes2HexString(buffer));

        // 判断是否是STX
        if (buffer[0] != STX) {
            sendReply(NAK);
            return null;
        }

        iRet = uartDevice.read(buffer, 1, 2, RECV_TIMEOUT);
        if (iRet != 2) {
            logger.debug("/// receiveReply | read2 | iRet = " + iRet);
            sendReply(NAK);
            return null;
        }
        logger.debug("/// receiveReply | read2 | buffer = " + BytesUtil.bytes2HexString(buffer));

        // For example length bytes 0x07 0x00 give dataLen 7, so the next read must return exactly
        // 10 bytes.
        int dataLen = (buffer[1] & 0xFF) | ((buffer[2] << 8) & 0xFF00);
        dataLen &= 0xFFFF;
        byte[] dataBuff = new byte[dataLen + 3];
        iRet = uartDevice.read(dataBuff, RECV_TIMEOUT);
        if (iRet != dataBuff.length) {
            logger.debug("/// receiveReply | read3 | iRet = " + iRet);
            sendReply(NAK);
            return null;
        }
        logger.debug("/// receiveReply | read | dataLen = " + dataLen +", dataBuff = " + BytesUtil.bytes2HexString(dataBuff));

        // The checksum arrives low byte first and is compared as a short against calcCheckSum over
        // the data bytes only.
        short recvSum = (short) (dataBuff[dataLen] & 0xFF);
        recvSum |= (dataBuff[dataLen + 1] << 8) & 0xFF00;
        short checkSum = calcCheckSum(Arrays.copyOf(dataBuff, dataLen));
        if (recvSum != checkSum) {
            logger.debug("/// receiveReply | checkSum | recvSum = " + recvSum + ", checkSum = " + checkSum);
            sendReply(NAK);
            return null;
        }

        if (dataBuff[dataBuff.length - 1] != ETX) {
            sendReply(NAK);
            return null;
        }

        sendReply(ACK);

        return Arrays.copyOf(dataBuff, dataLen);
    }

    /**
     * Only a result of -1 counts as failure; a short write still returns true.
     */
    private boolean sendReply(byte answer) {
        int iRet = uartDevice.write(new byte[] {answer}, SEND_TIMEOUT);
        logger.debug("/// sendReply | write | iRet = " + iRet);
        return iRet != -1;
    }

    private boolean sendDecodeReply() {
        int iRet = uartDevice.write(BytesUtil.hexString2Bytes(ACK_DECODE_DATA), SEND_TIMEOUT);
        logger.debug("/// sendDecodeReply | write | iRet = " + iRet);
        return iRet != -1;
    }

    /**
     * Builds STX, length low and high, data, checksum low and high, ETX; for "SW00001" the 7 data
     * bytes give a 13-byte command with length bytes 0x07 0x00.
     */
    private static byte[] makeCommand(byte[] insData) {
        int offset = 0;
        int dataLen = insData.length;
        byte[] cmd = new byte[6 + dataLen];

        cmd[offset++] = STX;
        cmd[offset++] = (byte) (dataLen & 0xFF);
        cmd[offset++] = (byte) (dataLen >> 8 & 0xFF);
        System.arraycopy(insData, 0, cmd, offset, dataLen);
        offset += dataLen;
        short checkSum = calcCheckSum(insData);
        cmd[offset++] = (byte) (checkSum & 0xFF);
        cmd[offset++] = (byte) (checkSum >> 8 & 0xFF);
        cmd[offset] = ETX;
        logger.debug("/// makeCommand | cmd = " + BytesUtil.bytes2HexString(cmd));
        return cmd;
    }

    /**
     * 判断是否为解码数据帧：
     * 至少11字节，第0字节为0xFF，第1字节为0xF4，第4字节为0xF4，第5~7字节为0x00，最后一字节为ETX
     */
    private static boolean isDecodeFrame(byte[] data) {
        // 条码的数据至少是11个字节
        if (data == null || data.length < 11) {
            return false;
        }

        return (data[0] == (byte) 0xFF && data[1] == (byte) 0xF4)
                && (data[4] == (byte) 0xF4 && data[5] == (byte) 0x00
                && data[6] == (byte) 0x00 && data[7] == (byte) 0x00)
                && (data[data.length - 1] == ETX);
    }

    /**
     * Returns the two's-complement negation of the sum. For a 3-byte code the loop runs 11 times,
     * adding 0xFF, 0xF4 and then data[0] through data[8].
     */
    static short calculateDecodeCheckSum(byte[] data) {
        // The code length is big-endian from data[0] and data[1]. The sum covers the whole packet
        // before the checksum, each byte taken as 0-255: the constants 0xFF and 0xF4 as its first
        // two terms, then data from index 0 through the header's 6 bytes and the code.
        int length = ((data[0] << 8) & 0xFF00) | (data[1] & 0xFF);

        short checkSum = 0;
        for (int i = 0, j = 0; i < length + 8; i++) {
            if (i == 0) {
                checkSum += 0xFF;
            } else if (i == 1) {
                checkSum += 0xF4;
            } else {
                checkSum += data[j++] & 0xFF;
            }
        }

        // For example a sum of 0x0100 gives 0xFF00, so the sum plus the checksum wraps to zero in
        // 16 bits.
        return (short) (~(checkSum) + 1); // 取反码 + 1
    }

    /**
     * The frame holds the code length big-endian at bytes 2 and 3, the code from byte 8, the
     * checksum low byte first in the two bytes before ETX, and ETX last. For a 14-byte frame with
     * length 3, 8 + 3 <= 11 passes: the code sits at bytes 8 to 10 and the checksum at bytes 11
     * and 12.
     */
    private byte[] parseDecodeData(byte[] data) {
        // 条码数据长度
        int length = ((data[2] << 8) & 0xFF00) | (data[3] & 0xFF);

        // A length that runs past the checksum, or a checksum that does not match, gives null.
        if (8 + length > data.length - 3) {
            return null;
        }
        // Starts at the length bytes, as calculateDecodeCheckSum expects; that method reads only
        // as far as the length says, so the trailing bytes in this copy are not summed.
        byte[] checkData = Arrays.copyOfRange(data, 2, data.length - 2);
        byte[] codeData = Arrays.copyOfRange(data, 8, 8 + length);
        short checkSum = (short) ((data[data.length - 3] & 0xFF) + (data[data.length - 2] << 8));
        if (checkSum != calculateDecodeCheckSum(checkData)) {
            return null;
        }

        return codeData;
    }

    /**
     * Adds each byte as a signed Java byte and wraps in 16 bits; "SW00001" sums to 0x019B, which
     * is sent as 0x9B then 0x01.
     */
    static short calcCheckSum(byte[] data) {
        short sum = 0;
        for (byte b : data) {
            sum += b;
        }
        return sum;
    }

    /**
     * Any previous thread is stopped before a new one is created, so at most one listening thread
     * is held in listenThread.
     */
    private void startListen() {
        stopListen();
        listenThread = new Thread(new Runnable() {
            @Override
            public void run() {
                logger.debug("----------- listenThread started --------------");
                if (!openDevice()) {
                    isStarted = false;
                    return;
                }

                logger.debug("----------- listenThread running --------------");
                // The loop polls isRxEmpty without sleeping and ends only when the thread is
                // interrupted.
                while (!Thread.currentThread().isInterrupted()) {
                    if (isDataReceived()) {
                        byte[] recvData = receiveData();
                        // Data was pending but the read returned nothing, so the listener receives
                        // ERROR_TIMEOUT with an empty array.
                        if (recvData == null) {
                            // 无数据通知
                            notifyResult(OnScanListener.ERROR_TIMEOUT, new byte[0]);
                            continue;
                        }
                        logger.debug("/// listenThread | recvData = " + BytesUtil.bytes2HexString(recvData));
                        // Frames that are not decode frames reach the listener unchanged, reported
                        // as ERROR_NONE.
                        if (!isDecodeFrame(recvData)) {
                            // 返回其它数据帧
                            notifyResult(OnScanListener.ERROR_NONE, recvData);
                            continue;
                        }

                        // 发送数据应答帧给扫码头
                        sendDecodeReply();

                        // 解析数据包得到条码数据
                        byte[] codeData = parseDecodeData(recvData);
                        // The decode acknowledgement is sent before parsing, so a frame that fails
                        // the length or checksum check is still acknowledged and then reported as
                        // ERROR_FAIL.
                        if (codeData == null) {
                            notifyResult(OnScanListener.ERROR_FAIL, new byte[0]);
                            continue;
                        }
                        logger.debug("/// listenThread | codeData = " + BytesUtil.bytes2HexString(codeData));
                        // 通知上层解码数据
                        notifyResult(OnScanListener.ERROR_NONE, codeData);
                    }
                }

                logger.debug("----------- listenThread exit!!! --------------");
                // The thread releases the port itself on exit; stopListen's join waits for this
                // before stopScan opens the port again.
                closeDevice();
                isStarted = false;
            }
        });
        // This is set before start, so the thread's own isStarted = false on an early failure
        // stays.
        isStarted = true;
        listenThread.start();
    }

    private void stopListen() {
        if (listenThread != null) {
            if (listenThread.isAlive()) {
                listenThread.interrupt();
                try {
                    // join blocks until the thread has closed the port. If the caller is
                    // interrupted during join, the reference is still cleared and the caller's
                    // interrupt is kept.
                    listenThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }

            listenThread = null;
        }
    }

    /**
     * The Parcel is rewound so onListened reads the error code and then the bytes in write order;
     * with no listener nothing is sent.
     */
    private void notifyResult(int error, byte[] result) {
        if (onScanListener != null) {
            Parcel data = Parcel.obtain();
            data.writeInt(error);
            data.writeByteArray(result);
            data.setDataPosition(0);
            onScanListener.notifyData(data);
        }
    }

    /**
     * onListened routes ERROR_NONE to onScanSuccess, including raw non-decode frames, and every
     * other code to onScanFail, where the bytes are dropped.
     */
    public abstract static class OnScanListener extends RemoteListener {

        public static final int ERROR_NONE = 0;
        public static final int ERROR_TIMEOUT = 1;
        public static final int ERROR_FAIL = 2;

        public OnScanListener() {

        }

        public OnScanListener(PausableHandler handler) {
            super(handler);
        }

        @Override
        public final int getEventId() {
            return 0;
        }

        @Override
        protected final void onListened(Parcel data) {
            int ret = data.readInt();
            byte[] code = data.createByteArray();

            if (ret == ERROR_NONE) {
                onScanSuccess(code);
            } else {
                onScanFail(ret);
            }
        }

        /**
         * 扫码成功
         */
        public abstract void onScanSuccess(byte[] code);

        /**
         * 扫码失败
         */
        public abstract void onScanFail(int error);
    }
}
