package com.landicorp.android.eptapi.service;

/**
 * One logged-in package: its name, its event binder and what the service said at login.
 */
class ClientInfo {
    private final String packageName;
    private final ObserverBinder appBinder = new ObserverBinder();
    private final ApplicationController appController = new ApplicationController();
    private volatile boolean login;
    private volatile boolean supportIpcInvoke;

    ClientInfo(String packageName) {
        this.packageName = packageName;
        appBinder.setApplicationController(appController);
    }

    ObserverBinder getAppBinder() {
        return appBinder;
    }

    ApplicationController getApplicationController() {
        return appController;
    }

    String getPackageName() {
        return packageName;
    }

    boolean isLogin() {
        return login;
    }

    void setLogin(boolean login) {
        this.login = login;
    }

    boolean isSupportIpcInvoke() {
        return supportIpcInvoke;
    }

    void setSupportIpcInvoke(boolean supportIpcInvoke) {
        this.supportIpcInvoke = supportIpcInvoke;
    }

    /**
     * True only on a thread that is running inside a call from the service.
     */
    boolean isIPCInvokeEnabled() {
        return appController.isInIPCInvoke();
    }
}
