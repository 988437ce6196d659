package com.landicorp.android.eptapi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.landicorp.android.eptapi.service.MasterController;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import standin.DeviceService;

/**
 * Starts the device-service stand-in and logs PKG in before each test; the service dies after it.
 */
public abstract class ServiceTest {
    protected static final String PKG = "com.example.pos";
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

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
