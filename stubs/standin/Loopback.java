/*
 * STAND-IN, not product code: a link whose far end sends back what it is sent, as a test cable
 * would; used by the stand-in USB and base serial ports.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

class Loopback {
    boolean open;
    private byte[] pending = new byte[0];

    void write(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(pending, 0, pending.length);
        out.write(data, 0, data.length);
        pending = out.toByteArray();
    }

    /** Up to max bytes of what came back, oldest first. */
    byte[] read(int max) {
        int n = Math.max(0, Math.min(max, pending.length));
        byte[] data = Arrays.copyOf(pending, n);
        pending = Arrays.copyOfRange(pending, n, pending.length);
        return data;
    }

    boolean isEmpty() {
        return pending.length == 0;
    }

    void clear() {
        pending = new byte[0];
    }
}
