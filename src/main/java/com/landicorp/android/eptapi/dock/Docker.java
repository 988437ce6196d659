/*
 * Base class for dock modules. It holds the package and docker names that subclasses use as
 * identity and key material. It defines shared error codes, channel status codes from 0xA0 to
 * 0xA4, public channel names and package-private docker names and action codes. Status is queried
 * through a static native call that takes only the docker name.
 */
package com.landicorp.android.eptapi.dock;

import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.Precondition;

/**
 * 扩展板功能模块基类
 * <p>
 * 各个模块的功能依赖于扩展板（扩展主板或通信棒等）的，均以该类为基类扩展出各自的功能。
 */
public abstract class Docker {
    private static final Logger logger = Logger.getLogger(Docker.class);

    static
    {
        // Loads the JNI library at class initialization so nativeDockerGetStatus can link.
        System.loadLibrary("eptand_jni");
    }

    // Error result definition
    /**
     * 功能执行成功
     */
    public static final int ERROR_NONE = 0;
    /**
     * 功能执行失败
     */
    public static final int ERROR_FAIL = 1;

    /**
     * 功能当前版本不支持
     */
    public static final int ERROR_UNSUPPORTED_VERSION = 37;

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
     * 通信错误
     */
    public static final int ERROR_COMM_ERROR = 166;

    /**
     * 状态错误
     */
    public static final int ERROR_STATUS_ERROR = 167;

    /**
     * 重连超时
     */
    public static final int ERROR_RECONNECT_TIMEOUT = 168;

    /**
     * 获取底座状态其它原因
     */
    public static final int STATUS_OTHER = 0xA0;
    /**
     * 底座未打开
     */
    public static final int STATUS_CHANNEL_NOT_OPENED = 0xA1;
    /**
     * 信道未链接
     */
    public static final int STATUS_UNPAIRED = 0xA2;
    /**
     * 信道已链接(用于蓝牙)
     */
    public static final int STATUS_PAIRED = 0xA3;
    /**
     * 信道已链接(用于USB与串口)
     */
    public static final int STATUS_CHANNEL_CONNECTED = 0xA4;

    // The docker names

    /**
     * 串口0，一般指主板串口0扩展板
     */
    public static final String BASECOM0 = "BASECOM0";
    /**
     * USB串口1，打印模块或NFC模块
     */
    public static final String BASEUSBCOM1 = "BASEUSBCOM1";
    /**
     * USB串口2，打印模块或NFC模块
     */
    public static final String BASEUSBCOM2 = "BASEUSBCOM2";
    /**
     * USB设备，打印模块
     */
    public static final String BASEUSBD = "BASEUSBD";
    /**
     * 有线，ETH
     */
    public static final String ETH = "ETH";

    /**
     * Package-private docker names passed to the constructor as dockerName; for example, BTDocker
     * passes DOCKER_BT.
     */
    static final String DOCKER_WIFI = "WIFI";
    static final String DOCKER_BT = "BT";


    private static final int DOCKER_GET_ALL_DOCKER_INFOS = 0x01;
    private static final int DOCKER_GET_DOCKER_STATUS = 0x02;

    /**
     * Action codes are grouped by offset: VSP codes run from 0x0100 (OPEN=256) to
     * UPDATE_CONFIG=262.
     */
    private static final int DOCKER_VSP_OFFSET = 0x0100;

    static final int DOCKER_VSP_OPEN = DOCKER_VSP_OFFSET;
    static final int DOCKER_VSP_CLOSE = DOCKER_VSP_OFFSET + 1;
    static final int DOCKER_VSP_WRITE = DOCKER_VSP_OFFSET + 2;
    static final int DOCKER_VSP_READ = DOCKER_VSP_OFFSET + 3;
    static final int DOCKER_VSP_IS_BUFFER_EMPTY = DOCKER_VSP_OFFSET + 4;
    static final int DOCKER_VSP_CLEAR_BUFFER = DOCKER_VSP_OFFSET + 5;
    static final int DOCKER_VSP_UPDATE_CONFIG = DOCKER_VSP_OFFSET + 6;

    /**
     * ETH codes start at 0x0200: OPEN=512 and CLOSE=513, then SET_NETWORK_INFO=516 through
     * APPLY_CONFIG=520; offsets +2 and +3 are not defined here.
     */
    private static final int DOCKER_ETH_OFFSET = 0x0200;

    static final int DOCKER_ETH_OPEN = DOCKER_ETH_OFFSET;
    static final int DOCKER_ETH_CLOSE = DOCKER_ETH_OFFSET + 1;
    static final int DOCKER_ETH_SET_NETWORK_INFO = DOCKER_ETH_OFFSET + 4;
    static final int DOCKER_ETH_GET_NETWORK_INFO = DOCKER_ETH_OFFSET + 5;
    static final int DOCKER_ETH_GET_CONFIG = DOCKER_ETH_OFFSET + 6;
    static final int DOCKER_ETH_SET_CONFIG = DOCKER_ETH_OFFSET + 7;
    static final int DOCKER_ETH_APPLY_CONFIG = DOCKER_ETH_OFFSET + 8;

    /**
     * Protected so subclasses can read them; BTDocker.getDockPort builds its cache keys from both.
     */
    protected String packageName;
    protected String dockerName;

    /**
     * Package-private, so only classes in this package can subclass Docker.
     */
    Docker(String packageName, String dockerName) {

        this.packageName = packageName;
        this.dockerName = dockerName;
    }

    /**
     * 获取对接模块状态
     *
     * @param status 对接模块状态，参照类开头处的关于状态（STATUS_XXX）的常量定义
     * @return 执行结果，参照类开头处的关于错误值的常量定义
     */
    public int getDockStatus(IntegerBuffer status) {

        Precondition.checkNotNull (status);

        // Only dockerName is sent, so every package sharing a docker name queries the same
        // channel; the status is written into the caller's buffer.
        return nativeDockerGetStatus (dockerName, status);
    }


    private static native int nativeDockerGetStatus(String dockerName, IntegerBuffer status);
}
