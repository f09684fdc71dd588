/*
 * Owns the single serial communication session: one instance per process, a reader thread on the
 * port that is already open, and static flags and a byte-array queue shared with other classes.
 * Creating the instance also starts a HeartbeatHandler tick that watches for a lost connection.
 * startCommunication() takes the port from MainHandler and starts a ReceiveThread only when none
 * is running. destroy() stops the reader and closes the port, so a later start begins a new
 * session.
 */
package com.zalriza.serialport_142.service;

import android.content.Context;

import android_serialport_api.SerialPort;

import com.zalriza.serialport_142.MainHandler;
import com.zalriza.serialport_142.utils.ByteUtils;
import com.zalriza.serialport_142.utils.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.util.LinkedList;

public class CommServiceThread {

	/** 是否运行 */
	public static boolean running  = true;
	
	/** 是否连接 */
	public static boolean connected = false;
	
	/** 是否启用断线检测 */
	boolean watchdogEnabled = false;
	
	/** 断线检测开始计时的时间 */
	long watchdogStartTime ;
	
	/** 是否已初始化 */
	boolean initialized ;
	
	/** 单例 */
	private static CommServiceThread instance;

	private ReceiveThread readThread;
	
	OutputStream outputStream;
	
	InputStream inputStream;
	
	long lastHeartbeat;
	
	long lastTime;
	
	static Context appContext;
	
	static DebugLog logger;

	static final int MAX_ROAD_NUM = 0x30;//0x18 * 2
	
	static final int T76_DATA_LEN = 16;
	static final int T78_DATA_LEN = 25;
	static final int T79_DATA_LEN = 60;
	static final int T7A_DATA_LEN = 22;
	static final int T7B_DATA_LEN = 81;
	static final int T7C_DATA_LEN = 34;
	static final int T7D_DATA_LEN = 15;
	static final int T7E_DATA_LEN = 54;
	static final int T7F_DATA_LEN = 102;
	static final int T75_DATA_LEN = 151;
	
	/**  串口IO异常 */
	public static final int ERROR_IO_PROBLEM = 91;
	
	/**  没有操作串口的权限 */
	public static final int ERROR_PERMISSION_REJECT = 92;
	
	/**  串口端口路径未配置  */
	public static final int ERROR_NOT_CONFIG = 93;
	
	/**  其他异常 */
	public static final int ERROR_UNKNOWN = 94;
	
	/**  打开串口且处于可用状态  */
	public static final int COMM_SERVICE_START = 90;
	
	/**
	 * Queue of byte arrays. addData and pollData are static synchronized, so both lock on the
	 * class and may be called from different threads; pollData returns null when the queue is
	 * empty.
	 */
	private static LinkedList dataQueue = new LinkedList();
	
	public static byte commandCode = 0x00;
	
	private SerialPort serialPort;
	
	static final int INIT_STATE_NONE = 0;
	static final int INIT_STATE_75 = 1;
	static final int INIT_STATE_FINISH = 2;
	
	static int initState = INIT_STATE_NONE;
	
	/**
	 * A Handler built this way binds to the calling thread's Looper, so the first getInstance call
	 * must come from a thread that has one, such as the main thread.
	 */
	private CommServiceThread(Context context) {
		appContext = context;
		HeartbeatHandler task = new HeartbeatHandler(this);
		task.sendEmptyMessage(0);
	}
	
	public static CommServiceThread getInstance(Context context) {
		if (instance == null) {
			instance = new CommServiceThread(context);
		}
		return instance;
	}
	
	public static synchronized void addData(byte[] data) {
		dataQueue.offer(data);
	}
	
	public static synchronized byte[] pollData() {
		return (byte[]) dataQueue.poll();
	}
	
	public int startCommunication() {
		
		logger = new DebugLog();
		
		// A running reader means the session is already up, so the call reports COMM_SERVICE_START
		// without reopening the port; logger has still been replaced above.
		if (readThread != null) {
			logger.debug("AVM already start.");
			return COMM_SERVICE_START;
		}
		 
		logger.debug("AVM start.");
		try {
			// 从管理器获得已打开串口
			serialPort = MainHandler.getSerialPort();
			outputStream = serialPort.getOutputStream();
			
			inputStream = serialPort.getInputStream();
			
			if (inputStream == null) {
				logger.write("can not get the serialport IO stream.");
				return ERROR_IO_PROBLEM;
			}
			
			// The flags are reset before the reader starts, so it begins from a fresh
			// disconnected, uninitialised state.
			running = true;
			connected = false;
			initialized = false;
			
			readThread = new ReceiveThread(this);
			readThread.setPriority(Thread.NORM_PRIORITY + 2);
			readThread.start();
			
			return COMM_SERVICE_START; 
			
		} catch (SecurityException e) {
			logger.write("You do not have read/write permission to the serialport.");
			return ERROR_PERMISSION_REJECT;
		} catch (IOException e) {
			logger.write("The serial port can not be opened for an unknownreason.");
			return ERROR_UNKNOWN;
		} catch (InvalidParameterException e) {
			logger.write("Please configure your serial port first.");
			return ERROR_NOT_CONFIG;
		}
	}
	
	/**
	 * Compares only bytes 1 to 3 with fixed values and ignores byte 0. The array must hold at
	 * least four bytes or indexing throws, and mismatching bytes are logged in hex.
	 */
	public boolean isValidHeader(byte[] data) {
		byte[] header = new byte[3];
		header[0] = data[1];
		header[1] = data[2];
		header[2] = data[3];
		if (-17 != data[1]  || -18 != data[2] || -2 != data[3]){
			logger.debug("content : " + ByteUtils.bytesToHex(header));
			return false;
		}
		return true;
	}
	
	public void destroy() {
		if (readThread != null) {
			// The reader is interrupted and the port closed; clearing readThread lets the next
			// startCommunication open a new session.
			readThread.interrupt();
		}
		MainHandler.closeSerialPort();
		serialPort = null;
		running = false;
		readThread = null;
	}
}
