package com.landicorp.android.eptapi.service;

import com.landicorp.android.eptapi.listener.RemoteListener;

import java.util.HashMap;
import java.util.Map;

/**
 * The clients of this process, one per package name, each with the binder on which the service
 * sends it events.
 */
class ClientManager {
    private static final ClientManager INSTANCE = new ClientManager();

    private final Map<String, ClientInfo> clients = new HashMap<String, ClientInfo>();

    static ClientManager instance() {
        return INSTANCE;
    }

    /**
     * Returns the package's client, creating it on first use, so logging in again sends the same
     * binder and keeps its listeners.
     */
    synchronized ClientInfo newClient(String packageName) {
        ClientInfo client = clients.get(packageName);
        if (client == null) {
            client = new ClientInfo(packageName);
            clients.put(packageName, client);
        }
        return client;
    }

    synchronized ClientInfo getClient(String packageName) {
        return clients.get(packageName);
    }

    synchronized boolean isLogin(String packageName) {
        ClientInfo client = clients.get(packageName);
        return client != null && client.isLogin();
    }

    /**
     * Drops the client after logout; its listeners are detached.
     */
    synchronized void removeClient(String packageName) {
        ClientInfo client = clients.remove(packageName);
        if (client != null) {
            client.getAppBinder().reset();
        }
    }

    /**
     * The service died: every installed listener is told and dropped.
     */
    synchronized void resetClients() {
        for (ClientInfo client : clients.values()) {
            client.getAppBinder().notifySerivceCrash();
        }
    }

    void installListener(String packageName, RemoteListener listener) {
        ClientInfo client = getClient(packageName);
        if (client != null) {
            client.getAppBinder().installListener(listener);
        }
    }

    void uninstallListener(String packageName, RemoteListener listener) {
        ClientInfo client = getClient(packageName);
        if (client != null) {
            client.getAppBinder().uninstallListener(listener);
        }
    }

    void uninstallListeners(String packageName, int eventId) {
        ClientInfo client = getClient(packageName);
        if (client != null) {
            client.getAppBinder().uninstallListeners(eventId);
        }
    }
}
