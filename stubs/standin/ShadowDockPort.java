/*
 * STAND-IN, not product code: the terminal's native library eptand_jni behind DockPort, as a
 * Robolectric shadow. A base's port is the SerialLines line named "docker/port"; every native
 * answers 0 on success.
 */
package standin;

import com.landicorp.android.eptapi.dock.DockPort;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.IntegerBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DockPort.class)
public class ShadowDockPort {
    private SerialLines.Line line;

    /**
     * Runs in place of DockPort's own static initializer, so none of that class's static setup
     * code runs.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected int nativePortOpen(String dockerName, String portName, int bps, int par, int dbs) {
        if (!ShadowSerialPort.validConfig(bps, par, dbs)) {
            return DockPort.ERROR_PARAM;
        }
        line = SerialLines.find(dockerName + "/" + portName);
        if (line == null) {
            return DockPort.ERROR_DEVICE_DISABLE;
        }
        line.setOpen(true);
        return DockPort.ERROR_NONE;
    }

    @Implementation
    protected int nativePortClose() {
        line.setOpen(false);
        return DockPort.ERROR_NONE;
    }

    @Implementation
    protected int nativePortUpdateConfig(int bps, int par, int dbs) {
        return ShadowSerialPort.validConfig(bps, par, dbs) ? DockPort.ERROR_NONE : DockPort.ERROR_PARAM;
    }

    @Implementation
    protected int nativePortWrite(byte[] sendData, int timeoutMs) {
        line.write(sendData);
        return DockPort.ERROR_NONE;
    }

    /** Leaves the buffer as it was when nothing came within the timeout. */
    @Implementation
    protected int nativePortRead(int expectedLen, BytesBuffer receiveBuffer, int timeout) {
        byte[] data = line.read(expectedLen, timeout);
        if (data.length > 0) {
            receiveBuffer.setData(data);
        }
        return DockPort.ERROR_NONE;
    }

    @Implementation
    protected int nativePortIsBufferEmpty(IntegerBuffer baseStatus) {
        baseStatus.setData(line.isEmpty() ? 1 : 0);
        return DockPort.ERROR_NONE;
    }

    @Implementation
    protected int nativePortClearBuffer() {
        line.clear();
        return DockPort.ERROR_NONE;
    }
}
