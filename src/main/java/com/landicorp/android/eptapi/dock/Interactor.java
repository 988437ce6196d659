/*
 * Sends one request to the dock service through MasterController. The request Parcel carries the
 * action code, then the GBK-encoded docker name, then whatever onRequest appends. It goes out
 * under request code 5120. The reply's first int is the result, and only on ERROR_NONE does
 * onResponse read the rest. Both Parcels are obtained per call and recycled in finally, so
 * subclasses must not keep them past the hooks.
 */
package com.landicorp.android.eptapi.dock;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.StringUtil;

abstract class Interactor {

	static final Logger logger = Logger.getLogger (Interactor.class);
	
	/**
	 * 功能执行成功
	 */
	static final int ERROR_NONE = 0;
	/**
	 * 功能执行失败
	 */
	static final int ERROR_FAIL = 1;

	private String packageName;
	private String dockerName;
	private MasterController mMCtrl = MasterController.getInstance();
	
	public Interactor(String packageName, String dockerName) {

		this.packageName = packageName;
		this.dockerName = dockerName;
	}

	/**
	 * 向扩展板服务发送一次请求
	 * 
	 * @param actionCode 操作码
	 * @return 成功返回0
	 */
	public final int interact(int actionCode) {

		Parcel data = Parcel.obtain ();
		Parcel reply = Parcel.obtain ();

		try {

			data.writeInt (actionCode);
			data.writeByteArray(StringUtil.getGBK(dockerName));
			// Subclass data goes after the fixed header, so the service reads the action code and
			// docker name first.
			onRequest (data);
			// docker module request code
			mMCtrl.request (packageName, 5120, data, reply);
			
			// An empty reply gives ERROR_FAIL before readInt, which would otherwise read past the
			// data.
			if (reply.dataAvail () == 0) {
				logger.error ("# interact | reply data size error!");
				return ERROR_FAIL;
			}
			int retCode = reply.readInt ();
			if (retCode == ERROR_NONE) {
				// onResponse runs only on success and reads from just after the result code.
				onResponse (reply);
			}
			return retCode;
		} catch (RequestException e) {

			// A failed request is reported as ERROR_FAIL instead of propagating the exception.
			e.printStackTrace ();
			return ERROR_FAIL;
		} finally {
			// Runs on every return path, including the early ERROR_FAIL returns.
			data.recycle();
            reply.recycle();
		}
	}

	/**
	 * 子类重写，用于在发出请求到服务器时主动添加更多的数据
	 */
	void onRequest(Parcel data) {}

	/**
	 * 子类重写，用于在服务器端成功完成请求后，主动解析更多数据
	 */
	void onResponse(Parcel reply) {}
}
