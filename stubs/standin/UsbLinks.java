/*
 * STAND-IN, not product code: the terminal's USB links. The CDC link (5643-5648) and the links by
 * type (5653-5658, the type first) give back on read what was written; the HID link (5633-5636)
 * reports the length written and keeps its mode. Use before open answers ERROR_HANDLE.
 */
package standin;

import android.os.Parcel;

import java.util.HashMap;
import java.util.Map;

public class UsbLinks implements Module {
    private static final int ERROR_NONE = 0;
    private static final int ERROR_TIMEOUT = 0x8A;
    private static final int ERROR_HANDLE = 0x8C;

    private final Loopback cdc = new Loopback();
    private final Map<Integer, Loopback> typed = new HashMap<Integer, Loopback>();
    private final Loopback hid = new Loopback();
    private final Map<Integer, Integer> hidModes = new HashMap<Integer, Integer>();
    private int hidWritten;

    /** The value that setMode gave the HID mode, or null. */
    public synchronized Integer hidMode(int mode) {
        return hidModes.get(mode);
    }

    /** Bytes written to the HID link so far. */
    public synchronized int hidWritten() {
        return hidWritten;
    }

    @Override
    public boolean owns(int code) {
        return (code >= 5633 && code <= 5636) || (code >= 5643 && code <= 5648) || (code >= 5653 && code <= 5658);
    }

    @Override
    public synchronized void request(String packageName, int code, Parcel data, Parcel reply) {
        if (code <= 5636) {
            hid(code, data, reply);
            return;
        }
        Loopback link = cdc;
        if (code >= 5653) {
            int type = data.readInt();
            link = typed.get(type);
            if (link == null) {
                link = new Loopback();
                typed.put(type, link);
            }
            code -= 10;
        }
        // the CDC codes: 5643 open, 5644 close, 5645 write, 5646 read, 5647 clear, 5648 empty
        if (code == 5643) {
            data.readInt(); // mode
            reply.writeInt(link.open ? ERROR_HANDLE : ERROR_NONE);
            link.open = true;
            return;
        }
        if (!link.open) {
            reply.writeInt(ERROR_HANDLE);
            reply.writeInt(0);
            return;
        }
        switch (code) {
            case 5644:
                link.open = false;
                link.clear();
                reply.writeInt(ERROR_NONE);
                break;
            case 5645: {
                byte[] bytes = data.createByteArray();
                link.write(bytes);
                reply.writeInt(ERROR_NONE);
                reply.writeInt(bytes.length);
                break;
            }
            case 5646: {
                byte[] bytes = link.read(data.readInt());
                reply.writeInt(bytes.length > 0 ? ERROR_NONE : ERROR_TIMEOUT);
                reply.writeByteArray(bytes);
                break;
            }
            case 5647:
                link.clear();
                reply.writeInt(ERROR_NONE);
                break;
            default:
                reply.writeInt(ERROR_NONE);
                reply.writeInt(link.isEmpty() ? 1 : 0);
        }
    }

    private void hid(int code, Parcel data, Parcel reply) {
        if (code == 5633) {
            data.readInt(); // mode
            reply.writeInt(hid.open ? ERROR_HANDLE : ERROR_NONE);
            hid.open = true;
        } else if (!hid.open) {
            reply.writeInt(ERROR_HANDLE);
            reply.writeInt(0);
        } else if (code == 5634) {
            hid.open = false;
            reply.writeInt(ERROR_NONE);
        } else if (code == 5635) {
            byte[] bytes = data.createByteArray();
            hidWritten += bytes.length;
            reply.writeInt(ERROR_NONE);
            reply.writeInt(bytes.length);
        } else {
            hidModes.put(data.readInt(), data.readInt());
            reply.writeInt(ERROR_NONE);
        }
    }
}
