/*
 * Downloads an ad file into DownloadService.DL_PATH, with an optional MD5 check, and skips the
 * network when a matching file is already there. Data goes first to name.tmp and is renamed to the
 * final name only after the digest matches, so a partial or mismatched download never sits under
 * the real name.
 */
package com.prilador.sdk.utils;

import com.prilador.sdk.DownloadService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * 把广告素材(安装包、视频)下载到 DownloadService.DL_PATH
 */
public class DownLoadUtil {

	/**
	 * 下载 url 到 DL_PATH + fileName (已存在且校验通过则跳过)，md5 非空时校验
	 */
	public static boolean downloadAd(String fileName, String md5, String url) {
		File file = new File(DownloadService.DL_PATH + fileName);
		// With an empty md5, any existing file counts as valid and is not downloaded again.
		if (file.exists() && md5Matches(file, md5)) {
			return true;
		}
		File tmp = new File(file.getPath() + ".tmp");
		try {
			file.getParentFile().mkdirs();
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);
			try {
				// Any status outside 200 to 299 returns false before a temp file is created.
				if (conn.getResponseCode() / 100 != 2) {
					SDKLog.e("DownLoadUtil", "下载失败 HTTP " + conn.getResponseCode() + ":" + url);
					return false;
				}
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(tmp);
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				out.close();
				in.close();
			} finally {
				conn.disconnect();
			}
			if (!md5Matches(tmp, md5)) {
				SDKLog.e("DownLoadUtil", "md5校验失败:" + url);
				tmp.delete();
				return false;
			}
			// The result is renameTo's own, so a failed rename returns false.
			return tmp.renameTo(file);
		} catch (Exception e) {
			SDKLog.e("DownLoadUtil", "下载出错:" + url + " " + e);
			tmp.delete();
			return false;
		}
	}

	private static boolean md5Matches(File file, String md5) {
		if (Utils.stringIsEmpty(md5)) {
			return true;
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(file);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				digest.update(buf, 0, n);
			}
			in.close();
			StringBuilder sb = new StringBuilder();
			for (byte b : digest.digest()) {
				// Each byte becomes two lowercase hex digits. The comparison ignores case and any
				// spaces around the expected value.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString().equalsIgnoreCase(md5.trim());
		} catch (Exception e) {
			return false;
		}
	}
}
