/*
 * Gives each test a fresh device service with PKG logged in. Tests can also run the Robolectric
 * main looper, where posted callbacks wait until idle drains them.
 */
package com.landicorp.android.eptapi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.landicorp.android.eptapi.service.MasterController;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import standin.DeviceService;

/**
 * Starts the device-service stand-in and logs PKG in before each test; the service dies after it.
 */
public abstract class ServiceTest {
    public static final String PKG = "com.example.pos";
    protected DeviceService service;

    @Before
    public void startService() throws Exception {
        service = DeviceService.start();
        MasterController.getInstance().login(RuntimeEnvironment.getApplication(), PKG);
    }

    @After
    public void stopService() {
        service.die();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for up to 3 seconds. */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        // Each round sleeps 10 ms so other threads can work, then drains the main looper so the
        // callbacks they posted can change the condition.
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
        // One more check after the loop, so a condition that became true during the last round
        // still counts.
        return condition.call();
    }
}
