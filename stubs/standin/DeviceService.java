/*
 * STAND-IN, not product code: the terminal's device service ("masterCtlService"), a device's host
 * software that is not here. It reads each transaction in the order the library writes it and
 * answers in the order the library reads it, keeps the logged-in clients and sends them events on
 * their client binders. The devices behind it are the Module classes beside it; start() registers
 * it, with its extension service, through ShadowServiceRegistry.
 */
package standin;

import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceService extends Binder {
    public static final String NAME = "masterCtlService";
    public static final String EXTEND_NAME = "masterCtlService_extend";
    /** Answer to a request that no device owns, or from a client that is not logged in. */
    static final int ERROR = 1;

    private static final int TXN_LOGIN = 2;
    private static final int TXN_LOGOUT = 3;
    private static final int TXN_REQUEST = 4;
    private static final int TXN_SET_TASK = 5;
    private static final int TXN_CHECK_LOGIN = 6;
    private static final int TXN_RUN_ON_IPC = 8;
    private static final int TXN_STATIC_REQUEST = 65536;
    private static final int STATIC_SWITCH_DEBUG = 16711684;
    private static final int EVENT_TRANSACTION = 1;
    private static final int QUIT_TRANSACTION = 256;

    private final int capacity;
    private final Map<String, IBinder> clients = new LinkedHashMap<String, IBinder>();
    private final Map<String, List<String>> deviceTypes = new LinkedHashMap<String, List<String>>();
    private final Map<String, Integer> taskIds = new LinkedHashMap<String, Integer>();
    private final List<String> requests = new ArrayList<String>();
    private final List<DeathRecipient> deathRecipients = new CopyOnWriteArrayList<DeathRecipient>();
    private final List<Module> modules = new ArrayList<Module>();
    /** The package whose run-on-IPC call this thread is inside; its requests carry the code only. */
    private final ThreadLocal<String> ipcCaller = new ThreadLocal<String>();
    private final ExtensionService extension = new ExtensionService(this);
    private final CardSlots cards = new CardSlots();
    private final MagStripe magStripe = new MagStripe(this);
    private final SignPad signPad = new SignPad(this);
    private final UsbLinks usb = new UsbLinks();
    private volatile boolean dead;
    private int debug;

    private DeviceService(int capacity) {
        this.capacity = capacity;
        modules.add(cards);
        modules.add(magStripe);
        modules.add(signPad);
        modules.add(usb);
        modules.add(new BaseSerial());
    }

    /** Starts a service with room for 8 clients and registers it. */
    public static DeviceService start() {
        return start(8);
    }

    public static DeviceService start(int capacity) {
        DeviceService service = new DeviceService(capacity);
        ServiceManager.addService(NAME, service);
        ServiceManager.addService(EXTEND_NAME, service.extension);
        return service;
    }

    public ExtensionService extension() {
        return extension;
    }

    public CardSlots cards() {
        return cards;
    }

    public MagStripe magStripe() {
        return magStripe;
    }

    public SignPad signPad() {
        return signPad;
    }

    public UsbLinks usb() {
        return usb;
    }

    // ---- device side -----------------------------------------------------------------------

    /** Another process of the package logs in with its own client binder. */
    public synchronized void loginFromOtherProcess(String packageName) {
        clients.put(packageName, new Binder());
    }

    /** Sends an event to the client: its id, then the payload. False when it is not logged in. */
    public boolean sendEvent(String packageName, int eventId, Parcel payload) {
        IBinder client = client(packageName);
        if (client == null) {
            return false;
        }
        Parcel data = Parcel.obtain();
        try {
            data.writeInt(eventId);
            if (payload != null) {
                data.appendFrom(payload, 0, payload.dataSize());
            }
            client.transact(EVENT_TRANSACTION, data, null, FLAG_ONEWAY);
            return true;
        } catch (RemoteException e) {
            return false;
        } finally {
            data.recycle();
        }
    }

    /** Asks the client application to quit. */
    public void askToQuit(String packageName) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            client(packageName).transact(QUIT_TRANSACTION, data, null, FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    /** The service process dies: death recipients run and every later transaction fails. */
    public void die() {
        dead = true;
        for (DeathRecipient recipient : deathRecipients) {
            recipient.binderDied();
        }
        deathRecipients.clear();
    }

    public synchronized boolean isLoggedIn(String packageName) {
        return clients.containsKey(packageName);
    }

    synchronized IBinder client(String packageName) {
        return clients.get(packageName);
    }

    public synchronized List<String> deviceTypes(String packageName) {
        return deviceTypes.get(packageName);
    }

    public synchronized Integer taskId(String packageName) {
        return taskIds.get(packageName);
    }

    /** Each request as "package code", or "ipc package code" when it came with the compact header. */
    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    public synchronized int debug() {
        return debug;
    }

    void checkAlive() throws RemoteException {
        if (dead) {
            throw new DeadObjectException();
        }
    }

    // ---- binder ----------------------------------------------------------------------------

    /** Ignored once dead: the next transaction tells the caller. */
    @Override
    public void linkToDeath(DeathRecipient recipient, int flags) {
        // android.os.Binder's own linkToDeath does nothing for a local object; this keeps the
        // recipient so die() can call it, as a remote binder would.
        if (!dead) {
            deathRecipients.add(recipient);
        }
    }

    @Override
    public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
        return deathRecipients.remove(recipient);
    }

    @Override
    public boolean isBinderAlive() {
        // android.os.Binder answers true here and in pingBinder; these follow die() instead.
        return !dead;
    }

    @Override
    public boolean pingBinder() {
        return !dead;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        checkAlive();
        Parcel out = reply != null ? reply : Parcel.obtain();
        try {
            switch (code) {
                case TXN_LOGIN:
                    login(data, out);
                    return true;
                case TXN_LOGOUT:
                    logout(data.readString(), out);
                    return true;
                case TXN_REQUEST:
                    request(data, out);
                    return true;
                case TXN_SET_TASK:
                    setTask(data.readString(), data.readInt(), out);
                    return true;
                case TXN_CHECK_LOGIN:
                    String packageName = data.readString();
                    data.readInt(); // the client's pid
                    out.writeInt(isLoggedIn(packageName) ? 1 : 0);
                    return true;
                case TXN_RUN_ON_IPC:
                    runOnIpc(data.readString(), data.readStrongBinder(), out);
                    return true;
                case TXN_STATIC_REQUEST:
                    staticRequest(data, out);
                    return true;
                default:
                    return false;
            }
        } finally {
            if (out != reply) {
                out.recycle();
            }
        }
    }

    /**
     * Client binder, package, then the optional device types. Answers 0 and the IPC-support flag;
     * 1 when the package is logged in with the same binder, 2 with another one, 3 when full.
     */
    private synchronized void login(Parcel data, Parcel reply) {
        IBinder binder = data.readStrongBinder();
        String packageName = data.readString();
        List<String> types = null;
        if (data.dataAvail() > 0) {
            String[] array = new String[data.readInt()];
            for (int i = 0; i < array.length; i++) {
                array[i] = data.readString();
            }
            types = Arrays.asList(array);
        }
        IBinder known = clients.get(packageName);
        if (known != null) {
            reply.writeInt(known == binder ? 1 : 2);
            return;
        }
        if (clients.size() >= capacity) {
            reply.writeInt(3);
            return;
        }
        clients.put(packageName, binder);
        deviceTypes.put(packageName, types);
        reply.writeInt(0);
        reply.writeInt(1);
    }

    private synchronized void logout(String packageName, Parcel reply) {
        clients.remove(packageName);
        deviceTypes.remove(packageName);
        reply.writeInt(0);
    }

    private synchronized void setTask(String packageName, int taskId, Parcel reply) {
        taskIds.put(packageName, taskId);
        reply.writeInt(0);
    }

    /** Full header: package and code; inside a run-on-IPC call, the code only. */
    private void request(Parcel data, Parcel reply) {
        String ipcPackage = ipcCaller.get();
        String packageName = ipcPackage != null ? ipcPackage : data.readString();
        int code = data.readInt();
        Module owner = null;
        synchronized (this) {
            requests.add((ipcPackage != null ? "ipc " : "") + packageName + " " + code);
            for (Module module : modules) {
                if (module.owns(code)) {
                    owner = module;
                }
            }
        }
        if (owner == null || !isLoggedIn(packageName)) {
            reply.writeInt(ERROR);
            return;
        }
        owner.request(packageName, code, data, reply);
    }

    /** Calls the client's binder back at once; requests made inside carry the compact header. */
    private void runOnIpc(String packageName, IBinder callback, Parcel reply) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel answer = Parcel.obtain();
        ipcCaller.set(packageName);
        try {
            callback.transact(EVENT_TRANSACTION, data, answer, 0);
        } finally {
            ipcCaller.remove();
            data.recycle();
            answer.recycle();
        }
        reply.writeInt(0);
    }

    private synchronized void staticRequest(Parcel data, Parcel reply) {
        if (data.readInt() != STATIC_SWITCH_DEBUG) {
            reply.writeInt(ERROR);
            return;
        }
        debug = data.readInt();
        reply.writeInt(0);
    }
}
