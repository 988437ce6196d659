/*
 * Builds and checks cache keys of the form package#device.
 */
package com.landicorp.android.eptapi.utils;

/**
 * Builds the keys under which devices cache one instance per package and device name.
 */
public class DeviceKeys {
    private static final String SEPARATOR = "#";

    private DeviceKeys() {
    }

    /**
     * The parts joined by a separator, package name first: ("a.b", "BT") gives "a.b#BT".
     */
    public static String createKey(String... parts) {
        // The separator goes only between parts, so one part gives just itself and no parts give
        // an empty string.
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) {
                sb.append(SEPARATOR);
            }
            sb.append(part);
        }
        return sb.toString();
    }

    public static boolean matchPackageName(String key, String packageName) {
        // Appending the separator keeps "a.b" from matching the key "a.bc#BT"; a null key never
        // matches.
        return key != null && key.startsWith(packageName + SEPARATOR);
    }
}
