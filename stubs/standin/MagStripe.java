/*
 * STAND-IN, not product code: the terminal's magnetic stripe reader. A search (request 1, or 3
 * for an authenticated one) waits per client until the device side swipes a card; stop (2) drops
 * it. The ioctl (4) keeps what a CMD_SET_* command sets for the matching CMD_GET_*.
 */
package standin;

import android.os.Parcel;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MagStripe implements Module {
    private static final int EVENT_SEARCH = 0x101;
    private static final int EVENT_AUTH_SEARCH = 0x102;
    private static final int ERROR_PARAM = 0x8B;
    private static final int ERROR_CMD_NOSUPPORT = 0x30;
    private static final int ERROR_FAIL = 1;
    private static final int SET_MASK = 0x80000000;
    private static final int GET_MASK = 0x40000000;
    private static final int COMMANDS = 0x00046D00;
    /** Pending mode per client: 0 strings, 1 byte arrays, AUTH for an authenticated search. */
    private static final int AUTH = -1;

    private final DeviceService service;
    private final Map<String, Integer> pending = new LinkedHashMap<String, Integer>();
    private final Map<Integer, Byte> settings = new HashMap<Integer, Byte>();

    MagStripe(DeviceService service) {
        this.service = service;
    }

    /** Whether a search of the client waits for a card. */
    public synchronized boolean isSearching(String packageName) {
        return pending.containsKey(packageName);
    }

    /**
     * Swipes a card through the reader: every waiting search gets the tracks (null for a track
     * the card lacks). Track 2 as PAN=YYMM plus service code gives the authenticated answer.
     */
    public void swipe(String track1, String track2, String track3) {
        Map<String, Integer> searches;
        synchronized (this) {
            searches = new LinkedHashMap<String, Integer>(pending);
            pending.clear();
        }
        String[] tracks = {track1, track2, track3};
        for (Map.Entry<String, Integer> search : searches.entrySet()) {
            Parcel event = Parcel.obtain();
            int mode = search.getValue();
            if (mode == AUTH) {
                writeAuth(event, tracks);
            } else {
                event.writeInt(0);
                for (String track : tracks) {
                    event.writeInt(track != null ? 1 : 0);
                    if (mode == 0) {
                        event.writeString(track);
                    } else {
                        event.writeByteArray(bytes(track));
                    }
                }
            }
            service.sendEvent(search.getKey(), mode == AUTH ? EVENT_AUTH_SEARCH : EVENT_SEARCH, event);
            event.recycle();
        }
    }

    /** Result, status, IC flag (an ASCII digit), expiry, card number, then the tracks. */
    private static void writeAuth(Parcel event, String[] tracks) {
        String track2 = tracks[1];
        int separator = track2 == null ? -1 : track2.indexOf('=');
        if (separator < 0 || track2.length() < separator + 6) {
            event.writeInt(ERROR_FAIL);
            return;
        }
        char serviceCode = track2.charAt(separator + 5);
        event.writeInt(0);
        event.writeInt(0);
        event.writeInt(serviceCode == '2' || serviceCode == '6' ? '1' : '0');
        event.writeByteArray(bytes(track2.substring(separator + 1, separator + 5)));
        event.writeByteArray(bytes(track2.substring(0, separator)));
        for (String track : tracks) {
            event.writeInt(track != null ? 0 : 1);
            event.writeByteArray(bytes(track));
        }
    }

    private static byte[] bytes(String track) {
        return track == null ? null : track.getBytes(Charset.forName("ISO-8859-1"));
    }

    @Override
    public boolean owns(int code) {
        return code >= 1 && code <= 4;
    }

    @Override
    public synchronized void request(String packageName, int code, Parcel data, Parcel reply) {
        switch (code) {
            case 1:
                data.readInt(); // LRC check
                pending.put(packageName, data.readInt());
                break;
            case 2:
                pending.remove(packageName);
                break;
            case 3:
                pending.put(packageName, AUTH);
                break;
            default:
                ioctl(data.readInt(), data.createByteArray(), reply);
        }
    }

    private void ioctl(int cmd, byte[] param, Parcel reply) {
        int command = cmd & ~(SET_MASK | GET_MASK);
        if ((command & ~0xFF) != COMMANDS || command == COMMANDS || command > COMMANDS + 3) {
            reply.writeInt(ERROR_CMD_NOSUPPORT);
        } else if ((cmd & SET_MASK) != 0) {
            if (param == null || param.length == 0) {
                reply.writeInt(ERROR_PARAM);
                return;
            }
            settings.put(command, param[0]);
            reply.writeInt(0);
            reply.writeByteArray(new byte[0]);
        } else {
            Byte value = settings.get(command);
            reply.writeInt(0);
            reply.writeByteArray(new byte[]{value == null ? 0 : value});
        }
    }
}
