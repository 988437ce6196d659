/*
 * Reads magnetic-stripe cards through the shared MasterController, keeping one reader object per
 * package name in a static map. A search call first checks that no earlier search listener is
 * still registered in ServiceVariable. It then binds the listener to this reader, packs the option
 * flags into a Parcel, saves the listener to get an ID, and sends request code 1 (code 3 for the
 * authenticated search). When the reply arrives, the listener's onListened clears its started
 * flag, drops its registration through stopSearchLocal, parses the reply Parcel in a fixed order
 * and calls the subclass's onCardStriped or onFail. stopSearch sends request 2 only while a
 * listener is still registered, and the two ioctl methods send request 4 and read the reply at
 * once.
 */
package com.landicorp.android.eptapi.device;

import android.app.Activity;
import android.os.Parcel;

import com.landicorp.android.eptapi.card.data.MagAuthKey;
import com.landicorp.android.eptapi.card.data.MagAuthMode;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.ServiceVariable;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.eptapi.utils.Precondition;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 磁条卡读卡器模块.
 */
public class MagCardReader {
	/**
	 * Shared by every reader instance; used to log a search that is rejected because an earlier
	 * one is still pending.
	 */
	static final Logger logger = Logger.getLogger(MagCardReader.class);
	/**
	 * 无错误
	 */
	public final static int ERROR_NONE = 0;
	/**
	 * 未知句柄，对应控制命令getHandle获取句柄错误
	 */
	public final static int ERROR_HANDLE = 0x8c;
	/**
	 * 参数错误
	 */
	public final static int ERROR_PARAM = 0x8b;
	/**
	 * 不支持命令
	 */
	public final static int ERROR_CMD_NOSUPPORT = 0x30;
	/**
	 * dlopen错误(加载磁卡动态库失败)：dlopen函数的参数1返回值为空
	 */
	public final static int ERROR_DLOPEN_FAIL = 0x31;
	/**
	 * dlsym错误（找不到函数）：dlopen函数的参数1不为空，参数2为空
	 */
	public final static int ERROR_DLSYM_FAIL = 0x32;
	/**
	 * 1轨
	 */
	public final static int TRK1 = 1;
	/**
	 * 2轨
	 */
	public final static int TRK2 = 2;
	/**
	 * 3轨
	 */
	public final static int TRK3 = 4;
	/**
	 * Ioctl控制命令：设置可以输入密码的个数<br>
	 * 参数data[0]为可以输入密码的个数，为0表示关闭密码输入功能<br>
	 * 输入密码时，若返回0或长度为0的密钥表示取消密码输入<br>
	 * 若返回的不是磁道1/2/3中的其中一个，表示返回的是自定义密钥<br>
	 * 若data[0]为0xff，则程序根据磁道最后一个字节的数值确定密钥
	 */
	public final static int CMD_SET_PINPAD_TYPE = 0x80046D01;
	/**
	 * Ioctl控制命令：设置加密磁道集合<br>
	 * 参数data[0]为加密的磁道集合值
	 */
	public final static int CMD_SET_ENCRYPT_TRACK = 0x80046D02;
	/**
	 * Ioctl控制命令：设置返回的数据类型<br>
	 * 参数data[0]为返回的数据类型，有符录和hex两种<br>
	 * 设置hex时，返回所有的字节数据。<br>
	 * 设置符录时，如果data[1]=1则所有字节以'X'代替，
	 * 如果设置了加密，则加密标志字节以'*'代替
	 */
	public final static int CMD_SET_TRKDATA_TYPE = 0x80046D03;
	/**
	 * Ioctl控制命令：获取可以输入密码的个数<br>
	 * 无参数
	 */
	public final static int CMD_GET_PINPAD_TYPE = 0x40046D01;
	/**
	 * Ioctl控制命令：获取加密磁道集合<br>
	 * 无参数
	 */
	public final static int CMD_GET_ENCRYPT_TRACK = 0x40046D02;
	/**
	 * Ioctl控制命令：获取返回的数据类型<br>
	 * 无参数
	 */
	public final static int CMD_GET_TRKDATA_TYPE = 0x40046D03;

	/**
	 * Maps package name to its single reader. The get-or-create in getInstance also locks this
	 * map, so two callers asking for the same name cannot each create a reader.
	 */
	private static Map<String, MagCardReader> sInstances =
			new ConcurrentHashMap<String, MagCardReader>();

	/**
	 * Set once by getInstance right after construction. Every request, listener registration and
	 * task ID of this reader is scoped to this name.
	 */
	private String packageName;
	/**
	 * Taken from MasterController.getInstance() in the constructor, so all readers send their
	 * requests through the same controller.
	 */
	private MasterController mMCtl;
	/**
	 * 该标志为true时，表示启动校验LRC
	 */
	private boolean mIsLrcEnabled = true;
	/**
	 * 该标志为true时，磁道数据必须以0x1B或0x02开始，以0x1D或0x17或0x03为结束
	 */
	private boolean mIsCtrlFlagEnabled = false;
	/**
	 * 启用的磁道集合(TRK1/TRK2/TRK3的组合)
	 */
	private int mTrk = 6;
	/**
	 * ID returned by ServiceVariable.saveListener for the latest search, starting at 0. Each
	 * search overwrites it. Searches look it up to detect a pending search, and stopSearchLocal
	 * uses it to remove the registration.
	 */
	private int mOnSearchListenerID = 0;

	/**
	 * 获取磁卡读卡器实例
	 * 
	 * @return
	 */
	public static MagCardReader getInstance() {
		// Callers that give no package all share the reader kept under MasterController's default
		// app name.
		return getInstance(MasterController.getInstance().getDefaultAppName());
	}

	/**
	 * 获取磁卡读卡器实例
	 * 
	 * @param packageName
	 * @return
	 */
	public static MagCardReader getInstance(String packageName) {
		// An empty name is rejected before it can become a map key.
		Precondition.checkNotEmpty(packageName);
		// containsKey followed by put must happen as one step, which the map's own thread safety
		// does not give, hence the lock.
		synchronized (sInstances) {
			if (sInstances.containsKey(packageName)) {
				return sInstances.get(packageName);
			} else {
				// The constructor is private, so this branch is the only place readers are
				// created.
				MagCardReader instance = new MagCardReader();
				instance.packageName = packageName;
				sInstances.put(packageName, instance);
				return instance;
			}
		}
	}

	/**
	 * 移除实例
	 * 
	 * @param packageName
	 */
	private static void removeInstance(String packageName) {
		// Takes the same lock as getInstance, so a removal cannot interleave with a get-or-create
		// for the same name.
		synchronized (sInstances) {
			if (sInstances.containsKey(packageName)) {
				sInstances.remove(packageName);
			}
		}
	}

	private MagCardReader() {
		mMCtl = MasterController.getInstance();
	}
	
	/**
	 * 设置是否启用LRC校验.值为true：启用LRC校验；值为false：不启用LRC校验，默认开启.
	 * <br>
	 * 说明：启动校验LRC标志，若设置为true，则表示需要启动数据的校验位判断.
	 * 
	 * @param isLRCEnabled <br>取值如下：<br>为true表示可以获取到正确的数据；<br>为false表示强制不校验LRC.
	 */
	public void setLRCCheckEnabled(boolean isLRCEnabled) {
		// The flag is only read when the next search packs its Parcel (true is written as 1), so
		// changing it does not affect a search already sent.
		this.mIsLrcEnabled = isLRCEnabled;
	}
	
	/**
	 * 设置是否启用CtrlFlag.值为true：启用CtrlFlag校验；值为false：不启用CtrlFlag校验，默认关闭.
	 * <br>
	 * 说明：磁道数据的控制标志的校验, 若设置为true，则表示检测磁道数据必须以0x1B或0x02开始，以0x1D或0x17或0x03为结束.
	 * 
	 * @param isCtrlFlagEnabled
	 */
	public void setCtrlFlagEnabled(boolean isCtrlFlagEnabled) {
		this.mIsCtrlFlagEnabled = isCtrlFlagEnabled;
	}
	
	/**
	 * 启用某磁道
	 * <br>
	 * 说明：从禁用的磁道中移除指定磁道.
	 * 
	 * @param trk <br>取值为1~7<br>
	 * TRK1意味着读取1磁道，TRK2意味着读取2磁道，TRK3意味着读取3磁道；<br>
	 * 传入其他的值，该方法将没有任何作用.
	 */
	public void enableTrack(int trk) {
		// Values outside 1..7 are ignored with no error. Example: from the starting set 6
		// (TRK2|TRK3), enableTrack(TRK1) gives 6 | 1 = 7, all three tracks.
		if (!checkTrackParamValid(trk))
			return;
		mTrk |= trk;
	}
	
	/**
	 * 禁用某磁道
	 * <br>
	 * 说明：从启用的磁道中移除指定磁道.
	 * 
	 * @param trk <br>取值为1~7<br>
	 * TRK1意味着屏蔽1磁道，TRK2意味着屏蔽2磁道，TRK3意味着屏蔽3磁道；<br>
	 * 传入其他的值，该方法将没有任何作用.
	 */
	public void disableTrack(int trk) {
		if (!checkTrackParamValid(trk))
			return;
		// Example: from 6, disableTrack(TRK3) gives 6 & ~4 = 2, so only track 2 is reported. This
		// mask is applied only by OnSearchListener when a reply is parsed.
		mTrk &= ~trk;
	}
	
	/**
	 * <p>
	 * 监听磁卡.
	 * </p>
	 * @param listener 监听器.
	 * <br>
	 * 抛出异常:
	 * <br>
	 * RequestException
	 */
	public synchronized void searchCard(OnSearchListener listener) throws RequestException {
		// A null listener is rejected before anything is registered or sent.
		Precondition.checkNotNull(listener);
		// Only one search runs per reader at a time. While the listener saved by the last search
		// is still registered, the new listener gets onFail(ERROR_FAIL) at once and no exception
		// is thrown.
		if (null != ServiceVariable.getListener(packageName, mOnSearchListenerID)) {
			logger.error("### searchCard has not finished! ###");
			listener.onFail(BaseListener.ERROR_FAIL);
			return;
		}

		synchronized (listener) {
            // A listener still marked started for another reader is refused. Passing the same
            // listener to this reader again passes, because getReader() is this.
            if (listener.isStarted() && listener.getReader() != this) {
                throw new IllegalArgumentException(
                    "one listener cannot be used to listen two devices!");
            }
            // The reader must be set before the request, because onListened reads it to call
            // stopSearchLocal and, for OnSearchListener, to mask tracks by mTrk.
            listener.setReader(this);
            listener.setStarted(true);
            listener.setPackageName( packageName );
        }

		// The Parcel holds three ints in order: LRC flag, mode (0 for OnSearchListener searches, 1
		// for the raw and track listeners), and control-flag option.
		Parcel data = Parcel.obtain();
		data.writeInt(mIsLrcEnabled ? 1 : 0);
		data.writeInt(0);
		data.writeInt(mIsCtrlFlagEnabled ? 1 : 0);

		try {
		    // Searches without an Activity pass -1 as the task ID. The Activity overloads pass the
		    // activity instead.
		    mMCtl.setTaskID( packageName, -1 );
			// The listener is saved before the request, so the pending check of a later search and
			// stopSearch can find it by this ID.
			mOnSearchListenerID = ServiceVariable.saveListener(packageName, listener);
			mMCtl.requestCallback(packageName, 1, data, listener);
		} finally {
			// Recycling in finally returns the pooled Parcel even when requestCallback throws
			// RequestException.
			data.recycle();
		}
	}
	
	/**
	 * <p>
	 * 监听磁卡.
	 * </p>
	 * @param activity 新任务.<br>
	 * 若称之为“新任务”，说明调用该方法需要先获取总线的掌控权（与硬件交互需要利用的总线），<br>
	 * 这样的话排斥掉其他监听磁卡或ic卡的方法的正常使用.常用的是：MagCardReader的searchCard和searchAuthCard方法，<br>
	 * ICCardReader的对各种的ic卡进行的监听方法.<br>
	 * @param listener 监听器.
	 * <br>
	 * 抛出异常:
	 * <br>
	 * RequestException
	 */
	public synchronized void searchCard(Activity activity, OnSearchListener listener) throws RequestException {
		Precondition.checkNotNull(listener);
		// The same pending-search guard as in the listener-only overload: the new listener gets
		// onFail(ERROR_FAIL) and nothing is sent.
		if (null != ServiceVariable.getListener(packageName, mOnSearchListenerID)) {
			logger.error("### searchCard has not finished! ###");
			listener.onFail(BaseListener.ERROR_FAIL);
			return;
		}

		synchronized (listener) {
            if (listener.isStarted() && listener.getReader() != this) {
                throw new IllegalArgumentException(
                    "one listener cannot be used to listen two devices!");
            }
            listener.setReader(this);
            listener.setStarted(true);
            listener.setPackageName( packageName );
        }

		Parcel data = Parcel.obtain();
		data.writeInt(mIsLrcEnabled ? 1 : 0);
		data.writeInt(0);
		data.writeInt(mIsCtrlFlagEnabled ? 1 : 0);

		try {
		    // The activity takes the place of -1 as the task ID; the rest of the sequence matches
		    // the listener-only overload.
		    mMCtl.setTaskID( packageName, activity );
			mOnSearchListenerID = ServiceVariable.saveListener(packageName, listener);
			mMCtl.requestCallback(packageName, 1, data, listener);
		} finally {
			data.recycle();
		}
	}

	/**
	 * <p>
	 * 监听磁卡.
	 * </p>
	 * @param trk 将要读取的磁道.<br>
	 * 磁道：1~7.<br>
	 * TRK1意味着读取1磁道，TRK2意味着读取2磁道，TRK3意味着读取3磁道.<br>
	 * @param listener 监听器.
	 * <br>
	 * 抛出异常:
	 * <br>
	 * RequestException
	 */
	public synchronized void searchCard(int trk, OnSearchListener listener) throws RequestException {
		Precondition.checkNotNull(listener);
		if (null != ServiceVariable.getListener(packageName, mOnSearchListenerID)) {
			logger.error("### searchCard has not finished! ###");
			listener.onFail(BaseListener.ERROR_FAIL);
			return;
		}

		synchronized (listener) {
            if (listener.isStarted() && listener.getReader() != this) {
                throw new IllegalArgumentException(
                    "one listener cannot be used to listen two devices!");
            }
            listener.setReader(this);
            listener.setStarted(true);
            listener.setPackageName( packageName );
        }

		// An invalid trk ends the call here: no request is sent and the saved search ID is left as
		// it was.
		if (!checkTrackParamValid(trk))
			return;

		// Replaces the whole set instead of OR-ing. Example: searchCard(TRK1, l) from the starting
		// 6 leaves only track 1 reported, and the value stays for later searches.
		mTrk = trk;

		Parcel data = Parcel.obtain();
		data.writeInt(mIsLrcEnabled ? 1 : 0);
		data.writeInt(0);
		data.writeInt(mIsCtrlFlagEnabled ? 1 : 0);

		try {
		    mMCtl.setTaskID( packageName, -1 );
			mOnSearchListenerID = ServiceVariable.saveListener(packageName, listener);
			mMCtl.requestCallback(packageName, 1, data, listener);
		} finally {
			data.recycle();
		}
	}
	
	/**
	 * <p>
	 * 监听磁卡.回调OnSearchRawTrackListener结果.
	 * </p>
	 * @param listener 监听器.
	 * <br>
	 * 抛出异常:
	 * <br>
	 * RequestException
	 */
	public synchronized void searchCard(OnSearchRawTrackListener listener) throws RequestException {
		Precondition.checkNotNull(listener);
		if (null != ServiceVariable.getListener(packageName, mOnSearchListenerID)) {
			logger.error("### searchCard has not finished! ###");
			listener.onFail(BaseListener.ERROR_FAIL);
			return;
		}

		synchronized (listener) {
            if (listener.isStarted() && listener.getReader() != this) {
                throw new IllegalArgumentException(
                    "one listener cannot be used to listen two devices!");
            }
            listener.setReader(this);
            listener.setStarted(true);
            listener.setPackageName( packageName );
        }

		// Mode 1 here, the same as the OnSearchTrackListener overload; the OnSearchListener
		// overloads write 0 in this slot.
		Parcel data = Parcel.obtain();
		data.writeInt(mIsLrcEnabled ? 1 : 0);
		data.writeInt(1); // mode
		data.writeInt(mIsCtrlFlagEnabled ? 1 : 0);

		try {
		    mMCtl.setTaskID( packageName, -1 );
			mOnSearchListenerID = ServiceVariable.saveListener(packageName, listener);
			mMCtl.requestCallback(packageName, 1, data, listener);
		} finally {
			data.recycle();
		}
	}
	
	/**
	 * <p>
	 * 监听磁卡.回调OnSearchTrackListener结果.
	 * </p>
	 * @param listener 监听器.
	 * <br>
	 * 抛出异常:
	 * <br>
	 * RequestException
	 */
	public synchronized void searchCard(OnSearchTrackListener listener) throws RequestException {
		Precondition.checkNotNull(listener);
		if (null != ServiceVariable.getListener(packageName, mOnSearchListenerID)) {
			logger.error("### searchCard has not finished! ###");
			// This listener's onFail also takes the track strings, so an array of three nulls is
			// passed.
			listener.onFail(BaseListener.ERROR_FAIL, new String[3]);
			return;
		}

		synchronized (listener) {
            if (listener.isStarted() && listener.getReader() != this) {
                throw new IllegalArgumentException(
                    "one listener cannot be used to listen two devices!");
            }
            listener.setReader(this);
            listener.setStarted(true);
            listener.setPackageName( packageName );
        }

		Parcel data = Parcel.obtain();

		data.writeInt(mIsLrcEnabled ? 1 : 0);
		data.writeInt(1); // mode
		data.writeInt(mIsCtrlFlagEnabled ? 1 : 0);

		try {
		    mMCtl.setTaskID( packageName, -1 );
			mOnSearchListenerID = ServiceVariable.saveListener(packageName, listener);

			mMCtl.requestCallback(packageName, 1, data, listener);
		} finally {
			data.recycle();
		}
	}

	/**
	 * <p>
	 * 监听磁卡.值为activity的监听,能够获得总线的掌控权.
	 * </p>
	 * @param activity 新任务.
	 * @param trk 将要读取的磁道，取值为1~7.
	 * @param listener 监听器.
	 * <br>
	 * 抛出异常:
	 * <br>
	 * RequestException
	 */
	public synchronized void searchCard(Activity activity, int trk, OnSearchListener listener) throws RequestException {
		Precondition.checkNotNull(listener);
		if (null != ServiceVariable.getListener(packageName, mOnSearchListenerID)) {
			logger.error("### searchCard has not finished! ###");
			listener.onFail(BaseListener.ERROR_FAIL);
			return;
		}

		synchronized (listener) {
            if (listener.isStarted() && listener.getReader() != this) {
                throw new IllegalArgumentException(
                    "one listener cannot be used to listen two devices!");
            }
            listener.setReader(this);
            listener.setStarted(true);
            listener.setPackageName( packageName );
        }

		// Same rule as the two-argument trk overload: an invalid value returns without sending a
		// request.
		if (!checkTrackParamValid(trk))
			return;

		mTrk = trk;

		Parcel data = Parcel.obtain();
		data.writeInt(mIsLrcEnabled ? 1 : 0);
		data.writeInt(0);
		data.writeInt(mIsCtrlFlagEnabled ? 1 : 0);

		try {
		    // Combines both variants: the activity as task ID and an explicit track set that
		    // replaces mTrk.
		    mMCtl.setTaskID( packageName, activity );
			mOnSearchListenerID = ServiceVariable.saveListener(packageName, listener);
			mMCtl.requestCallback(packageName, 1, data, listener);
		} finally {
			data.recycle();
		}
	}

	/**
	 * <p>
	 * 停止刷磁卡.
	 * </p>
	 * <br>
	 * 抛出异常:
	 * <br>
	 * RequestException
	 */
	public synchronized void stopSearch() throws RequestException {
		// Request 2 is sent only if a registered listener was removed. When no search is pending,
		// or its reply already arrived (onListened calls stopSearchLocal), nothing goes to the
		// service.
		if (stopSearchLocal()) {
	        mMCtl.request(packageName, 2);
		}
	}
	
	/**
	 * Called both by stopSearch and by every listener's onListened. Whichever runs first removes
	 * the registration, and the other finds null and does nothing.
	 */
	private synchronized boolean stopSearchLocal() {
		// A null result means nothing is registered under the current ID. Otherwise the returned
		// Integer is handed to the controller to uninstall.
		Integer l = ServiceVariable.removeListener(packageName, mOnSearchListenerID);

        if (l == null) {
            return false;
        }

        mMCtl.uninstallListener(packageName, l.intValue());
        
        return true;
	}

	/**
	 * <p>
	 * 监听可信磁卡.
	 * </p>
	 * @param authKey 使用的密钥的特征值.
	 * @param authMode　使用磁卡读卡器.
	 * @param listener 监听器.
	 * <br>
	 * 抛出异常:
	 * <br>
	 * RequestException
	 */
	public synchronized void searchAuthCard(MagAuthKey authKey,
			MagAuthMode authMode, OnAuthSearchListener listener) throws RequestException {
		Precondition.checkNotNull(authKey);
		Precondition.checkNotNull(authMode);
		Precondition.checkNotNull(listener);
		if (null != ServiceVariable.getListener(packageName,
				mOnSearchListenerID)) {
			logger.error("### searchCard has not finished! ###");
			listener.onFail(BaseListener.ERROR_FAIL);
			return;
		}

		synchronized (listener) {
			if (listener.isStarted() && listener.getReader() != this) {
				throw new IllegalArgumentException(
						"one listener cannot be used to listen two devices!");
			}
			listener.setReader(this);
			listener.setStarted(true);
			listener.setPackageName(packageName);
		}

		// Layout differs from the plain searches: no mode int, only the LRC flag and control-flag
		// option, then the key and mode bytes. It is sent as request code 3.
		Parcel data = Parcel.obtain();
		data.writeInt(mIsLrcEnabled ? 1 : 0);
		data.writeInt(mIsCtrlFlagEnabled ? 1 : 0);
		// authKey and authMode were checked non-null above, so toBinary is called on real objects.
		data.writeByteArray(authKey.toBinary());
		data.writeByteArray(authMode.toBinary());

		try {
			mMCtl.setTaskID(packageName, -1);
			mOnSearchListenerID = ServiceVariable.saveListener(packageName, listener);
			mMCtl.requestCallback(packageName,
					3, data,
					listener);
		} finally {
			data.recycle();
		}

	}

	/**
	 * <p>
	 * 磁卡读卡器IOCTL命令.
	 * </p>
	 * @param cmd 控制命令，取值如下<br>
	 * <br>
	 * CMD_GET_PINPAD_TYPE，MagCardReader获取可以输入密码的个数常量<br>
	 * 
	 * <br>
	 * CMD_GET_ENCRYPT_TRACK，MagCardReader获取加密磁道集合<br>
	 * 
	 * <br>
	 * CMD_GET_TRKDATA_TYPE，MagCardReader获取返回的数据类型<br>
	 * 
	 * <br>
	 * CMD_SET_PINPAD_TYPE，MagCardReader设置可以输入密码的个数<br>
	 * 
	 * <br>
	 * CMD_SET_ENCRYPT_TRACK，MagCardReader设置加密磁道集合<br>
	 * 
	 * <br>
	 * CMD_SET_TRKDATA_TYPE，MagCardReader设置返回的数据类型<br>
	 * 
	 * @param param 命令参数
	 * @param out 命令结果
	 * @return　返回码，0表示正常
	 * <br>
	 * 抛出异常:
	 * <br>RequestException 
	 */
	public int magIOControl(int cmd, byte[] param, BytesBuffer out) throws RequestException {
		// Both Parcels are obtained before the try, so the finally block always has two objects to
		// recycle.
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInt(cmd);
			data.writeByteArray(param);
			mMCtl.request(packageName, 4, data, reply);
			// The reply holds a return code, followed by a byte array only when the code is 0.
			int ret = reply.readInt();
			// When the code is nonzero or out is null, no array is read and out is left unchanged.
			// The caller still gets the code.
			if (ret == 0 && out != null) {
				out.setData(reply.createByteArray());
			}
			return ret;
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	/**
	 * <p>
	 * 磁卡读卡器IOCTL命令.
	 * </p>
	 * @param cmd 控制命令，取值如下<br>
	 * <br>
	 * CMD_GET_PINPAD_TYPE，MagCardReader获取可以输入密码的个数常量<br>
	 * 
	 * <br>
	 * CMD_GET_ENCRYPT_TRACK，MagCardReader获取加密磁道集合<br>
	 * 
	 * <br>
	 * CMD_GET_TRKDATA_TYPE，MagCardReader获取返回的数据类型<br>
	 * 
	 * <br>
	 * CMD_SET_PINPAD_TYPE，MagCardReader设置可以输入密码的个数<br>
	 * 
	 * <br>
	 * CMD_SET_ENCRYPT_TRACK，MagCardReader设置加密磁道集合<br>
	 * 
	 * <br>
	 * CMD_SET_TRKDATA_TYPE，MagCardReader设置返回的数据类型<br>
	 * 
	 * @param param　命令参数
	 * @param out　命令结果
	 * @return　返回码，0表示正常
	 * <br>
	 * 抛出异常:
	 * <br>RequestException 
	 */
	public int ioctl(int cmd, byte[] param, BytesBuffer out) throws RequestException {
		// Sends the same request (code 4, command then parameter bytes) and reads the reply
		// exactly as magIOControl does.
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInt(cmd);
			data.writeByteArray(param);
			mMCtl.request(packageName, 4, data, reply);
			int ret = reply.readInt();
			if (ret == 0 && out != null) {
				out.setData(reply.createByteArray());
			}
			return ret;
		} finally {
			data.recycle();
			reply.recycle();
		}
	}


	/**
	 * Accepts exactly the seven nonzero combinations of the three track bits, that is 1 to 7.
	 * Values such as 0 or 8 return false.
	 */
	private boolean checkTrackParamValid(int trk) {
		switch (trk) {
		case TRK1:
		case TRK2:
		case TRK3:
		case TRK1 | TRK2:
		case TRK2 | TRK3:
		case TRK1 | TRK3:
		case TRK1 | TRK2 | TRK3:
			return true;
		}

		return false;
	}
	
	/**
	 * Holds the state every listener type shares: the reader it is bound to and a started flag.
	 * The search methods use both to stop one listener from serving two readers at once.
	 */
	private static abstract class BaseListener extends RemoteListener {
		/**
		 * Per-track state codes compared by OnSearchListener. OnAuthSearchListener defines its own
		 * codes, where NULL is 1 and success is 0.
		 */
		public static final int TRACK_STATE_NULL = 0;
        public static final int TRACK_STATE_OK = 1;
        public static final int TRACK_STATE_HEADERR = 2;
        public static final int TRACK_STATE_PARERR = 3;
        public static final int TRACK_STATE_TAILERR = 4;
        public static final int TRACK_STATE_LRCERR = 5;
        public static final int TRACK_STATE_ENDERR = 6;
        public static final int TRACK_STATE_JISS_SUCCESS = 0x80;



		/**
		 * 无错误
		 */
		public static final int ERROR_NONE = 0;
		/**
		 * 由于某些原因读磁卡失败
		 */
		public static final int ERROR_FAIL = 1;
		/**
		 * 超过指定时间仍没有读到磁卡数据
		 */
		public static final int ERROR_NODATA = 2;
		/**
		 * 需要先启动
		 */
		public static final int ERROR_NEEDSTART = 3;
		/**
		 * 参数错误
		 */
		public static final int ERROR_PARAM = 0x8b;
		/**
		 * 未知句柄，对应控制命令getHandle获取句柄错误
		 */
		public final static int ERROR_HANDLE = 0x8c;

		/**
		 * 无效错误码
		 */
		public static final int ERROR_INVALID = 0xff01;
		/**
		 * Package-visible so each subclass's onListened can read it without a getter; set by the
		 * search methods before the request is sent.
		 */
		MagCardReader reader;
		/**
		 * Guarded by the listener's own monitor. The search methods set it, and onListened clears
		 * it before parsing.
		 */
		boolean started = false;

		public BaseListener() {
			super();
		}

		public BaseListener(PausableHandler notify) {
			super(notify);
		}

		public void setReader(MagCardReader reader) {
			this.reader = reader;
		}

		public MagCardReader getReader() {
			return reader;
		}

		void setStarted(boolean b) {
			this.started = b;
		}

		boolean isStarted() {
			return this.started;
		}
	}


	/**
	 * Uses event ID 0x101, the same as OnSearchRawTrackListener and OnSearchTrackListener;
	 * OnAuthSearchListener uses 0x102.
	 */
	public static abstract class OnSearchListener extends BaseListener {
		private static final int ID = 0x101;

		public OnSearchListener() {
			super();
		}

		public OnSearchListener(PausableHandler notify) {
			super(notify);
		}

		@Override
		public final int getEventId() {
			return OnSearchListener.ID;
		}
		
		@Override
		protected final void onListened(Parcel in) {
			// Copied to a local first, since reader is the field the search methods set.
			MagCardReader reader = this.reader;

			synchronized (this) {
				// Cleared first, so the same listener can be passed to a new search, even on
				// another reader, from inside the callbacks.
				this.setStarted(false);
			}
			// Drops the registration, so a new search on this reader is no longer refused and
			// stopSearch will not send request 2.
			reader.stopSearchLocal();

			// Reads must follow the reply layout: a result int, then a state int and a string for
			// each of the three tracks. dataAvail is taken before the tracks are read, so it tells
			// whether any track data came with the result.
			int ret = in.readInt();
			int dataAvail = in.dataAvail();
			boolean isRetError = (ret != 0);
			boolean[] hasTrack = new boolean[3];
			int[] flags = new int[3];
			String[] track = new String[3];
			for (int trackno = 0; trackno < 3; ++trackno) {
				flags[trackno] = in.readInt();
				track[trackno] = in.readString();
			}

			// 返回错误且没有后续数据时直接回调失败
			if (isRetError && dataAvail == 0) {
				// Example: ret 2 with nothing after it calls onFail(2) without looking at the
				// track states.
				onFail(ret);
				return;
			}

			// ERROR_INVALID from the service is handled like success, so the tracks still go
			// through the state check.
			if (ret == ERROR_INVALID || ret == ERROR_NONE) {
				// Any state other than OK, NULL or JISS_SUCCESS on any track, for example LRCERR
				// 5, fails the whole read with ERROR_INVALID, even if other tracks were fine.
				if (!checkValid(flags, track)) {
					onFail(ERROR_INVALID);
					return;
				}

				for (int trackno = 0; trackno < 3; ++trackno) {
					hasTrack[trackno] = isTrackExists(trackno, flags[trackno], track[trackno]);

					// Track index trackno maps to bit 1 << trackno: index 0 to TRK1 (1), 2 to TRK3
					// (4). With the starting set 6, index 0 gives 6 & 1 = 0, so track 1 is blanked
					// to "" with hasTrack false.
					if ((reader.mTrk & (1 << trackno)) == 0) {
						flags[trackno] = 0;
						hasTrack[trackno] = false;
						track[trackno] = "";
					}
				}

				onCardStriped(hasTrack, track);
			} else {
				// Any other error code fails here, even when track data followed it.
				onFail(ret);
			}
		}

		/**
		 * Public and not final, so a subclass can change which tracks count as present. By default
		 * any state except TRACK_STATE_NULL counts.
		 */
		public boolean isTrackExists(int trackno, int trackState, String track) {
			return trackState != TRACK_STATE_NULL;
		}

		/**
		 * Returns false on the first disallowed state; the track strings are not examined.
		 */
		public boolean checkValid(int[] trackStates, String[] track) {
			for (int state : trackStates) {
				if (state != TRACK_STATE_OK
						&& state != TRACK_STATE_NULL
						&& state != TRACK_STATE_JISS_SUCCESS) {
					return false;
				}
			}

			return true;
		}

		public abstract void onCardStriped(boolean[] hasTrack, String[] track);

		public abstract void onFail(int errorCode);
	}

	public static abstract class OnSearchRawTrackListener extends BaseListener {
		private static final int ID = 0x101;

		public OnSearchRawTrackListener() {
			super();
		}

		public OnSearchRawTrackListener(PausableHandler notify) {
			super(notify);
		}

		@Override
		public final int getEventId() {
			return OnSearchRawTrackListener.ID;
		}

		@Override
		protected final void onListened(Parcel target) {
			MagCardReader reader = this.reader;

			synchronized (this) {
				this.setStarted(false);
			}
			reader.stopSearchLocal();

			// Reads the same layout as OnSearchListener, but each track comes as a byte array,
			// which may be null. States are passed on unchecked, and mTrk is not applied.
			int ret = target.readInt();
			int[] flags = new int[3];
			byte[][] track = new byte[3][];
			for (int trackno = 0; trackno < 3; ++trackno) {
				flags[trackno] = target.readInt();
				track[trackno] = target.createByteArray();
			}

			// ERROR_NONE and ERROR_INVALID both deliver the raw tracks; the caller must inspect
			// flags itself.
			if (ret == ERROR_INVALID || ret == ERROR_NONE) {
				onCardStriped(flags, track);
			}
			else {
				onFail(ret);
			}
		}

		public abstract void onCardStriped(int[] flags, byte[][] track);

		public abstract void onFail(int errorCode);
	}

	public static abstract class OnSearchTrackListener extends BaseListener {
		private static final int ID = 0x101;

		public OnSearchTrackListener() {
			super();
		}

		public OnSearchTrackListener(PausableHandler notify) {
			super(notify);
		}

		@Override
		public final int getEventId() {
			return OnSearchTrackListener.ID;
		}

		@Override
		protected final void onListened(Parcel target) {
			MagCardReader reader = this.reader;

			synchronized (this) {
				this.setStarted(false);
			}
			reader.stopSearchLocal();

			int ret = target.readInt();
			int[] flags = new int[3];
			String[] track = new String[3];
			for (int trackno = 0; trackno < 3; ++trackno) {
				flags[trackno] = target.readInt();

				byte[] trackData = target.createByteArray();
				// A null array becomes "", so every slot passed to the callbacks holds a string.
				track[trackno] = (trackData == null) ? "" : BytesUtil.fromBytes(trackData);
			}

			if (ret == ERROR_INVALID || ret == ERROR_NONE) {
				onCardStriped(flags, track);
			} else {
				// On failure the decoded track strings are passed along as well, so partial data
				// is not lost.
				onFail(ret, track);
			}
		}

		public abstract void onCardStriped(int[] flags, String[] track);

		public abstract void onFail(int errorCode, String[] track);
	}

	public static abstract class OnAuthSearchListener extends BaseListener {
		/**
		 * Its own event ID, distinct from the 0x101 shared by the three plain search listeners.
		 */
		private static final int ID = 0x102;
		/**
		 * LRC/EDC校验正确
		 */
		public static final int TRACK_STATE_SUCCESS = 0;
		/**
		 * 无磁道数据
		 */
		public static final int TRACK_STATE_NULL = 1;
		/**
		 * 读取磁道数据头标记错误
		 */
		public final static int TRACK_STATE_HEADERR = 2;
		/**
		 * 读取磁道数据时，磁道数据的格式不正确，包括非法字符，奇偶校验错误等
		 */
		public final static int TRACK_STATE_PARERR = 3;
		/**
		 * 读取磁道数据时，无磁道数据尾标记
		 */
		public final static int TRACK_STATE_TAILERR = 4;
		/**
		 * 读取磁道数据完毕后，LRC校验错误
		 */
		public final static int TRACK_STATE_LRCERR = 5;
		/**
		 * 读取磁道数据时，无磁道数据结束符
		 */
		public final static int TRACK_STATE_ENDERR = 6;
		/**
		 * 解析JIS磁道内容成功
		 */
		public final static int TRACK_STATE_JISS_SUCCESS = 0x80;

		public OnAuthSearchListener() {
			super();
		}

		public OnAuthSearchListener(PausableHandler notify) {
			super(notify);
		}

		@Override
		public final int getEventId() {
			return OnAuthSearchListener.ID;
		}

		@Override
		protected final void onListened(Parcel target) {
			MagCardReader reader = this.reader;
			synchronized (this) {
				this.setStarted(false);
			}
			reader.stopSearchLocal();

			// The result comes first, and a nonzero value stops reading, so no status, track-2
			// fields or tracks are parsed.
			int result = target.readInt();
			if (result != 0)
				onFail(result);
			else {
				// Fields must be read in this order: status, ic flag, expiry bytes, card number
				// bytes, then state and bytes for each of the three tracks.
				final int status = target.readInt();

				final int icFlagOrigin = target.readInt();
				// ic flag may arrive as an ASCII digit, like '1' = 0x31, so subtract 0x30.
				final int icFlag = icFlagOrigin >= 0x30 ? icFlagOrigin - 0x30 : icFlagOrigin;

				// Both fields are decoded with BytesUtil.fromBytes. The second one, named code
				// here, is stored in Track2Data as the card number.
				final String expiredDate = BytesUtil.fromBytes(target.createByteArray());
				final String code = BytesUtil.fromBytes(target.createByteArray());
				final Track2Data track2Data = Track2Data.create(status, icFlag, expiredDate, code);

				int[] trackState = new int[3];
				String[] track = new String[3];
				for (int trackno = 0; trackno < 3; ++trackno) {
					trackState[trackno] = target.readInt();

					byte[] trackData = target.createByteArray();
					// Unlike OnSearchTrackListener, track bytes are turned into a hex string with
					// bytes2HexString. A null array becomes "", and mTrk is not applied.
					track[trackno] = (trackData == null) ? "" : BytesUtil.bytes2HexString(trackData);
				}

				onCardStriped(trackState, track, track2Data);
			}
		}

		public abstract void onCardStriped(int[] trackState, String[] track, Track2Data track2Data);

		public abstract void onFail(int errorCode);
	}

	/**
	 * Immutable holder for the track-2 fields parsed by OnAuthSearchListener. Its fields are final
	 * and package-visible, and it is built only through create.
	 */
	public static class Track2Data {
		final int status;
		final int icFlag;
		final String expiredDate;
		final String cardNo;

		private Track2Data(int status, int icFlag, String expiredDate, String cardNo) {
			this.status = status;
			this.icFlag = icFlag;
			this.expiredDate = expiredDate;
			this.cardNo = cardNo;
		}

		/**
		 * Static factory that passes its arguments unchanged to the private constructor.
		 */
		public static Track2Data create(int status, int icFlag,
				String expiredDate, String cardNo) {
			return new Track2Data(status, icFlag, expiredDate, cardNo);
		}

		public int getStatus() {
			return status;
		}

		public int getIcFlag() {
			return icFlag;
		}

		public String getExpiredDate() {
			return expiredDate;
		}

		public String getCardNo() {
			return cardNo;
		}
	}
}
