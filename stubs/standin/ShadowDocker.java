/*
 * STAND-IN, not product code: the terminal's native library eptand_jni behind Docker, as a
 * Robolectric shadow. A base reads as paired while one of its serial ports is open.
 */
package standin;

import com.landicorp.android.eptapi.dock.Docker;
import com.landicorp.android.eptapi.utils.IntegerBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Docker.class)
public class ShadowDocker {

    /**
     * Replaces Docker's static initializer, so its static setup code never runs.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static int nativeDockerGetStatus(String dockerName, IntegerBuffer status) {
        status.setData(SerialLines.anyOpen(dockerName + "/") ? Docker.STATUS_PAIRED : Docker.STATUS_UNPAIRED);
        return Docker.ERROR_NONE;
    }
}
