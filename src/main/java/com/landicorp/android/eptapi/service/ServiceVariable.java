package com.landicorp.android.eptapi.service;

import com.landicorp.android.eptapi.listener.RemoteListener;

import java.util.HashMap;
import java.util.Map;

/**
 * The listeners of pending device operations, by package and id. Cleared when the service dies.
 */
public class ServiceVariable {
    private static final Map<String, Map<Integer, RemoteListener>> LISTENERS =
            new HashMap<String, Map<Integer, RemoteListener>>();
    private static int nextId = 1;

    private ServiceVariable() {
    }

    /**
     * @return the listener's new id, counting from 1
     */
    public static synchronized int saveListener(String packageName, RemoteListener listener) {
        Map<Integer, RemoteListener> map = LISTENERS.get(packageName);
        if (map == null) {
            map = new HashMap<Integer, RemoteListener>();
            LISTENERS.put(packageName, map);
        }
        int id = nextId++;
        map.put(id, listener);
        return id;
    }

    public static synchronized RemoteListener getListener(String packageName, int id) {
        Map<Integer, RemoteListener> map = LISTENERS.get(packageName);
        return map == null ? null : map.get(id);
    }

    /**
     * @return the removed listener's event id, or null when none was saved under that id
     */
    public static synchronized Integer removeListener(String packageName, int id) {
        Map<Integer, RemoteListener> map = LISTENERS.get(packageName);
        RemoteListener listener = map == null ? null : map.remove(id);
        return listener == null ? null : listener.getEventId();
    }

    public static synchronized void clear() {
        LISTENERS.clear();
    }
}
