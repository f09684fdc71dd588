/*
 * Reports whether the active network is in the CONNECTED state, and holds a static enabled flag
 * that is only set and read here.
 */
package com.zalriza.serialport_142.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
	
	private static boolean enabled=true;

	/***
	 * 判断是否有网络连接
	 * @param context
	 * @return
	 */
	public static boolean isNetworkConnected(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null)
				return false;
			NetworkInfo ni = cm.getActiveNetworkInfo();
	        if (ni == null)
	            return false;
			if (ni.getState() == NetworkInfo.State.CONNECTED)
				return true;
			else
				return false;
		} catch (Exception e) {
			// A failure while querying counts as connected, while a missing service or a missing
			// active network counts as not connected.
			return true;
		}
	}

	public static boolean getEnabled() {
		return enabled;
	}

	public static void setEnabled(boolean enabled) {
		NetworkUtil.enabled = enabled;
	}

	
}
