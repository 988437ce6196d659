/*
 * STAND-IN, not product code: the terminal's sign panels, one per device name. startSign waits
 * until the device side signs (event 0x901 with result 0), cancels (0x32) or the request's timeout
 * in seconds passes (0x8A). "JBIG" compression is stood in for by deflate, and a 1-bit BMP is
 * turned into the printer's raster-image command (GS v 0) with its rows top-down.
 */
package standin;

import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class SignPad implements Module {
    private static final int EVENT_SIGN = 0x901;
    private static final int CMD_CHECKSIGNED = 1;
    private static final int EM_SUCCESS = 0;
    private static final int EM_ERROR = 0x01;
    private static final int EM_CANCEL = 0x32;
    private static final int EM_TIMEOUT = 0x8A;
    private static final int EM_ERRPARAM = 0x8B;
    private static final int EM_ERRHANDLE = 0x8C;
    private static final int DATA_TYPE_BMP = 0;
    private static final int DATA_TYPE_PBM = 1;

    /** One panel: open or not, the client waiting for a signature, its parameters and data. */
    private static class Panel {
        boolean open;
        String waiting;
        TimerTask timeout;
        final Map<Integer, Integer> params = new HashMap<Integer, Integer>();
        byte[] signData;
        int sequence;

        /** Ends the wait for a signature; returns the client that waited, or null. */
        String stopWaiting() {
            String client = waiting;
            waiting = null;
            if (timeout != null) {
                timeout.cancel();
            }
            return client;
        }
    }

    private final DeviceService service;
    private final Map<String, Panel> panels = new HashMap<String, Panel>();
    private final Timer timer = new Timer("sign-pad", true);

    SignPad(DeviceService service) {
        this.service = service;
    }

    // ---- device side -----------------------------------------------------------------------

    /** The customer signs: the waiting client gets onSigned and the image becomes the sign data. */
    public boolean sign(String deviceName, byte[] image) {
        synchronized (this) {
            Panel panel = panel(deviceName);
            if (panel.waiting == null) {
                return false;
            }
            panel.signData = image.clone();
            panel.sequence++;
        }
        return finish(deviceName, EM_SUCCESS);
    }

    /** The customer cancels on the panel. */
    public boolean cancel(String deviceName) {
        return finish(deviceName, EM_CANCEL);
    }

    private boolean finish(String deviceName, int result) {
        String client;
        synchronized (this) {
            client = panel(deviceName).stopWaiting();
        }
        return client != null && event(client, 0, deviceName, result);
    }

    private boolean event(String client, int error, String deviceName, int result) {
        Parcel event = Parcel.obtain();
        event.writeInt(error);
        event.writeString(deviceName);
        event.writeInt(CMD_CHECKSIGNED);
        event.writeInt(result);
        boolean sent = service.sendEvent(client, EVENT_SIGN, event);
        event.recycle();
        return sent;
    }

    private Panel panel(String deviceName) {
        Panel panel = panels.get(deviceName);
        if (panel == null) {
            panel = new Panel();
            panels.put(deviceName, panel);
        }
        return panel;
    }

    // ---- requests ----------------------------------------------------------------------------

    @Override
    public boolean owns(int code) {
        return code >= 4097 && code <= 4108;
    }

    @Override
    public void request(String packageName, int code, Parcel data, Parcel reply) {
        if (code >= 4104 && code <= 4106) {
            image(code, data, reply);
            return;
        }
        final String deviceName = new String(data.createByteArray(), Charset.forName("GBK"));
        synchronized (this) {
            Panel panel = panel(deviceName);
            if (code == 4097) {
                panel.open = true;
                reply.writeInt(EM_SUCCESS);
                return;
            }
            if (!panel.open) {
                if (code == 4099) {
                    event(packageName, EM_ERRHANDLE, deviceName, 0);
                }
                reply.writeInt(EM_ERRHANDLE);
                return;
            }
            switch (code) {
                case 4099:
                    data.createByteArray(); // special code shown on the panel
                    int seconds = data.readInt();
                    panel.waiting = packageName;
                    if (seconds > 0) {
                        panel.timeout = new TimerTask() {
                            @Override
                            public void run() {
                                finish(deviceName, EM_TIMEOUT);
                            }
                        };
                        timer.schedule(panel.timeout, seconds * 1000L);
                    }
                    break;
                case 4101: {
                    int cmd = data.readInt();
                    int value = data.readInt();
                    if (cmd < 1 || cmd > 7) {
                        reply.writeInt(EM_ERRPARAM);
                        return;
                    }
                    panel.params.put(cmd, value);
                    reply.writeInt(EM_SUCCESS);
                    break;
                }
                case 4102: {
                    Integer value = panel.params.get(data.readInt());
                    reply.writeInt(value == null ? EM_ERRPARAM : EM_SUCCESS);
                    reply.writeInt(value == null ? 0 : value);
                    break;
                }
                case 4103:
                    reply.writeInt(panel.signData == null ? EM_ERROR : EM_SUCCESS);
                    reply.writeInt(panel.sequence);
                    reply.writeByteArray(panel.signData);
                    break;
                default: // 4098 close, 4100 end, 4108 stop
                    panel.stopWaiting();
                    panel.open = code != 4098;
                    reply.writeInt(EM_SUCCESS);
            }
        }
    }

    private static void image(int code, Parcel data, Parcel reply) {
        byte[] bytes = data.createByteArray();
        byte[] out = null;
        int type = -1;
        if (code == 4104) {
            type = typeOf(bytes);
            out = type < 0 ? null : deflate(bytes);
        } else if (code == 4105) {
            int expected = data.readInt();
            out = inflate(bytes);
            out = out != null && typeOf(out) == expected ? out : null;
        } else {
            out = printerRaster(bytes);
        }
        if (out == null) {
            reply.writeInt(EM_ERRPARAM);
            return;
        }
        reply.writeInt(EM_SUCCESS);
        if (code == 4104) {
            reply.writeInt(type);
        }
        reply.writeByteArray(out);
    }

    private static int typeOf(byte[] image) {
        if (image != null && image.length > 2 && image[0] == 'B' && image[1] == 'M') {
            return DATA_TYPE_BMP;
        }
        if (image != null && image.length > 2 && image[0] == 'P' && (image[1] == '1' || image[1] == '4')) {
            return DATA_TYPE_PBM;
        }
        return -1;
    }

    private static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        while (!deflater.finished()) {
            out.write(chunk, 0, deflater.deflate(chunk));
        }
        deflater.end();
        return out.toByteArray();
    }

    private static byte[] inflate(byte[] data) {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(chunk);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    return null;
                }
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            return null;
        } finally {
            inflater.end();
        }
    }

    /**
     * GS v 0 with the bytes per row and the rows (little-endian), then the rows top-down, a set
     * bit printing a dot. Only uncompressed 1-bit BMP files are taken.
     */
    private static byte[] printerRaster(byte[] bmp) {
        if (bmp == null || bmp.length < 62 || typeOf(bmp) != DATA_TYPE_BMP || readShort(bmp, 28) != 1) {
            return null;
        }
        int offset = readInt(bmp, 10);
        int width = readInt(bmp, 18);
        int height = readInt(bmp, 22);
        int stride = (width + 31) / 32 * 4;
        int rowBytes = (width + 7) / 8;
        if (width <= 0 || height <= 0 || (long) offset + (long) stride * height > bmp.length) {
            return null;
        }
        // a palette entry 1 that is dark means a set bit is a dot
        boolean oneIsDark = (bmp[58] & 0xFF) + (bmp[59] & 0xFF) + (bmp[60] & 0xFF) < 384;
        int lastMask = 0xFF << (rowBytes * 8 - width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x1D, 0x76, 0x30, 0, (byte) rowBytes, (byte) (rowBytes >> 8),
                (byte) height, (byte) (height >> 8)}, 0, 8);
        for (int y = 0; y < height; y++) {
            int row = offset + (height - 1 - y) * stride;
            for (int x = 0; x < rowBytes; x++) {
                int b = oneIsDark ? bmp[row + x] : ~bmp[row + x];
                out.write(x == rowBytes - 1 ? b & lastMask : b);
            }
        }
        return out.toByteArray();
    }

    private static int readShort(byte[] data, int at) {
        return (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8;
    }

    private static int readInt(byte[] data, int at) {
        return readShort(data, at) | readShort(data, at + 2) << 16;
    }
}
