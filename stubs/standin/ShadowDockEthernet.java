/*
 * STAND-IN, not product code: the terminal's native library eptand_jni behind DockEthernet, as a
 * Robolectric shadow. Each base has one table of network settings: setNetworkInfo changes it at
 * once, setConfig stages a value that applyConfig puts in force, and getNetworkInfo and getConfig
 * read it (config in the BCD layout that parseConfigs reads). Each callback's onEvent is called
 * from another thread, as native code would.
 */
package standin;

import com.landicorp.android.eptapi.dock.DockEthernet;
import com.landicorp.android.eptapi.dock.Docker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(DockEthernet.class)
public class ShadowDockEthernet {
    private static final Charset ASCII = Charset.forName("ISO-8859-1");
    private static final int FIELD = 40;
    /** EthernetInfo's fields after its mode, in their order. */
    private static final String[] INFO_KEYS = {DockEthernet.CONFIG_WAN0_IP, DockEthernet.CONFIG_WAN0_NETMASK,
            DockEthernet.CONFIG_WAN0_GATEWAY, DockEthernet.CONFIG_WAN0_DNS1, DockEthernet.CONFIG_WAN0_DNS2,
            DockEthernet.CONFIG_WAN0_DNS3, DockEthernet.CONFIG_WAN0_INNERIP};
    private static final List<String> KEYS = new ArrayList<String>(Arrays.asList(INFO_KEYS));
    private static final Map<String, Map<String, String>> TABLES = new HashMap<String, Map<String, String>>();

    static {
        KEYS.add(DockEthernet.CONFIG_WAN0_MODE);
        KEYS.add(DockEthernet.CONFIG_WAN0_MAC);
    }

    private Map<String, String> table;
    private final Map<String, String> staged = new LinkedHashMap<String, String>();

    /**
     * Under Robolectric this empty body runs in place of DockEthernet's own static initializer, so
     * none of that class's static setup code runs.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Resetter
    public static synchronized void reset() {
        TABLES.clear();
    }

    /** The base's settings, as the device side sees them. */
    public static synchronized Map<String, String> settings(String dockerName) {
        Map<String, String> table = TABLES.get(dockerName);
        if (table == null) {
            table = new LinkedHashMap<String, String>();
            for (String key : KEYS) {
                table.put(key, "");
            }
            table.put(DockEthernet.CONFIG_WAN0_MODE, "2");
            TABLES.put(dockerName, table);
        }
        return table;
    }

    @Implementation
    protected int nativeEthOpen(String dockerName, String portName) {
        if (!Docker.ETH.equals(portName)) {
            return DockEthernet.ERROR_DEVICE_DISABLE;
        }
        table = settings(dockerName);
        return DockEthernet.ERROR_NONE;
    }

    @Implementation
    protected int nativeEthClose() {
        staged.clear();
        return DockEthernet.ERROR_NONE;
    }

    /** Mode as 4 bytes little-endian, then each field in 40 bytes padded with zeros. */
    @Implementation
    protected int nativeEthSetNetworkInfo(byte[] data, DockEthernet.SetEthernetInfoListener callback) {
        int result = DockEthernet.ERROR_PARAM;
        if (data != null && data.length == 4 + FIELD * INFO_KEYS.length) {
            synchronized (ShadowDockEthernet.class) {
                ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                table.put(DockEthernet.CONFIG_WAN0_MODE, String.valueOf(in.getInt()));
                for (String key : INFO_KEYS) {
                    byte[] field = new byte[FIELD];
                    in.get(field);
                    int end = 0;
                    while (end < FIELD && field[end] != 0) {
                        end++;
                    }
                    table.put(key, new String(field, 0, end, ASCII));
                }
            }
            result = DockEthernet.ERROR_NONE;
        }
        callBack(DockEthernet.SetEthernetInfoListener.class, callback, result);
        return DockEthernet.ERROR_NONE;
    }

    @Implementation
    protected int nativeEthGetNetworkInfo(DockEthernet.GetEthernetInfoListener callback) {
        ByteBuffer out = ByteBuffer.allocate(4 + FIELD * INFO_KEYS.length).order(ByteOrder.LITTLE_ENDIAN);
        synchronized (ShadowDockEthernet.class) {
            out.putInt(Integer.parseInt(table.get(DockEthernet.CONFIG_WAN0_MODE)));
            for (String key : INFO_KEYS) {
                byte[] value = table.get(key).getBytes(ASCII);
                out.put(Arrays.copyOf(value, FIELD));
            }
        }
        callBack(DockEthernet.GetEthernetInfoListener.class, callback, DockEthernet.ERROR_NONE, out.array());
        return DockEthernet.ERROR_NONE;
    }

    @Implementation
    protected int nativeEthSetConfig(String configKey, String configValue) {
        if (!KEYS.contains(configKey)) {
            return DockEthernet.ERROR_PARAM;
        }
        staged.put(configKey, configValue);
        return DockEthernet.ERROR_NONE;
    }

    /** Count, then each known item as key length, key, value length, value; lengths in BCD. */
    @Implementation
    protected int nativeEthGetConfig(String query, DockEthernet.GetEthernetConfigListener callback) {
        ByteArrayOutputStream items = new ByteArrayOutputStream();
        int count = 0;
        synchronized (ShadowDockEthernet.class) {
            for (String key : query.split("\\|")) {
                String value = table.get(key);
                if (value != null) {
                    writeItem(items, key.getBytes(ASCII));
                    writeItem(items, value.getBytes(ASCII));
                    count++;
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(bcd(count, 4), 0, 4);
        byte[] body = items.toByteArray();
        out.write(body, 0, body.length);
        callBack(DockEthernet.GetEthernetConfigListener.class, callback, DockEthernet.ERROR_NONE, out.toByteArray());
        return DockEthernet.ERROR_NONE;
    }

    @Implementation
    protected int nativeEthApplyConfig(DockEthernet.ApplyEthernetConfigListener callback) {
        synchronized (ShadowDockEthernet.class) {
            table.putAll(staged);
        }
        staged.clear();
        callBack(DockEthernet.ApplyEthernetConfigListener.class, callback, DockEthernet.ERROR_NONE);
        return DockEthernet.ERROR_NONE;
    }

    private static void writeItem(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bcd(bytes.length, 2), 0, 2);
        out.write(bytes, 0, bytes.length);
    }

    /** value in packed BCD over size bytes, most significant first: 12 in 4 bytes is 00 00 00 12. */
    private static byte[] bcd(int value, int size) {
        byte[] out = new byte[size];
        for (int i = size - 1; i >= 0; i--) {
            out[i] = (byte) (value % 10 | (value / 10 % 10) << 4);
            value /= 100;
        }
        return out;
    }

    /** Calls the listener's onEvent(int) or onEvent(int, byte[]) from another thread. */
    private static <T> void callBack(final Class<T> type, final T callback, final int result, final byte[]... data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (data.length == 0) {
                    ReflectionHelpers.callInstanceMethod(type, callback, "onEvent", ClassParameter.from(int.class, result));
                } else {
                    ReflectionHelpers.callInstanceMethod(type, callback, "onEvent", ClassParameter.from(int.class, result),
                            ClassParameter.from(byte[].class, data[0]));
                }
            }
        }, "eth-callback").start();
    }
}
