/*
 * Returns the 32-character lowercase hex MD5 of a string's UTF-8 bytes, or an empty string if
 * hashing fails; LoaderImpl uses it to name cache files.
 */
package com.prilador.sdk.utils;

import java.security.MessageDigest;

public class MD5 {

	/**
	 * 小写十六进制MD5，用作缓存文件名
	 */
	public static String getMD5(String value) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					value.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			SDKLog.e("MD5", "getMD5 err:" + e.getMessage());
			return "";
		}
	}
}
