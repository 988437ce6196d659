package com.landicorp.android.eptapi.card;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BooleanBuffer;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.StringUtil;

/**
 * 4442插卡控制类<br>
 *
 * 从应用开发的角度来看，4442卡操作流程由ATR、验证密码、读写数据区等动作组成：<br>
 * ATR是卡片上电复位以后返回的字符，标识卡片的基本特征<br>
 *
 * 验证密码：要对卡片数据区进行读/写，首先要做的是验证密码，例如验证通过则可以进行下一步读/写区操作<br>
 *
 * 读／写数据区、修改密码：密码通过后，才可以进行读/写数据区、读错误密码计数器、修改密码等操作<br>
 *
 * 锁定卡：锁定卡后，只可以进行读数据区以及验密的操作<br>
 *
 *
 * 标准流程为:<br>
 * 1.{@link #powerUp(int, BytesBuffer)}卡片上电，并将返回信息存入atrBuffer<br>
 * 2.{@link #verify(byte[],IntegerBuffer)}验证密码<br>
 * 3.若步骤2返回{@link #ERROR_NONE}，验证成功<br>
 * 3.1 若要进行读操作，调用{@link #read(int, int, BytesBuffer)}或者{@link #readStatus(int, BooleanBuffer)}<br>
 * 3.2 若要进行写操作，调用{@link #write(int, byte[])}<br>
 * 4.卡片断电，调用{@link #powerDown()}<br>
 *
 *
 * 存卡区划分：<br>
 *
 * 4442卡内部加密存储区共有2Kb，分为256字节：<br>
 *
 * 0x5b~0x5f：配置区域<br>
 *
 * 0x60~0x63：4字节修改密钥密码区<br>
 *
 * 0x64：错误密码计数器<br>
 *
 * 0x65~0x67：锁存器<br>
 *
 * 0x68~0xff：数据区：仅有此区域可以通过read、write或readStatus接口读写<br>
 */
public class Sim4442Driver implements InsertDriver {

	/**
	 * 无错误
	 *
	 * @see #powerUp(int, BytesBuffer)
	 * @see #powerDown()
	 * @see #verify(byte[], IntegerBuffer)
	 * @see #changeKey(byte[])
	 * @see #readErrorCount(IntegerBuffer)
	 * @see #lockCard()
	 * @see #read(int, int, BytesBuffer)
	 * @see #read(int, byte[], int, int)
	 * @see #write(int, byte[])
	 * @see #write(int, byte[], int, int)
	 * @see #readStatus(int, BooleanBuffer)
	 */
	public static final int ERROR_NONE = 0;

	/**
	 * 失败，无更多描述
	 *
	 * @see #powerUp(int, BytesBuffer)
	 * @see #powerDown()
	 * @see #verify(byte[], IntegerBuffer)
	 * @see #changeKey(byte[])
	 * @see #lockCard()
	 * @see #read(int, int, BytesBuffer)
	 * @see #read(int, byte[], int, int)
	 * @see #write(int, byte[])
	 * @see #write(int, byte[], int, int)
	 */
	public static final int ERROR_FAILED = 1;

	/**
	 * 无卡
	 *
	 * @see #powerUp(int, BytesBuffer)
	 * @see #powerDown()
	 * @see #verify(byte[], IntegerBuffer)
	 * @see #changeKey(byte[])
	 * @see #readErrorCount(IntegerBuffer)
	 * @see #lockCard()
	 * @see #read(int, int, BytesBuffer)
	 * @see #read(int, byte[], int, int)
	 * @see #write(int, byte[])
	 * @see #write(int, byte[], int, int)
	 * @see #readStatus(int, BooleanBuffer)
	 */
	public static final int ERROR_NOCARD = 251;

	/**
	 * 错误的控制参数，一般为driverType错误
	 *
	 * @see #readErrorCount(IntegerBuffer)
	 * @see #lockCard()
	 * @see #readStatus(int, BooleanBuffer)
	 * @see #checkData(int, byte)
	 */
	public static final int ERROR_ERRTYPE = 194;

	/**
	 * 错误的参数，一般为参数值越界或为null
	 *
	 * @see #powerUp(int, BytesBuffer)
	 * @see #powerDown()
	 * @see #verify(byte[], IntegerBuffer)
	 * @see #changeKey(byte[])
	 * @see #readErrorCount(IntegerBuffer)
	 * @see #lockCard()
	 * @see #read(int, int, BytesBuffer)
	 * @see #read(int, byte[], int, int)
	 * @see #write(int, byte[])
	 * @see #write(int, byte[], int, int)
	 * @see #readStatus(int, BooleanBuffer)
	 * @see #checkData(int, byte)
	 */
	public static final int ERROR_ERRPARAM = 139;

	/**
	 * 其它错误
	 *
	 * @see #powerUp(int, BytesBuffer)
	 * @see #verify(byte[], IntegerBuffer)
	 * @see #changeKey(byte[])
	 * @see #readErrorCount(IntegerBuffer)
	 * @see #lockCard()
	 * @see #read(int, int, BytesBuffer)
	 * @see #read(int, byte[], int, int)
	 * @see #write(int, byte[])
	 * @see #write(int, byte[], int, int)
	 * @see #readStatus(int, BooleanBuffer)
	 * @see #checkData(int, byte)
	 */
	public static final int ERROR_OTHER = 143;

	/**
	 * 超时
	 *
	 * @see #powerUp(int, BytesBuffer)
	 * @see #verify(byte[], IntegerBuffer)
	 * @see #changeKey(byte[])
	 * @see #readErrorCount(IntegerBuffer)
	 * @see #lockCard()
	 * @see #read(int, int, BytesBuffer)
	 * @see #read(int, byte[], int, int)
	 * @see #write(int, byte[])
	 * @see #write(int, byte[], int, int)
	 * @see #readStatus(int, BooleanBuffer)
	 */
	public static final int ERROR_TIMEOUT = 138;

	/**
	 * 上电错误，一般因为卡以及设备掉电引起
	 *
	 * @see #powerUp(int, BytesBuffer)
	 * @see #verify(byte[], IntegerBuffer)
	 * @see #changeKey(byte[])
	 * @see #readErrorCount(IntegerBuffer)
	 * @see #lockCard()
	 * @see #read(int, int, BytesBuffer)
	 * @see #read(int, byte[], int, int)
	 * @see #write(int, byte[])
	 * @see #write(int, byte[], int, int)
	 * @see #readStatus(int, BooleanBuffer)
	 * @see #checkData(int, byte)
	 */
	public static final int ERROR_NOPOWER = 227;

	/**
	 * 表示修改密钥不允许
	 *
	 * @see #changeKey(byte[])
	 */
	public static final int ERROR_CHGDISABLE = 68;

	/**
	 * 表示卡未被验证
	 *
	 * @see #write(int, byte[])
	 * @see #readErrorCount(IntegerBuffer)
	 * @see #changeKey(byte[])
	 */
	public static final int ERROR_NOVERIFY = 231;

	/**
	 * 工作电压为3V
	 */
	public static final int VOL_3 = 0x1;

	/**
	 * 工作电压为5V
	 */
	public static final int VOL_5 = 0x0;

	/**
	 * 默认工作电压
	 */
	public static final int VOL_DEFAULT = VOL_5;

	private String deviceName;
	private String packageName;

	/**
	 * Uses the default device name "USERCARD".
	 */
	public Sim4442Driver() {
		this("USERCARD");
	}

	public Sim4442Driver(String deviceName) {
		// The package name comes from the controller's default application name.
		this(MasterController.getInstance().getDefaultAppName(), deviceName);
	}

	public Sim4442Driver(String packageName, String deviceName) {
		// Both names must be non-empty, because each request is routed by packageName and names
		// the device by deviceName.
		Precondition.checkNotEmpty(packageName);
		Precondition.checkNotEmpty(deviceName);
		this.packageName = packageName;
		this.deviceName = deviceName;
	}


	@Override
	public boolean exists() throws RequestException {
		Parcel data = null;
		Parcel reply = null;
		try {
			data = Parcel.obtain();
			// Every request begins with the device name as GBK bytes. The service reads the
			// parameters that follow in the order they are written.
			data.writeByteArray(StringUtil.getGBK(deviceName));
			reply = Parcel.obtain();

			MasterController.getInstance().request(packageName,
					771, data, reply);
			// A reply value of exactly 1 means present; any other value is reported as absent.
			return reply.readInt() == 1;
		} finally {
			// Both parcels are recycled in finally, so they are released even when request throws
			// RequestException.
			if (data != null)
				data.recycle();
			if (reply != null)
				reply.recycle();
		}
	}

	@Override
	public void halt() throws RequestException {
		Parcel data = null;
		try {
			data = Parcel.obtain();
			data.writeByteArray(StringUtil.getGBK(deviceName));

			// This request passes no reply parcel, so nothing is returned to check.
			MasterController.getInstance().request(packageName,
					772, data);
		} finally {
			if (data != null)
				data.recycle();
		}
	}

	@Override
	public String getDriverName() {
		return "INSERT_SIM4442";
	}

	@Override
	public String getDeviceName() {
		return deviceName;
	}

	/**
	 * 卡片上电<br>
	 * 对4442卡片上电，保留上电返回信息至buffer<br>
	 * 如果函数返回 {@link #ERROR_NONE}，buffer将存储卡片返回的ATR信息
	 *
	 * @param vol    上电电压为3V或5V，输入值只能是{@code VOL_DEFAULT}或者{@code VOL_5}或者{@code VOL_3}之一，
	 *               其中{@code VOL_DEFAULT}与{@code VOL_5}等效
	 * @param buffer 卡片ATR存储位置
	 * @return 上电是否成功<br>
	 * 成功：{@link #ERROR_NONE}
	 * 失败：{@link #ERROR_ERRPARAM}、 {@link #ERROR_FAILED}、 {@link #ERROR_TIMEOUT}、
	 * {@link #ERROR_OTHER}、{@link #ERROR_NOCARD}、{@link #ERROR_NOPOWER}
	 * @throws RequestException EasyPOS服务端调用异常
	 */
	public int powerUp(int vol, BytesBuffer buffer) throws RequestException {
		// Checked before any parcel is obtained, so a null buffer fails without a service request.
		Precondition.checkNotNull(buffer);
		Parcel pram = null;
		Parcel data = null;
		try {
			pram = Parcel.obtain();
			pram.writeByteArray(StringUtil.getGBK(deviceName));
			// vol is passed through unchecked. VOL_DEFAULT and VOL_5 are both 0, and VOL_3 is 1.
			pram.writeInt(vol);
			data = Parcel.obtain();
			MasterController.getInstance().request(packageName,
					785, pram, data);
			int ret = data.readInt();
			// On failure the ATR array is not read, and buffer keeps whatever it held before.
			if (ERROR_NONE != ret) {
				return ret;
			}
			// The ATR follows the status int in the reply as a length-prefixed array, which
			// createByteArray reads.
			buffer.setData(data.createByteArray());
			return ret;
		} finally {
			if (pram != null)
				pram.recycle();
			if (data != null)
				data.recycle();
		}
	}

	/**
	 * 卡片断电
	 *
	 * @return 卡片断电是否成功：
	 * 成功：{@link #ERROR_NONE}
	 * 失败：{@link #ERROR_FAILED}、 {@link #ERROR_TIMEOUT}、{@link #ERROR_OTHER}
	 * @throws RequestException EasyPOS服务端调用异常
	 */
	public int powerDown() throws RequestException {
		Parcel pram = null;
		Parcel result = null;

		try {
			pram = Parcel.obtain();
			pram.writeByteArray(StringUtil.getGBK(deviceName));
			result = Parcel.obtain();

			MasterController.getInstance().request(packageName,
					786, pram,
					result);
			return result.readInt();
		} finally {
			if (pram != null)
				pram.recycle();
			if (result != null)
				result.recycle();
		}
	}

	/**
	 * 验证用户卡密码<br>
	 * 用户对数据区写入、读取，或者修改用户密码，必须先进行验密<br>
	 * 验证用户密码只有校验成功后才允许进行对用户区域数据的读取或保存，同时必须进行该操作后才可以修改密码<br>
	 * 若验证密码错误，则会增加错误验证计数
	 * </p>
	 *
	 * 函数返回 {@link #ERROR_NONE} 且 {@code errorCount}等于0xFF时，验证密码正确，卡片已解锁，
	 * 此时调用 {@link #changeKey(byte[])}可以成功修改密码。<br>
	 * <b>注意验证失败后复位时必须重新写入密码，否则验证密码不会通过</b><br>
	 * 验证密码时，卡片掉电前三次：
	 * 若提供密码正确，错误计数器返回0xFF，则表示验证成功，若提供密码错误，则将返回错误计数器中的值。<br>
	 * 若连续三次密码校验错误，且密码均不正确，则会导致卡片永久锁死，不能再验证密码<br>
	 *
	 * @param password   要验证的密码数据，必须为4个字节长度
	 * @param errorCount 函数执行成功时，此参数存储错误计数
	 * @return 验证密码状态<br>
	 * 成功：{@link #ERROR_NONE}表示验证成功
	 * 失败：{@link #ERROR_ERRPARAM}、 {@link #ERROR_FAILED}、 {@link #ERROR_NOCARD}、{@link #ERROR_NONE}、
	 * {@link #ERROR_TIMEOUT}、{@link #ERROR_NOPOWER}
	 * @throws RequestException EasyPOS服务端调用异常
	 */
	public int verify(byte[] password, IntegerBuffer errorCount) throws RequestException {
		// Only nulls are rejected here. The 4-byte password length is not checked on this side and
		// is left to the service.
		Precondition.checkNotNull(password);
		Precondition.checkNotNull(errorCount);
		Parcel pram = null;
		Parcel result = null;
		try {
			pram = Parcel.obtain();
			pram.writeByteArray(StringUtil.getGBK(deviceName));
			pram.writeByteArray(password);
			result = Parcel.obtain();

			MasterController.getInstance().request(packageName,
					787, pram, result);
			int ret = result.readInt();

			// The error count is read and stored even when ret is not ERROR_NONE. The reply order
			// is status int, then count int, and reordering these reads would swap the two values.
			errorCount.setData(result.readInt());
			return ret;
		} finally {
			if (pram != null)
				pram.recycle();
			if (result != null)
				result.recycle();
		}
	}

	/**
	 * 更改用户密码<br>
	 * 密码为字节数组，必须4字节对齐,调用此接口要求用户对密码已经进行验证，否则修改密码会失败<br>
	 *
	 * @param password 要设置的新密码
	 * @return 修改密码的状态<br>
	 * 成功：{@link #ERROR_NONE}
	 * 失败：{@link #ERROR_ERRPARAM}、 {@link #ERROR_FAILED}、 {@link #ERROR_CHGDISABLE}、{@link #ERROR_NOCARD}、
	 * {@link #ERROR_NOVERIFY}、{@link #ERROR_TIMEOUT}、
	 * {@link #ERROR_NOPOWER}
	 * @throws RequestException EasyPOS服务端调用异常
	 */
	public int changeKey(byte[] password) throws RequestException {
		Precondition.checkNotNull(password);
		Parcel pram = null;
		Parcel result = null;
		try {
			pram = Parcel.obtain();
			pram.writeByteArray(StringUtil.getGBK(deviceName));
			// The new key is sent as given, with no length check on this side.
			pram.writeByteArray(password);
			result = Parcel.obtain();

			MasterController.getInstance().request(packageName,
					788, pram,
					result);
			return result.readInt();
		} finally {
			if (pram != null)
				pram.recycle();
			if (result != null)
				result.recycle();
		}
	}

	/**
	 * 读错误验证计数器<br>
	 * 错误验证计数器值： <br>
	 * 0xFF为密码校验成功(卡处于黄灯状态);<br>
	 * 0xFE为密码校验失败一次(卡处于黄灯状态);<br>
	 * 0xFC为密码校验失败两次(卡处于黄灯状态);<br>
	 * 0x00为密码校验三次失败卡片完全锁死(卡处于红灯状态)<br>
	 * 其它值为密码校验失败, 且等于该值与2的数值差值<br>
	 *
	 * @param errorCount 函数执行成功时，此参数存储密码校验成功的次数
	 * @return 读取验证计数器状态<br>
	 * 成功：{@link #ERROR_NONE}表示验证成功
	 * 失败：{@link #ERROR_FAILED}、 {@link #ERROR_ERRTYPE}、 {@link #ERROR_NOCARD}、{@link #ERROR_NOVERIFY}、
	 * {@link #ERROR_TIMEOUT}、{@link #ERROR_NOPOWER}、{@link #ERROR_ERRPARAM}
	 * @throws RequestException EasyPOS服务端调用异常
	 */
	public int readErrorCount(IntegerBuffer errorCount) throws RequestException {
		Precondition.checkNotNull(errorCount);
		Parcel pram = null;
		Parcel result = null;
		try {
			pram = Parcel.obtain();
			pram.writeByteArray(StringUtil.getGBK(deviceName));
			result = Parcel.obtain();

			MasterController.getInstance().request(packageName,
					789,
					pram, result);
			int ret = result.readInt();

			// As in verify, the count is stored whatever the status, and the status must be read
			// first.
			errorCount.setData(result.readInt());
			return ret;
		} finally {
			if (pram != null)
				pram.recycle();
			if (result != null)
				result.recycle();
		}
	}

	/**
	 * 锁死卡<br>
	 * 默认初始化成功后，会允许对卡进行锁卡操作：
	 * 密码校验成功后，会调用硬件指令将卡片锁死<br>
	 * 密码校验失败三次后，卡将自动锁死<br>
	 * 调用该接口后：<br>
	 * 应立即拔出卡，在系统可以主动检测到拔卡动作。<br>
	 * 此后不能对卡做任何动作，返回的将只有 {@link #ERROR_NOCARD}。<br>
	 * 卡只能进行读取数据区的操作，不能进行修改密码、读/写数据区、校验密码等操作
	 *
	 * @return 锁死是否成功<br>
	 * 成功：{@link #ERROR_NONE}
	 * 失败：{@link #ERROR_FAILED}、 {@link #ERROR_NOCARD}、{@link #ERROR_TIMEOUT}、{@link #ERROR_NOPOWER}
	 * @throws RequestException EasyPOS服务端调用异常
	 */
	public int lockCard() throws RequestException {
		Parcel pram = null;
		Parcel result = null;
		try {
			pram = Parcel.obtain();
			pram.writeByteArray(StringUtil.getGBK(deviceName));
			result = Parcel.obtain();

			MasterController.getInstance().request(packageName,
					790, pram,
					result);
			return result.readInt();
		} finally {
			if (pram != null)
				pram.recycle();
			if (result != null)
				result.recycle();
		}
	}

	/**
	 * EasyPOS所使用的JNI接口最大支持32K数据传输<br>
	 * 该接口用来读取用户数据< br>
	 * buffer存的是从数据区从偏移位置开始读取的数据<br>
	 * 偏移地址不能超过卡片单个Block的大小，Block大小可以调用 {@link #readStatus(int, BooleanBuffer)}读取
	 *
	 * @param offset 读取的数据所在存卡区的偏移
	 * @param len    读取数据的长度，要求字节的长度在0-32K之间
	 * @param buffer 函数执行成功时，此参数存储读到的卡数据
	 * @return 读数据是否成功<br>
	 * 成功：{@link #ERROR_NONE}
	 * 失败：{@link #ERROR_FAILED}、{@link #ERROR_ERRPARAM}、{@link #ERROR_NOCARD}、{@link #ERROR_NOVERIFY}、
	 * {@link #ERROR_TIMEOUT}、{@link #ERROR_NOPOWER}
	 * @throws RequestException EasyPOS服务端调用异常
	 */
	public int read(int offset, int len, BytesBuffer buffer)
			throws RequestException {
		Precondition.checkNotNull(buffer);
		Parcel pram = null;
		Parcel result = null;
		try {
			pram = Parcel.obtain();
			pram.writeByteArray(StringUtil.getGBK(deviceName));
			pram.writeInt(offset);
			pram.writeInt(len);
			result = Parcel.obtain();

			MasterController.getInstance().request(packageName,
					791, pram, result);
			int ret = result.readInt();
			if (ERROR_NONE != ret) {
				return ret;
			}
			buffer.setData(result.createByteArray());
			return ret;
		} finally {
			if (pram != null)
				pram.recycle();
			if (result != null)
				result.recycle();
		}
	}

	/**
	 * 原理同{@link Sim4442Driver#read(int, int, BytesBuffer)}，
	 * 区别是该函数将从buff中的start(包括)至start+len(不包括)实现数据的定向存入<br>
	 *
	 * @param offset 读取的数据所在存卡区的偏移
	 * @param buff   函数执行成功时，此参数存储读到的卡数据，从start(包括)至start+len(不包括)
	 * @param start  ：读取数据存入的偏移, 且start+len应小于等于buff.length
	 * @param len    ：读取数据的长度，要求字节长度在0-32K之间
	 * @return 读数据是否成功<br>
	 * 成功：{@link #ERROR_NONE}
	 * 失败：{@link #ERROR_FAILED}、{@link #ERROR_ERRPARAM}、{@link #ERROR_NOCARD}、{@link #ERROR_NOVERIFY}、
	 * {@link #ERROR_TIMEOUT}、{@link #ERROR_NOPOWER}
	 * @throws RequestException EasyPOS服务端调用异常
	 */
	public int read(int offset, byte[] buff, int start, int len)
			throws RequestException {
		Precondition.checkNotNull(buff);
		BytesBuffer bb = new BytesBuffer();

		/**
		 *
		 * 输入的偏移值+读取的长度&gt;buff.length
		 * 则认为是错误的参数
		 */
		if (buff.length < start + len) {
			return ERROR_ERRPARAM;
		}

		int ret = read(offset, len, bb);

		// read stores data in bb only when the service returns ERROR_NONE, so on failure buff is
		// left untouched. On success exactly len bytes are copied into buff starting at start.
		if (bb.getData() != null) {
			System.arraycopy(bb.getData(), 0, buff, start, len);
		}

		return ret;
	}

	/**
	 * 向offset偏移处写入数据<br>
	 * 写数据之前必须进行验证密码操作, 并且在此之后内无下电操作<br>
	 * 单次写入数据的长度大小应固定为已知固定值，如:AT88的数据区Block为16字节,写入的数据长度应为16倍数<br>
	 * 偏移地址不能超过卡片单个Block的大小,Block大小可以调用{@link #readStatus(int, BooleanBuffer)}读取
	 *
	 * @param offset 数据写入的卡区的偏移
	 * @param data   需要写入的数据，要求字节的长度在0-32K之间<br>
	 *               <b>注意</b>: 由于对4442卡的单个字节进行写操作时，需要给它消耗相应的擦写时间，即使一次整卡写数据，其所需时间也是很长的，
	 *               不同应用时间不同。另外如果卡内本来就有一些数据，那么对卡进行写数据操作前必须先全区清零，
	 *               用户木有有效性检查功能,因此当数据区内的数据不匹配时,写入效果很难预测<br>
	 *               写数据过程中,千万不要下电操作,否则很可能造成较大数量的数据异常,例如4442 1k byte数据区的异常
	 *               (由于1次写数据过程中和平时全零清数据过程中,写错误位置操作,使得后面的写操作都异常,该问题的操作频率很低,一般为百分之一)<br>
	 * @return 写数据是否成功<br>
	 * 成功：{@link #ERROR_NONE}
	 * 失败：{@link #ERROR_FAILED}、{@link #ERROR_ERRPARAM}、{@link #ERROR_NOCARD}、{@link #ERROR_NOVERIFY}、
	 * {@link #ERROR_TIMEOUT}、{@link #ERROR_NOPOWER}
	 * @throws RequestException EasyPOS服务端调用异常
	 */
	public int write(int offset, byte[] data) throws RequestException {
		Precondition.checkNotNull(data);
		Parcel pram = null;
		Parcel result = null;
		try {
			pram = Parcel.obtain();
			pram.writeByteArray(StringUtil.getGBK(deviceName));
			pram.writeInt(offset);
			pram.writeByteArray(data);
			result = Parcel.obtain();

			MasterController.getInstance().request(packageName,
					792, pram, result);
			return result.readInt();
		} finally {
			if (pram != null)
				pram.recycle();
			if (result != null)
				result.recycle();
		}

	}

	/**
	 * 原理同{@link Sim4442Driver#write(int, byte[])}，区别是
	 * 该函数写入的数据范围从data(包括)至data+len(不包括)区间<br>
	 *
	 * @param offset 数据写入的卡区的偏移
	 * @param data   需要写入的数据，要求字节长度在0~32K之间，起始偏移为start
	 * @param start  写入数据data的开始位置
	 * @param len    写入数据的长度
	 * @return 写数据是否成功<br>
	 * 成功：{@link #ERROR_NONE}
	 * 失败：{@link #ERROR_FAILED}、{@link #ERROR_ERRPARAM}、{@link #ERROR_NOCARD}、{@link #ERROR_NOVERIFY}、
	 * {@link #ERROR_TIMEOUT}、{@link #ERROR_NOPOWER}
	 * @throws RequestException EasyPOS服务端调用异常
	 */
	public int write(int offset, byte data[], int start, int len)
			throws RequestException {
		Precondition.checkNotNull(data);
		// Same bounds rule as the array read. Example: data length 8, start 4, len 6 gives 10 > 8,
		// so ERROR_ERRPARAM is returned without writing.
		if (data.length < start + len) {
			return ERROR_ERRPARAM;
		}
		// Only the slice from start, len bytes long, is sent, as a separate array.
		return write(offset, BytesUtil.subBytes(data, start, len));
	}

	/**
	 * 读取存卡区中的某一Block区域的special状态<br>
	 *
	 * @param offset      Block区域起始地址偏移,为8的整数倍
	 * @param specialFlag 该参数存储读到的卡片特殊区域内容,若返回为true，则证明卡片可擦写，返回为false，则证明卡片已被修改为只读<br>
	 *                    <b>注意</b>: 在卡上电时若调用此接口,将此块数据的可读可写标志读出.
	 *                    由于4442 2K数据区为256 个基本 BLOCK区(内部地址 0-255), 每个BLOCK内8个字节单元,
	 *                    该函数读出的可读可写的标志，针对的就是卡上电后,指定地址所在的BLOCK的可读可写标志,
	 *                    可读即读出true,可写即读出false。 特别提醒: 未经过验证密码的情况下，卡会处于锁定状态，
	 *                    此时该接口也会连带将存卡区内的数据读出, 所以ERROR_NOVERIFY也是该接口会返回的错误状态
	 * @return 读状态是否成功<br>
	 * 成功：{@link #ERROR_NONE}
	 * 失败：{@link #ERROR_FAILED}、{@link #ERROR_ERRPARAM}、{@link #ERROR_NONE}、
	 * {@link #ERROR_NOCARD}、{@link #ERROR_NOVERIFY}、
	 * {@link #ERROR_TIMEOUT}、{@link #ERROR_NOPOWER}
	 * @throws RequestException EasyPOS服务端调用异常
	 */
	public int readStatus(int offset, BooleanBuffer specialFlag)
			throws RequestException {
		Precondition.checkNotNull(specialFlag);
		Parcel pram = null;
		Parcel result = null;
		try {
			pram = Parcel.obtain();
			pram.writeByteArray(StringUtil.getGBK(deviceName));
			pram.writeInt(offset);
			result = Parcel.obtain();

			MasterController.getInstance().request(packageName,
					793, pram, result);
			// The status must be read before the flag to match the reply order.
			int ret = result.readInt();

			// Any non-zero flag value maps to true. The flag is stored even when ret reports an
			// error.
			specialFlag.setData(result.readInt() != 0);
			return ret;
		} finally {
			if (pram != null)
				pram.recycle();
			if (result != null)
				result.recycle();
		}
	}

	/**
	 * 配置区，修改密码区，密码计数区数据比较<br>
	 * 若地址在用户数据区，则返回值恒为{@link #ERROR_NONE}<br>
	 * 备注：可知AT88SC的卡片配置区在 0x20-0x5F，修改密码区在0x60-0x63，密码计数区为0x64<br>
	 * 在调用之前一定要进行一次验证密码操作
	 *
	 * @param offset 用户访问地址，数据在用户数据区时，
	 *               此接口恒返回{@link #ERROR_NONE}，数据在配置区，比较当前地址与传入地址数据是否相同，相同返回{@link #ERROR_NONE}，
	 *               不相同返回{@link #ERROR_FAILED}
	 * @param data   配置区数据比较的值，必须为一个有效地字节型数据
	 * @return 数据比较状态<br>
	 * @throws RequestException EasyPOS服务端调用异常
	 */
	public int checkData(int offset, byte data) throws RequestException {
		// No argument checks happen here; both parameters are primitives and go straight to the
		// service.
		Parcel pram = null;
		Parcel result = null;
		try {
			pram = Parcel.obtain();
			pram.writeByteArray(StringUtil.getGBK(deviceName));
			pram.writeInt(offset);
			// The byte is sent unsigned in the range 0 to 255. For example, (byte) 0x80 goes out
			// as 128, not -128.
			pram.writeInt(data & 0xFF);
			result = Parcel.obtain();

			MasterController.getInstance().request(packageName,
					794,
					pram, result);

			return result.readInt();
		} finally {
			if (pram != null)
				pram.recycle();
			if (result != null)
				result.recycle();
		}
	}

}
