/*
 * Gives a shared serial-port handle per package and device name, routing each call through an
 * IOChannel that is either a wired serial port or a dock port reached over WIFI or BT. getInstance
 * caches one instance per key, and the constructor selects the wired channel, so a channel exists
 * from creation on. Callers may switch channels with init and must then call open with baud rate,
 * parity and data bits before reading or writing. read, write, isRxEmpty and clearRxBuffer pass
 * straight to whichever channel init last installed, after argument checks.
 */
package com.landicorp.android.eptapi.device;

import android.text.TextUtils;

import com.landicorp.android.eptapi.dock.BTDocker;
import com.landicorp.android.eptapi.dock.DockPort;
import com.landicorp.android.eptapi.dock.WifiDocker;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.DeviceKeys;
import com.landicorp.android.eptapi.utils.Precondition;

import java.util.HashMap;
import java.util.Map;

public class UartDevice {
    /**
     * Cache of instances keyed by DeviceKeys.createKey(packageName, deviceName), guarded by
     * synchronizing on the map itself, so every holder of one key shares one channel and sees its
     * init choice.
     */
    private static final Map<String, UartDevice> INSTANCES = new HashMap<String, UartDevice>();

    /**
     * 通信接口
     * <br/>
     * Communication Interface
     */
    public static final String DEVICE_NAME = "USB_CDC_ACM";
    /**
     * 波特率
     *
     */
    public enum BaudRate {
        /**
         * The number given to each constant is the code handed to the channel's open, not the
         * speed itself; codes do not follow speed order, e.g. BPS_38400 carries 10 while
         * BPS_115200 carries 9.
         */
        BPS_1200(1),
        BPS_2400(2),
        BPS_4800(3),
        BPS_9600(4),
        BPS_19200(7),
        BPS_57600(8),
        BPS_115200(9),
        BPS_38400(10);
        private int value;
        private BaudRate(int value) {
            this.value = value;
        }

    }

    /**
     * 奇偶校验
     *
     */
    public enum Parity {
        EVEN('E'),
        ODD('O'),
        NONE('N');
        /**
         * The char is widened to int when open passes it to IOChannel.open, so the channel
         * receives the character code of 'E', 'O' or 'N'.
         */
        private char value;
        private Parity(char value) {
            this.value = value;
        }
    }

    /**
     * 数据位长
     *
     */
    public enum DataBit {
        DBS_7(7),
        DBS_8(8);
        private int value;
        private DataBit(int value) {
            this.value = value;
        }
    }

    public static final int ERROR_NONE = 0;

    private String deviceName;
    private String packageName;
    private IOChannel ioChannel;

    /**
     * 使用默认应用包名获取实例。
     *
     */
    public static UartDevice getInstance(String deviceName) {
        return getInstance(MasterController.getInstance().getDefaultAppName(), deviceName);
    }

    /**
     * Looks up or creates the instance under the INSTANCES lock, so two threads asking for the
     * same package and device get the same object; both names are checked non-empty first.
     */
    public static UartDevice getInstance(String packageName, String deviceName) {
        Precondition.checkNotEmpty(packageName);
        Precondition.checkNotEmpty(deviceName);
        synchronized (INSTANCES) {
            String key = DeviceKeys.createKey(packageName, deviceName);
            if (INSTANCES.containsKey(key)) {
                return INSTANCES.get(key);
            } else {
                UartDevice instance = new UartDevice(packageName, deviceName);
                INSTANCES.put(key, instance);
                return instance;
            }
        }
    }

    private UartDevice(String packageName, String deviceName) {
        this.packageName = packageName;
        // Falls back to DEVICE_NAME when the given name is empty.
        this.deviceName = TextUtils.isEmpty(deviceName) ? DEVICE_NAME : deviceName;
        // Every new instance starts on the wired channel, so ioChannel is set before any other
        // method can run.
        init(Channel.WIRED);
    }

    /**
     * 通道初始化. 模块打开前调用
     *
     * @param ch 通道枚举值
     *           <p>初始化后需要open</p>
     */
    public void init(Channel ch) {
        Precondition.checkNotNull(ch);
        // BT and WIFI share the wireless path; WIRED and any other value build a wired serial
        // channel. The previous ioChannel is replaced, so the new one must be opened before use,
        // and the switch is seen by every caller holding this shared instance.
        switch (ch) {
            case BT:
            case WIFI:
                ioChannel = WirelessChannel.newChannel(ch, packageName, deviceName);
                break;
            case WIRED:
            default:
                ioChannel = WiredChannel.newChannel(deviceName);
                break;
        }
    }

    /**
     * 打开
     *
     * @param bps 波特率
     * @param par 校验位
     * @param dbs 数据位
     * @return 返回码
     */
    public int open(BaudRate bps, Parity par, DataBit dbs) {
        Precondition.checkNotNull(bps);
        Precondition.checkNotNull(par);
        Precondition.checkNotNull(dbs);
        // Passes the enum codes, not raw speeds or bit counts, to the active channel.
        return ioChannel.open(bps.value, par.value, dbs.value);
    }

    /**
     * 关闭
     *
     * @return 返回码
     */
    public int close() {
        return ioChannel.close();
    }

    /**
     * 读数据
     *
     * @param data    接收数据缓冲
     * @param timeout 超时毫秒
     * @return 返回码
     */
    public int read(byte[] data, int timeout) {
        Precondition.checkNotNull(data);
        Precondition.checkArgument(timeout >= 0);
        return ioChannel.read(data, timeout);
    }

    /**
     * 读数据
     *
     * @param data    接受数据缓冲
     * @param offset  数据在缓冲中的偏移
     * @param len     要读取的数据长度
     * @param timeout 超时毫秒
     * @return 实读长度
     */
    public int read(byte[] data, int offset, int len, int timeout) {
        Precondition.checkNotNull(data);
        // Only signs are checked here; offset + len must also fit inside data, since the wireless
        // channel copies at offset with System.arraycopy, which throws IndexOutOfBoundsException
        // when the copied bytes would run past the end.
        Precondition.checkArgument(offset >= 0 && len >= 0);
        Precondition.checkArgument(timeout >= 0);
        return ioChannel.read(data, offset, len, timeout);

    }

    /**
     * 写数据
     *
     * @param data    数据缓冲
     * @param timeout 超时毫秒数
     * @return 实写长度
     */
    public int write(byte[] data, int timeout) {
        Precondition.checkNotNull(data);
        Precondition.checkArgument(timeout >= 0);
        return ioChannel.write(data, timeout);
    }

    /**
     * 缓冲是否空
     *
     * @return <code>true表示空</code>
     */
    public boolean isRxEmpty() {
        return ioChannel.isRxEmpty();
    }

    /**
     * 清空输入缓冲
     *
     * @return <code>true表示成功</code>
     */
    public boolean clearRxBuffer() {
        return ioChannel.clearRxBuffer();
    }

    /**
     * 接口定义
     */
    private interface IOChannel {
        int open(int bps, int par, int dbs);

        int close();

        int read(byte[] data, int timeout);

        int read(byte[] data, int offset, int len, int timeout);

        int write(byte[] data, int timeout);

        boolean isRxEmpty();

        boolean clearRxBuffer();
    }

    /**
     * 直连通道
     */
    private static class WiredChannel implements IOChannel {
        private SerialPort serialPort;

        static WiredChannel newChannel(String deviceName) {
            return new WiredChannel(deviceName);
        }

        private WiredChannel(String deviceName) {
            serialPort = new SerialPort(deviceName);
        }

        @Override
        public int open(int bps, int par, int dbs) {
            // The port must open before its line settings can be applied; a nonzero open code is
            // returned as is and init is skipped.
            int ret = serialPort.open();
            if (ret != ERROR_NONE) {
                return ret;
            }
            return serialPort.init(bps, par, dbs);
        }

        @Override
        public int close() {
            return serialPort.close();
        }

        @Override
        public int read(byte[] data, int timeout) {
            return serialPort.read(data, timeout);
        }

        @Override
        public int read(byte[] data, int offset, int len, int timeout) {
            return serialPort.read(data, offset, len, timeout);
        }

        @Override
        public int write(byte[] data, int timeout) {
            return serialPort.write(data, timeout);
        }

        @Override
        public boolean isRxEmpty() {
            return serialPort.isBufferEmpty(true);
        }

        @Override
        public boolean clearRxBuffer() {
            // Maps the port's numeric result to a boolean: only 0 counts as success.
            return (serialPort.clearInputBuffer() == 0);
        }

    }

    /**
     * 无线通道（ WIFI / BT ）
     */
    private static class WirelessChannel implements IOChannel {
        private DockPort dockPort;

        /**
         * WIFI gets its dock port from WifiDocker, any other channel value from BTDocker; init
         * only sends BT or WIFI here.
         */
        static WirelessChannel newChannel(Channel ch, String packageName, String deviceName) {
            DockPort parent;
            if (ch == Channel.WIFI) {
                parent = WifiDocker.getInstance(packageName).getDockPort(deviceName);
            } else {
                parent = BTDocker.getInstance(packageName).getDockPort(deviceName);
            }
            return new WirelessChannel(parent);
        }

        private WirelessChannel(DockPort dockPort) {
            this.dockPort = dockPort;
        }

        @Override
        public int open(int bps, int par, int dbs) {
            return dockPort.open(bps, par, dbs);
        }

        @Override
        public int close() {
            return dockPort.close();
        }

        @Override
        public int read(byte[] buf, int timeout) {
            if (buf == null) {
                return -1;
            }
            // Asks the dock for as many bytes as buf can hold; a failure from the dock becomes -1
            // rather than its own code, and a reply with no data counts as a zero-length read.
            final int len = buf.length;
            BytesBuffer data = new BytesBuffer();
            int ret = dockPort.read(len, data, timeout);
            if (ret != 0) {
                return -1;
            }
            if (data.getData() == null) {
                return 0;
            }
            // Copies at most buf.length bytes to the start of buf: a dock reply of 5 bytes into a
            // 16-byte buf copies 5 and returns 5.
            final int dlen = Math.min(data.getData().length, buf.length);
            System.arraycopy(data.getData(), 0, buf, 0, dlen);
            return dlen;
        }

        @Override
        public int read(byte[] buf, int offset, int len, int timeout) {
            if (buf == null) {
                return -1;
            }
            BytesBuffer data = new BytesBuffer();
            int ret = dockPort.read(len, data, timeout);
            if (ret != 0) {
                return -1;
            }
            if (data.getData() == null) {
                return 0;
            }
            // Bounded by len rather than buf.length and written starting at offset: len 4 with a
            // 10-byte reply copies 4 bytes to buf[offset] through buf[offset + 3] and returns 4.
            final int dlen = Math.min(data.getData().length, len);
            System.arraycopy(data.getData(), 0, buf, offset, dlen);
            return dlen;
        }

        @Override
        public int write(byte[] data, int timeout) {
            int ret = dockPort.write(data, timeout);
            // The dock reports only a status, so success is returned as the full data length and
            // any failure as -1.
            if (ret == 0) {
                return data.length;
            } else {
                return -1;
            }
        }

        @Override
        public boolean isRxEmpty() {
            return dockPort.isBufferEmpty();
        }

        @Override
        public boolean clearRxBuffer() {
            // Only a 0 result from clearBuffer counts as cleared.
            return (dockPort.clearBuffer() == 0);
        }

    }

}
