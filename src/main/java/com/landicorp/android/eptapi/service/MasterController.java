/*
 * Acts as the client-side gateway to the system binder service registered as "masterCtlService",
 * plus a separate "masterCtlService_extend" service for flagged request codes. A caller logs in
 * first: login sends the client's app binder and package name, and on success the ClientManager
 * record is marked logged in and remembers whether the service allows direct IPC invocation.
 * request, setTaskID and runOnIPC then look up that record, build a Parcel and transact on a
 * request binder cached by createOrOpenBinder. That binder has a death recipient that resets
 * ClientManager and ServiceVariable. listenServiceDeath keeps its own binder and re-arms itself on
 * the main looper after every failure or death.
 */
package com.landicorp.android.eptapi.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import com.landicorp.android.eptapi.exception.ReloginException;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.exception.ServiceOccupiedException;
import com.landicorp.android.eptapi.exception.UnsupportMultiProcess;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.log.Logger;

import java.util.List;

/**
 * 主控制对象
 */

public class MasterController {
	static final Logger logger = Logger.getLogger(MasterController.class);
	// 客户端登陆控制域
	private static final int TXN_CLIENT_LOGIN = 2;
	private static final int TXN_CLIENT_LOGOUT = 3;
	private static final int TXN_CLIENT_REQUEST = 4;
	private static final int TXN_CLIENT_SET_TASK = 5;
    private static final int TXN_CLIENT_CHECK_LOGIN = 6;
    private static final int TXN_CLIENT_LOGIN_DEVICE = 7;
    private static final int TXN_CLIENT_RUNONIPC = 8;
    private static final int TXN_CLIENT_REQUEST_UPDATE_DEPENDENCE = 10003;
    /**
     * Transaction codes passed to IBinder.transact: login uses 2, logout 3, client requests 4,
     * task id 5, login check 6 and runOnIPC 8. TXN_STATIC_REQUEST carries requests such as
     * switchDebug that name no client package.
     */
    private static final int TXN_STATIC_REQUEST = 65536;

    
	// 监听器
	static final int TXN_EVENT_UPDATE_RESULT = 10004;
	
	
	// 请求域
	/** 扩展服务请求标准 */
    private static final int EXTEND_REQUEST_MASK = 1 << 31;
    
    /** 需要传上客户端配置Binder */
    private static final int EXTEND_NEED_BINDER_MASK = 1 << 30;
    
    /**-------------------1.系统时间设置-------------------*/
    /** 
     * 系统时间设置
     */
    public final static int SYSTEM_SET_TIME = (-0x7FFFFFFF);
    
    /**-------------------2.U盘开关管理-------------------*/
    /** 
     * 启用/禁用系统U盘
     */    
    public final static int SYSTEM_ENABLE_USB_STORAGE = (-0x3FFFFFFE);
    /**
     * In two's complement these three codes have bit 31 (EXTEND_REQUEST_MASK) set, so request
     * sends them to the extend service. SYSTEM_SET_TIME, -0x7FFFFFFF, is 0x80000001: bit 30 is
     * clear and the code sent is 1. SYSTEM_ENABLE_USB_STORAGE, -0x3FFFFFFE, is 0xC0000002: bit 30
     * is also set, so the client binder is attached and the code sent is 2.
     * SYSTEM_DISABLE_USB_STORAGE likewise becomes 0xC0000003 and is sent as 3.
     */
    public final static int SYSTEM_DISABLE_USB_STORAGE = (-0x3FFFFFFD);
    
	/** 错误码描述: 操作成功 */
	private static final int ERROR_NONE = 0;
	/** 错误码描述: 该客户端已经登陆 */
	private static final int ERROR_ALREADY_LOGIN = 1;
	/** 错误码描述: 不支持多进程 */
	private static final int ERROR_UNSUPPORT_MULTI_PROCESS = 2;
	/** 错误码描述: 客户端已满 */
	private static final int ERROR_MC_IS_OCCUPIED = 3;
	/** 默认应用名字 */
    public static final String DEFAULT_NATIVE_APP_NAME = "__default_native_app_name__"; 
	/**
	 * Created eagerly when the class loads, so getInstance never returns null and every caller
	 * shares one controller, one context and one cached binder.
	 */
	private static MasterController mInstance = new MasterController();
	/**
	 * Static and shared by every overload that takes no package name. It starts as
	 * DEFAULT_NATIVE_APP_NAME and is overwritten by getDefaultAppName and by login(Context).
	 */
	private static String defaultAppName = DEFAULT_NATIVE_APP_NAME;
	/**
	 * Delay in milliseconds before listenServiceDeath retries, both after a failed lookup or link
	 * and after the service dies.
	 */
	private static final int RETRY_DELAY = 500;
	/**
	 * Set by init and by every login overload, each of which replaces the previous value.
	 * isClientLogin dereferences it through getPidByAppName, so one of those must run first.
	 */
	private Context mContext;
	/**
	 * Bound to the main looper, so retries scheduled by listenServiceDeath run on the main thread
	 * whatever thread first called it.
	 */
	private Handler uiHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * Private so the only instance is mInstance.
	 */
	private MasterController() {
	}
	
	/**
	 * 获取控制对象实例
	 */
	public static MasterController getInstance() {
		return mInstance;
	}
	/**
	 * 初始化控制对象
	 */
	public void init(Context context) {
		mContext = context;
	}
	
	/**
	 * Refreshes the static default from the application context on each call. Without a context it
	 * returns the last stored value, initially DEFAULT_NATIVE_APP_NAME.
	 */
	public String getDefaultAppName() {
        if (mContext != null) {
        	Context appContext = mContext.getApplicationContext();
        	defaultAppName = appContext.getPackageName();
        }
        return defaultAppName;
	}
	/**
	 * 是否第三方设备
	 */
	public boolean isThirdPartyDevice() {
	    return false;
	}
	
	/**
	 * 从ServiceManager获得主控制服务的Binder对象
	 * @return 服务端的Binder对象
	 * @throws RequestException
	 */
	private IBinder getServiceBinder() throws RequestException {
	    IBinder service = null;
	    try {
	        service = SystemServiceManager.getService("masterCtlService");
	        if (service == null) {
	            throw new RequestException();
	        }
	    } catch (Exception e) {
	        throw new RequestException();
	    }
	    
	    return service;
	}
	
    /**
     * Same lookup for the extend service. request calls it fresh for each code with
     * EXTEND_REQUEST_MASK set, and never caches the result.
     */
    private IBinder getExtendServiceBinder() throws RequestException {
        IBinder service = null;
        try {
            service = SystemServiceManager.getService("masterCtlService_extend");
            if (service == null) {
                throw new RequestException();
            }
        } catch (Exception e) {
            throw new RequestException();
        }
        
        return service;
    }
	    
	/**
	 * Written only by listenServiceDeath and its callbacks. These run on the caller's thread for
	 * the first attempt and on the main looper afterwards.
	 */
	private IBinder mListenBinder;
    // 监听服务死亡消息
	public void listenServiceDeath(final IBinder.DeathRecipient deathListener) {
		try {
			// Kept apart from mServiceBinder, which is used for requests. The death callback
			// clears it, and so does a failed link, so the retry looks the service up again.
			if (mListenBinder == null) {
				mListenBinder = getServiceBinder();
			}
			// Each call makes a new recipient, so every relink after a death registers a fresh
			// one. The sequence on death is: drop the binder, tell the caller's listener, then
			// schedule another listenServiceDeath after RETRY_DELAY.
			IBinder.DeathRecipient recipient = new IBinder.DeathRecipient() {
				@Override
				public void binderDied() {
					mListenBinder = null;
					if (deathListener != null) {
						deathListener.binderDied();
					}
					uiHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							listenServiceDeath(deathListener);
						}
					}, RETRY_DELAY);
				}
			};
			mListenBinder.linkToDeath(recipient, 0);
		} catch (RequestException e) {
			// The service is not registered or the lookup failed. The method keeps retrying every
			// RETRY_DELAY ms, with no limit, until a lookup and link succeed.
			e.printStackTrace();
			uiHandler.postDelayed(new Runnable() {

				public void run() {
					listenServiceDeath(deathListener);
				}
			}, RETRY_DELAY);
		} catch (RemoteException e) {
			e.printStackTrace();
			// linkToDeath throws RemoteException when the binder is already dead. Dropping it
			// makes the retry fetch a new one instead of relinking the dead one.
			mListenBinder = null;
			uiHandler.postDelayed(new Runnable() {

				public void run() {
					listenServiceDeath(deathListener);
				}
			}, RETRY_DELAY);
		}
	}
    

	// 主控服务死亡管理对象
	private IBinder.DeathRecipient mServiceDeathRecipient = new IBinder.DeathRecipient() {
		
		// Linked by createOrOpenBinder to each newly fetched request binder. On death it drops all
		// registered client listeners and the shared ServiceVariable data. mServiceBinder is not
		// cleared here; the next createOrOpenBinder sees isBinderAlive false and fetches again.
		@Override
		public void binderDied() {
		    // 释放所有客户端已经注册的listener
		    ClientManager.instance().resetClients();
		    // 释放全局变量数据
		    ServiceVariable.clear();
		}
	};
	
	/**
	 * Needs no login and names no package. The parcel holds the request code and then the value,
	 * and the result is true only when the reply's first int is 0. A dead service or a failed
	 * lookup both give false after logging.
	 */
	public boolean switchDebug(int value) {
	    boolean ret = false;
	    Parcel data = Parcel.obtain();
	    Parcel reply = Parcel.obtain();
	    try {
	        IBinder service = createOrOpenBinder();
	        // 调试开关请求码
	        data.writeInt(16711684);
	        data.writeInt(value);
	        service.transact(TXN_STATIC_REQUEST, data, reply, 0);
	        int error = reply.readInt();
	        if (error == 0) {
	            ret = true;
	        }
	    } catch (RemoteException e) {
	        e.printStackTrace();
	        logger.error("MC Service down!!!");
	    } catch (RequestException e) {
            e.printStackTrace();
            logger.error("No permission!!!");
            return false;
        } finally {
	        data.recycle();
	        reply.recycle();
	    }
	    return ret;
	}

	/**
	 * 返回控制对象设置的Android上下文
	 * @return 通过{@link #init(Context)}或者登陆方法设置的Android上下文
	 * @see #init(Context)
	 */
	public Context getMasterControlContext() {
	    return mContext;
	}
	
	/**
	 * 判断客户端是否已经登陆
	 * @return true: 已经登陆<br>
	 * false: 未登陆
	 */
	public boolean isClientLogin(String packageName) {
        // A pid of 0 means no running process has exactly this name, and the service is not asked
        // at all.
        int pid = getPidByAppName(packageName);
        
        if (pid == 0) {
            return false;
        }
        
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeString(packageName);
            data.writeInt(pid);
            // Uses a fresh lookup rather than the cached request binder. The service answers 1 for
            // logged in; any other value, or any exception, yields false.
            getServiceBinder().transact(TXN_CLIENT_CHECK_LOGIN, data, reply, 0);
            int error = reply.readInt();
            if (error == 1) {
                return true;
            } else {
                return false;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (RequestException e) {
            e.printStackTrace();
        } finally {
            data.recycle();
            reply.recycle();
        }
        
        return false;
	}
	
	private int getPidByAppName(String pkgName) {
	    int pid = 0;
	    // getSystemService is called on mContext without a null check, so init or a login must
	    // have set it.
	    ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> apps = am.getRunningAppProcesses();
        if (apps != null) {
            for (ActivityManager.RunningAppProcessInfo appInfo : apps) {
                // Matches the whole process name, so a process named with a suffix such as
                // "pkg:remote" does not match "pkg". The first match wins.
                if (appInfo.processName.equals(pkgName)) {
                    pid = appInfo.pid;
                    break;
                }
            }
        }
	    
	    return pid;
	}
	
	
	/**
	 * <p>使用当前应用的包名作为客户端标识</p>
	 * 
	 * @param ctx
	 *            应用上下文
	 * @return 登陆成功返回true,否则false
	 * @throws ServiceOccupiedException 服务已经被占用
	 * @throws UnsupportMultiProcess 不支持多进程
	 * @throws RequestException 请求服务异常
	 * @see #logout()
	 */
	public synchronized boolean login(Context ctx) throws ServiceOccupiedException,
	        ReloginException, UnsupportMultiProcess, RequestException {

        // A null context returns false before defaultAppName is touched.
        if (ctx == null) {
            logger.warn("---------- login | client Context is null! ----------");
            return false;
        }
        Context appContext = ctx.getApplicationContext();
        // Makes this package the default target of every overload without a package name, such as
        // logout() and request(int).
        defaultAppName = appContext.getPackageName();
        return login(ctx, defaultAppName);
    }

	/**
	 * <p>需要指定客户端标识</p>
	 * 
	 * @param ctx
	 *            应用上下文
	 * @param packageName
	 *            客户端标识
	 * @return 登陆成功返回true,否则false
	 * @throws ServiceOccupiedException 服务已经被占用
	 * @throws UnsupportMultiProcess 不支持多进程
	 * @throws RequestException 请求服务异常
	 * @see #logout(String)
	 */
    public synchronized boolean login(Context ctx, String packageName)
            throws ServiceOccupiedException, ReloginException, UnsupportMultiProcess, RequestException {
	    // A null context or a null or empty name fails without contacting the service or creating
	    // a client record.
	    if (ctx == null || TextUtils.isEmpty(packageName)) {
            logger.warn("---------- login | client Context is null or packageName is empty! ----------");
            return false;
        }
	    
	    mContext = ctx;
	    // The record from ClientManager supplies the app binder that is sent to the service below.
	    ClientInfo client = ClientManager.instance().newClient(packageName);
	       
	    Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try { 
            // The service reads the app binder first and then the package name, so this order must
            // stay.
            data.writeStrongBinder(client.getAppBinder());
            data.writeString(client.getPackageName());
            getServiceBinder().transact(TXN_CLIENT_LOGIN, data, reply, 0);
            int error =  reply.readInt();
            switch (error) {
            case ERROR_NONE:
                // Only a successful reply carries a second int, and 1 means direct IPC invocation
                // is allowed. request and runOnIPC read this flag later.
                boolean supportIPC = reply.readInt() == 1;
                client.setSupportIpcInvoke(supportIPC);
                break;
            case ERROR_ALREADY_LOGIN:
                // Returns before setLogin(true), so the local record keeps whatever login flag it
                // already had.
                return true;
            case ERROR_UNSUPPORT_MULTI_PROCESS:
                throw  new UnsupportMultiProcess();
            case ERROR_MC_IS_OCCUPIED:
                throw new ServiceOccupiedException();
            default:
                throw new RequestException("login error: " + error);
            }
        } catch(RemoteException e) {
            // A dead or failing service surfaces as RequestException, so callers see one exception
            // type for transport failures.
            throw new RequestException();
        } finally {
            data.recycle();
            reply.recycle();
        }	    
	    // Reached only on ERROR_NONE; every other reply returns or throws inside the switch.
	    client.setLogin(true);
	    logger.debug("---------- login | client [" + client.getPackageName() + "] login success ----------");
	    return true;
	}

    /**
     * 与{@link #login(Context, String)}对应<br>
     * 该方法为客户端注销方法
     * @return true: 成功; <br>
     * false 异常
     */
    public synchronized boolean logout(String packageName) {
        // The reply is not read. The local record is removed only once transact returns, so a
        // lookup or transport failure keeps the record and returns false.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeString(packageName);
            getServiceBinder().transact(TXN_CLIENT_LOGOUT, data, reply, 0);
            ClientManager.instance().removeClient(packageName);
            logger.debug("---------- logout | client [" + packageName + "] logout success ----------");
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (RequestException e) {
            e.printStackTrace();
        } finally {
            data.recycle();
            reply.recycle();
        }

        logger.warn("---------- logout | client [" + packageName + "] logout fail ----------");
        return false;
    }

    /**
     * Uses whatever defaultAppName holds, which is still DEFAULT_NATIVE_APP_NAME if neither
     * login(Context) nor getDefaultAppName has set it.
     */
    public synchronized boolean logout() {
        return logout(defaultAppName);
    }

    public synchronized boolean login(Context ctx, String[] useDevType)
            throws ServiceOccupiedException, ReloginException, UnsupportMultiProcess, RequestException {
        if (ctx == null) {
            return false;
        }

        Context appContext = ctx.getApplicationContext(); 
        // Unlike login(Context), this path does not update defaultAppName.
        return login(ctx, appContext.getPackageName(), useDevType);
    }

    /**
     * 需要指定客户端标识，以及待使用的硬件设置类型
     * 
     * @param ctx 应用上下文
     * @param packageName 客户端标识
     * @param useDevType 待使用的硬件设置类别
     * @return 登陆成功返回true,否则false
     * @throws ServiceOccupiedException 服务已经被占用
     * @throws UnsupportMultiProcess 不支持多进程
     * @throws RequestException 请求服务异常
     * @see #logout(String)
     */
    public synchronized boolean login(Context ctx, String packageName, String[] useDevType)
            throws ServiceOccupiedException, ReloginException, UnsupportMultiProcess, RequestException {
        if (ctx == null || TextUtils.isEmpty(packageName)) {
            logger.warn("---------- login | client Context is null or packageName is empty! ----------");
            return false;
        }
        mContext = ctx;
        ClientInfo client = ClientManager.instance().newClient(packageName);
           
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try { 
            data.writeStrongBinder(client.getAppBinder());
            data.writeString(packageName);
            // For {"A", "B"} the parcel gets 2, then "A" and "B", after the binder and name. For
            // null nothing is added, giving the same parcel as login(Context, String).
            if (useDevType != null) {
                data.writeInt(useDevType.length);
                for (int i = 0; i < useDevType.length; i++) {
                    data.writeString(useDevType[i]);
                }
            }
            getServiceBinder().transact(TXN_CLIENT_LOGIN, data, reply, 0);
            int error =  reply.readInt();
            switch (error) {
            case ERROR_NONE:
                boolean supportIPC = reply.readInt() == 1;
                client.setSupportIpcInvoke(supportIPC);
                break;
            case ERROR_ALREADY_LOGIN:
                return true;
            case ERROR_UNSUPPORT_MULTI_PROCESS:
                throw  new UnsupportMultiProcess();
            case ERROR_MC_IS_OCCUPIED:
                throw new ServiceOccupiedException();
            default:
                throw new RequestException("login error: " + error);
            }
        } catch(RemoteException e) {
            throw new RequestException();
        } finally {
            data.recycle();
            reply.recycle();
        }       
        client.setLogin(true);
        logger.debug("---------- login | client [" + client.getPackageName() + "] login success ----------");
        return true;
    }

    /**
     * <p>
     * 安装默认应用的监听器
     * </p>
     * 
     * @param listener
     *            监听器对象
     */
    public void installListener(RemoteListener listener) {
        installListener(defaultAppName, listener);
    }

    /**
     * <p>
     * 安装客户端监听器
     * </p>
     * 
     * @param packageName
     *            客户安装唯一标识名称
     * @param listener
     *            监听器对象
     */
    public void installListener(String packageName, RemoteListener listener) {
        ClientManager.instance().installListener(packageName, listener);
    }

    /**
     * <p>
     * 卸载默认应用的监听器
     * </p>
     * 
     * @param listener
     *            监听器对象
     */
    public void uninstallListener(RemoteListener listener) {
        uninstallListener(defaultAppName, listener);
    }

    /**
     * <p>
     * 卸载客户端监听器
     * </p>
     * 
     * @param listener
     *            监听器对象
     */
    public void uninstallListener(String packageName, RemoteListener listener) {
        ClientManager.instance().uninstallListener(packageName, listener);
    }

    /**
     * <p>
     * 卸载与事件关联的默认应用监听器
     * </p>
     * 
     * @param eventId
     *            事件标识
     * @see com.landicorp.android.eptapi.listener.EventCode
     */
    public void uninstallListener(int eventId) {
        // Removes every listener for the event on the default client, exactly as
        // uninstallListeners(int) does.
        uninstallListeners(defaultAppName, eventId);
    }

    /**
     * <p>
     * 卸载与事件关联的默认应用监听器
     * </p>
     * 
     * @param eventId
     *            事件标识
     * @see com.landicorp.android.eptapi.listener.EventCode
     */
    public void uninstallListeners(int eventId) {
        uninstallListeners(defaultAppName, eventId);
    }
    
    /**
     * <p>
     * 卸载与事件关联的客户端监听器
     * </p>
     * 
     * @param packageName
     *            客户安装唯一标识名称
     * @param eventId
     *            事件标识
     * @see com.landicorp.android.eptapi.listener.EventCode
     */
    public void uninstallListeners(String packageName, int eventId) {
        ClientManager.instance().uninstallListeners(packageName, eventId);
   }

    /**
    * <p>
    * 卸载与事件关联的客户端所有监听器
    * </p>
    * 
    * @param packageName
    *            客户安装唯一标识名称
    * @param eventId
    *            事件标识
    * @see com.landicorp.android.eptapi.listener.EventCode
    */
   public void uninstallListener(String packageName, int eventId) {
       // Same call as uninstallListeners(String, int), so all listeners for the event are removed.
       ClientManager.instance().uninstallListeners(packageName, eventId);
  }

    /**
     * <p>
     * 请求默认的应用请求<br>
     * 更多参考{@link MasterController#request(String, int, Parcel, Parcel, RemoteListener)}
     * </p>
     * @param code 请求代码
     * @param data 请求输入数据
     * @param reply 请求返回数据
     * @param listener 返回数据提供者
     * @see com.landicorp.android.eptapi.service.RequestCode
     * @throws RequestException <ul>
     *             <li>请求服务异常,包括没有权限或者服务断开</li>
     *             <li>客户端没有登陆</li>
     *             </ul>
     */
    public void request(int code, Parcel data, Parcel reply, RemoteListener listener) throws RequestException {
        request(defaultAppName, code, data, reply, listener);
    }

    /**
     * <p>
     * 激活服务进行相关操作。
     * </p>
     * 
     * @param packageName 客户安装唯一标识名称
     * @param code
     *            具体{@link RequestCode}，定义请求代码
     * @param data
     *            输入数据
     * @param reply
     *            返回数据
     * @param listener
     *            返回数据提供者,收到返回数据的副本
     * @throws RequestException <ul>
     *             <li>请求服务异常,包括没有权限或者服务断开</li>
     *             <li>客户端没有登陆</li>
     *             </ul>
     * @see com.landicorp.android.eptapi.service.RequestCode
     */
    public void request(String packageName, int code, Parcel data, Parcel reply, RemoteListener listener)
            throws RequestException {
        // Checked before anything is sent, so an unknown or logged-out package fails without
        // touching the service.
        if (!ClientManager.instance().isLogin(packageName)) {
            throw new RequestException("client:" + packageName + " unlogin!");
        }

        ClientInfo client = ClientManager.instance().getClient(packageName);

        logger.debug("## request | appName: " + client.getPackageName() + ", REQ: " + RequestCode.getDescription(code));
        boolean isExtendServiceRequest = false;
        boolean needTransferBinder = false;
        // 如果是扩展服务接口调用, 需要做特一处理
        isExtendServiceRequest = (code & EXTEND_REQUEST_MASK) != 0;
        if (isExtendServiceRequest) {
            // Both flag bits are stripped before sending. For example 0xC0000002 gives
            // needTransferBinder true and code 2, while 0x80000001 gives false and code 1.
            needTransferBinder = (code & EXTEND_NEED_BINDER_MASK) != 0;
            code = (code & ~(EXTEND_REQUEST_MASK | EXTEND_NEED_BINDER_MASK));
        }
        Parcel trueData = Parcel.obtain();
        try {
            IBinder requestBinder;
            if (isExtendServiceRequest) {
                requestBinder = this.getExtendServiceBinder();
            } else {
                // Normal requests reuse the cached binder, relinking it only when it is missing or
                // dead.
                requestBinder = this.createOrOpenBinder();
            }
            // Both the service's answer at login and the client's own setting must allow direct
            // invocation.
            boolean ipcInvokeDirectly = client.isSupportIpcInvoke() && client.isIPCInvokeEnabled();
            logger.debug("## request | ipcInvokeDirectly: " + ipcInvokeDirectly);
            // Without direct invocation the header is package name, code and, for flagged extend
            // codes, the app binder. In direct mode only the code is written, and no binder is
            // attached even when needTransferBinder is set.
            if (!ipcInvokeDirectly) {
                trueData.writeString(client.getPackageName());
                trueData.writeInt(code);
                if (needTransferBinder) {
                    trueData.writeStrongBinder(client.getAppBinder());
                }
            } else {
                trueData.writeInt(code);
            }
            if (data != null) {
                // The caller's parcel is copied after the header and left as it was, so the caller
                // still owns and recycles it.
                trueData.appendFrom(data, 0, data.dataSize());
            }

            // Flags 0 make this a blocking call, and reply may be null when the caller wants no
            // result.
            requestBinder.transact(TXN_CLIENT_REQUEST, trueData, reply, 0);
            // The listener gets its own copy rewound to position 0, so its reads do not move the
            // caller's reply position.
            if (listener != null && reply != null) {
                Parcel trueReply = Parcel.obtain();
                trueReply.appendFrom(reply, 0, reply.dataSize());
                trueReply.setDataPosition(0);
                listener.notifyData(trueReply);
            }
        } catch (SecurityException e) {
            throw new RequestException("no permission!");
        } catch (RemoteException e) {
            logger.error("master controller service down !");
            // Only the cached normal binder is dropped; the extend binder is never cached, so
            // there is nothing to clear.
            if (!isExtendServiceRequest)
                closeBinder();
            throw new RequestException();
        } finally {
            if (trueData != null) {
                trueData.recycle();
            }
        }
    }

    /**
     * <p>
     * 通过Context设置的包名，Activity taskID来设置客户端配置
     * </p>
     * 
     * @param activity
     * @throws RequestException
     */
    public void setTaskID(Activity activity) throws RequestException {
        // Uses the activity's package name rather than defaultAppName.
        setTaskID(activity.getPackageName(), activity.getTaskId());
    }

    /**
     * <p>
     * 通过Activity taskID来设置默认客户端配置
     * </p>
     * 
     * @param taskid
     * @throws RequestException
     */
    public void setTaskID(int taskid) throws RequestException {
        setTaskID(defaultAppName, taskid);
    }

    /**
     * <p>
     * 通过Activity taskID来设置客户端配置
     * </p>
     * 
     * @param clientPkgName
     *            - 客户下唯一表示,为空时使用Activity的包名
     * @param activity
     * @throws RequestException
     */
    public void setTaskID(String clientPkgName, Activity activity) throws RequestException {
        // An empty or null name falls back to the activity's package.
        String packageName = TextUtils.isEmpty(clientPkgName) ? activity.getPackageName() : clientPkgName;
        setTaskID(packageName, activity.getTaskId());
    }

    /**
     * <p>
     * 设置一个客户端的主界面TaskID
     * </p>
     */
    public void setTaskID(String packageName, int taskId) throws RequestException {
        logger.debug("## setTaskID | packageName: " + packageName + ", taskId: " + taskId);
        // Requires only that a client record exists, not that it is marked logged in as request
        // checks.
        ClientInfo client = ClientManager.instance().getClient(packageName);
        if (client == null) {
            throw new RequestException("client:" + packageName + " unlogin!!");
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            IBinder requestBinder = createOrOpenBinder();
            data.writeString(client.getPackageName());
            data.writeInt(taskId);
            // The reply is not read; success means only that the transaction went through.
            requestBinder.transact(TXN_CLIENT_SET_TASK, data, reply, 0);
        } catch (SecurityException e) {
            throw new RequestException("no permission !");
        } catch (RemoteException e) {
            logger.error("master controller service down !");
            closeBinder();
            throw new RequestException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    public void runOnIPC(String packageName, Runnable runnable) throws RequestException {
        logger.debug("## runOnIPC | packageName: " + packageName);
        ClientInfo client = ClientManager.instance().getClient(packageName);
        // The support flag comes from the login reply, so this fails for clients whose login did
        // not report IPC support.
        if (client == null || !client.isSupportIpcInvoke()) {
            throw new RequestException("unsupport running on IPC");
        } else {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                RunnableBinder runBinder = new RunnableBinder(client, runnable);
                IBinder requestBinder = createOrOpenBinder();
                data.writeString(client.getPackageName());
                // The runnable travels as a binder object next to the package name, in that order.
                data.writeStrongBinder(runBinder);
                requestBinder.transact(TXN_CLIENT_RUNONIPC, data, reply, 0);
            } catch (SecurityException e) {
                throw new RequestException("no permission !");
            } catch (RemoteException e) {
                logger.error("master controller service down !");
                closeBinder();
                throw new RequestException();
            } finally {
                data.recycle();
                reply.recycle();
            }
        }
    }
    
    public void runOnIPC(Runnable runnable) throws RequestException {
        runOnIPC(defaultAppName, runnable);
    }

    /**
     * Cached request binder shared by request, setTaskID, runOnIPC and switchDebug; access goes
     * through the synchronized closeBinder and createOrOpenBinder.
     */
    private IBinder mServiceBinder = null;

    /**
     * Forces the next createOrOpenBinder to look the service up again.
     */
    synchronized void closeBinder() {
        mServiceBinder = null;
    }

    synchronized IBinder createOrOpenBinder() throws RemoteException, RequestException {
        // Refetches when nothing is cached or the cached binder is dead. If linkToDeath throws,
        // the new binder stays assigned, but callers that call closeBinder drop it, and otherwise
        // the next call sees it dead.
        if (mServiceBinder == null || !mServiceBinder.isBinderAlive()) {
            mServiceBinder = getServiceBinder();
            mServiceBinder.linkToDeath(mServiceDeathRecipient, 0);
        }
        return mServiceBinder;
    }

    /**
     * 激活服务进行相关操作。
     * 
     * @param code
     *            参见 {@link RequestCode}中的定义
     * @throws RequestException
     *             <ul>
     *             <li>请求服务异常,包括没有权限或者服务断开</li>
     *             <li>客户端没有登陆</li>
     *             </ul>
     * @see com.landicorp.android.eptapi.service.RequestCode
     */
    public void request(int code) throws RequestException {
        // Sends only the header: no data, no reply and no listener.
        request(code, null, null, null);
    }

    /**
     * 激活服务进行相关操作。
     * 
     * @param packageName
     *            客户安装唯一标识名称
     * @param code
     *            参见 {@link RequestCode}中的定义
     * @throws RequestException
     *             <ul>
     *             <li>请求服务异常,包括没有权限或者服务断开</li>
     *             <li>客户端没有登陆</li>
     *             </ul>
     * @see com.landicorp.android.eptapi.service.RequestCode
     */
    public void request(String packageName, int code) throws RequestException {
        request(packageName, code, null, null, null);
    }

    /**
     * 激活服务进行相关操作。
     * 
     * @param code
     *            参见 {@link RequestCode}中的定义
     * @param data
     *            输入数据
     * @param reply
     *            返回数据
     * @throws RequestException
     *             <ul>
     *             <li>请求服务异常,包括没有权限或者服务断开</li>
     *             <li>客户端没有登陆</li>
     *             </ul>
     * @see com.landicorp.android.eptapi.service.RequestCode
     */
    public void request(int code, Parcel data, Parcel reply) throws RequestException {
        request(code, data, reply, null);
    }

    /**
     * 激活服务进行相关操作。
     * 
     * @param packageName
     *            客户安装唯一标识名称
     * @param code
     *            参见 {@link RequestCode}中的定义
     * @param data
     *            输入数据
     * @param reply
     *            返回数据
     * @throws RequestException
     *             <ul>
     *             <li>请求服务异常,包括没有权限或者服务断开</li>
     *             <li>客户端没有登陆</li>
     *             </ul>
     * @see com.landicorp.android.eptapi.service.RequestCode
     */
    public void request(String packageName, int code, Parcel data, Parcel reply) throws RequestException {
        request(packageName, code, data, reply, null);
    }
    
    /**
     * 激活服务进行相关操作。
     * 
     * @param code
     *            参见 {@link RequestCode}中的定义
     * @param data
     *            输入数据
     * @throws RequestException
     *             <ul>
     *             <li>请求服务异常,包括没有权限或者服务断开</li>
     *             <li>客户端没有登陆</li>
     *             </ul>
     * @see com.landicorp.android.eptapi.service.RequestCode
     */
    public void request(int code, Parcel data) throws RequestException {
        request(code, data, null, null);
    }

    /**
     * 激活服务进行相关操作。
     * 
     * @param packageName
     *            客户安装唯一标识名称
     * @param code
     *            参见 {@link RequestCode}中的定义
     * @param data
     *            输入数据
     * @throws RequestException
     *             <ul>
     *             <li>请求服务异常,包括没有权限或者服务断开</li>
     *             <li>客户端没有登陆</li>
     *             </ul>
     * @see com.landicorp.android.eptapi.service.RequestCode
     */
    public void request(String packageName, int code, Parcel data) throws RequestException {
        request(packageName, code, data, null, null);
    }

    /**
     * 激活服务进行相关操作。
     * 
     * @param packageName
     *            客户安装唯一标识名称
     * @param code
     *            参见 {@link RequestCode}中的定义
     * @param data
     *            输入数据
     * @param listener
     *            返回数据提供者
     * @throws RequestException
     *             <ul>
     *             <li>请求服务异常,包括没有权限或者服务断开</li>
     *             <li>客户端没有登陆</li>
     *             </ul>
     * @see com.landicorp.android.eptapi.service.RequestCode
     */
    public void request(String packageName, int code, Parcel data, RemoteListener listener) throws RequestException {
        request(packageName, code, data, null, listener);
    }
    

    /**
     * <p>
     * 先为客户端安装该Listener再发送请求，请求失败时卸载该Listener
     * </p>
     * 
     * @param packageName
     *            客户安装唯一标识名称
     * @param code
     *            参见 {@link RequestCode}中的定义
     * @param data
     *            输入数据
     * @param listener
     *            返回数据提供者
     * @throws RequestException
     *             <ul>
     *             <li>请求服务异常,包括没有权限或者服务断开</li>
     *             <li>客户端没有登陆</li>
     *             </ul>
     * @see com.landicorp.android.eptapi.service.RequestCode
     */

    public void requestCallback(String packageName, int code, Parcel data, RemoteListener listener) throws RequestException {

        // Checked before the listener is installed, so a logged-out package leaves nothing
        // installed.
        if (!ClientManager.instance().isLogin(packageName)) {
            throw new RequestException("client:" + packageName + " unlogin!");
        }

        ClientInfo client = ClientManager.instance().getClient(packageName);

        try {
            // 安装监听器
            installListener(client.getPackageName(), listener);

            // reply is null, so request does not call notifyData here. The listener hears only the
            // events delivered to it through ClientManager.
            request(client.getPackageName(), code, data, null, listener);

        } catch (RequestException e) {
            // Removes the listener installed above so a failed request leaves none behind, then
            // rethrows the original exception.
            uninstallListener(client.getPackageName(), listener);
            throw e;
        }

    }
}
