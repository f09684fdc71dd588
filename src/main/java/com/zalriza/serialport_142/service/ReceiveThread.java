/*
 * Runs a receive loop over the serial input stream held by CommServiceThread. The first byte of
 * each frame picks its total length, the first four bytes are checked by isValidHeader, and the
 * finished frame goes to dispatchFrame, which routes it by command byte to a handler. Each handler
 * checks length and byte-sum checksum with checkFrame, answers with a 3-byte acknowledgement, and
 * decodes fields into strings or int arrays stored in MainHandler, some also in SharedPreferences.
 * Handlers broadcast an Intent where the app must react. Status frames (0x76) act as the poll: on
 * each one at most one pending outbound command is written in place of the acknowledgement, and
 * sendCommand reads its reply on this same thread. Connection state lives in static
 * CommServiceThread fields and in commThread, including watchdog flags set around each blocking
 * read.
 */
package com.zalriza.serialport_142.service;

import android.content.Intent;
import android.content.SharedPreferences;

import com.zalriza.serialport_142.MainHandler;
import com.zalriza.serialport_142.utils.Avm;
import com.zalriza.serialport_142.utils.ByteUtils;

import java.io.IOException;

class ReceiveThread extends Thread {
	// 最近一次包头校验结果
	private boolean headerValid = true;
	/**
	 * The owning service thread; this thread reads and writes its inputStream, outputStream,
	 * watchdog flags, initialized, lastHeartbeat and lastTime, while the other connection state is
	 * static on CommServiceThread.
	 */
	final CommServiceThread commThread;

	ReceiveThread(CommServiceThread commServiceThread) {
		this.commThread = commServiceThread;
	}

	@Override
	public void run() {
		super.run();
		try {
			// Each pass of the outer loop starts a fresh frame: data, count and frameLength are
			// reset below, so a frame never spans two passes.
			while (CommServiceThread.running) {
				byte[] data = null;
				int count = 0;
				int frameLength = 0;
				// 设置超时分组标志
				commThread.watchdogEnabled = true;
				// The inner loop runs once per single byte read while a frame is being filled;
				// continue asks for more bytes of the same frame, and every other path out of it
				// ends the pass.
				while (true) {
					readPacket: {
						// A single-byte read returning -1 skips straight past the block; if no
						// frame has started, frameLength stays 0, which sends this pass to the
						// idle heartbeat check below.
						int i = commThread.inputStream.read();

						// 当数据返回为-1时结束本次读取
						if (i != -1) {
							// Data arrived, so the pending-read watchdog flag is cleared and its
							// start time reset to 0; the same pair of writes follows every read in
							// this class.
							commThread.watchdogEnabled = false;
							commThread.watchdogStartTime = 0;
							if (count == 0) {
								// 根据协议头部指令，判断整个包的长度
								frameLength = commandLength((byte) i);
								// A first byte that is not one of the known command codes is
								// dropped, and the pass is treated like an idle one because
								// frameLength stays 0.
								if (frameLength <= 0) {
									break readPacket;
								}
								data = new byte[frameLength];
								data[count++] = (byte) i;

								// 设置超时分组标志
								commThread.watchdogEnabled = true;

								// Exactly four header bytes are collected before validation; a
								// read returning a negative count adds nothing, so the loop keeps
								// reading until four bytes arrive or the service stops running.
								int readLen = 4;
								while (CommServiceThread.running) {
									// 读取包头剩下的数据，超时返回-1时不计入
									count += Math.max(commThread.inputStream.read(data, count,
											(readLen - count)), 0);
									if (count >= readLen)
										break;
								}
								// 设置超时分组标志
								commThread.watchdogEnabled = false;
								commThread.watchdogStartTime = 0;

								// The result is kept in the field, not a local, so it carries into
								// later passes.
								headerValid = commThread.isValidHeader(data);

								// A rejected header clears both the connected and initialized
								// flags and abandons the partial frame; the next frame must start
								// from a fresh first byte.
								if (!headerValid) {
									CommServiceThread.logger.debug("");
									Thread.sleep(15);
									CommServiceThread.connected = false;
									commThread.initialized = false;
									break;
								}
							} else {
								// Continuation after a short bulk read: the byte just read is
								// appended, then another bulk read tries to fill the rest.
								data[count++] = (byte) i;
							}

							// 设置超时分组标志
							commThread.watchdogEnabled = true;

							// Asks for all remaining bytes at once; the stream may return fewer,
							// which the count check below handles by looping.
							int readCount = commThread.inputStream.read(data, count,
									(frameLength - count));
							// 设置超时分组标志
							commThread.watchdogEnabled = false;
							commThread.watchdogStartTime = 0;

							count += Math.max(readCount, 0);
							// Example: frameLength 20, four header bytes read, bulk read returns
							// 10: count is 14, so the loop reads one more byte and retries the
							// bulk read for the last 5.
							if (count != frameLength) {
								continue;
							}
						}
					}
					// Because headerValid keeps its last value, after a rejected header every pass
					// that reads no new header also ends here, skipping the dispatch, the
					// heartbeat check and the 15 ms sleep, until some header passes isValidHeader.
					if (!headerValid) {
						CommServiceThread.logger.debug("指令非法，直接开始下次循环");
						break;
					}
					// frameLength is nonzero only when a known command byte started a frame in
					// this pass.
					if (frameLength > 0) {
						dispatchFrame(ByteUtils.copyOfRange(data, 0, frameLength));
					} else {
						// Idle pass, no frame started. Timing starts on the first idle pass after
						// a 0x76 or 0x78 frame, since only those handlers clear initialized here.
						// Example: timer set at t=0, an idle pass at t=12000 ms declares the
						// disconnect.
						if (CommServiceThread.connected) {

							if (!commThread.initialized) {

								CommServiceThread.logger.debug("avm paused!");
								commThread.initialized = true;
								commThread.lastHeartbeat = System
										.currentTimeMillis();

							} else if (System.currentTimeMillis()
									- commThread.lastHeartbeat >= 12000) {
								CommServiceThread.logger.debug("avm paused to not run");
								// Clearing both flags stops repeat broadcasts until a 0x76 or 0x78
								// frame marks the link up again.
								CommServiceThread.connected = false;
								commThread.initialized = false;

								Intent intent = new Intent(
										Avm.NOTICE_AVM_DISCONNECT);
								CommServiceThread.logger.write("avm paused to not run send broadcast:78");
								CommServiceThread.appContext.sendBroadcast(intent);
							}
						}
					}
					// The same short pause follows a dispatch and an idle pass alike; the break
					// then returns to the outer loop for a fresh frame.
					Thread.sleep(15);
					break;
				}
			}
		} catch (IOException e) {
			CommServiceThread.logger.write("data error !!!!!!!!!!");
		} catch (InterruptedException e) {
		}

		// Reached when running turns false or when a read or sleep throws IOException or
		// InterruptedException: the link is marked down and a disconnect broadcast sent, so
		// listeners learn the loop has ended.
		CommServiceThread.connected = false;
		commThread.initialized = false;
		Intent intent = new Intent(Avm.NOTICE_AVM_DISCONNECT);
		CommServiceThread.logger.write("avm not run send broadcast:78");
		CommServiceThread.appContext.sendBroadcast(intent);
	}

	// 根据命令类型返回整包长度
	private int commandLength(byte command) {
		// Returns the full frame length, checksum byte included, for the ten codes 0x75 to 0x7F
		// other than 0x77, and 0 for any other byte, which callers treat as not a frame start.
		int length = 0;
		switch(command){
		case 0x75:
			length = CommServiceThread.T75_DATA_LEN;
			break;
		case 0x76:
			length = CommServiceThread.T76_DATA_LEN;
			break;
		case 0x78:
			length = CommServiceThread.T78_DATA_LEN;
			break;
		case 0x79:
			length = CommServiceThread.T79_DATA_LEN;
			break;
		case 0x7A:
			length = CommServiceThread.T7A_DATA_LEN;
			break;
		case 0x7B:
			length = CommServiceThread.T7B_DATA_LEN;
			break;
		case 0x7C:
			length = CommServiceThread.T7C_DATA_LEN;
			break;
		case 0x7D:
			length = CommServiceThread.T7D_DATA_LEN;
			break;
		case 0x7E:
			length = CommServiceThread.T7E_DATA_LEN;
			break;
		case 0x7F:
			length = CommServiceThread.T7F_DATA_LEN;
			break;
		default:
			break;	
		}
		
		return length;
	}

	// 指令分发处理
	private void dispatchFrame(byte[] frame) {
		// Two 0x78 frames in a row, counting frames dispatched from sendCommand replies, raise
		// NOTICE_AVM_ERROR and mark the link down; the second frame is still handled, and
		// handleVersionInfo sets connected again if it checks out.
		if (CommServiceThread.commandCode == 0x78 && frame[0] == 0x78) {
			CommServiceThread.logger.write("avm error send broadcast:78");
			CommServiceThread.connected = false;
			Intent intent = new Intent(Avm.NOTICE_AVM_ERROR);
			CommServiceThread.appContext.sendBroadcast(intent);
		}

		// commandCode is static and records the last dispatched command, which the repeat check
		// above compares against.
		CommServiceThread.commandCode = frame[0];
		
		switch (CommServiceThread.commandCode) {
		// 主状态指令
		case 0x76:
			handleStatus(frame);
			break;
		// 货道售卖信息
		case 0x75:
			handleRoadSaleInfo(frame);
			break;
		// 主控板版本信息申请返回指令
		case 0x78:
			handleVersionInfo(frame);
			break;
		// 机器运行信息返回
		case 0x79:
			handleRoadRunInfo(frame);
			break;
		// 机器配置信息返回
		case 0x7A:
			handleConfigInfo(frame);
			break;
		// 销售历史的信息
		case 0x7B:
			handleSaleInfo(frame);
			break;
		// 出货命令返回指令
		case 0x7C:
			handleTranResult(frame);
			break;
		// 机器状态信息（门信息和各电磁铁状态）
		case 0x7D:
			handleDoorState(frame);
			break;
		// 货道以及其货道的商品数量
		case 0x7E:
			handleRoadGoods(frame);
			break;
		// 货道以及其货道的商品价格
		case 0x7F:
			handleRoadPrice(frame);
			break;
		default:
			CommServiceThread.logger.write("Analysis type error");
			break;
		}
	}

	// 处理0x76状态指令
	private void handleStatus(byte[] frame) {
		if (!checkFrame(CommServiceThread.T76_DATA_LEN, frame)) {
			return;
		}
		// A valid status frame proves the link is up and, by clearing initialized, restarts the
		// idle heartbeat timer in run.
		CommServiceThread.connected = true;
		commThread.initialized = false;
		// Start-up handshake: handleVersionInfo sets INIT_STATE_NONE and handleRoadSaleInfo sets
		// INIT_STATE_75. A status frame in NONE means no 0x75 report came, so one is requested; in
		// any other unfinished state completion is broadcast. Either way the state becomes FINISH,
		// so this runs once per handshake.
		if (CommServiceThread.initState != CommServiceThread.INIT_STATE_FINISH) {
			if (CommServiceThread.initState == CommServiceThread.INIT_STATE_NONE) {
				CommServiceThread.initState = CommServiceThread.INIT_STATE_FINISH;
				CommServiceThread.logger.debug("not receive 75, request");
				MainHandler.noticeAvmRequestRoadSaleInfo();
			} else {
				CommServiceThread.initState = CommServiceThread.INIT_STATE_FINISH;
				CommServiceThread.logger.debug("avm init finish, send broadcast");
				Intent intent = new Intent(Avm.NOTICE_AVM_INIT_FINISH);
				CommServiceThread.appContext.sendBroadcast(intent);
			}
		}

		// From here each status frame sends at most one pending command, checked in this order:
		// queued poll data, config notice, road info, goods data, clock. Sending one replaces the
		// acknowledgement for this frame.
		byte[] pollData = CommServiceThread.pollData();

		if (pollData != null) {
			CommServiceThread.logger.debug("Proactive Command 76: " + ByteUtils.bytesToHex(pollData));
			int r = sendCommand(pollData);
			CommServiceThread.logger.debug("Proactive Command 76 result: " + r);
			// A reply that was a full frame (-3) or a 3-byte reply with an unrecognised code (-2)
			// puts the command back in the queue for a later status frame; other results are
			// reported.
			if (r == -3 || r == -2) {
				CommServiceThread.addData(pollData);
			} else {
				MainHandler.setRtReFound(r);
			}
			return;
		}
		
		// 配置信息通知指令
		if (MainHandler.mNoticeConfigInfo != null) {
			int r = sendCommand(MainHandler.mNoticeConfigInfo);
			// Each pending field is cleared after a single attempt whatever the result, and the
			// result goes to MainHandler.
			MainHandler.mNoticeConfigInfo = null;
			MainHandler.setConfigResult(r);
			return;
		}
		
		if (MainHandler.mRoadInfo != null) {
			int r = sendCommand(MainHandler.mRoadInfo);
			MainHandler.mRoadInfo = null;
			MainHandler.setRtSetRoad(r);
			return;
		}
		
		if (MainHandler.addGoodsData != null) {
			int r = sendCommand(MainHandler.addGoodsData);
			MainHandler.addGoodsData = null;
			MainHandler.setRtAddGoods(r);
			return;
		}

		// A device clock that still reads 1970 is treated as unset, so mCurrentTime is sent
		// instead; with neither available, isSetTime stays true and the frame is acknowledged
		// normally.
		if (MainHandler.isSetTime) {
			String current = ByteUtils.currentTimestamp();
			if (!current.startsWith("1970")) {
				MainHandler.isSetTime = false;
				byte[] data = {};
				// The command is the digit string packed by digitsToBytes followed by one wrapping
				// byte-sum, the same rule checkFrame applies to incoming frames.
				data = ByteUtils.concat(data, ByteUtils.digitsToBytes(current));
				data = ByteUtils.concat(data, new byte[] { checksum(data) });
				sendCommand(data);
				return;
			} else if (MainHandler.mCurrentTime != null){
				MainHandler.isSetTime = false;
				byte[] data = {};
				data = ByteUtils.concat(data,
						ByteUtils.digitsToBytes(MainHandler.mCurrentTime));
				data = ByteUtils.concat(data, new byte[] { checksum(data) });
				sendCommand(data);
				MainHandler.mCurrentTime = null;
				return;
			}
		}

		// 发送处理回应指令
		sendAck(frame);

		// 可以处理数据
		
		boolean fresh = false;
		// Bytes 4-5, 6-7 and 8-9 give the total, paper and coin amounts; one broadcast carries all
		// three whenever any of them differs from the stored value.
		int nowTotalMoney = ByteUtils.bytesToInt(ByteUtils.copyOfRange(frame, 4, 6));
		if (MainHandler.getTotalMoney() != nowTotalMoney) {
			MainHandler.setTotalMoney(nowTotalMoney);
			fresh = true;
		}
		int nowPaperMoney = ByteUtils.bytesToInt(ByteUtils.copyOfRange(frame, 6, 8));
		if (MainHandler.getPaperMoney() != nowPaperMoney) {
			MainHandler.setPaperMoney(nowPaperMoney);
			fresh = true;
		}
		int nowCoinMoney = ByteUtils.bytesToInt(ByteUtils.copyOfRange(frame, 8, 10));
		if (MainHandler.getCoinMoney() != nowCoinMoney) {
			MainHandler.setCoinMoney(nowCoinMoney);
			fresh = true;
		}
		if (fresh) {
			CommServiceThread.logger.debug("76: " + ByteUtils.bytesToHex(frame));
			Intent intent = new Intent(Avm.NOTICE_RECEIVE_MONEY);
			intent.putExtra(Avm.INTENT_RECEIVE_TOTAL_MONEY, nowTotalMoney);
			intent.putExtra(Avm.INTENT_RECEIVE_PAPER_MONEY, nowPaperMoney);
			intent.putExtra(Avm.INTENT_RECEIVE_COIN_MONEY, nowCoinMoney);
			CommServiceThread.appContext.sendBroadcast(intent);
		}
		
		// Status bytes are rendered as signed decimal and the key byte as hex; a selection is
		// reported only when all three differ from "00".
		String status1 = ByteUtils.padLeft(String.valueOf(frame[10]), 2);
		String status2 = ByteUtils.padLeft(String.valueOf(frame[11]), 2);
		String keyCode = ByteUtils.byteToHex(frame[12]);
		String moneyType = ByteUtils.padLeft(String.valueOf(ByteUtils.bytesToInt(ByteUtils.copyOfRange(frame, 13, 15))), 5);
		if (!"00".equals(status1) && !"00".equals(status2) && !"00".equals(keyCode)) {
			CommServiceThread.logger.debug("76: " + ByteUtils.bytesToHex(frame));
			// Layout: status1, status2, keyCode, the padded amount from bytes 13-14, then a
			// trailing "0".
			String selectGoodsInfo = status1 + status2 + keyCode + moneyType + "0";
			
			// 保护时间内的重复选货不处理
			long now = System.currentTimeMillis();
			// Selections within getProtectTime milliseconds of the last accepted one are dropped;
			// lastTime only moves on an accepted selection, so repeats cannot stretch the window.
			if (now - commThread.lastTime < MainHandler.getProtectTime()) {
				return;
			}
			
			CommServiceThread.logger.debug("Select goods: " + selectGoodsInfo + " " + MainHandler.getProtectTime());
			commThread.lastTime = now;
			
			MainHandler.setSelectInfo(selectGoodsInfo);
			Intent intentSelect = new Intent(Avm.NOTICE_SELECT_GOODS);
			CommServiceThread.appContext.sendBroadcast(intentSelect);
		} else {
			String error = ByteUtils.bytesToHex(ByteUtils.copyOfRange(frame, 0x0a, 0x0a + 5));
			if ("".equals(error)) {
				CommServiceThread.logger.debug("76: " + ByteUtils.bytesToHex(frame));
				Intent intent = new Intent(Avm.NOTICE_GAME);
				CommServiceThread.appContext.sendBroadcast(intent);
			}
		}
	}

	// 处理78主控板版本信息申请返回指令。
	private void handleVersionInfo(byte[] frame) {
		CommServiceThread.logger.debug("78: " + ByteUtils.bytesToHex(frame));
		if (!checkFrame(CommServiceThread.T78_DATA_LEN, frame)) {
			return;
		}
		sendAck(frame);
		// NONE tells the next status frame to request a 0x75 report.
		CommServiceThread.initState = CommServiceThread.INIT_STATE_NONE;
		CommServiceThread.connected = true;
		commThread.initialized = false;
		// Bytes 4-5 give the controller version as hex and bytes 6-9 the machine number as digits;
		// the number is also saved under AVM_NO with a synchronous commit.
		String vmcVersion = ByteUtils.bytesToHex(ByteUtils.copyOfRange(frame, 4, 6));
		MainHandler.setVMCVersion(vmcVersion);
		String machNo = ByteUtils.bytesToDigits(ByteUtils.copyOfRange(frame, 6, 10));
		MainHandler.setMacNo(machNo);
		SharedPreferences.Editor editor = MainHandler.mSharedPreferences.edit();
		editor.putString(MainHandler.AVM_NO, machNo);
		editor.commit();
		MainHandler.setSigned(true);
	}

	// 处理79机器运行信息返回。
	private void handleRoadRunInfo(byte[] frame) {
		CommServiceThread.logger.debug("79: " + ByteUtils.bytesToHex(frame));
		if (!checkFrame(CommServiceThread.T79_DATA_LEN, frame)) {
			return;
		}
		sendAck(frame);
		// The map key is the signed value of byte 4, so a byte above 0x7F becomes a negative key.
		byte currentRoadNo = frame[4];
		String info1 = "";
		// Six flag bytes from byte 5; each byte's binary string is reversed before appending, so
		// within each byte the characters run opposite to byteToBinary's order.
		for (int i = 0; i < 6; i++) {
			StringBuffer sb = new StringBuffer(ByteUtils.byteToBinary(frame[5+i]));
			info1 += sb.reverse().toString();
		}
		
		String info2 = "";
		// One count per road from byte 11, clamped to 99 so each fits two characters; a count of
		// 150 is written as 99.
		for (int i = 0; i < CommServiceThread.MAX_ROAD_NUM; i++) {
			int g = ByteUtils.byteToInt(frame[11+i]);
			if (g > 99) {
				info2 += 99;
			} else {
				info2 += ByteUtils.padLeft(String.valueOf(g), 2);
			}
		}
		
		String roadRunInfo = info1 + info2 ;
		// The map is written only when the string changed; any exception from it is printed and
		// the frame otherwise ignored.
		String ori = (String) MainHandler.getRoadRunInfo().get((int) currentRoadNo);
		try {
			if (ori == null || !ori.equals(roadRunInfo)) {
				MainHandler.getRoadRunInfo().put((int) currentRoadNo, roadRunInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 配置信息返回 0x7a
	private void handleConfigInfo(byte[] frame) {
		CommServiceThread.logger.debug("" + ByteUtils.bytesToHex(frame));
		if (!checkFrame(CommServiceThread.T7A_DATA_LEN, frame)) {
			return;
		}
		sendAck(frame);
		byte currentRoadNo = frame[4];
		String info1 = ByteUtils.byteToBinary(frame[5]);
		String info2 = ByteUtils.byteToHex(frame[6]);
		String info3 = ByteUtils.bytesToDigits(ByteUtils.copyOfRange(frame, 7, 11));
		String info4 = ByteUtils.byteToHex(frame[11]);
		String info5 = ByteUtils.byteToHex(frame[12]);
		String info6 = ByteUtils.bytesToDigits(ByteUtils.copyOfRange(frame, 13, 17));
		
		// Bytes 17-20 are sign and magnitude: the first character of byteToBinary's string is the
		// sign, the other seven a base-2 value, so "10000101" yields "-" followed by 5 padded to
		// two places.
		String bin7 = ByteUtils.byteToBinary(frame[17]);
		String info7 = ("0".equals(bin7.substring(0,1)) ? "+" : "-") + ByteUtils.padLeft(String.valueOf(Integer.parseInt(bin7.substring(1), 2)), 2);
		
		String bin8 = ByteUtils.byteToBinary(frame[18]);
		String info8 = ("0".equals(bin8.substring(0,1)) ? "+" : "-") + ByteUtils.padLeft(String.valueOf(Integer.parseInt(bin8.substring(1), 2)), 2);
		
		String bin9 = ByteUtils.byteToBinary(frame[19]);
		String info9 = ("0".equals(bin9.substring(0,1)) ? "+" : "-") + ByteUtils.padLeft(String.valueOf(Integer.parseInt(bin9.substring(1), 2)), 2);
		
		String bin10 = ByteUtils.byteToBinary(frame[20]);
		String info10 = ("0".equals(bin10.substring(0,1)) ? "+" : "-") + ByteUtils.padLeft(String.valueOf(Integer.parseInt(bin10.substring(1), 2)), 2);
		
		StringBuffer sb = new StringBuffer();
		sb.append(info1)
			.append(info2)
			.append(info3)
			.append(info4)
			.append(info5)
			.append(info6)
			.append(info7)
			.append(info8)
			.append(info9)
			.append(info10);
		
		String configInfo = sb.toString();
		// Stored per key from byte 4, replacing the old string only when it differs.
		String ori = (String) MainHandler.getConfigInfo().get((int) currentRoadNo);
		if (ori == null || !ori.equals(configInfo)) {
			MainHandler.getConfigInfo().put((int) currentRoadNo, configInfo);
		}
	}

	// 销售历史的信息。
	private void handleSaleInfo(byte[] frame) {
		CommServiceThread.logger.debug("" + ByteUtils.bytesToHex(frame));
		if (!checkFrame(CommServiceThread.T7B_DATA_LEN, frame)) {
			return;
		}
		sendAck(frame);
		// Bytes 4-52 hold seven pairs of a 3-byte value padded to 8 and a 4-byte value padded to
		// 10; bytes 53-72 hold four pairs of a 2-byte value padded to 4 and a 3-byte value padded
		// to 8; bytes 73-79 close the record as digits.
		String info1 = ByteUtils.padLeft(String.valueOf(ByteUtils.bytesToInt(ByteUtils.copyOfRange(frame, 4, 7))), 8);
		String info2 = ByteUtils.padLeft(String.valueOf(ByteUtils.bytesToLong(ByteUtils.copyOfRange(frame, 7, 11))), 10);
		String info3 = ByteUtils.padLeft(String.valueOf(ByteUtils.bytesToInt(ByteUtils.copyOfRange(frame, 11, 14))), 8);
		String info4 = ByteUtils.padLeft(String.valueOf(ByteUtils.bytesToLong(ByteUtils.copyOfRange(frame, 14, 18))), 10);
		String info5 = ByteUtils.padLeft(String.valueOf(ByteUtils.bytesToInt(ByteUtils.copyOfRange(frame, 18, 21))), 8);
		String info6 = ByteUtils.padLeft(String.valueOf(ByteUtils.bytesToLong(ByteUtils.copyOfRange(frame, 21, 25))), 10);
		String info7 = ByteUtils.padLeft(String.valueOf(ByteUtils.bytesToInt(ByteUtils.copyOfRange(frame, 25, 28))), 8);
		String info8 = ByteUtils.padLeft(String.valueOf(ByteUtils.bytesToLong(ByteUtils.copyOfRange(frame, 28, 32))), 10);
		String info9 = ByteUtils.padLeft(String.valueOf(ByteUtils.bytesToInt(ByteUtils.copyOfRange(frame, 32, 35))), 8);
		String info10 = ByteUtils.padLeft(String.valueOf(ByteUtils.bytesToLong(ByteUtils.copyOfRange(frame, 35, 39))), 10);
		String info11 = ByteUtils.padLeft(String.valueOf(ByteUtils.bytesToInt(ByteUtils.copyOfRange(frame, 39, 42))), 8);
		String info12 = ByteUtils.padLeft(String.valueOf(ByteUtils.bytesToLong(ByteUtils.copyOfRange(frame, 42, 46))), 10);
		String info13 = ByteUtils.padLeft(String.valueOf(ByteUtils.bytesToInt(ByteUtils.copyOfRange(frame, 46, 49))), 8);
		String info14 = ByteUtils.padLeft(String.valueOf(ByteUtils.bytesToLong(ByteUtils.copyOfRange(frame, 49, 53))), 10);
		String info15 = ByteUtils.padLeft(String.valueOf(ByteUtils.bytesToInt(ByteUtils.copyOfRange(frame, 53, 55))), 4);
		String info16 = ByteUtils.padLeft(String.valueOf(ByteUtils.bytesToInt(ByteUtils.copyOfRange(frame, 55, 58))), 8);
		String info17 = ByteUtils.padLeft(String.valueOf(ByteUtils.bytesToInt(ByteUtils.copyOfRange(frame, 58, 60))), 4);
		String info18 = ByteUtils.padLeft(String.valueOf(ByteUtils.bytesToInt(ByteUtils.copyOfRange(frame, 60, 63))), 8);
		String info19 = ByteUtils.padLeft(String.valueOf(ByteUtils.bytesToInt(ByteUtils.copyOfRange(frame, 63, 65))), 4);
		String info20 = ByteUtils.padLeft(String.valueOf(ByteUtils.bytesToInt(ByteUtils.copyOfRange(frame, 65, 68))), 8);
		String info21 = ByteUtils.padLeft(String.valueOf(ByteUtils.bytesToInt(ByteUtils.copyOfRange(frame, 68, 70))), 4);
		String info22 = ByteUtils.padLeft(String.valueOf(ByteUtils.bytesToInt(ByteUtils.copyOfRange(frame, 70, 73))), 8);
		String info23 = ByteUtils.bytesToDigits(ByteUtils.copyOfRange(frame, 73, 80));
		
		StringBuffer sb = new StringBuffer();
		sb.append(info1)
			.append(info2)
			.append(info3)
			.append(info4)
			.append(info5)
			.append(info6)
			.append(info7)
			.append(info8)
			.append(info9)
			.append(info10)
			.append(info11)
			.append(info12)
			.append(info13)
			.append(info14)
			.append(info15)
			.append(info16)
			.append(info17)
			.append(info18)
			.append(info19)
			.append(info20)
			.append(info21)
			.append(info22)
			.append(info23);
		
		String saleInfo = sb.toString();
		String ori = MainHandler.getSaleInfo();
		if (ori == null || !ori.equals(saleInfo)) {
			MainHandler.setSaleInfo(saleInfo);
		}
	}

	// 出货命令回应指令。
	private void handleTranResult(byte[] frame) {
		CommServiceThread.logger.debug("" + ByteUtils.bytesToHex(frame));
		if (!checkFrame(CommServiceThread.T7C_DATA_LEN, frame)) {
			return;
		}
		sendAck(frame);
		StringBuffer sb = new StringBuffer();
		// Fields are joined in wire order into one fixed-layout string; unlike the other handlers,
		// the result and broadcast go out for every valid 0x7C frame, even an unchanged one.
		String status = ByteUtils.padLeft(String.valueOf(frame[4]), 2);
		String status1 = ByteUtils.padLeft(String.valueOf(frame[5]), 2);
		String keyCode = ByteUtils.byteToHex(frame[6]);
		String moneyType = ByteUtils.padLeft(String.valueOf(ByteUtils.bytesToInt(ByteUtils.copyOfRange(frame, 7, 10))), 6);
		String currentRoadNo = ByteUtils.padLeft(String.valueOf(ByteUtils.byteToInt(frame[10])), 3);
		String currentKeyCode = ByteUtils.padLeft(ByteUtils.byteToHex(frame[11]), 2);
		String tradeResult = String.valueOf(frame[12]);
		
		// The ten order-number bytes are expanded to digits and only the first 20 characters kept;
		// the three-byte flash number below is cut to six.
		String saleOrderNum = ByteUtils.bytesToDigits(ByteUtils.copyOfRange(frame, 13, 23)).substring(0, 20);
		
		String flashNo = ByteUtils.bytesToDigits(ByteUtils.copyOfRange(frame, 23, 26));
		if (flashNo.length() > 6) {
			flashNo = flashNo.substring(0, 6);
		}
		
		String temperature = ByteUtils.padLeft(String.valueOf(ByteUtils.bytesToLong(ByteUtils.copyOfRange(frame, 26, 29))), 8);
		String controlKeyCode = ByteUtils.padLeft(String.valueOf(ByteUtils.bytesToLong(ByteUtils.copyOfRange(frame, 29, 33))), 10);
		
		sb.append(status)
			.append(status1)
			.append(keyCode)
			.append(moneyType)
			.append(currentRoadNo)
			.append(currentKeyCode)
			.append(tradeResult)
			.append(saleOrderNum)
			.append(flashNo)
			.append(temperature)
			.append(controlKeyCode);
		
		MainHandler.setTranResult(sb.toString());
		
		Intent intent = new Intent(Avm.NOTICE_OUT_GOODS);
		CommServiceThread.appContext.sendBroadcast(intent);
	}

	// 机器状态信息（门信息和各电磁铁状态）
	private void handleDoorState(byte[] frame) {
		CommServiceThread.logger.debug("" + ByteUtils.bytesToHex(frame));
		if (!checkFrame(CommServiceThread.T7D_DATA_LEN, frame)) {
			return;
		}
		sendAck(frame);
		String info1 = ByteUtils.byteToBinary(frame[4]);
		String info2 = ByteUtils.byteToBinary(frame[5]);
		String info3 = ByteUtils.byteToBinary(frame[6]);
		String info4 = ByteUtils.byteToBinary(frame[7]);
		String info5 = ByteUtils.padLeft(String.valueOf(ByteUtils.bytesToInt(ByteUtils.copyOfRange(frame, 8, 10))), 4);
		String info6 = ByteUtils.padLeft(String.valueOf(ByteUtils.bytesToInt(ByteUtils.copyOfRange(frame, 10, 12))), 4);
		String info7 = ByteUtils.padLeft(String.valueOf(ByteUtils.bytesToInt(ByteUtils.copyOfRange(frame, 12, 14))), 4);
		
		StringBuffer sb = new StringBuffer();
		sb.append(info1)
			.append(info2)
			.append(info3)
			.append(info4)
			.append(info5)
			.append(info6)
			.append(info7);
		
		String machRunInfo = sb.toString();
		// 和原有的值做比较，第7位变化时发送门状态广播
		
		String ori = MainHandler.getMachRunInfo();
		
		if (ori == null || !ori.equals(machRunInfo)) {
			// The door broadcast fires on the first report or when the seventh character, which
			// lies in the binary string of byte 4, changes; other changes are stored without a
			// broadcast.
			if(ori == null || ori.charAt(6) != machRunInfo.charAt(6)){
				
				Intent intent = new Intent(Avm.NOTICE_DOOR_STATE);
				CommServiceThread.appContext.sendBroadcast(intent);
			}
			MainHandler.setMachRunInfo(machRunInfo);
		}
		
		// 判断门控状态
		String ori2 = MainHandler.getDoorInfo();
		// A separate door copy is kept from the same string and updated independently of the run
		// info.
		if (ori2 == null || !ori2.equals(machRunInfo)) {
			MainHandler.setDoorInfo(machRunInfo);			
		}
	}

	// 指定货道以及其货道的商品数量。
	private void handleRoadGoods(byte[] frame) {
		CommServiceThread.logger.debug("" + ByteUtils.bytesToHex(frame));
		if (!checkFrame(CommServiceThread.T7E_DATA_LEN, frame)) {
			return;
		}
		sendAck(frame);
		byte currentRoadNo = frame[4];
		// The 48 bytes after the key byte, bytes 5-52, become a hex string; a change updates both
		// the map and SharedPreferences under DATA_7E plus the key's signed decimal value.
		byte[] dataGoods = ByteUtils.copyOfRange(frame, 5, 53);

		String temp = "";
		for (byte b : dataGoods) {
			temp += ByteUtils.byteToHex(b);
		}
		String ori = (String) MainHandler.getRoadGoodsInfo().get((int) currentRoadNo);
		try {
			if (ori == null || !ori.equals(temp)) {
				MainHandler.getRoadGoodsInfo().put((int) currentRoadNo, temp);
				SharedPreferences.Editor editor = MainHandler.mSharedPreferences.edit();
				editor.putString(MainHandler.DATA_7E + currentRoadNo, temp);
				editor.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 指定货道以及其货道的商品价格。
	private void handleRoadPrice(byte[] frame) {
		CommServiceThread.logger.debug("" + ByteUtils.bytesToHex(frame));
		if (!checkFrame(CommServiceThread.T7F_DATA_LEN, frame)) {
			return;
		}
		sendAck(frame);
		byte currentRoadNo =  frame[4];
		// Bytes 5-100 hold 48 two-byte prices; each is written in decimal with "0" appended, then
		// padded to six, so 150 becomes "1500" before padding.
		byte[] dataPrice = ByteUtils.copyOfRange(frame, 5, 101);

		String temp = "";
		int len = dataPrice.length / 2;
		for (int i = 0; i < len; i++) {
			int current = ByteUtils.bytesToInt(ByteUtils.copyOfRange(frame, 5 + i * 2, 5 + i * 2 + 2));
			temp += ByteUtils.padLeft(String.valueOf(current) + "0", 6);
		}
		String ori = (String) MainHandler.getRoadPriceInfo().get((int) currentRoadNo);
		try {
			if (ori == null || !ori.equals(temp)) {
				MainHandler.getRoadPriceInfo().put((int) currentRoadNo, temp);
				SharedPreferences.Editor editor = MainHandler.mSharedPreferences.edit();
				editor.putString(MainHandler.DATA_7F + currentRoadNo, temp);
				editor.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 所有货道售卖状态汇报指令
	private void handleRoadSaleInfo(byte[] frame) {
		CommServiceThread.logger.debug("75: " + ByteUtils.bytesToHex(frame));
		if (!checkFrame(CommServiceThread.T75_DATA_LEN, frame)) {
			return;
		}
		sendAck(frame);
		// The key combines byte 5 as high byte and byte 4 as low byte, both unsigned: type 0x02
		// with number 0x01 gives 0x0102, which is 258.
		byte roadType = frame[4];
		byte roadNum = frame[5];

		// 低字节在前，组成两字节的编号
		int key = ((0xff & roadNum) << 8) + (0xff & roadType);
		// Bytes 6-149 are split into big-endian three-byte values, one per road; the bytes 00 01
		// 02 give 258.
		byte[] roadSaleInfo = ByteUtils.copyOfRange(frame, 6, 150);
		// 将信息转换为整型数组，每3字节一个值
		int[] data = new int[CommServiceThread.MAX_ROAD_NUM];
		for (int i = 0; i < data.length; i++) {
			byte b1 = roadSaleInfo[i * 3];
			byte b2 = roadSaleInfo[i * 3 + 1];
			byte b3 = roadSaleInfo[i * 3 + 2];
			// 初始化数组
			data[i] = 0;
			data[i] = ((0xff & b1) << 16) + ((0xff & b2) << 8)
					+ (0xff & b3);
		}
		MainHandler.getRoadSaleInfo().put(key, data);

		// Marks that a 0x75 report arrived, so the next status frame broadcasts completion instead
		// of requesting one.
		CommServiceThread.initState = CommServiceThread.INIT_STATE_75;
	}

	/**
	 * The acknowledgement echoes the command byte, a 0x00 code and a checksum equal to the command
	 * byte, since command plus 0 is the command itself; a write failure is only logged.
	 */
	private void sendAck(byte[] reply) {
		byte[] ack = new byte[3];
		ack[0] = reply[0];
		ack[1] = 0x00;
		ack[2] = ack[0];
		try {
			commThread.outputStream.write(ack);
			commThread.outputStream.flush();
			CommServiceThread.logger.debug("" + ByteUtils.bytesToHex(ack));
		} catch (IOException e) {
			CommServiceThread.logger.write("send ack data failed!");
		}
	}

	// 返回值: 0 确认, -1 回应0x15, -2 其他回应, -3 收到完整指令并已处理, -9 无回应或读写失败
	private int sendCommand(byte[] cmd) {
		// Writes the command, then reads the reply synchronously using the same byte-by-byte
		// framing as run, without the header check.
		try {
			CommServiceThread.logger.debug("do send data:" + ByteUtils.bytesToHex(cmd));
			commThread.outputStream.write(cmd);
			commThread.outputStream.flush();
			
			int c;
            int count = 0;
            int length = 0;
            byte[] data = null;
            
            // 设置超时分组标志
            commThread.watchdogEnabled = true;
            
            while (true) {
            	
                c = commThread.inputStream.read();
                
                // No reply byte, or an unknown first byte below, leaves length at 0 and yields -9.
                if (c == -1){
                	break;
                }else{
                	// 设置超时分组标志
                	commThread.watchdogEnabled = false;
                	commThread.watchdogStartTime = 0;
                }
                
                if (count == 0) {
                    length = commandLength((byte) c);
                    if (length <= 0) {
                        break;
                    }
                    // 0x76 的回应只有3个字节
                    if (((byte) c) == 0x76) {
                        length = 3;
                    }
                    data = new byte[length];
                    data[count++] = (byte) c;
                } else {
                    data[count++] = (byte) c;
                }
                
                // 设置超时分组标志
            	commThread.watchdogEnabled = true;
            	
                int readCount = commThread.inputStream.read(data, count, length - count);
                
                commThread.watchdogEnabled = false;
            	commThread.watchdogStartTime = 0;
                
                count += Math.max(readCount, 0);
                if (count == length) {
                    break;
                }
            }
            if (data != null) {
            	CommServiceThread.logger.debug("Receive call back:" + ByteUtils.bytesToHex(data));
            }
            if (length > 0) {
                if (count == 3) {
                    String result = ByteUtils.byteToHex(data[1]);
                    if ("00".equals(result)) {
                        return 0;
                    }
                    if ("15".equals(result)) {
                        return -1;
                    }
                    return -2;
                }
                // A longer reply is treated as an unsolicited frame and handled as if run had read
                // it, including the commandCode repeat check.
                dispatchFrame(ByteUtils.copyOfRange(data, 0, count));
                return -3;
            }
            return -9;
        } catch (IOException e) {
            e.printStackTrace();
            return -9;
        }
	}

	private boolean checkFrame(int length, byte[] frame) {
		// A 3-byte frame starting 0x76 is accepted as a short response whatever length the caller
		// passed.
		if (frame[0] == 0x76 && frame.length == 3) {
			length = 3;
		}

		if (length != frame.length) {
			CommServiceThread.logger.write("data length[" + frame.length
					+ "] not match to the deal length[" + length + "]: "
					+ ByteUtils.bytesToHex(frame));
			return false;
		}

		// The last byte must equal the sum of all earlier bytes, wrapping at 8 bits: 0x80 plus
		// 0x90 is 0x110, which keeps 0x10.
		byte value = frame[length - 1];
		byte sum = 0;
		int i = 0;
		while (i < length - 1) {
			sum += frame[i];
			i++;
		}
		if (sum != value) {
			CommServiceThread.logger.write("check plus error:[" + ByteUtils.byteToHex(sum)
					+ "] accept data :[" + ByteUtils.byteToHex(value) + "] : "
					+ ByteUtils.bytesToHex(frame));
			return false;
		}
		return true;
	}
	
	/**
	 * The same wrapping byte sum as checkFrame, used as the trailer of outgoing clock commands.
	 */
	private byte checksum(byte[] data)
    {
        byte result = 0;
        for (byte b : data)
        {
            result += b;
        }
        return result;
    }
	
}
