/*
 * Drives a docked wired-Ethernet device through native JNI methods. open must succeed first. Until
 * then, calls that return a code give ERROR_FAIL, and calls that take a listener send ERROR_FAIL
 * to onError right away. Each listener's onEvent turns a return code and raw bytes into a result,
 * then posts onSuccess or onError to the main looper. Query joins item names with '|' for
 * nativeEthGetConfig. Every public operation is synchronized on the instance, so open and close
 * state changes are serialized against the calls that check isOpen.
 */
package com.landicorp.android.eptapi.dock;

import android.os.Handler;
import android.os.Looper;

import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.Precondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 有线通讯接口，通过扩展板
 * <p>
 * 该类定义了扩展板有线部分的操作接口。
 */
public class DockEthernet {
    static final Logger logger = Logger.getLogger (DockEthernet.class);



    static {
        // Loaded when the class initializes; without it the native methods below throw
        // UnsatisfiedLinkError.
        System.loadLibrary ("eptand_jni");
    }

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
    public static final int ERROR_UNSUPPORTED_FUNC = 37;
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
     * 通讯错误
     */
    public static final int ERROR_COMM = 193;
    /**
     * 重连超时
     */
    public static final int ERROR_RECONNECT_TIMEOUT = 194;

    /**
     * 驱动程序不支持该功能项
     */
    public static final int ERROR_DRIVER_UNSUPPORTED = 254;
    /**
     * 机型不支持该功能项
     */
    public static final int ERROR_MC_UNSUPPORTED = 65535;

    /**
     * 连接模式，[1] 静态, [2] DHCP
     */
    public static final String CONFIG_WAN0_MODE = "WAN0_MODE";
    /**
     * 本地IP地址，CONFIG_WAN0_MODE为1时可配置
     */
    public static final String CONFIG_WAN0_IP = "WAN0_IP";
    /**
     * 连接网关地址，CONFIG_WAN0_MODE为1时可配置
     */
    public static final String CONFIG_WAN0_GATEWAY = "WAN0_GATEWAY";
    /**
     * 子网掩码，CONFIG_WAN0_MODE为1时可配置
     */
    public static final String CONFIG_WAN0_NETMASK = "WAN0_NETMASK";
    /**
     * 首选DNS服务器地址，CONFIG_WAN0_MODE为1时可配置
     */
    public static final String CONFIG_WAN0_DNS1 = "WAN0_DNS1";
    /**
     * 备用DNS服务器地址，CONFIG_WAN0_MODE为1时可配置
     */
    public static final String CONFIG_WAN0_DNS2 = "WAN0_DNS2";
    /**
     * 备用DNS服务器地址，CONFIG_WAN0_MODE为1时可配置
     */
    public static final String CONFIG_WAN0_DNS3 = "WAN0_DNS3";
    /**
     * MAC地址
     */
    public static final String CONFIG_WAN0_MAC = "WAN0_MAC";
    /**
     * 内部IP
     */
    public static final String CONFIG_WAN0_INNERIP = "INNER_IP";

    private String packageName;
    private String dockerName;
    private String portName;
    private int devHandle;

    /**
     * Set only by open and close; every other operation checks it before reaching native code.
     */
    private boolean isOpen;

    DockEthernet(String packageName, String dockerName, String portName) {
        this.packageName = packageName;
        this.dockerName = dockerName;
        this.portName = portName;
    }

    /**
     * 打开设备，在进行其他操作之前必须先打开设备<br>
     *
     * @return 错误值，参照类开头处的关于错误值的常量定义。
     */
    public synchronized int open() {

        // Repeat opens are no-ops returning ERROR_NONE, unlike DockPort.open, which closes and
        // reopens.
        if (isOpen) {
            return ERROR_NONE;
        }

        int ret = nativeEthOpen (dockerName, portName);
        // Only ERROR_NONE marks the device open; any other code leaves it closed, so the next open
        // tries again.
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

        int ret = nativeEthClose ();

        // If nativeEthClose fails, isOpen stays true, so a later close retries and the other calls
        // still treat the device as open.
        isOpen = ret != ERROR_NONE;

        return ret;
    }

    /**
     * 设置网络信息
     *
     * @param info     网络信息
     * @param callback 异步回调
     */
    public synchronized void setEthernetInfo(EthernetInfo info, SetEthernetInfoListener callback) {
        Precondition.checkNotNull (info);
        Precondition.checkNotNull (callback);

        // This early error is delivered synchronously on the caller's thread, whereas results
        // through onEvent arrive later on the main thread.
        if (!isOpen) {
            callback.onError (ERROR_FAIL);
            return;
        }

        // The native return value is not passed back; the caller learns the outcome only through
        // callback.
        nativeEthSetNetworkInfo (info.toBinary (), callback);
    }

    /**
     * 获取网络信息
     *
     * @param callback 异步回调
     */
    public synchronized void getEthernetInfo(GetEthernetInfoListener callback) {
        Precondition.checkNotNull (callback);

        if (!isOpen) {
            callback.onError (ERROR_FAIL);
            return;
        }

        nativeEthGetNetworkInfo (callback);
    }

    /**
     * 设置网络配置
     *
     * @param configKey   可配置项，参照 CONFIG_WAN0_XXX
     * @param configValue 配置值
     * @return 执行结果，参照类开头处的关于错误值的常量定义。
     */
    public synchronized int setConfig(String configKey, String configValue) {
        Precondition.checkNotNull (configKey);
        Precondition.checkNotNull (configValue);

        if (!isOpen) {
            return ERROR_FAIL;
        }

        // Per the applyConfig doc, values set here are applied by a later applyConfig call.
        return nativeEthSetConfig (configKey, configValue);
    }

    /**
     * 获取网络配置
     *
     * @param query    查询项
     * @param callback 异步回调
     * @return 执行结果，参照类开头处的关于错误值的常量定义。
     */
    public synchronized int getConfig(Query query, GetEthernetConfigListener callback) {
        Precondition.checkNotNull (query);
        Precondition.checkNotNull (callback);

        if (!isOpen) {
            return ERROR_FAIL;
        }

        // For example, Query.create(CONFIG_WAN0_IP, CONFIG_WAN0_MAC) is sent as
        // "WAN0_IP|WAN0_MAC".
        return nativeEthGetConfig (query.toString (), callback);
    }

    /**
     * 应用之前通过setConfig设置的网络配置
     *
     * @param callback 异步回调
     * @return 执行结果，参照类开头处的关于错误值的常量定义。
     */
    public synchronized int applyConfig(ApplyEthernetConfigListener callback) {
        Precondition.checkNotNull (callback);

        if (!isOpen) {
            return ERROR_FAIL;
        }

        return nativeEthApplyConfig (callback);
    }

    /**
     * 获取网络信息的异步回调
     */
    public abstract static class GetEthernetInfoListener {
        /**
         * 异步成功回调
         *
         * @param ethernetInfo 网络信息
         */
        public abstract void onSuccess(EthernetInfo ethernetInfo);

        /**
         * 异步失败回调
         *
         * @param error 错误值，参照类开头处的关于错误值的常量定义。
         */
        public abstract void onError(int error);
        
        /**
         * Bound to the main looper when the listener is constructed, so callbacks run on the main
         * thread whichever thread creates the listener.
         */
        private Handler uiHandler = new Handler(Looper.getMainLooper());
        
        /**
         * Decoding happens on the thread that calls onEvent; only the onSuccess/onError dispatch
         * is posted.
         */
        protected final void onEvent(final int retCode, byte[] data)
        {
        	final EthernetInfo ethInfo = new EthernetInfo();

            // Bytes are parsed only on success with data present; success with null data still
            // yields onSuccess with a freshly constructed EthernetInfo.
            if (retCode == ERROR_NONE && data != null) {
                ethInfo.fromBinary(data);
            }
            
            // retCode and ethInfo are final so the Runnable can capture them.
            uiHandler.post(new Runnable() {
				
				@Override
				public void run() {
					if(retCode == DockEthernet.ERROR_NONE)
					{
						onSuccess(ethInfo);	
					}
					else
					{
						onError(retCode);
					}
				}
			});
        }
    }

    /**
     * 设置网络信息的异步回调
     */
    public abstract static class SetEthernetInfoListener {
        /**
         * 异步成功回调
         */
        public abstract void onSuccess();

        /**
         * 异步失败回调
         *
         * @param error 错误值，参照类开头处的关于错误值的常量定义。
         */
        public abstract void onError(int error);
        
        /**
         * The same main-looper dispatch as GetEthernetInfoListener, with no payload to decode.
         */
        private Handler uiHandler = new Handler(Looper.getMainLooper());
        
        protected final void onEvent(final int retCode)
        {
            uiHandler.post(new Runnable() {
				
				@Override
				public void run() {
					if(retCode == DockEthernet.ERROR_NONE)
					{
						onSuccess();	
					}
					else
					{
						onError(retCode);
					}
				}
			});
        }
    }

    /**
     * 应用网络配置的异步回调
     */
    public abstract static class ApplyEthernetConfigListener {
        /**
         * 异步成功回调
         */
        public abstract void onSuccess();

        /**
         * 异步失败回调
         *
         * @param error 错误值，参照类开头处的关于错误值的常量定义。
         */
        public abstract void onError(int error);
        
        /**
         * The same main-looper dispatch pattern, with only a return code.
         */
        private Handler uiHandler = new Handler(Looper.getMainLooper());
        
        protected final void onEvent(final int retCode)
        {		
            uiHandler.post(new Runnable() {
				
				@Override
				public void run() {
					if(retCode == DockEthernet.ERROR_NONE)
					{
						onSuccess();	
					}
					else
					{
						onError(retCode);
					}
				}
			});
        }
    }

    /**
     * 获取网络配置的异步回调
     */
    public abstract static class GetEthernetConfigListener {
        /**
         * 异步成功回调
         *
         * @param objMap 多项查询结果
         */
        public abstract void onSuccess(Map<String, String> objMap);

        /**
         * 异步失败回调
         *
         * @param error 错误值，参照类开头处的关于错误值的常量定义。
         */
        public abstract void onError(int error);
        
        private Handler uiHandler = new Handler(Looper.getMainLooper());
        
        protected final void onEvent(final int retCode, byte[] configData)
        {
            // On success with null or malformed data, onSuccess still fires, with an empty or
            // partial map.
            final Map<String, String> configs = new HashMap<String, String>();

            if (retCode == ERROR_NONE && configData != null) {
                parseConfigs(configData, configs);
            }
            
            uiHandler.post(new Runnable() {
				
				@Override
				public void run() {
					if(retCode == DockEthernet.ERROR_NONE)
					{
						onSuccess(configs);	
					}
					else
					{
						onError(retCode);
					}
				}
			});
        }

        // Layout: 4-byte BCD item count, then per item a 2-byte BCD key length, key,
        // 2-byte BCD value length, value.
        private void parseConfigs(byte[] configData, Map<String, String> objMap) {

            // Null input leaves objMap untouched; parsing never throws on short data and stops at
            // the first field that doesn't fit.
            if (configData == null || objMap == null) {
                return;
            }

            int restLen = configData.length;

            // With fewer than 4 bytes there is no item count, so the map stays empty.
            if (restLen < 4) {
                return;
            }

            int itemCnt = BytesUtil.bcd2Int(Arrays.copyOfRange(configData, 0, 4));


            int pos = 4;

            // Stops after itemCnt items or at the end of the data, whichever comes first; a count
            // larger than the items present simply ends at the data's end.
            for (int i = 0; i < itemCnt && pos < configData.length; i++) {

                // Arrays.copyOfRange pads with zeros when the range runs past the end, so without
                // this check a truncated length field would be read as padded bytes.
                if (configData.length - pos < 2) {
                    break;
                }

                int keyLen = BytesUtil.bcd2Int(Arrays.copyOfRange(configData, pos, pos + 2));

                pos += 2;

                // An oversized length ends parsing, and pairs already stored are kept. Example: 12
                // bytes holding a count, key length 2, a 2-byte key, value length 2 and a 2-byte
                // value move pos 4→6→8→10→12 and store one pair.
                if (keyLen < 0 || keyLen > configData.length - pos) {
                    break;
                }

                byte[] key = Arrays.copyOfRange(configData, pos, pos + keyLen);

                pos += keyLen;

                if (configData.length - pos < 2) {
                    break;
                }

                int valLen = BytesUtil.bcd2Int(Arrays.copyOfRange(configData, pos, pos + 2));

                pos += 2;

                if (valLen < 0 || valLen > configData.length - pos) {
                    break;
                }


                byte[] val = Arrays.copyOfRange(configData, pos, pos + valLen);


                pos += valLen;

                // A repeated key overwrites the earlier value, because HashMap.put keeps the last
                // one.
                objMap.put(BytesUtil.fromBytes(key), BytesUtil.fromBytes(val));

            }

        }
    }

    /**
     * 网络配置查询项封装类
     */
    public static class Query {
        /**
         * Hidden so that Query is only built through create.
         */
        private Query() {}

        /**
         * 创建查询对象
         *
         * @param queryItems 查询的配置项，CONFIG_WAN0_XXX
         */
        public static Query create(String... queryItems) {
            return new Query(queryItems);
        }

        /**
         * 创建查询对象
         */
        public static Query create() {
            // An empty query's toString is "", so the native side receives an empty item list.
            return new Query();
        }

        /**
         * Items are added in order without validation or de-duplication.
         */
        private Query(String... queryItems) {

            for (String item : queryItems) {
                this.queryItems.add(item);
            }
        }

        /**
         * 合并另一个需要查询的项
         *
         * @return 合并后的查询集合
         */
        public Query join(String queryItem) {
            // Mutates this query and returns it, so calls chain:
            // Query.create(CONFIG_WAN0_IP).join(CONFIG_WAN0_MAC).
            queryItems.add(queryItem);
            return this;
        }


        @Override
        public String toString() {

            StringBuilder sb = new StringBuilder();

            for(String item : queryItems)
            {
                sb.append(item);
                sb.append('|');
            }

            // Drops the trailing '|' added after the last item; with no items there is nothing to
            // drop.
            if(sb.length() > 0)
            {
                sb.deleteCharAt(sb.length()-1);
            }
            return sb.toString();
        }

        /**
         * Field initializers run before the constructor body, so the list exists even though it is
         * declared after the constructors that fill it.
         */
        private List<String> queryItems = new ArrayList<String>();
    }

    private native int nativeEthOpen(String dockerName, String portName);

    private native int nativeEthClose();

    private native int nativeEthSetNetworkInfo(byte[] ethernetInfoData, SetEthernetInfoListener callback);

    private native int nativeEthGetNetworkInfo(GetEthernetInfoListener callback);

    private native int nativeEthSetConfig(String configKey, String configValue);

    private native int nativeEthGetConfig(String query, GetEthernetConfigListener callback);

    private native int nativeEthApplyConfig(ApplyEthernetConfigListener callback);

}
