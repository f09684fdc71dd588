/*
 * Decides whether the device is activated and, if it is, starts serial communication; the outcome
 * goes to the abstract result() callback that a subclass implements. connect() checks the main
 * service state and derives a device code from the installation id. When the network is enabled it
 * runs an ActivateTask; otherwise it validates the code and time saved in the "activate"
 * preferences. validateActivation() serves both paths, and readString() serves ActivateTask's
 * socket reads. In the online path result() is called later from the task's onPostExecute, not
 * from connect().
 */
package com.zalriza.serialport_142.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalriza.serialport_142.MainHandler;
import com.zalriza.serialport_142.utils.DebugLog;
import com.zalriza.serialport_142.utils.Md5;
import com.zalriza.serialport_142.utils.NetworkUtil;
import com.zalriza.serialport_142.utils.InstallationId;

import java.io.IOException;
import java.io.InputStream;

/**
 * 激活服务
 * 初始化的时候利用子类监听获得激活码
 */
public abstract class CommService  {
	
	/** 激活成功 */
	public static final int ACTIVATE_SUCCESS = 0;
	
	/** 系统服务未启动 */
	public static final int ERROR_SYSTEM_SERVICE = 1;
	
	/** 无效的授权码 */
	public static final int ERROR_SYSTEM_CODE = 2;
	
	/** 授权码校验失败 */
	public static final int ERROR_ACTIVATE_CHECK = 3;
	
	/** 激活码不存在 */
	public static final int ERROR_CODE_NO_EXIST = 4;
	
	/** 系统时间错误 */
	public static final int ERROR_SYSTEM_TIME = 5;
	
	/** 激活码已使用 */
	public static final int ERROR_CODE_USED = 6;
	
	/** 其他错误 */
	public static final int ERROR_OTHER = 99;
	
	/** 激活码状态为成功 */
	private final String codeSuccess = "a";
	
	/** 服务器时间异常 */
	private final String codeSystemTime = "b";
	
	/** 激活码不存在 */
	private final String codeNotExist = "c";
	
	/** 激活码已使用 */
	private final String codeUsed = "d";
	
	/** 授权秘钥  */
	private final String secretSalt = "SALT_PLACEHOLDER";
	
	/** 激活SharedPreference文件名称 */
	private final String prefName = "activate";
	
	/** 保存激活码名称 */
	private final String prefKeyCode = "activateCode";
	
	/** 激活码时间戳  */
	private final String prefKeyCode2 = "activateCode_2";
	
	/** 日志记录 */
	DebugLog logger = new DebugLog("activate.txt");
	
	Context context;
	
	String activateCode;
	
	String activateTime;
	
	/**
	 * 连接激活服务器
	 * @param userKey  用户授权秘钥
	 * @param wait  是否需要等待连接，0表示不等待，大于0表示等待的时间，单位秒
	 */
	public final void connect(Context context, String userKey, int wait) {
		try {
			
			if (wait > 0) {
				// The sleep blocks the calling thread for wait seconds before any check is made.
				Thread.sleep(1000 * wait);	
			}
			
			if (MainHandler.getState() != 50) {
				result(ERROR_SYSTEM_SERVICE);
				return;
			}
			
			this.context = context;
			
			String deviceCode = Md5.md5Hex(InstallationId.getInstallationId(context));
			
			if (NetworkUtil.getEnabled()) {
				new ActivateTask(this, userKey, deviceCode).execute();
			} else {
				SharedPreferences sp = this.context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
				String activateCode = sp.getString(prefKeyCode, "");
				String activateTime = sp.getString(prefKeyCode2, "");
				int validResult = validateActivation(userKey, activateCode, deviceCode, activateTime);
				if (validResult == ACTIVATE_SUCCESS) {
					CommServiceThread mCommService = CommServiceThread.getInstance(this.context);
					result(mCommService.startCommunication());					
				} else {
					result(validResult);
				}				
			}
			
		} catch (InterruptedException e) {
			// rethrow is called with T as RuntimeException, so the checked InterruptedException
			// leaves connect() unwrapped without a throws clause.
			throw CommService.<RuntimeException>rethrow(e);
		}
	}
	
	
	/**
	 * 从流中读取设置字节的数据
	 * @param in
	 * @param len
	 * @return
	 * @throws IOException
	 */
	final String readString(InputStream in, int len) throws IOException {
		// Fills exactly len bytes unless the stream ends first. Bytes that were not read stay zero
		// and remain part of the returned string, which is decoded with the platform default
		// charset.
		byte[] data = new byte[len];
		int time = 0; //已读字节数
		int size = in.read(data);
		if (size != -1) {
			time = size;
			while (time < len) {
				size = in.read(data, time, len - time);
				if (size == -1) {
					break;
				}
				time += size;
			}
		}
		return new String(data); 
	}
	
	/**
	 * 验证激活码是否有效
	 * @param userKey  授权码
	 * @param activateCode
	 * @return
	 */
	public int validateActivation(String userKey, String activateCode, String deviceCode, String activateTime) {
		if ("".equals(activateCode)) {
			return ERROR_SYSTEM_SERVICE;
		}
		
		// Layout checked below: 12 characters of user key, one index digit, a 33-character block,
		// and the device code as the last 32 characters. A code shorter than 46 characters cannot
		// hold the key, the digit and the block.
		if (activateCode.length() < 13 + 33) {
			return ERROR_SYSTEM_CODE;
		}
		
		if (!userKey.equals(activateCode.substring(0, 12))) {
			return ERROR_SYSTEM_CODE;
		}
		
		String md5 = "";
		int length = activateCode.length();
		if (!deviceCode.equals(activateCode.substring(length - 32, length))) {
			return ERROR_SYSTEM_CODE;			
		}
		
		// The digit, 0 to 9, gives the position of a one-letter status inside the 33-character
		// block. For example, digit 5 makes block character 5 the status, and the other 32 must
		// equal the MD5 hex of key, salt, device code and time, compared ignoring case.
		int index = Character.digit(activateCode.charAt(12), 10);
		if (index < 0) {
			return ERROR_SYSTEM_CODE;
		}
		String validateCode = Md5.md5Hex(userKey + secretSalt + deviceCode + activateTime);
		activateCode = activateCode.substring(13);
		activateCode = activateCode.substring(0, 33);
		md5 = String.valueOf(activateCode.charAt(index));
		activateCode = activateCode.substring(0, index) + activateCode.substring(index + 1);
		if (!activateCode.equalsIgnoreCase(validateCode)) {
			return ERROR_ACTIVATE_CHECK;
		}
		
		// Status letters map to results: b is a time error, c means the code was not found, a is
		// success and d means already used; any other letter yields ERROR_OTHER.
		if (codeSystemTime.endsWith(md5)) {
			return ERROR_SYSTEM_TIME;
		}
		if (codeNotExist.equals(md5)) {
			return ERROR_CODE_NO_EXIST;
		}
		if (codeSuccess.equals(md5)) {
			return ACTIVATE_SUCCESS;
		}
		if (codeUsed.equals(md5)) {
			return ERROR_CODE_USED;
		}
		return ERROR_OTHER;
	}
	
	/**
	 * 获取激活服务器连接请求后的结果
	 */
	public abstract void result(int errorCode);
	
	/** 不经包装地重新抛出受检异常 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
