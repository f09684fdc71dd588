/*
 * Runs one online activation exchange off the UI thread and turns its outcome into a stored or
 * cleared activation code. doInBackground() sends the key, the current time and the device code to
 * the activation server and reads back a length-prefixed code. It stores that code and the sent
 * time on the shared CommService and checks them with validateActivation(). onPostExecute() then
 * runs on the UI thread: on success it saves both values and starts serial communication;
 * otherwise it blanks them. In both cases service.result() receives the final code.
 */
package com.zalriza.serialport_142.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;

import com.zalriza.serialport_142.MainHandler;
import com.zalriza.serialport_142.utils.ByteUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * 连接服务器激活
 */
final class ActivateTask extends AsyncTask<Void, Void, Integer> {
	
	final CommService service;
	
	String deviceCode;
	
	String userKey;

	public ActivateTask(CommService service, String userKey, String deviceCode) {
		super();
		this.service = service;
		this.userKey = userKey;
		this.deviceCode = deviceCode;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(Void... params) {
		Socket socket = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			socket = new Socket(MainHandler.getActivateServer(), 6001);
			socket.setSoTimeout(10000);
			socket.setKeepAlive(true);
			in = socket.getInputStream();
			out = socket.getOutputStream();

			// 连接成功
			// 发送请求授权码

			// 系统时间
			long time = System.currentTimeMillis();

			// 授权码
			String s = this.userKey + time + deviceCode;
			// The body is key, millisecond time and device code; its length, as decimal text
			// passed through padLeft with width 3, goes in front. For example, a 12-character key,
			// a 13-digit time and a 32-character device code give 57. Then "90" heads the whole
			// message.
			s = ByteUtils.padLeft(s.length() + "", 3) + s;
			String tag = "90" + s;
			out.write((tag).getBytes("utf-8"));
			out.flush();

			// 服务器返回
			String length = service.readString(in, 3);

			// A non-numeric length header throws NumberFormatException, which is caught below as
			// ERROR_OTHER; this includes a header that readString left as zero bytes because the
			// stream ended.
			int size = Integer.parseInt(length);
			if (size <= 0) {
				return CommService.ERROR_SYSTEM_SERVICE;
			}

			// 获取激活码
			String activateCode = service.readString(in, size);
			service.activateCode = activateCode;
			// The sent time is kept because the returned code is checked against a hash that
			// includes it, and the same value is saved for later offline checks.
			service.activateTime = String.valueOf(time);
			
			int result = service.validateActivation(this.userKey, activateCode, deviceCode, service.activateTime);
			return result;

		} catch (UnknownHostException e) {
			service.logger.write("unkonwn host");
			return CommService.ERROR_OTHER;
		} catch (SocketTimeoutException e) {
			service.logger.write("time out");
			return CommService.ERROR_OTHER;
		} catch (IOException e) {
			service.logger.write("IO error");
			return CommService.ERROR_OTHER;
		} catch (NumberFormatException e) {
			service.logger.write("number format error");
			return CommService.ERROR_OTHER;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	
	@Override
	protected void onPostExecute(Integer result) {
		if (result == CommService.ACTIVATE_SUCCESS) {
			SharedPreferences sp =  service.context.getSharedPreferences("activate", Context.MODE_PRIVATE);
			Editor editor = sp.edit();
			editor.putString("activateCode", service.activateCode);
			editor.putString("activateCode_2", service.activateTime);
			editor.commit();
			
			CommServiceThread mCommService = CommServiceThread.getInstance(service.context);
			// result is overwritten by the serial start outcome, so the caller sees
			// COMM_SERVICE_START or a serial error code rather than ACTIVATE_SUCCESS.
			result = mCommService.startCommunication();
			
			service.result(result);
			
		} else {
			// Any failure blanks the saved code and time, so a later offline connect() gets
			// ERROR_SYSTEM_SERVICE from validateActivation.
			SharedPreferences sp =  service.context.getSharedPreferences("activate", Context.MODE_PRIVATE);
			Editor editor = sp.edit();
			editor.putString("activateCode", "");
			editor.putString("activateCode_2", "");
			editor.commit();
			
			service.result(result);
		}
	}
}
