/*
 * Tests MasterController, which logs client packages into the device service, sends numbered
 * requests to it and routes the service's events back to RemoteListener objects. Each test starts
 * a fresh DeviceService and kills it afterwards. Requests, listeners and task ids all need a
 * logged-in package, so most tests log in first. Events are delivered through the main looper, so
 * idle() must run before a listener's fields are read. Service death clears saved listeners and
 * makes later requests fail until a new service is started and logged into.
 */
package com.landicorp.android.eptapi.service;

import static com.landicorp.android.eptapi.ServiceTest.PKG;
import static com.landicorp.android.eptapi.ServiceTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.exception.ServiceOccupiedException;
import com.landicorp.android.eptapi.exception.UnsupportMultiProcess;
import com.landicorp.android.eptapi.listener.RemoteListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.DeviceService;
import standin.ShadowServiceRegistry;

@RunWith(RobolectricTestRunner.class)
public class MasterControllerTest {
    /**
     * getInstance hands every test the same controller; the fresh service per test is what resets
     * the server side.
     */
    private final MasterController mc = MasterController.getInstance();
    private Context context;
    private DeviceService service;

    /** Records what reaches a listener for one event id. */
    static class Recorder extends RemoteListener {
        final int id;
        /**
         * Stays null until onListened reads one int from the event parcel, which is how tests tell
         * delivered from not delivered.
         */
        Integer value;
        /**
         * Set by onDetached, which uninstalling the listener triggers.
         */
        boolean detached;
        /**
         * Set by onCrash, which runs after the service dies.
         */
        boolean crashed;

        Recorder(int id) {
            this.id = id;
        }

        @Override
        public int getEventId() {
            return id;
        }

        @Override
        protected void onListened(Parcel data) {
            value = data.readInt();
        }

        @Override
        public void onDetached() {
            detached = true;
        }

        @Override
        public void onCrash() {
            crashed = true;
        }
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Each test gets its own running service, which tearDown kills.
        service = DeviceService.start();
    }

    @After
    public void tearDown() {
        service.die();
    }

    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }

    @Test
    public void logInAndOutInEveryForm() throws Exception {
        String appPkg = context.getPackageName();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(appPkg, 4321, null);
        // login(context) names no package and logs in the application's own package; the shadow
        // ActivityManager is given this app's process first.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        assertTrue(mc.login(context));
        assertTrue(service.isLoggedIn(appPkg));
        assertEquals(appPkg, mc.getDefaultAppName());
        assertTrue(mc.isClientLogin(appPkg));
        assertTrue(mc.logout());
        assertFalse(service.isLoggedIn(appPkg));
        assertFalse(mc.isClientLogin(appPkg));

        // An empty type array reaches the service as an empty list, while a login without the
        // array leaves it null.
        assertTrue(mc.login(context, new String[0]));
        assertEquals(Collections.emptyList(), service.deviceTypes(appPkg));
        assertTrue(mc.login(context, PKG, new String[]{"MAG", "SIGN"}));
        assertEquals(Arrays.asList("MAG", "SIGN"), service.deviceTypes(PKG));
        assertTrue(mc.logout(PKG));
        assertTrue(mc.login(context, PKG));
        assertNull(service.deviceTypes(PKG));
        assertTrue(service.isLoggedIn(PKG));
    }

    @Test
    public void loginRefusals() throws Exception {
        // A null context or an empty package name makes login return false rather than throw.
        assertFalse(mc.login(null));
        assertFalse(mc.login(context, ""));

        assertTrue(mc.login(context, PKG));
        assertTrue("same package, same binder: already logged in", mc.login(context, PKG));

        // A package already logged in from another process makes login throw
        // UnsupportMultiProcess.
        service.loginFromOtherProcess("com.example.other");
        try {
            mc.login(context, "com.example.other");
            fail();
        } catch (UnsupportMultiProcess expected) {
        }

        service.die();
        // A service started with 1 accepts PKG and then refuses a second package with
        // ServiceOccupiedException.
        service = DeviceService.start(1);
        assertTrue(mc.login(context, PKG));
        try {
            mc.login(context, "com.example.second");
            fail();
        } catch (ServiceOccupiedException expected) {
        }
    }

    @Test(expected = RequestException.class)
    public void loginWithoutServiceThrows() throws Exception {
        // With no service registered, login throws RequestException.
        ShadowServiceRegistry.reset();
        mc.login(context, PKG);
    }

    @Test
    public void requestsReachTheServiceOrItsExtension() throws Exception {
        try {
            // A package that never logged in is refused before anything is sent, so the service's
            // request log stays empty.
            mc.request("com.example.never", 771);
            fail("a client that never logged in may not request");
        } catch (RequestException expected) {
        }
        assertTrue(service.requests().isEmpty());

        assertTrue(mc.login(context, PKG));
        Parcel reply = Parcel.obtain();
        Recorder copy = new Recorder(0);
        // The service logs "<package> <code>". For a code nothing owns it writes 1 into the reply
        // at once and posts 1 to the listener, which arrives only after idle().
        mc.request(PKG, 4242, null, reply, copy);
        assertEquals(PKG + " 4242", last(service.requests()));
        assertEquals("nothing owns 4242", 1, reply.readInt());
        idle();
        assertEquals(Integer.valueOf(1), copy.value);

        Parcel time = Parcel.obtain();
        time.writeLong(1765872000000L);
        // The parcel carries a millisecond value that the service's extension stores; the two USB
        // storage codes switch its flag on and off.
        mc.request(PKG, MasterController.SYSTEM_SET_TIME, time);
        assertEquals(1765872000000L, service.extension().systemTime());
        mc.request(PKG, MasterController.SYSTEM_ENABLE_USB_STORAGE);
        assertTrue(service.extension().isUsbStorageEnabled());
        mc.request(PKG, MasterController.SYSTEM_DISABLE_USB_STORAGE);
        assertFalse(service.extension().isUsbStorageEnabled());
    }

    @Test
    public void eventsReachTheFirstListenerOfTheirId() throws Exception {
        assertTrue(mc.login(context, PKG));
        Recorder first = new Recorder(0x777);
        Recorder second = new Recorder(0x777);
        mc.installListener(PKG, first);
        // second is registered for the same event id 0x777 after first was installed.
        mc.requestCallback(PKG, 4242, null, second);

        Parcel payload = Parcel.obtain();
        payload.writeInt(42);
        service.sendEvent(PKG, 0x777, payload);
        assertNull("delivered through the handler", first.value);
        idle();
        assertEquals(Integer.valueOf(42), first.value);
        // Only the first listener for an id receives the event.
        assertNull(second.value);

        // Uninstalling calls onDetached, and the next listener for the id then receives the event.
        mc.uninstallListener(PKG, first);
        assertTrue(first.detached);
        service.sendEvent(PKG, 0x777, payload);
        idle();
        assertEquals(Integer.valueOf(42), second.value);
        mc.uninstallListeners(PKG, 0x777);
        assertTrue(second.detached);
    }

    @Test
    public void setTaskIdInEveryForm() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String appPkg = context.getPackageName();
        assertTrue(mc.login(context));
        // The forms without a package apply to the app's own package from login(context).
        mc.setTaskID(activity);
        assertEquals(Integer.valueOf(activity.getTaskId()), service.taskId(appPkg));
        mc.setTaskID(7);
        assertEquals(Integer.valueOf(7), service.taskId(appPkg));
        assertTrue(mc.login(context, PKG));
        mc.setTaskID(PKG, activity);
        assertEquals(Integer.valueOf(activity.getTaskId()), service.taskId(PKG));
        mc.setTaskID(PKG, 9);
        assertEquals(Integer.valueOf(9), service.taskId(PKG));
        try {
            // A package that never logged in gets RequestException.
            mc.setTaskID("com.example.never", 1);
            fail();
        } catch (RequestException expected) {
        }
    }

    @Test
    public void requestsInsideRunOnIpcCarryTheCompactHeader() throws Exception {
        assertTrue(mc.login(context, PKG));
        mc.runOnIPC(PKG, new Runnable() {
            @Override
            public void run() {
                try {
                    mc.request(PKG, 4243);
                } catch (RequestException e) {
                    // run() cannot throw the checked RequestException, so it is wrapped to fail
                    // the test.
                    throw new AssertionError(e);
                }
            }
        });
        // Only the request made inside runOnIPC carries the "ipc " prefix; the one after it does
        // not.
        assertEquals("ipc " + PKG + " 4243", last(service.requests()));
        mc.request(PKG, 4244);
        assertEquals(PKG + " 4244", last(service.requests()));
    }

    @Test
    public void serviceDeathClearsStateAndTheNextRequestLooksItUpAgain() throws Exception {
        assertTrue(mc.login(context, PKG));
        mc.request(PKG, 4245);
        final int[] deaths = {0};
        mc.listenServiceDeath(new IBinder.DeathRecipient() {
            @Override
            public void binderDied() {
                deaths[0]++;
            }
        });
        Recorder pending = new Recorder(0x101);
        // saveListener returns the id the listener is kept under, which death must clear.
        int id = ServiceVariable.saveListener(PKG, pending);
        mc.installListener(PKG, pending);

        // The death recipient runs during die(), saved listeners are gone at once, and installed
        // ones get onCrash after idle().
        service.die();
        assertEquals(1, deaths[0]);
        assertNull(ServiceVariable.getListener(PKG, id));
        idle();
        assertTrue(pending.crashed);
        try {
            // Requests fail while the service is dead.
            mc.request(PKG, 4246);
            fail("the service is dead");
        } catch (RequestException expected) {
        }

        service = DeviceService.start();
        assertTrue(mc.login(context, PKG));
        mc.request(PKG, 4247);
        assertEquals(PKG + " 4247", last(service.requests()));
        // The looper is advanced before the kill, and again across the longer outage below; in
        // both cases the recipient fires again for the new service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        service.die();
        assertEquals("the death listener links to the new service", 2, deaths[0]);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        service = DeviceService.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        service.die();
        assertEquals("after a longer outage too", 3, deaths[0]);
    }

    @Test
    public void switchDebugReachesTheService() {
        // switchDebug needs no login and hands its value straight to the service.
        assertTrue(mc.switchDebug(3));
        assertEquals(3, service.debug());
    }

    @Test
    public void quitRequestEndsTheApplication() throws Exception {
        assertTrue(mc.login(context, PKG));
        // When the service asks a logged-in package to quit, the controller kills its own process,
        // which ShadowProcess records.
        service.askToQuit(PKG);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
