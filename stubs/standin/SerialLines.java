/*
 * STAND-IN, not product code: the serial lines behind the terminal's native library, one per
 * device name ("BT/BASECOM0" for a base's port). The device side attaches a line and drives its
 * far end: it reads what the library wrote and sends what a scanner or other peer would.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class SerialLines {
    private static final Map<String, Line> LINES = new HashMap<String, Line>();

    private SerialLines() {
    }

    /** Attaches a peer under the name; the library can open it from now on. */
    public static synchronized Line attach(String name) {
        Line line = new Line();
        LINES.put(name, line);
        return line;
    }

    static synchronized Line find(String name) {
        return LINES.get(name);
    }

    static synchronized boolean anyOpen(String prefix) {
        for (Map.Entry<String, Line> entry : LINES.entrySet()) {
            if (entry.getKey().startsWith(prefix) && entry.getValue().isOpen()) {
                return true;
            }
        }
        return false;
    }

    static synchronized void reset() {
        LINES.clear();
    }

    /** One line: bytes towards the library and bytes from it, each in order. */
    public static final class Line {
        private byte[] toLibrary = new byte[0];
        private byte[] fromLibrary = new byte[0];
        private boolean open;
        private int readers;

        // ---- far end -----------------------------------------------------------------------

        /** Sends bytes to the library. */
        public synchronized void send(byte[] data) {
            toLibrary = concat(toLibrary, data);
            notifyAll();
        }

        /** What the library wrote, once at least count bytes came or the time ran out. */
        public synchronized byte[] receive(int count, long timeoutMs) throws InterruptedException {
            long end = System.currentTimeMillis() + timeoutMs;
            while (fromLibrary.length < count && System.currentTimeMillis() < end) {
                wait(Math.max(1, end - System.currentTimeMillis()));
            }
            byte[] data = fromLibrary;
            fromLibrary = new byte[0];
            return data;
        }

        /** Waits until the library has read all that was sent and waits for more. */
        public synchronized boolean awaitReader(long timeoutMs) throws InterruptedException {
            long end = System.currentTimeMillis() + timeoutMs;
            while ((readers == 0 || toLibrary.length > 0) && System.currentTimeMillis() < end) {
                wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return readers > 0 && toLibrary.length == 0;
        }

        public synchronized boolean isOpen() {
            return open;
        }

        // ---- library side ------------------------------------------------------------------

        synchronized void setOpen(boolean open) {
            this.open = open;
        }

        synchronized void write(byte[] data) {
            fromLibrary = concat(fromLibrary, data);
            notifyAll();
        }

        /**
         * Up to max bytes, waiting up to timeoutMs (forever when negative) for the first one; an
         * interrupt ends the wait and stays set.
         */
        synchronized byte[] read(int max, long timeoutMs) {
            long end = System.currentTimeMillis() + timeoutMs;
            readers++;
            notifyAll();
            try {
                while (toLibrary.length == 0 && (timeoutMs < 0 || System.currentTimeMillis() < end)) {
                    wait(timeoutMs < 0 ? 0 : Math.max(1, end - System.currentTimeMillis()));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                readers--;
            }
            int n = Math.min(max, toLibrary.length);
            byte[] data = Arrays.copyOf(toLibrary, n);
            toLibrary = Arrays.copyOfRange(toLibrary, n, toLibrary.length);
            return data;
        }

        synchronized boolean isEmpty() {
            return toLibrary.length == 0;
        }

        /** Whether nothing came, after waiting up to waitMs for data; an interrupt stays set. */
        synchronized boolean isEmpty(long waitMs) {
            if (toLibrary.length == 0) {
                try {
                    wait(waitMs);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return toLibrary.length == 0;
        }

        synchronized void clear() {
            toLibrary = new byte[0];
        }

        private static byte[] concat(byte[] a, byte[] b) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(a, 0, a.length);
            out.write(b, 0, b.length);
            return out.toByteArray();
        }
    }
}
