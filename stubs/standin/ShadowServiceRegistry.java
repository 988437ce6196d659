/*
 * STAND-IN, not product code: the terminal's service registry (android.os.ServiceManager), as a
 * Robolectric shadow. It keeps the services added with addService and hands other names to
 * Robolectric's own ShadowServiceManager. A service whose process died is no longer handed out
 * until one is added again under its name.
 */
package standin;

import android.os.IBinder;
import android.os.ServiceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class ShadowServiceRegistry extends ShadowServiceManager {
    private static final Map<String, IBinder> ADDED = new ConcurrentHashMap<String, IBinder>();

    @Implementation
    protected static IBinder getService(String name) {
        IBinder service = ADDED.get(name);
        if (service != null) {
            return service.isBinderAlive() ? service : null;
        }
        return ShadowServiceManager.getService(name);
    }

    @Implementation
    protected static void addService(String name, IBinder service) {
        ADDED.put(name, service);
    }

    @Resetter
    public static synchronized void reset() {
        ADDED.clear();
        ShadowServiceManager.reset();
    }
}
