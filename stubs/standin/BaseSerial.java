/*
 * STAND-IN, not product code: the Bluetooth base's serial ports (4865-4871), one per device name.
 * Open checks its codes; what is written comes back to read (all that is pending when 0 bytes are
 * asked for); the base reads as connected while a port is open and disconnected otherwise.
 */
package standin;

import android.os.Parcel;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class BaseSerial implements Module {
    private static final int ERROR_NONE = 0;
    private static final int ERROR_HANDLE = 0x8B;
    private static final int BTBASE_CONNECTED = 0x00;
    private static final int BTBASE_DISCONNECT = 0x0102;
    private static final int BTBASE_ERROR_PARAM = 0x0105;

    private final Map<String, Loopback> ports = new HashMap<String, Loopback>();

    @Override
    public boolean owns(int code) {
        return code >= 4865 && code <= 4871;
    }

    @Override
    public synchronized void request(String packageName, int code, Parcel data, Parcel reply) {
        String name = new String(data.createByteArray(), Charset.forName("GBK"));
        Loopback port = ports.get(name);
        if (port == null) {
            port = new Loopback();
            ports.put(name, port);
        }
        if (code == 4865) {
            int bps = data.readInt();
            int parity = data.readInt();
            int dataBits = data.readInt();
            boolean valid = bps >= 1 && bps <= 10 && (parity == 'E' || parity == 'O' || parity == 'N')
                    && (dataBits == 7 || dataBits == 8);
            port.open = valid;
            reply.writeInt(valid ? ERROR_NONE : BTBASE_ERROR_PARAM);
        } else if (code == 4871) {
            reply.writeInt(ERROR_NONE);
            reply.writeInt(port.open ? BTBASE_CONNECTED : BTBASE_DISCONNECT);
        } else if (!port.open) {
            reply.writeInt(ERROR_HANDLE);
        } else if (code == 4866) {
            port.open = false;
            port.clear();
            reply.writeInt(ERROR_NONE);
        } else if (code == 4867) {
            port.write(data.createByteArray());
            reply.writeInt(ERROR_NONE);
        } else if (code == 4868) {
            reply.writeInt(ERROR_NONE);
            int expected = data.readInt();
            reply.writeByteArray(port.read(expected == 0 ? Integer.MAX_VALUE : expected));
        } else if (code == 4869) {
            reply.writeInt(ERROR_NONE);
            reply.writeInt(port.isEmpty() ? 1 : 0);
        } else {
            port.clear();
            reply.writeInt(ERROR_NONE);
        }
    }
}
