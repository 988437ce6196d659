/*
 * Keeps one BTDocker per package name and one DockPort per package, docker and port name, each in
 * a static map. Entries are created on first request under a lock on that map and then reused. The
 * no-argument getInstance uses MasterController's default app name as the package name.
 * getDockPort builds its key from the packageName and dockerName fields inherited from Docker, so
 * all Bluetooth ports share one static map.
 */
package com.landicorp.android.eptapi.dock;

import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.DeviceKeys;
import com.landicorp.android.eptapi.utils.Precondition;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 蓝牙对接模块
 */
public class BTDocker extends Docker {
    private static final Logger logger = Logger.getLogger(BTDocker.class);

    /**
     * Keyed by DeviceKeys.createKey(packageName, DOCKER_BT); this file never removes entries, so
     * an instance lasts as long as the class.
     */
    private static Map<String, BTDocker> DOCKERS = new ConcurrentHashMap<String, BTDocker>();

    private static Map<String, DockPort> SERIAL_PORTS = new ConcurrentHashMap<String, DockPort>();

    /**
     * 获取蓝牙对接模块实例
     * <p>
     * 同包名下的调用该方法所得到的实例将保证是同一个
     *
     * @return 蓝牙对接模块
     */
    public static BTDocker getInstance() {
        return getInstance(MasterController.getInstance().getDefaultAppName());
    }

    /**
     * 获取蓝牙对接模块实例
     *
     * @param packageName 包名
     * @return 蓝牙对接模块
     */
    public static BTDocker getInstance(String packageName) {
        Precondition.checkNotEmpty(packageName);

        // The containsKey/put pair runs under the lock so that two threads asking for the same
        // package can't each build an instance; ConcurrentHashMap makes single calls atomic but
        // not the pair.
        synchronized (DOCKERS) {
            String key = DeviceKeys.createKey(packageName, DOCKER_BT);

            if (DOCKERS.containsKey(key)) {
                return DOCKERS.get(key);
            } else {
                BTDocker docker = new BTDocker(packageName, DOCKER_BT);

                DOCKERS.put(key, docker);

                return docker;
            }
        }
    }

    /**
     * Private, so getInstance is the only way to get a BTDocker and the cache stays the sole
     * owner.
     */
    private BTDocker(String packageName, String dockerName) {
        super(packageName, dockerName);
    }

    /**
     * 获取底座串口
     *
     * @param portName 底座串口名称
     * @return 底座串口
     */
    public DockPort getDockPort(String portName) {
        Precondition.checkNotEmpty(portName);

        // The same check-then-create lock pattern as getInstance, so each key maps to exactly one
        // DockPort.
        synchronized (SERIAL_PORTS) {
            String key = DeviceKeys.createKey(packageName, dockerName, portName);

            if (SERIAL_PORTS.containsKey(key)) {
                return SERIAL_PORTS.get(key);
            } else {
                DockPort serialPort = new DockPort(packageName, dockerName, portName);

                SERIAL_PORTS.put(key, serialPort);

                return serialPort;
            }
        }


    }
}
