/*
 * Receives binder calls from the service and hands each event's payload to a registered
 * RemoteListener. Listeners are kept in a SparseArray keyed by event id, each value an
 * insertion-ordered list with no duplicates, and every read and write locks on that array.
 * onTransact takes the event code from the first int and passes a copy of the rest to the first
 * listener for that code. While it does so, the calling pid is recorded on mAppCtl.
 * notifySerivceCrash and reset both empty the map: the first calls notifyRemoteCrash on each
 * listener, the second onDetached.
 */
package com.landicorp.android.eptapi.service;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.SparseArray;

import com.landicorp.android.eptapi.listener.EventCode;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.log.Logger;

import java.util.LinkedList;

/**
 * 监听管理器，用来接收远程代理数据
 */
class ObserverBinder extends Binder {
    static final Logger logger = Logger
            .getLogger(ObserverBinder.class);
    private SparseArray<LinkedList<RemoteListener>> mListeners = new SparseArray<LinkedList<RemoteListener>>();

    /**
     * Null until setApplicationController runs.
     */
    private ApplicationController mAppCtl = null;

    public void setApplicationController(ApplicationController ctl) {
        mAppCtl = ctl;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply,
            int flags) throws RemoteException {
        // Code 256 asks the app to quit, and is ignored before a controller is set. Every other
        // code uses mAppCtl without a null check, so setApplicationController must run before
        // such codes arrive.
        logger.debug("## onTransact | code: 0x" + Integer.toHexString(code) + ", tid: " + Thread.currentThread().getId() + ", thread; " + Thread.currentThread().getName() + ", callingPid: " + getCallingPid());
        // 退出应用请求
        if (code == 256) {
            if (mAppCtl != null) {
                mAppCtl.quitApp();
            }
        } else {
            try {
                // The pid is set before dispatch and cleared in finally, so mAppCtl holds it only
                // while the listener runs, even if the listener throws.
                int callingPid = this.getCallingPid();
                mAppCtl.setIPCInvokePid(callingPid);
                synchronized (mListeners) {
                    int eventCode = data.readInt();
                    logger.info("# [MC EVENT] -> " + EventCode.getDescription(eventCode));
                    LinkedList<RemoteListener> listeners = mListeners.get(eventCode);
                    if (listeners == null || listeners.isEmpty()) {
                        logger.info("------------------LISTENER IS null--------------");
                    } else {
                        logger.info("------------------LISTENER IS OK--------------");
                        // Only the head of the list is notified; later listeners for the same
                        // event get nothing from this call.
                        RemoteListener l = listeners.getFirst();
                        if (l != null) {
                            Parcel newData = Parcel.obtain();
                            // Copies from just after the event code to the end. For a 12-byte
                            // parcel at position 4, 8 bytes are copied and the copy is rewound to
                            // 0.
                            newData.appendFrom(data, data.dataPosition(), data.dataSize() - data.dataPosition());
                            newData.setDataPosition(0);
                            l.notifyData(newData);
                            logger.info("------------------LISTENER done--------------");
                        } else {
                            logger.info("------------------LISTENER IS null--------------");
                        }
                        
                    }
                    return super.onTransact(code, data, reply,
                            flags);
                }
            } finally {
                mAppCtl.clearIPCInvokePid();
            }
        }
        return super.onTransact(code, data, reply, flags);
    }

    /*
     * 安装监听器
     */
    public void installListener(RemoteListener listener) {
        synchronized (mListeners) {
            // The list is keyed by the listener's own event id; an equal listener already present
            // is not added twice.
            LinkedList<RemoteListener> list = mListeners.get(listener.getEventId());
            if (list == null) {
                list = new LinkedList<RemoteListener>();
                mListeners.put(listener.getEventId(), list);
                list.add(listener);
            } else {
                if (list.contains(listener))
                    return;
                list.add(listener);
            }
        }
    }

    /*
     * 卸载监听器
     */
    public void uninstallListener(RemoteListener listener) {
        synchronized (mListeners) {
            LinkedList<RemoteListener> list = mListeners.get(listener.getEventId());
            if (list == null) {
                return;
            }
            
            list.remove(listener);
            // onDetached runs even when the listener was not in the list. An emptied list is
            // removed so the key disappears.
            listener.onDetached();
            if (list.isEmpty()) {
                mListeners.remove(listener.getEventId());
            }
        }
    }
    
    public void uninstallListeners(int id) {
        synchronized (mListeners) {
            LinkedList<RemoteListener> list = mListeners.get(id);
            // The whole entry is removed first, then each of its listeners is detached.
            mListeners.remove(id);
            if (list == null) {
                return;
            }
            
            for (RemoteListener l : list) {
                l.onDetached();
            }
        }
    }
    
    public void notifySerivceCrash() {
        synchronized(mListeners) {
            int size = mListeners.size();
            for (int i = 0; i < size; i++) {
                LinkedList<RemoteListener> list = mListeners.valueAt(i);
                for (RemoteListener l : list) {
                    if (l != null)
                        l.notifyRemoteCrash();
                }
            }
            // Cleared only after every listener has been told, so none stays registered to a
            // crashed service.
            mListeners.clear();
        }
    }
      
    public void reset() {
        synchronized (mListeners) {
            int size = mListeners.size();
            for (int i = 0; i < size; i++) {
                LinkedList<RemoteListener> list = mListeners.valueAt(i);
                for (RemoteListener l : list) {
                    if (l != null)
                        l.onDetached();
                }
            }
            
            // Same walk as notifySerivceCrash, but listeners get onDetached instead of a crash
            // notice.
            mListeners.clear();
        }
    }

}
