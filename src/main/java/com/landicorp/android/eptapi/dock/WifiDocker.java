package com.landicorp.android.eptapi.dock;

import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.DeviceKeys;
import com.landicorp.android.eptapi.utils.Precondition;

import java.util.HashMap;
import java.util.Map;

/**
 * WIFI对接模块：底座的串口与有线网口
 * <p>
 * 同包名下得到的实例、串口和网口都是同一个
 */
public class WifiDocker extends Docker {

    /** Every map is read and written only under its own lock. */
    private static final Map<String, WifiDocker> DOCKERS = new HashMap<String, WifiDocker>();
    private static final Map<String, DockPort> SERIAL_PORTS = new HashMap<String, DockPort>();
    private static final Map<String, DockEthernet> ETHERNETS = new HashMap<String, DockEthernet>();

    public static WifiDocker getInstance() {
        return getInstance(MasterController.getInstance().getDefaultAppName());
    }

    public static WifiDocker getInstance(String packageName) {
        Precondition.checkNotEmpty(packageName);
        String key = DeviceKeys.createKey(packageName, DOCKER_WIFI);
        synchronized (DOCKERS) {
            WifiDocker docker = DOCKERS.get(key);
            if (docker == null) {
                docker = new WifiDocker(packageName);
                DOCKERS.put(key, docker);
            }
            return docker;
        }
    }

    private WifiDocker(String packageName) {
        super(packageName, DOCKER_WIFI);
    }

    /**
     * @param portName 底座串口名，如{@link #BASECOM0}
     */
    public DockPort getDockPort(String portName) {
        Precondition.checkNotEmpty(portName);
        String key = DeviceKeys.createKey(packageName, dockerName, portName);
        synchronized (SERIAL_PORTS) {
            DockPort port = SERIAL_PORTS.get(key);
            if (port == null) {
                port = new DockPort(packageName, dockerName, portName);
                SERIAL_PORTS.put(key, port);
            }
            return port;
        }
    }

    /**
     * @param portName 底座网口名，如{@link #ETH}
     */
    public DockEthernet getDockEthernet(String portName) {
        Precondition.checkNotEmpty(portName);
        String key = DeviceKeys.createKey(packageName, dockerName, portName);
        synchronized (ETHERNETS) {
            DockEthernet ethernet = ETHERNETS.get(key);
            if (ethernet == null) {
                ethernet = new DockEthernet(packageName, dockerName, portName);
                ETHERNETS.put(key, ethernet);
            }
            return ethernet;
        }
    }
}
