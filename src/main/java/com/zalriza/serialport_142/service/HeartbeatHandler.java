/*
 * Repeats a message-0 tick every 2.5 seconds for the CommServiceThread; when its watchdog is on,
 * it declares the link lost once more than 15 seconds have passed since the first watched tick.
 */
package com.zalriza.serialport_142.service;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.zalriza.serialport_142.utils.Avm;

import java.lang.ref.SoftReference;

class HeartbeatHandler extends Handler {
	
	private SoftReference threadRef;
	
	public HeartbeatHandler(CommServiceThread commServiceThread) {
		threadRef = new SoftReference(commServiceThread);
	}
	
	@Override
	public void handleMessage(Message msg) {
		
		CommServiceThread thread = (CommServiceThread) threadRef.get();
		// Once the soft reference is cleared, no new message is scheduled and the tick loop ends.
		if (thread == null) {
			return;
		}
		
		switch (msg.what) {
		case 0:
			if (thread.watchdogEnabled) {
				if (thread.watchdogStartTime == 0) {
					thread.watchdogStartTime = System.currentTimeMillis();
				} else if (System.currentTimeMillis() - thread.watchdogStartTime > 15000) {
					CommServiceThread.connected = false;
					Intent intent = new Intent(Avm.NOTICE_AVM_DISCONNECT);
					CommServiceThread.appContext.sendBroadcast(intent);	
				}
			}
			sendEmptyMessageDelayed(0, 2500);
		default:
		}
		
		super.handleMessage(msg);
	}
}
