/*
 * Static checks on the device's external storage: whether it is mounted, the absolute path of its
 * root, and whether that root can be written; isAvailable combines the first and last.
 */
package com.zalriza.serialport_142.utils;

import android.os.Environment;

import java.io.File;

public class StorageUtils {

	/**
	 * 是否挂载了SD卡
	 * @return
	 */
	public static boolean isSdCardMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 获取SD卡根目录
	 * @return
	 */
	public static String getExternalStoragePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * SD卡是否可写
	 * @return
	 */
	public static boolean isAvailable() {
		return isSdCardMounted() && new File(getExternalStoragePath()).canWrite();
	}
}
