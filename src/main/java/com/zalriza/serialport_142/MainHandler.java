/*
 * Central static hub for a controller that talks to a machine over a serial port. load and build
 * read the external-storage path and config.ini into static settings, and getSerialPort opens the
 * port from them. The command builders encode requests as byte frames ending in an additive
 * checksum. Some frames are queued at once with CommServiceThread.addData, while others are only
 * stored in public fields such as mNoticeConfigInfo, mRoadInfo or addGoodsData after their result
 * field is reset. Per-layer status, goods-code and price strings live in concurrent maps keyed by
 * layer number, and the query methods cut them into 48 columns. build must run before any method
 * that logs or reads mSharedPreferences.
 */
package com.zalriza.serialport_142;

import android.content.Context;
import android.content.SharedPreferences;

import android_serialport_api.SerialPort;

import com.zalriza.serialport_142.exception.CrashHandler;
import com.zalriza.serialport_142.service.CommServiceThread;
import com.zalriza.serialport_142.utils.ByteUtils;
import com.zalriza.serialport_142.utils.DebugLog;
import com.zalriza.serialport_142.utils.IniConfig;
import com.zalriza.serialport_142.utils.NetworkUtil;
import com.zalriza.serialport_142.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every member is static, so all callers and threads share one copy of the settings, the cached
 * layer data and the result codes.
 */
public class MainHandler {

	/**
	 * Codes returned by build and load; LOAD_DATA_SUCCESS comes back only after the port name and
	 * baud rate have both been read.
	 */
	public  static final int LOAD_DATA_SUCCESS   = 50;
	public  static final int ERROR_NO_SDCARD		= 51;
	public  static final int ERROR_EMPTY_DATA		= 52;

	public  static final int ERROR_NET_NOT_AVAILABLE	= 53;
	
	public  static final String AVM_DATA = "";
	public  static final String AVM_NO = "";
	
	/**
	 * Matches the two characters each column occupies in the roadGoodsInfo strings.
	 */
	public  static final String GOODS_CODE_LENGHT = "2";
	
	/** cache file path */
	public  static String CACHEPATH;
	/** goods code cache key prefix */
	public  static final String DATA_7E = "data_7e";
	/** price cache key prefix */
	public  static final String DATA_7F = "data_7f";
	
	/**
	 * Holds the last code that build returned through load, read back with getState; it stays 0
	 * until load runs.
	 */
	private static int state;
	
	/**
	 * Created by build before config.ini is read, so a failed load can still be written to the
	 * log; noticeAvmOutGoods also writes to it, so build must run first.
	 */
	private static DebugLog log;
	
	/**
	 * 串口地址
	 */
	private static String serialPortName;
	
	/**
	 * 串口波特率
	 */
	private static String baudRate;
	
	/**
	 * Opened on first use by getSerialPort and set back to null by closeSerialPort, so the next
	 * getSerialPort call after a close opens a new port.
	 */
	private static SerialPort serialPort;
	/**
	 * 机器号，默认00000000
	 */
	private static String machNo = "00000000";
	
	/**
	 * 保护时间，默认5000
	 */
	private static int protectTime;
	
	/**
	 * 调试模式
	 */
	private static boolean debug = false;
	
	/**
	 * 激活服务器地址
	 */
	private static String activateServer;
	
	/**
	 * 设定AVM时间标志位
	 */
	public  static boolean isSetTime = true;
	
	/**
	 * 需要设定时间
	 */
	public  static String mCurrentTime;
	/**
	 * 设定AVM的时间数据
	 */
	public  static byte[] mAvmTimeInfo;
	/**
	 * 出货命令数据
	 */
	public  static volatile byte[] mNoticeGoodsInfo;
	/**
	 * 出货命令回执
	 */
	private static String rtNoticeGoods = "-1";
	/**
	 * 重新发现命令回执
	 */
	private static int rtReFound = 1;
	/**
	 * 配置命令数据
	 */
	public  static byte[] mNoticeConfigInfo;
	/**
	 * 配置命令回执
	 */
	private static int configResult = 1;
	/**
	 * 设定货道配置命令回执
	 */
	private static int rtSetRoad = 1;
	/**
	 * 增加上下柜命令回执
	 */
	private static int rtAddGoods = 1;
	/**
	 * 设定货道配置命令数据
	 */
	public static byte[] mRoadInfo;
	/**
	 * 增加上下柜命令数据
	 */
	public static byte[] addGoodsData;
	
	/**
	 * Changed only through setSigned, so it reads false until some caller sets it.
	 */
	private static boolean signed = false;
	
	/**
	 * 货道状态信息
	 */
	private static volatile String selectInfo = null;
	
	/**
	 * 货道运行参数，144位
	 */
	private static volatile ConcurrentHashMap roadRunInfo = new ConcurrentHashMap();
	
	/**
	 * 货道配置信息
	 */
	private static HashMap configInfo = new HashMap();
	
	/**
	 * 售货信息
	 */
	private static String saleInfo = null;
	
	/**
	 * 售货机运行参数
	 */
	private static String machRunInfo = null;
	
	/**
	 * 售货机门信息
	 */
	private static String doorInfo = null;
	
	/**
	 * 货道商品编码信息，96位
	 */
	private static volatile ConcurrentHashMap roadGoodsInfo = new ConcurrentHashMap();
	
	/**
	 * 货道商品价格信息，288位
	 */
	private static volatile ConcurrentHashMap roadPriceInfo = new ConcurrentHashMap();
	
	/**
	 * 货道销售信息
	 */
	private static volatile ConcurrentHashMap roadSaleInfo = new ConcurrentHashMap();
	
	/**
	 * Assigned as the last step of a successful build; getRoadInfo falls back to it for saved
	 * codes and prices, and getMachNo reads the stored machine number from it.
	 */
	public  static SharedPreferences mSharedPreferences;
	
	/**
	 * The three money totals are volatile, so a value written through a setter on one thread is
	 * seen by readers on other threads.
	 */
	private static volatile int totalMoney;
	
	private static volatile int paperMoney;
	
	private static volatile int coinMoney;
	
	/**
	 * Runs build and records its result so getState can report it later; the same code is
	 * returned.
	 */
	public static int load(Context context) {
		int result = build(context);
		setState(result);
		return result;		
	}
	
	/**
	 * Each early return leaves the fields after that point unset; for example, mSharedPreferences
	 * stays null when config.ini cannot be read or lacks a port or baud rate.
	 */
	public static  int build(Context context){
		if (!StorageUtils.isSdCardMounted()) {
			// 没有检测到SD卡
			return ERROR_NO_SDCARD;
		}
		CACHEPATH = StorageUtils.getExternalStoragePath() + "/Android/data/" + context.getPackageName();
		CrashHandler.getInstance().init();
		log=  new DebugLog("MainHandler.txt");
		NetworkUtil.setEnabled(NetworkUtil.isNetworkConnected(context));
		IniConfig ini = new IniConfig();
		// The config file sits in the set folder under CACHEPATH; an IOException is logged, passed
		// to CrashHandler and reported as ERROR_EMPTY_DATA.
		File inifile = new File(CACHEPATH + "/set/config.ini");	
		try {
			ini.load(inifile);
		} catch (IOException e) {
			log.write("Can not load ini file:"+CACHEPATH+"/set/config.ini");
			CrashHandler.getInstance().saveCrashInfo(e);
			return ERROR_EMPTY_DATA;
		}
		// Both commport and baudrate in section comm are required; a missing or empty value ends
		// the load with ERROR_EMPTY_DATA.
		serialPortName = ini.get("comm", "commport");
		if (serialPortName == null || "".equals(serialPortName)) {
			return ERROR_EMPTY_DATA;
		} else {
			log.write("comm = " + serialPortName);
		}
		baudRate = ini.get("comm", "baudrate");
		if (baudRate == null || "".equals(baudRate)) {
			return ERROR_EMPTY_DATA;
		}
		log.write("baudrate = " + baudRate);
		String strDebug = ini.get("test", "debug");
		// Only a case-insensitive "true" turns debug on; any other text, or a missing key, turns
		// it off.
		if (strDebug != null && "true".equalsIgnoreCase(strDebug)) {
			debug = true;
		} else {
			debug = false;
		}
		String strProtectTime = ini.get("protectTime", "protectTime");
		if (strProtectTime == null || "".equals(strProtectTime)) {
			protectTime = 5000;
		} else {
			// A non-numeric value throws NumberFormatException out of build instead of falling
			// back to 5000.
			protectTime = Integer.parseInt(strProtectTime);
		}
		activateServer = ini.get("activate", "server");
		// A missing or empty server setting is replaced by a built-in default address.
		if (activateServer == null || "".equals(activateServer)) {
			activateServer = "203.0.113.10";
		}
		mSharedPreferences = context.getSharedPreferences(AVM_DATA, Context.MODE_PRIVATE); 
		return LOAD_DATA_SUCCESS;
	}
	
	/**
	 * Mirrors the connection flag kept by CommServiceThread; while it is false, getGoodsInfo and
	 * getGoodsInfo2 return "".
	 */
	public static boolean isAvmRunning() {
		return CommServiceThread.connected;
	}
	
	public static String getSerialPortName() {
		return serialPortName;
	}

	public static SerialPort getSerialPort() {
		if (serialPort == null) {
			// Built from the stored port name and the parsed baud rate; a non-numeric baudrate
			// throws NumberFormatException here and the field stays null.
			serialPort = new SerialPort(new File("dev/" + serialPortName), Integer.parseInt(baudRate),0);
		}
		return serialPort;
	}
	
	public static void closeSerialPort(){
		if (serialPort != null) {
			serialPort.close();
			serialPort = null;
		}
	}
	/**
	 * Encodes the digit string, appends its checksum and keeps the frame in mAvmTimeInfo with
	 * isSetTime raised; nothing is queued here.
	 */
	public static void setAvmTime(String paramTime) {
		isSetTime = true;
		byte[] sendData = new byte[]{};
		sendData = ByteUtils.concat(sendData, ByteUtils.digitsToBytes(paramTime));
		sendData = ByteUtils.concat(sendData, new byte[] {checksum(sendData)});
		mAvmTimeInfo = sendData;
		mCurrentTime = paramTime;
	}
	
	/**
	 * Expands a four-character layer-and-column code into the 15-character form noticeAvmOutGoods
	 * needs, stamped with the current HHmmss time. Example: "0312" becomes "03" + "1" + "12" +
	 * "00000000" + "50" = "031120000000050", which takes the decimal column branch of
	 * creteAvmOutGoods. Any other length returns false and sends nothing.
	 */
	public static boolean noticeAvmOutGoodsWithRoadInfo(String aval) {
		boolean result = false;
		if (aval != null && aval.length() == 4) {
			SimpleDateFormat sdf = new SimpleDateFormat("HHmmss", Locale.US);
			String paramTime = sdf.format(new Date());
			String newval = aval.substring(0, 2) + "1" + aval.substring(2, 4) + "00000000" + "50";
			// Clears any earlier re-found result so getRtReFound does not report a value left from
			// a previous command.
			setRtReFound(1);
			result = noticeAvmOutGoods(newval, paramTime);
		}
		return result;
	}
	
	/**
	 * 通知AVM出货
	 * @param aval
	 * 出货参数，15位
	 * @param machNo
	 * 6位参数
	 * @return
	 */
	public synchronized static boolean noticeAvmOutGoods(String aval, String paramTime) {
		// Synchronized with the other queuing methods so that resetting the result and queuing the
		// frame happen together. It returns true only when both strings have the right length and
		// creteAvmOutGoods built a frame. A third character other than 1 or 2 gives false, while
		// non-numeric fields throw NumberFormatException.
		boolean result = false;
		if (aval != null && aval.length() == 15 && paramTime != null && paramTime.length() == 6) {
			// The result goes to "-1" before queuing so getTranResult does not report an answer to
			// an earlier dispense.
			setTranResult("-1");
			byte [] sendData = creteAvmOutGoods(aval, paramTime);
			if (sendData != null) {
				// The frame is written to the log in hex after it is queued.
				CommServiceThread.addData(sendData);
				log.debug("out goods: " + ByteUtils.bytesToHex(sendData));
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * 生成出货命令数据，第3位不是1或2时返回null
	 */	
	public static byte[] creteAvmOutGoods (String aval, String paramTime) {
		// Frame layout by character range of aval: [0,2) as a decimal value written as hex; [2,3)
		// a mode digit; [3,5) as decimal in mode 1 or raw hex in mode 2; [5,13) as decimal padded
		// to six hex characters; and [13,15) as raw hex. These are followed by the six time
		// digits, twenty zero digits and the checksum. Example: [0,2) "20" is 20, which is hex 14,
		// so it yields the byte 0x14.
		byte[] sendData = new byte[]{};
		sendData = ByteUtils.concat(sendData, ByteUtils.hexToBytes(Integer.toHexString(Integer.parseInt(aval.substring(0, 2)))));
		sendData = ByteUtils.concat(sendData, ByteUtils.hexToBytes(Integer.toHexString(Integer.parseInt(aval.substring(2, 3)))));
		if (aval.substring(2, 3).equals("1")){
			sendData = ByteUtils.concat(sendData, ByteUtils.hexToBytes(Integer.toHexString(Integer.parseInt(aval.substring(3, 5)))));
		}else if (aval.substring(2, 3).equals("2")){
			sendData = ByteUtils.concat(sendData, ByteUtils.hexToBytes(aval.substring(3, 5)));
		}else {
			return null;
		}
		// Up to eight decimal digits are turned into hex and padded by padLeft to six hex
		// characters; for example, "00000300" is 300, which is hex 12c, padded to 00012c.
		sendData = ByteUtils.concat(sendData, ByteUtils.hexToBytes(ByteUtils.padLeft(Integer.toHexString(Integer.parseInt(aval.substring(5, 13))), 6)));
		sendData = ByteUtils.concat(sendData, ByteUtils.hexToBytes(aval.substring(13, 15)));
		sendData = ByteUtils.concat(sendData, ByteUtils.digitsToBytes(paramTime));
		sendData = ByteUtils.concat(sendData, ByteUtils.digitsToBytes("00000000000000000000"));
		// 末尾追加校验和
		sendData = ByteUtils.concat(sendData, new byte[] {checksum(sendData)});
		return sendData;
	}
	
	/**
	 * 通知AVM，写配置信息
	 * @param aval
	 * 配置数据25位
	 * @return
	 */
	public static boolean noticeAvmConfig(String aval) {
		// Builds the configuration frame but only stores it in mNoticeConfigInfo; nothing is
		// queued here. configResult is reset to 1 first, and true means the frame passed the range
		// checks in creteAvmConfigData.
		boolean result = false;
		if (aval != null && aval.length() == 25) {
			setConfigResult(1);
			mNoticeConfigInfo = creteAvmConfigData(aval);
			if (mNoticeConfigInfo != null) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Layout by character range: [0,2) a decimal byte, then a fixed zero byte; [2,3) a digit;
	 * [3,11) eight digits through digitsToBytes; [11,12) and [12,13) single digits; [13,21) eight
	 * more digits; [21,23) a value that must be 0 to 25; [23,25) a value that must be 40 to 63;
	 * then the checksum. Either range failure returns null, which noticeAvmConfig turns into
	 * false.
	 */
	public static byte[] creteAvmConfigData(String aval) {
		byte[] sendData = new byte[]{};
		sendData = ByteUtils.concat(sendData, ByteUtils.hexToBytes(Integer.toHexString(Integer.parseInt(aval.substring(0, 2)))));
		sendData = ByteUtils.concat(sendData, new byte[]{0});
		sendData = ByteUtils.concat(sendData, ByteUtils.hexToBytes(Integer.toHexString(Integer.parseInt(aval.substring(2, 3)))));
		sendData = ByteUtils.concat(sendData, ByteUtils.digitsToBytes(aval.substring(3, 11)));
		sendData = ByteUtils.concat(sendData, ByteUtils.hexToBytes(Integer.toHexString(Integer.parseInt(aval.substring(11, 12)))));
		sendData = ByteUtils.concat(sendData, ByteUtils.hexToBytes(Integer.toHexString(Integer.parseInt(aval.substring(12, 13)))));
		sendData = ByteUtils.concat(sendData, ByteUtils.digitsToBytes(aval.substring(13, 21)));
		int coinLimit = Integer.parseInt(aval.substring(21, 23));
		if (coinLimit < 0 || coinLimit > 25) {
			return null;
		} else {
			sendData = ByteUtils.concat(sendData, ByteUtils.hexToBytes(Integer.toHexString(coinLimit)));
		}
		// This local machNo shadows the static field, so the stored machine number is left
		// unchanged.
		int machNo = Integer.parseInt(aval.substring(23, 25));
		if (machNo < 40 || machNo > 63) {
			return null;
		} else {
			sendData = ByteUtils.concat(sendData, ByteUtils.hexToBytes(Integer.toHexString(machNo)));
		}
		sendData = ByteUtils.concat(sendData, new byte[] {checksum(sendData)});
		return sendData;
	}
	
	/**
	 * 通知AVM，设定货道信息
	 * @param aval
	 * 货道配置数据10位
	 * @return
	 */
	public static boolean setRoad(String aval) {
		// No null check is needed, because creteRoadData either returns a frame or throws on
		// non-numeric digits; the frame is stored in mRoadInfo and not queued.
		boolean result = false;
		if (aval != null && aval.length() == 10) {
			setRtSetRoad(1);
			mRoadInfo = creteRoadData(aval);
			result = true;
		}
		return result;
	}

	/**
	 * Layout: [0,2) and [2,4) as decimal values written as hex bytes, [4,6) as raw hex, and [6,10)
	 * as decimal padded to four hex characters, followed by two zero bytes and the checksum.
	 * Example: [6,10) "0300" is 300, which is hex 12c, padded to 012c.
	 */
	public static byte[] creteRoadData(String aval) {
		byte[] sendData = new byte[]{};
		sendData = ByteUtils.concat(sendData, ByteUtils.hexToBytes(Integer.toHexString(Integer.parseInt(aval.substring(0, 2)))));
		sendData = ByteUtils.concat(sendData, ByteUtils.hexToBytes(Integer.toHexString(Integer.parseInt(aval.substring(2, 4)))));
		sendData = ByteUtils.concat(sendData, ByteUtils.hexToBytes(aval.substring(4, 6)));
		sendData = ByteUtils.concat(sendData, ByteUtils.hexToBytes(ByteUtils.padLeft(Integer.toHexString(Integer.parseInt(aval.substring(6, 10))), 4)));
		// 两个0字节后跟校验和
		byte[] tail = new byte[3];
		// The checksum covers only the bytes before tail, which gives the same sum as including
		// its two zero bytes.
		tail[2] = checksum(sendData);
		sendData = ByteUtils.concat(sendData, tail);
		return sendData;
	}
	
	/**
	 * 通知AVM，上下柜
	 * @param aval
	 * 数据6位
	 * @return
	 */
	public static boolean setAddGoods(String aval) {
		// Stores the frame in addGoodsData after resetting rtAddGoods to 1; creteAddGoodsData
		// never returns null, though non-digit input throws.
		boolean result = false;
		if (aval != null && aval.length() == 6) {
			setRtAddGoods(1);
			addGoodsData = creteAddGoodsData(aval);
			result = true;
		}
		return result;
	}

	/**
	 * Three two-digit decimal fields become one hex byte each, followed by two zero bytes and the
	 * checksum of the first three. Example: "161720" gives the bytes 10 11 14, then 00 00 35.
	 */
	public static byte[] creteAddGoodsData(String aval) {
		byte[] sendData = new byte[]{};
		sendData = ByteUtils.concat(sendData, ByteUtils.hexToBytes(Integer.toHexString(Integer.parseInt(aval.substring(0, 2)))));
		sendData = ByteUtils.concat(sendData, ByteUtils.hexToBytes(Integer.toHexString(Integer.parseInt(aval.substring(2, 4)))));
		sendData = ByteUtils.concat(sendData, ByteUtils.hexToBytes(Integer.toHexString(Integer.parseInt(aval.substring(4, 6)))));
		// 两个0字节后跟校验和
		byte[] tail = new byte[3];
		tail[2] = checksum(sendData);
		sendData = ByteUtils.concat(sendData, tail);
		return sendData;
	}
	
	/**
	 * 获取该货道商品信息
	 * @param layer 货道号
	 * @param column 格内位置号
	 * @return
	 */
	public static String getGoodsInfo(int layer, int column) {
		// Returns "" unless the link is up, all three strings for the layer have their full
		// lengths, the layer is 1 to 11 and the column is 1 to 48. Otherwise the result is a flag
		// digit, the two-character goods code and the six-character price, nine characters in all.
		// A run string holds 48 one-character flags, then 48 two-digit stock counts. For column 3,
		// the flag is character 2, the stock is characters 52 to 53, the code is characters 4 to 5
		// and the price is characters 12 to 17.
		String paramCode = "";
		if (!isAvmRunning()) {
			return paramCode;
		}
		String tempRoadRun = (String) MainHandler.getRoadRunInfo().get(layer);
		String tempGoodsInfo = (String) MainHandler.getRoadGoodsInfo().get(layer);
		String tempPriceInfo = (String) MainHandler.getRoadPriceInfo().get(layer);
		if (tempRoadRun != null && tempRoadRun.length() == 144 &&
				tempGoodsInfo != null && tempGoodsInfo.length() == 96 &&
				tempPriceInfo != null && tempPriceInfo.length() == 288) {
			if (layer > 0 && layer < 12) {
				if (column > 0 && column < 49) {
					String error = tempRoadRun.substring(column - 1, column);
					String stock = tempRoadRun.substring(48).substring((column - 1) * 2, column * 2);
					// With flag "1", layers 8 and 9 give "" when stock is above zero and flag 1
					// when it is empty; all other layers give flag 1.
					if (error.equals("1")) { 
						if (layer == 9 || layer == 8) {
							if (Integer.parseInt(stock) > 0) {
								paramCode = "";
							} else {
								String goodsCode = tempGoodsInfo.substring((column - 1) * 2, column * 2);
								String price = tempPriceInfo.substring((column - 1) * 6, column * 6);
								paramCode = "1" + goodsCode  + price;
							}
						} else {
							String goodsCode = tempGoodsInfo.substring((column - 1) * 2, column * 2);
							String price = tempPriceInfo.substring((column - 1) * 6, column * 6);
							paramCode = "1" + goodsCode  + price;
						}
					} else {
						// Layer 11 gets flag 0 whatever its stock; other layers get flag 0 only
						// with stock above zero and flag 1 when it is empty.
						if (layer == 11) {
							String goodsCode = tempGoodsInfo.substring((column - 1) * 2, column * 2);
							String price = tempPriceInfo.substring((column - 1) * 6, column * 6);
							paramCode = "0" + goodsCode + price;
						} else {
							if (Integer.parseInt(stock) > 0) {
								String goodsCode = tempGoodsInfo.substring((column - 1) * 2, column * 2);
								String price = tempPriceInfo.substring((column - 1) * 6, column * 6);
								paramCode = "0" + goodsCode + price;
							} else {
								String goodsCode = tempGoodsInfo.substring((column - 1) * 2, column * 2);
								String price = tempPriceInfo.substring((column - 1) * 6, column * 6);
								paramCode = "1" + goodsCode  + price;
							}
						}
					}
				}
			}
		}
		return paramCode;
	}
	
	/**
	 * 获取该货道商品信息，末尾附加两位库存
	 * @param layer 货道号
	 * @param column 格内位置号
	 * @return
	 */
	public static String getGoodsInfo2(int layer, int column) {
		// Uses the same selection as getGoodsInfo and adds a two-digit stock suffix. The real
		// count appears only in the flag-0 branch with stock above zero; every other non-empty
		// answer ends in "00". Example: "0" + "1A" + "000150" + "05" gives eleven characters.
		String paramCode = "";
		if (!isAvmRunning()) {
			return paramCode;
		}
		String tempRoadRun = (String) MainHandler.getRoadRunInfo().get(layer);
		String tempGoodsInfo = (String) MainHandler.getRoadGoodsInfo().get(layer);
		String tempPriceInfo = (String) MainHandler.getRoadPriceInfo().get(layer);
		if (tempRoadRun != null && tempRoadRun.length() == 144 &&
				tempGoodsInfo != null && tempGoodsInfo.length() == 96 &&
				tempPriceInfo != null && tempPriceInfo.length() == 288) {
			if (layer > 0 && layer < 12) {
				if (column > 0 && column < 49) {
					String error = tempRoadRun.substring(column - 1, column);
					String stock = tempRoadRun.substring(48).substring((column - 1) * 2, column * 2);
					// Parsed and padded before any branch, so a count such as "05" stays two
					// characters, and a non-numeric stock field throws even on branches that
					// ignore it.
					String stockStr = ByteUtils.padLeft(String.valueOf(Integer.parseInt(stock)), 2);
					if (error.equals("1")) { 
						if (layer == 9 || layer == 8) {
							if (Integer.parseInt(stock) > 0) {
								paramCode = "";
							} else {
								String goodsCode = tempGoodsInfo.substring((column - 1) * 2, column * 2);
								String price = tempPriceInfo.substring((column - 1) * 6, column * 6);
								paramCode = "1" + goodsCode  + price + "00";
							}
						} else {
							String goodsCode = tempGoodsInfo.substring((column - 1) * 2, column * 2);
							String price = tempPriceInfo.substring((column - 1) * 6, column * 6);
							paramCode = "1" + goodsCode  + price + "00";
						}
					} else {
						if (layer == 11) {
							String goodsCode = tempGoodsInfo.substring((column - 1) * 2, column * 2);
							String price = tempPriceInfo.substring((column - 1) * 6, column * 6);
							paramCode = "0" + goodsCode + price + "00";
						} else {
							if (Integer.parseInt(stock) > 0) {
								String goodsCode = tempGoodsInfo.substring((column - 1) * 2, column * 2);
								String price = tempPriceInfo.substring((column - 1) * 6, column * 6);
								paramCode = "0" + goodsCode + price + stockStr;
							} else {
								String goodsCode = tempGoodsInfo.substring((column - 1) * 2, column * 2);
								String price = tempPriceInfo.substring((column - 1) * 6, column * 6);
								paramCode = "1" + goodsCode  + price + "00";
							}
						}
					}
				}
			}
		}
		return paramCode;
	}
	
	/**
	 * 根据商品编码获取货道信息
	 * 返回结果如下：0+货道号（2位）+格内编号（2位）+价格
	 * @param aval 商品编码
	 * @return
	 */
	public static String getRoadInfo(String aval) {
		// aval is parsed as hex and must be 0 to 255; a null or non-hex value throws
		// NumberFormatException. Matching is a case-insensitive comparison with each two-character
		// goods code, so only two-character codes can match.
		String paramCode = "";
		int intCode = Integer.parseInt(aval, 16);
		if (intCode < 0 || intCode > 255) {
			return paramCode;
		}
		// Layers are visited in the map's iteration order, so when several columns qualify, the
		// first one found wins, not necessarily the lowest layer.
		Set temp = ((AbstractMap) MainHandler.getRoadRunInfo()).keySet();
		for (Iterator iterator = temp.iterator(); iterator.hasNext();) {
			Integer layer = (Integer) iterator.next(); 
			String tempRoadRun = (String) MainHandler.getRoadRunInfo().get(layer);
			String tempGoodsInfo = (String) MainHandler.getRoadGoodsInfo().get(layer);
			String tempPriceInfo = (String) MainHandler.getRoadPriceInfo().get(layer);
			
			if (tempRoadRun == null || tempRoadRun.length() != 144) {
				continue;
			}
			
			// When the live codes or prices for a layer are missing or too short, the copies saved
			// in mSharedPreferences under DATA_7E or DATA_7F plus the layer number are used. If
			// those are also incomplete, the layer is skipped.
			if (tempGoodsInfo == null || tempGoodsInfo.length() != 96 || tempPriceInfo == null || tempPriceInfo.length() != 288) {
				tempGoodsInfo = mSharedPreferences.getString(DATA_7E + layer, "");
				tempPriceInfo = mSharedPreferences.getString(DATA_7F + layer, "");
				if (tempGoodsInfo == null || tempGoodsInfo.length() != 96 || tempPriceInfo == null || tempPriceInfo.length() != 288) {
					continue;
				}
			}
			for (int elem = 1; elem <= 48; elem++) {//48个货道循环
				int end = 2 * elem;
				String item = tempGoodsInfo.substring(end - 2, end);
				if (!aval.equalsIgnoreCase(item)) {
					continue;
				}
				// A column qualifies only when its flag is not "1" and either the layer is 11 or
				// the stock is above zero.
				String error = tempRoadRun.substring(elem - 1, elem);
				if (error.equals("1")) {
					continue;
				}
				String stock = tempRoadRun.substring(48).substring(end - 2, end);
				if (layer == 11 || Integer.parseInt(stock) > 0) {
					String layerNo = ByteUtils.padLeft(String.valueOf(layer), 2);
					String columnNo = ByteUtils.padLeft(String.valueOf(elem), 2);
					// Example: layer 3, column 7 with price "000150" gives "0" + "03" + "07" +
					// "000150" = "00307000150".
					paramCode = "0" + layerNo + columnNo + tempPriceInfo.substring(6 * elem - 6, 6 * elem);
					return paramCode;
				}
			}
		}
		return paramCode;
	}
	
	/**
	 * 获取当前所有货道编号
	 * 返回结果如货道编号1+“,”+货道编号2+“,”……
	 * @return
	 */
	public static String getCurrentBoxInfo() {
		// Lists the layers in roadGoodsInfo as two-digit numbers joined by commas, in map order;
		// for example, keys 1 and 11 give "01,11". The trailing comma is cut off, and an empty map
		// gives "".
		String result = "";
		Set temp = ((AbstractMap) MainHandler.getRoadGoodsInfo()).keySet();
		for (Iterator iterator = temp.iterator(); iterator.hasNext();) {
			Integer layer = (Integer) iterator.next(); 
			result += ByteUtils.padLeft(String.valueOf(layer), 2) + ",";
		}
		if (!"".equals(result)) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}
	
	/**
	 * Adds the bytes in a byte, so the sum wraps modulo 256; for example, 0x76 + 0x08 + 0x01 =
	 * 0x7F. An empty array gives 0.
	 */
	private static byte checksum(byte[] data) {
		byte ret = 0;
		for (byte b : data) {
			ret += b;
		}
		return ret;
	}

	public static String getMachNo() {
		// The default number means none has been set, so the value saved in mSharedPreferences is
		// loaded and kept when it is non-empty. This needs a successful build first, otherwise
		// mSharedPreferences is null.
		if ("00000000".equals(machNo)) {
			String ret = mSharedPreferences.getString(AVM_NO, "");
			if (!"".equals(ret)) {
				machNo = ret;
			}
		}
		return machNo;
	}

	public static void setMacNo(String machNo) {
		// Setting "00000000" again makes the next getMachNo call read the saved value.
		MainHandler.machNo = machNo;
	}
	
	public static String getSelectInfo() {
		return selectInfo;
	}
	
	public static void setSelectInfo(String selectInfo) {
		MainHandler.selectInfo = selectInfo;
	}
	
	/**
	 * Returns the shared map itself. Its values are 144-character strings keyed by layer: 48 flag
	 * characters followed by 48 two-digit stock counts, as the goods queries expect.
	 */
	public static ConcurrentHashMap getRoadRunInfo() {
		return roadRunInfo;
	}
	
	public static String getAVMRoadRunInfo(int key) {
		return (String) roadRunInfo.get(key);
	}
	
	/**
	 * Returns the shared map itself, so callers fill and read the same table.
	 */
	public static HashMap getConfigInfo() {
		return configInfo;
	}
	
	public static String getAVMConfigInfo(int key) {
		return (String) configInfo.get(key);
	}

	public static String getSaleInfo() {
		return saleInfo;
	}
	
	public static void setSaleInfo(String saleInfo) {
		MainHandler.saleInfo = saleInfo;
	}

	public static String getMachRunInfo() {
		return machRunInfo;
	}

	public static void setMachRunInfo(String machRunInfo) {
		MainHandler.machRunInfo = machRunInfo;
	}

	public static void setDoorInfo(String doorInfo) {
		MainHandler.doorInfo = doorInfo;
	}
	
	public static String getDoorInfo() {
		return doorInfo;
	}

	/**
	 * Values are 96-character strings, two characters of goods code per column, keyed by layer.
	 */
	public static ConcurrentHashMap getRoadGoodsInfo() {
		return roadGoodsInfo;
	}

	/**
	 * Values are 288-character strings, six price characters per column, keyed by layer.
	 */
	public static ConcurrentHashMap getRoadPriceInfo() {
		return roadPriceInfo;
	}
	
	/**
	 * Keys pack a box number and a type as in getRoadSaleByBoxAndType; values are int arrays.
	 */
	public static ConcurrentHashMap getRoadSaleInfo() {
		return roadSaleInfo;
	}

	/**
	 * The dispense result is a String, set to "-1" by noticeAvmOutGoods before each command.
	 */
	public static String getTranResult() {
		return rtNoticeGoods;
	}

	public static void setTranResult(String rtNoticeGoods) {
		MainHandler.rtNoticeGoods = rtNoticeGoods;
	}

	/**
	 * rtReFound, configResult, rtSetRoad and rtAddGoods each start at 1 and are set back to 1 when
	 * their command is prepared.
	 */
	public static int getRtReFound() {
		return rtReFound;
	}

	public static void setRtReFound(int rtReFound) {
		MainHandler.rtReFound = rtReFound;
	}

	public static int getConfigResult() {
		return configResult;
	}

	public static void setConfigResult(int configResult) {
		MainHandler.configResult = configResult;
	}
	
	public static int getRtSetRoad() {
		return rtSetRoad;
	}

	public static void setRtSetRoad(int rtSetRoad) {
		MainHandler.rtSetRoad = rtSetRoad;
	}

	public static int getRtAddGoods() {
		return rtAddGoods;
	}

	public static void setRtAddGoods(int rtAddGoods) {
		MainHandler.rtAddGoods = rtAddGoods;
	}

	/**
	 * Read from config.ini by build, with 5000 used when the value is absent or empty.
	 */
	public static int getProtectTime() {
		return protectTime;
	}

	public static boolean isSigned() {
		return signed;
	}

	public static void setSigned(boolean signed) {
		MainHandler.signed = signed;
	}
	
	/**
	 * Not empty after a successful build, because build substitutes a default.
	 */
	public static String getActivateServer() {
		return activateServer;
	}
	
	public static boolean isDebug() {
		return debug;
	}
	
	/**
	 * Private, so only load can change the recorded state.
	 */
	private static void setState(int state) {
		MainHandler.state = state;
	}
	
	public static int getState() {
		return MainHandler.state;
	}

	public static void setTotalMoney(int totalMoney) {
		MainHandler.totalMoney = totalMoney;
	}

	public static int getTotalMoney() {
		return totalMoney;
	}

	public static void setPaperMoney(int paperMoney) {
		MainHandler.paperMoney = paperMoney;
	}

	public static int getPaperMoney() {
		return paperMoney;
	}

	public static void setCoinMoney(int coinMoney) {
		MainHandler.coinMoney = coinMoney;
	}

	public static int getCoinMoney() {
		return coinMoney;
	}
	
	/**
	 * The seventh character of doorInfo is the open flag; a null or shorter string counts as
	 * closed. Example: "0000001" reads as open.
	 */
	public static boolean isDoorOpen() {
		String doorInfo = MainHandler.getDoorInfo();
		if (doorInfo == null || doorInfo.length() < 7) {
			return false;
		}
		if ("1".equals(String.valueOf(doorInfo.charAt(6)))) {
			return true;
		}
		return false;
	}
	
	/**
	 * 返回三位计数：11号货柜数 + 9、10号货柜数 + 8号及以下货柜数
	 */
	public static String getAvmBoxNum() {
		// The counts are appended as decimal text with no separators, so the answer is three
		// characters long only while each count is below 10. Example: layers {1, 2, 9, 11} give
		// "112". Layers 12 and above fall into no group.
		int count11 = 0;
		int count9And10 = 0;
		int countUpTo8 = 0;
		Set temp = ((AbstractMap) MainHandler.getRoadRunInfo()).keySet();
		for (Iterator iterator = temp.iterator(); iterator.hasNext();) {
			Integer key = (Integer) iterator.next();
			int layer = key.intValue();
			if (layer == 11) {
				count11++;
			} else if (layer == 9 || layer == 10) {
				count9And10++;
			} else if (layer <= 8) {
				countUpTo8++;
			}
		}
		return String.valueOf(count11) + String.valueOf(count9And10) + String.valueOf(countUpTo8);
	}
	
	/**
	 * Returns "-1" if the box is missing from either map. Otherwise it returns three characters
	 * per column, 144 in all: a status digit followed by the two stock characters. The status is 3
	 * for goods code "EE", 0 for flag "0", 2 for positive stock and 1 for empty stock, checked in
	 * that order. Example: flag "1", code "1A" and stock "04" give "204".
	 */
	public static String getRoadStatusByBox(int box) {
		StringBuffer sb = new StringBuffer();
		boolean isContainsRun = MainHandler.getRoadRunInfo().containsKey(box);
		boolean isContainsGoods = MainHandler.getRoadGoodsInfo().containsKey(box);
		if (!isContainsRun || !isContainsGoods) {
			return "-1";
		}
		String tempRoadRun = (String) MainHandler.getRoadRunInfo().get(box);
		String tempGoodsInfo = (String) MainHandler.getRoadGoodsInfo().get(box);
		for (int elem = 1; elem <= 48; elem++) {//48个货道循环
			int end = 2 * elem;
			String item = tempGoodsInfo.substring(end - 2, end);
			String error = tempRoadRun.substring(elem - 1, elem);
			String stock = tempRoadRun.substring(48 + end - 2, 48 + end);
			if ("EE".equalsIgnoreCase(item)) {
				sb.append("3");
			} else if (error.equals("0")) {
				sb.append("0");
			} else if (Integer.parseInt(stock) > 0) {
				sb.append("2");
			} else {
				sb.append("1");				
			}
			sb.append(stock);
		}
		return sb.toString();
	}
	
	/**
	 * Starts as "0000" until setVMCVersion replaces it.
	 */
	private static String vmcVersion = "0000";
	
	public static void setVMCVersion(String version) {
		vmcVersion = version;
	}
	
	public static String getVMCVersion() {
		return vmcVersion;
	}
	
	/**
	 * 获取货道销售信息
	 * @param roadNum
	 * @param roadType 0~4
	 * @return
	 */
	public static int[] getRoadSaleByBoxAndType(int roadNum, int roadType) {
		// The key puts the low byte of roadNum above the low byte of roadType; for example, box 3
		// and type 2 give 0x0302 = 770. Types outside 0 to 4 return null without a lookup, and a
		// missing key also gives null.
		if (roadType < 0 || roadType > 4) {
			return null;
		}
		int key = ((0xFF & roadNum) << 8) + (0xFF & roadType);
		return (int[]) MainHandler.getRoadSaleInfo().get(key);
	}

	/**
	 * 通知AVM，数据回传
	 */
	public synchronized static void noticeAvmRequestRoadSaleInfo() {
		// Five-byte frame whose last byte is the checksum. The checksum is computed while that
		// byte is still 0, so it sums the first four bytes: 0x76 + 8 + 1 = 0x7F.
		byte [] temData = new byte[5];
		temData[0] = 0x76;
		temData[1] = 8;
		temData[2] = 1;
		temData[3] = 0;
		temData[4] = 0;
		temData[temData.length - 1] = checksum(temData);
		CommServiceThread.addData(temData);
		// Clearing right after queuing drops earlier entries, so getRoadSaleByBoxAndType returns
		// null for every key until entries are stored again.
		MainHandler.getRoadSaleInfo().clear();
	}
	
	/**
	 * 通知AVM，数据重置
	 */
	public synchronized static void noticeAvmResetRoadSaleInfo() {
		// Same frame shape as the request, with 2 in the third byte, so the checksum is 0x76 + 8 +
		// 2 = 0x80.
		byte [] temData = new byte[5];
		temData[0] = 0x76;
		temData[1] = 8;
		temData[2] = 2;
		temData[3] = 0;
		temData[4] = 0;
		temData[temData.length - 1] = checksum(temData);
		CommServiceThread.addData(temData);
		Set temp = ((AbstractMap) MainHandler.getRoadSaleInfo()).keySet();
		if (temp == null) {
			return;
		}
		int[] tem = new int[48];
		for (int i = 0; i < tem.length; i++) {
			tem[i] = 0;
		}
		// Only keys whose low byte is type 1 or 2 have their arrays replaced with 48 zeros;
		// entries of other types keep their data.
		for (Iterator iterator = temp.iterator(); iterator.hasNext();) {
			Integer key = (Integer) iterator.next(); 
			int roadType = 0xFFFF & key;
			roadType = roadType & 0xFF;
			if (roadType != 1 && roadType != 2) {
				continue;
			}
			MainHandler.getRoadSaleInfo().put(key, tem);
		}
	}
	
	/**
	 * 设置机器状态，只接受0、1、3
	 */
	public synchronized static boolean noticeAvmRunState(int state) {
		// Only states 0, 1 and 3 are sent; any other value returns false and queues nothing. The
		// state goes in the third byte, so state 1 gives the checksum 0x76 + 7 + 1 = 0x7E.
		if (state != 0 && state != 1 && state != 3) {
			return false;
		}
		byte [] temData = new byte[5];
		temData[0] = 0x76;
		temData[1] = 7;
		temData[2] = (byte) state;
		temData[3] = 0;
		temData[4] = 0;
		temData[temData.length - 1] = checksum(temData);
		CommServiceThread.addData(temData);
		return true;
	}
}
