/*
 * STAND-IN, not product code: the device service's extension ("masterCtlService_extend") for
 * system requests. It keeps the system time (request 1, a long of milliseconds) and the USB-storage
 * switch (2 on, 3 off, each sent with the client's binder) as its state.
 */
package standin;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public class ExtensionService extends Binder {
    private static final int TXN_REQUEST = 4;

    private final DeviceService owner;
    private long systemTime;
    private boolean usbStorageEnabled;

    ExtensionService(DeviceService owner) {
        this.owner = owner;
    }

    public synchronized long systemTime() {
        return systemTime;
    }

    public synchronized boolean isUsbStorageEnabled() {
        return usbStorageEnabled;
    }

    @Override
    protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        owner.checkAlive();
        // Every other code returns false without calling super.onTransact, so this binder answers
        // neither INTERFACE_TRANSACTION nor dump requests, unlike android.os.Binder, which answers
        // both itself.
        if (code != TXN_REQUEST) {
            return false;
        }
        String packageName = data.readString();
        int request = data.readInt();
        int answer = owner.isLoggedIn(packageName) ? 0 : DeviceService.ERROR;
        if (answer == 0 && request == 1) {
            systemTime = data.readLong();
        } else if (answer == 0 && (request == 2 || request == 3)) {
            IBinder client = data.readStrongBinder();
            if (client == owner.client(packageName)) {
                usbStorageEnabled = request == 2;
            } else {
                answer = DeviceService.ERROR;
            }
        } else {
            answer = DeviceService.ERROR;
        }
        if (reply != null) {
            reply.writeInt(answer);
        }
        return true;
    }
}
