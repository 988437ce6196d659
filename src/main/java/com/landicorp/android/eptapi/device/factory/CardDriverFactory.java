/*
 * Hands out card driver objects, cached per package and per device/card-type key. getInstance
 * keeps one factory per package name in a static map, guarded by that map's lock. Each factory
 * preloads insert and RF drivers for the USERCARD device, keyed by card name alone. The create
 * methods look up the key, build a driver for the requested device on a miss and store it, so
 * repeated calls with the same device and name return the same object.
 */
package com.landicorp.android.eptapi.device.factory;

import com.landicorp.android.eptapi.card.At1604Driver;
import com.landicorp.android.eptapi.card.At1608Driver;
import com.landicorp.android.eptapi.card.At24CxxDriver;
import com.landicorp.android.eptapi.card.InsertCpuCardDriver;
import com.landicorp.android.eptapi.card.InsertDriver;
import com.landicorp.android.eptapi.card.MifareDriver;
import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.card.RFDriver;
import com.landicorp.android.eptapi.card.Sim4428Driver;
import com.landicorp.android.eptapi.card.Sim4442Driver;
import com.landicorp.android.eptapi.service.MasterController;

import java.util.HashMap;
import java.util.Map;

public class CardDriverFactory {

    /**
     * Shared by all threads; every access goes through the synchronized block in getInstance.
     */
    private static Map<String, CardDriverFactory> sInstances = new HashMap<String, CardDriverFactory>();
    private String packageName;
    /**
     * Keys are a bare card name for USERCARD and device + "/" + name otherwise, matching the key
     * built in createInsertCardDriver.
     */
    private HashMap<String, InsertDriver> mInsertDrivers = new HashMap<String, InsertDriver>();
    private HashMap<String, RFDriver> mRFDrivers = new HashMap<String, RFDriver>();


    protected CardDriverFactory(String packageName) {
        this.packageName = packageName;
        initInsertDrivers();
        initRFDrivers();
    }

    /**
     * These entries are what a USERCARD lookup finds first. AT1608 and AT153 map to two separate
     * At1608Driver objects. The AT102 entry uses the two-argument At1604Driver constructor with no
     * device name, unlike the one built in createInsertCardDriver.
     */
    private void initInsertDrivers() {
        mInsertDrivers.put("CPU", new InsertCpuCardDriver(packageName, "USERCARD"));
        mInsertDrivers.put("AT102", new At1604Driver(packageName, 4));
        mInsertDrivers.put("SIM4442", new Sim4442Driver(packageName, "USERCARD"));
        mInsertDrivers.put("SIM4428", new Sim4428Driver(packageName, "USERCARD"));
        mInsertDrivers.put("AT24C01", new At24CxxDriver(
                packageName, 0,"USERCARD"));
        mInsertDrivers.put("AT24C02", new At24CxxDriver(
                packageName, 1,"USERCARD"));
        mInsertDrivers.put("AT24C04", new At24CxxDriver(
                packageName, 2,"USERCARD"));
        mInsertDrivers.put("AT24C08", new At24CxxDriver(
                packageName, 3,"USERCARD"));
        mInsertDrivers.put("AT24C16", new At24CxxDriver(
                packageName, 4,"USERCARD"));
        mInsertDrivers.put("AT24C32", new At24CxxDriver(
                packageName, 5,"USERCARD"));
        mInsertDrivers.put("AT24C64", new At24CxxDriver(
                packageName, 6,"USERCARD"));
        mInsertDrivers.put("AT24C128", new At24CxxDriver(
                packageName, 7,"USERCARD"));
        mInsertDrivers.put("AT24C256", new At24CxxDriver(
                packageName, 8,"USERCARD"));
        mInsertDrivers.put("AT1608", new At1608Driver(packageName,"USERCARD"));
        mInsertDrivers.put("AT153", new At1608Driver(packageName,"USERCARD"));
    }

    /**
     * CPU and PRO get separate RFCpuCardDriver objects, and S50, S70 and ULTRALIGHT each get their
     * own MifareDriver.
     */
    private void initRFDrivers() {
        mRFDrivers.put("CPU", new RFCpuCardDriver(packageName, "USERCARD"));
        mRFDrivers.put("PRO", new RFCpuCardDriver(packageName, "USERCARD"));
        mRFDrivers.put("S50", new MifareDriver(packageName, "USERCARD"));
        mRFDrivers.put("S70", new MifareDriver(packageName, "USERCARD"));
        mRFDrivers.put("ULTRALIGHT", new MifareDriver(packageName, "USERCARD"));
    }

    /**
     * Uses the controller's default app name as the package key.
     */
    public static CardDriverFactory getInstance() {
        return getInstance(MasterController.getInstance().getDefaultAppName());
    }

    public static CardDriverFactory getInstance(String packageName) {
        synchronized (sInstances) {
            // Checking and inserting under the same lock means two threads asking for a new
            // package get the same factory.
            if (sInstances.containsKey(packageName)) {
                return sInstances.get(packageName);
            }

            CardDriverFactory factory = new CardDriverFactory(packageName);
            sInstances.put(packageName, factory);
            return factory;
        }
    }

    /**
     * Example: device "USERCARD" with name "AT24C02" gives key "AT24C02" and returns the preloaded
     * driver. Device "X" with name "CPU" gives key "X/CPU", misses, builds an InsertCpuCardDriver
     * for "X" and caches it. Synchronized on the factory so the lookup and the put happen
     * together.
     */
    public synchronized InsertDriver createInsertCardDriver(String device, String name) {
        String key = null;
        // A null device throws NullPointerException here.
        if(device.equals("USERCARD")){
            key = name;
        }else{
            key = device + "/" + name;
        }
        InsertDriver driver = mInsertDrivers.get(key);
        if (driver != null) {
            return driver;
        }
        // The integer passed to At24CxxDriver follows the order of the names, 0 for AT24C01
        // through 8 for AT24C256, the same as in the preloaded entries.
        if (name.equals("CPU")) {
            driver = new InsertCpuCardDriver(packageName, device);
        } else if (name.equals("AT153")) {
            driver = new At1608Driver(packageName, device);
        } else if (name.equals("AT1608")) {
            driver = new At1608Driver(packageName, device);
        } else if (name.equals("AT102")) {
            driver = new At1604Driver(packageName, 4, device);
        } else if (name.equals("SIM4442")) {
            driver = new Sim4442Driver(packageName, device);
        } else if (name.equals("SIM4428")) {
            driver = new Sim4428Driver(packageName, device);
        } else if (name.equals("AT24C01")) {
            driver = new At24CxxDriver(packageName, 0, device);
        } else if (name.equals("AT24C02")) {
            driver = new At24CxxDriver(packageName, 1, device);
        } else if (name.equals("AT24C04")) {
            driver = new At24CxxDriver(packageName, 2, device);
        } else if (name.equals("AT24C08")) {
            driver = new At24CxxDriver(packageName, 3, device);
        } else if (name.equals("AT24C16")) {
            driver = new At24CxxDriver(packageName, 4, device);
        } else if (name.equals("AT24C32")) {
            driver = new At24CxxDriver(packageName, 5, device);
        } else if (name.equals("AT24C64")) {
            driver = new At24CxxDriver(packageName, 6, device);
        } else if (name.equals("AT24C128")) {
            driver = new At24CxxDriver(packageName, 7, device);
        } else if (name.equals("AT24C256")) {
            driver = new At24CxxDriver(packageName, 8, device);
        }

        // The driver is stored under key before returning. A name matching no branch leaves driver
        // null, and that null is what is returned.
        mInsertDrivers.put(key, driver);

        return driver;
    }

    /**
     * Same key scheme and cache-or-create flow as createInsertCardDriver, applied to the RF map.
     * Example: device "X" with name "S50" builds a MifareDriver for "X" under key "X/S50".
     */
    public synchronized RFDriver createRFCardDriver(String device, String name) {
        String key = null;
        if(device.equals("USERCARD")){
            key = name;
        }else{
            key = device + "/" + name;
        }
        RFDriver driver = mRFDrivers.get(key);
        if (driver != null) {
            return driver;
        }
        if (name.equals("CPU")) {
            driver = new RFCpuCardDriver(packageName, device);
        } else if (name.equals("PRO")) {
            driver = new RFCpuCardDriver(packageName, device);
        } else if (name.equals("S50")) {
            driver = new MifareDriver(packageName, device);
        } else if (name.equals("S70")) {
            driver = new MifareDriver(packageName, device);
        } else if (name.equals("ULTRALIGHT")) {
            driver = new MifareDriver(packageName, device);
        }

        mRFDrivers.put(key, driver);

        return driver;
    }
}
