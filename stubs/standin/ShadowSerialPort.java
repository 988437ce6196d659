/*
 * STAND-IN, not product code: the terminal's native library eptand_jni behind SerialPort, as a
 * Robolectric shadow. It skips loading the library and serves the native methods on the
 * SerialLines line attached under the port's device name.
 */
package standin;

import com.landicorp.android.eptapi.device.SerialPort;
import com.landicorp.android.eptapi.utils.BytesBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;

@Implements(SerialPort.class)
public class ShadowSerialPort {
    /** How long isBufferEmpty(true) waits for data. */
    private static final int WAIT_MS = 50;

    @RealObject
    private SerialPort realPort;
    private SerialLines.Line line;

    /**
     * Runs in place of SerialPort's own static initializer, so none of that class's static setup
     * code runs.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Resetter
    public static void reset() {
        SerialLines.reset();
    }

    /** Valid codes: baud rate 1 to 10, parity N, E or O, 7 or 8 data bits. */
    static boolean validConfig(int bps, int parity, int dataBits) {
        return bps >= 1 && bps <= 10 && (parity == 'N' || parity == 'E' || parity == 'O')
                && (dataBits == 7 || dataBits == 8);
    }

    @Implementation
    protected int open() {
        line = SerialLines.find((String) ReflectionHelpers.getField(realPort, "devName"));
        if (line == null) {
            return SerialPort.ERROR_DEVICE_DISABLE;
        }
        line.setOpen(true);
        return SerialPort.ERROR_NONE;
    }

    private boolean isOpen() {
        return line != null && line.isOpen();
    }

    @Implementation
    protected int init(int bps, int parity, int dataBits) {
        if (!isOpen()) {
            return SerialPort.ERROR_OTHER;
        }
        return validConfig(bps, parity, dataBits) ? SerialPort.ERROR_NONE : SerialPort.ERROR_ERRPARAM;
    }

    @Implementation
    protected int read(byte[] data, int timeout) {
        if (!isOpen()) {
            return -1;
        }
        byte[] got = line.read(data.length, timeout);
        System.arraycopy(got, 0, data, 0, got.length);
        return got.length;
    }

    @Implementation
    protected int write(byte[] toWrite, int timeout) {
        if (!isOpen()) {
            return -1;
        }
        line.write(toWrite);
        return toWrite.length;
    }

    @Implementation
    protected int close() {
        if (!isOpen()) {
            return SerialPort.ERROR_OTHER;
        }
        line.setOpen(false);
        return SerialPort.ERROR_NONE;
    }

    @Implementation
    protected int clearInputBuffer() {
        if (!isOpen()) {
            return SerialPort.ERROR_OTHER;
        }
        line.clear();
        return SerialPort.ERROR_NONE;
    }

    /** With isWait, waits a moment for data before answering. */
    @Implementation
    protected boolean isBufferEmpty(boolean isWait) {
        if (!isOpen()) {
            return true;
        }
        return isWait ? line.isEmpty(WAIT_MS) : line.isEmpty();
    }

    @Implementation
    protected int writeMs(byte[] bytes, int timeoutMs) {
        return write(bytes, timeoutMs);
    }

    /**
     * Waits up to timeoutMillis for data, then gathers until the line stays quiet for gapMs.
     */
    @Implementation
    protected int readMs(int gapMs, BytesBuffer buffer, int timeoutMillis) {
        if (!isOpen()) {
            return -1;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] got = line.read(Integer.MAX_VALUE, timeoutMillis);
        while (got.length > 0) {
            out.write(got, 0, got.length);
            got = line.read(Integer.MAX_VALUE, gapMs);
        }
        buffer.setData(out.toByteArray());
        return out.size();
    }
}
