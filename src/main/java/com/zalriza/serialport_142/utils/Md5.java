/*
 * Hashes a string or byte array with the platform MD5 digest and returns 32 lowercase hex
 * characters, unlike ByteUtils, which prints uppercase.
 */
package com.zalriza.serialport_142.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5 {

	/**
	 * 用于获取一个String的md5值
	 * @param str
	 * @return String md5 值
	 */
	public static String md5Hex(String str) {
		// The string is encoded with the platform default charset, so the same text can hash
		// differently where that charset differs.
		return md5Hex(str.getBytes());
	}

	/**
	 * 用于获取一个byte[] md5
	 * @param bu
	 * @return
	 */
	public static String md5Hex(byte[] bu) {
		MessageDigest messageDigest = null;
		StringBuffer md5StrBuff = new StringBuffer("");
		byte[] byteDigest = null;
		int i;

		try {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(bu);
			byteDigest = messageDigest.digest();
			for (int offset = 0; offset < byteDigest.length; offset++) {
				i = byteDigest[offset];
				// Adding 256 turns a negative signed byte into 0 to 255, so -1 prints as "ff".
				if (i < 0) {
					i += 256;
				}
				if (i < 16) {
					md5StrBuff.append("0");
				}
				md5StrBuff.append(Integer.toHexString(i));
			}
			return md5StrBuff.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}
}
