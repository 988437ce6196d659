package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.eptapi.utils.Precondition;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * 二维码扫描设备
 */
public class Scanner {
    private static final Logger logger = Logger.getLogger(Scanner.class);

    /**
     * 执行操作成功
     */
    public static final int ERROR_NONE = 0;
    /**
     * 执行操作失败
     */
    public static final int ERROR_FAIL = 0x01;
    /**
     * 设备已经打开
     */
    public static final int ERROR_IS_ALEADY_OPEN = 0x89;
    /**
     * 设备不存在
     */
    public static final int ERROR_DEVICE_NOT_EXIST = 0x8D;
    private static final byte LF = '\n';
    private static final byte CR = '\r';
    private volatile boolean isScanning = false;
    private volatile boolean isOpen = false;
    private String packageName;
    private Thread listenThread;
    private UartDevice uartDevice;
    private OnScanListener onScanListener;
    /**
     * Each barcode is decoded, once all its bytes are in, with whatever decoder is set at that
     * moment; the default is UTF8.
     */
    private Decoder decoder = Decoder.UTF8;

    /**
     * 编码类型，设置方法:{@link Scanner#setDecoder(Scanner.Decoder)}
     */
    public enum Decoder {
        /**
         * ISO8859_1
         */
        ISO8859_1,
        /**
         * UTF8
         */
        UTF8,
        /**
         * GBK
         */
        GBK,
        /**
         * GB2312
         */
        GB2312;

        /**
         * decode bytes to string
         *
         * @param bytes to be decoded
         * @return String
         */
        public String fromBytes(byte[] bytes) {
            // Null or empty input gives an empty string, so no converter is called on it.
            if (bytes == null || bytes.length == 0)
                return "";
            // ISO8859_1 and any unmatched constant both fall through to BytesUtil.fromBytes.
            switch (this) {
                case ISO8859_1:
                default:
                    return BytesUtil.fromBytes(bytes);
                case UTF8:
                    return BytesUtil.fromUtf8(bytes);
                case GBK:
                    return BytesUtil.fromGBK(bytes);
                case GB2312:
                    return BytesUtil.fromGB2312(bytes);
            }
        }
    }

    /**
     * 扫描监听
     */
    public static abstract class OnScanListener extends RemoteListener {
        /**
         * 通讯错误
         */
        public static final int ERROR_COMMERR = 0x01;
        /**
         * 超时错误，在指定的时间内未完成
         */
        public static final int ERROR_TIMEOUT = 0x02;
        /**
         * 失败
         */
        public static final int ERROR_FAIL = 0x03;

        /**
         * 默认实现
         */
        public OnScanListener() {
            super();
        }

        /**
         * 使用自定义handler
         *
         * @param handler 自定义handler
         */
        public OnScanListener(PausableHandler handler) {
            super(handler);
        }

        /**
         * Event Id
         */
        @Override
        public final int getEventId() {
            return 0;
        }

        /**
         * On Listened callback
         */
        @Override
        protected final void onListened(Parcel reply) {
            // The parcel holds an int error code followed by a string, in the order notifyState
            // writes them; changing one side means changing the other.
            int errCode = reply.readInt();
            String barCode = reply.readString();
            // Only 0 counts as success; every other code goes to onScanFail unchanged.
            if (errCode == 0) {
                onScanSuccess(barCode);
            } else {
                onScanFail(errCode);
            }
        }

        /**
         * @param barcode recognized
         */
        public abstract void onScanSuccess(String barcode);

        /**
         * @param error once error occurred, {@link OnScanListener#ERROR_COMMERR} {@link OnScanListener#ERROR_FAIL} {@link OnScanListener#ERROR_TIMEOUT}
         */
        public abstract void onScanFail(int error);
    }

    /**
     * @param deviceName 设备名称
     *                   Construct a access instance for Scanner device
     */
    public Scanner(String deviceName) {
        this(MasterController.getInstance().getDefaultAppName(), deviceName);
    }

    /**
     * @param packageName the name of the process you created
     * @param deviceName  设备名称
     */
    public Scanner(String packageName, String deviceName) {
        Precondition.checkNotEmpty(packageName);
        Precondition.checkNotEmpty(deviceName);
        this.packageName = packageName;
        this.uartDevice = UartDevice.getInstance(packageName, deviceName);
        initChannel(Channel.WIRED);
    }

    public void initChannel(Channel channel) {
        uartDevice.init(channel);
    }

    /**
     * @param decoder 目前支持 UTF8(default)、GBK、GB2312 以及 ISO8859_1 模式
     *                <p>
     *                设置二维码内容编码格式，默认UTF8
     */
    public void setDecoder(Decoder decoder) {
        this.decoder = decoder;
    }

    /**
     * @param scanListener 监听器
     *                     callback all events in current scan task
     */
    public void setOnScanListener(OnScanListener scanListener) {
        if (scanListener == null) {
            // Passing null installs a no-op listener, so after this call the field is non-null.
            this.onScanListener = new OnScanListener() {
                @Override
                public void onScanSuccess(String barcode) {
                }

                @Override
                public void onScanFail(int error) {
                }

                @Override
                public void onCrash() {
                }
            };
        } else {
            this.onScanListener = scanListener;
        }
    }

    /**
     * @return 0 表示扫描模块打开成功,反则失败.
     * open scan device
     */
    public int open() {
        // A second open on an already open scanner reports success and does not reopen the UART.
        if (isOpen) {
            return ERROR_NONE;
        }
        // The scanner port is always opened at 9600 baud, no parity, 8 data bits.
        int result = uartDevice.open(UartDevice.BaudRate.BPS_9600, UartDevice.Parity.NONE, UartDevice.DataBit.DBS_8);
        if (result != ERROR_NONE) {
            return result;
        }
        // The flag is set only after a successful open, so a failed open can simply be retried.
        isOpen = true;
        return ERROR_NONE;
    }

    /**
     * 关闭扫描设备
     */
    public void close() {
        if (!isOpen) {
            return;
        }
        // The listen thread is interrupted and joined before the UART closes, so no read is still
        // running on the closed device.
        stopListen();
        uartDevice.close();
        isOpen = false;
        isScanning = false;
    }

    /**
     * 扫描条码
     */
    public void scan() {
        if (!isOpen) {
            // A scan on a closed device fails at once on the caller's thread rather than through
            // notifyState.
            if (onScanListener != null) {
                onScanListener.onScanFail(ERROR_FAIL);
            }
            return;
        }
        // While a listen thread is running, further scan calls are ignored, so at most one thread
        // reads the port.
        if (isScanning) {
            return;
        }
        // This joins and drops any earlier thread, such as one that ended after a read error,
        // before a new one starts.
        stopListen();
        isScanning = true;
        listenThread = new Thread(new Runnable() {
            @Override
            public void run() {
                logger.debug("-------------------listen thread started----------------");
                byte[] buffer = new byte[256];
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                // Bytes received before this scan are discarded, so they cannot join the first
                // barcode.
                uartDevice.clearRxBuffer();
                // The loop keeps running after a barcode is delivered, so one scan call can report
                // several barcodes until close interrupts it.
                while (!Thread.currentThread().isInterrupted()) {
                    Arrays.fill(buffer, (byte) 0x00);
                    int len = uartDevice.read(buffer, 200);
                    logger.debug("# readLen = " + len);
                    // 读取错误
                    if (len == -1) {
                        // On a read error, any partial text is reported with ERROR_FAIL. Clearing
                        // isScanning lets a later scan call start a new thread.
                        notifyState(ERROR_FAIL, decoder.fromBytes(result.toByteArray()));
                        isScanning = false;
                        break;
                    }
                    // 读取内容为空
                    if (len == 0) {
                        continue;
                    }
                    byte[] temp = Arrays.copyOf(buffer, len);
                    logger.debug("# received data = " + BytesUtil.bytes2HexString(temp));
                    // The trailing CR, LF or CRLF is stripped, so it never reaches the barcode
                    // text.
                    byte[] content = parseContent(temp);
                    result.write(content, 0, content.length);
                    // A barcode is complete only when a chunk ends in CR or LF; bytes from earlier
                    // chunks accumulate until then, so a character split between chunks decodes
                    // whole. A terminator with no bytes before it, such as the LF of a CR LF
                    // that came apart, reports nothing.
                    if (isEndOfCotent(temp) && result.size() > 0) {
                        String barcode = decoder.fromBytes(result.toByteArray());
                        logger.debug("# notifyData | result = " + barcode);
                        notifyState(ERROR_NONE, barcode);
                        // The buffer is emptied so the next barcode starts clean.
                        result.reset();
                    }
                }
                logger.debug("-------------------listen thread exit----------------");
            }
        });
        listenThread.start();
    }

    /**
     * 判断最后是否包含结束符
     */
    private boolean isEndOfCotent(byte[] buffer) {
        // An empty or null chunk never counts as the end of a barcode.
        if (buffer == null || buffer.length == 0)
            return false;
        int length = buffer.length;
        return (buffer[length - 1] == CR || buffer[length - 1] == LF);
    }

    /**
     * 去除结束符
     */
    private byte[] parseContent(byte[] buffer) {
        if (buffer == null || buffer.length == 0)
            return buffer;

        // At most one terminator is removed: a single CR or LF, or a CR LF pair. For
        // {'A','\r','\n'}, length 3 and cutLen 2 give {'A'}; for {'A','\n','\r'} only the final CR
        // goes, leaving {'A','\n'}.
        int cutLen = 0;
        int length = buffer.length;
        if (buffer[length - 1] == CR || buffer[length - 1] == LF) {
            cutLen++;
            if (length > 1 && buffer[length - 1] == LF && buffer[length - 2] == CR) {
                cutLen++;
            }
            return Arrays.copyOfRange(buffer, 0, length - cutLen);
        }
        return buffer;
    }

    /**
     * This blocks the caller until the listen thread has exited. If the join is interrupted, the
     * reference is still cleared and the caller's interrupt is kept.
     */
    private void stopListen() {
        if (listenThread != null) {
            logger.debug("-------------------stopListen----------------");
            if (listenThread.isAlive()) {
                listenThread.interrupt();
                try {
                    listenThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }
            listenThread = null;
        }
    }

    private void notifyState(int errorCode, String barcode) {
        if (null == onScanListener) {
            return;
        } else {
            Parcel reply = Parcel.obtain();
            reply.writeInt(errorCode);
            if (null != barcode) {
                reply.writeString(barcode);
            }
            // The parcel is rewound so onListened reads from the first field.
            reply.setDataPosition(0);
            onScanListener.notifyData(reply);
        }
    }
}
