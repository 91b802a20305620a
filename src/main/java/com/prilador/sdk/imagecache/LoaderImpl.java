/*
 * Loads bitmaps in two tiers over maps that the owner passes in and shares. getBitmapFromMemory
 * checks the soft-reference map and then a cache file named by the URL's MD5. getBitmapFromUrl
 * downloads and decodes the image and, when cache is true, fills the bitmap map, the size map and
 * the file. File caching happens only after setCache2File(true) and a non-null setCachedDir.
 */
package com.prilador.sdk.imagecache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.prilador.sdk.net.HttpUtil;
import com.prilador.sdk.utils.MD5;
import com.prilador.sdk.utils.SDKLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 图片的内存缓存（软引用）和文件缓存（文件名为URL的MD5）
 */
class LoaderImpl {
	private final Map<String, SoftReference<Bitmap>> imageCache;
	private final Map<String, Long> fileSizeCache;
	private boolean cache2File;
	private String cachedDir;

	LoaderImpl(Map<String, SoftReference<Bitmap>> imageCache, Map<String, Long> fileSizeCache) {
		this.imageCache = imageCache;
		this.fileSizeCache = fileSizeCache;
	}

	void setCache2File(boolean cache2File) {
		this.cache2File = cache2File;
	}

	void setCachedDir(String cachedDir) {
		this.cachedDir = cachedDir;
	}

	/** 先查内存，再查缓存文件 */
	Bitmap getBitmapFromMemory(String url, int w, int h) {
		SoftReference<Bitmap> ref = imageCache.get(url);
		// The garbage collector may have cleared a soft reference, so get() is checked first; a
		// cleared entry falls through to the file tier.
		if (ref != null && ref.get() != null) {
			return ref.get();
		}
		File file = cacheFile(url);
		if (file != null && file.exists()) {
			// If the file cannot be read, readFile gives null and decode returns null. A bitmap
			// that does decode is put back in memory, so the next call skips the disk.
			Bitmap bitmap = decode(readFile(file), w, h);
			if (bitmap != null) {
				imageCache.put(url, new SoftReference<Bitmap>(bitmap));
				return bitmap;
			}
		}
		return null;
	}

	Bitmap getBitmapFromUrl(String url, boolean cache, int w, int h) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			byte[] data = HttpUtil.readBytes(conn.getInputStream());
			Bitmap bitmap = decode(data, w, h);
			// Only bytes that decoded into a bitmap are cached, so a non-image response writes no
			// file.
			if (bitmap != null && cache) {
				imageCache.put(url, new SoftReference<Bitmap>(bitmap));
				fileSizeCache.put(url, (long) data.length);
				File file = cacheFile(url);
				if (file != null) {
					file.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(file);
					out.write(data);
					out.close();
				}
			}
			return bitmap;
		} catch (Exception e) {
			SDKLog.e("LoaderImpl", "getBitmapFromUrl err:" + url + " " + e.getMessage());
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private File cacheFile(String url) {
		return cache2File && cachedDir != null ? new File(cachedDir, MD5.getMD5(url)) : null;
	}

	/** 按约 w×h 采样解码 */
	private static Bitmap decode(byte[] data, int w, int h) {
		if (data == null) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		int sample = 1;
		// The sample size doubles while the image, shrunk by twice the current sample, still
		// covers w by h. For a 1600x1200 image asked at 400x300, sample goes 1, 2, 4 and stops
		// there, because 1600/8 = 200 < 400. A w or h of 0 or less decodes at full size.
		while (w > 0 && h > 0 && opts.outWidth / (sample * 2) >= w && opts.outHeight / (sample * 2) >= h) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
	}

	private static byte[] readFile(File file) {
		try {
			return HttpUtil.readBytes(new java.io.FileInputStream(file));
		} catch (Exception e) {
			return null;
		}
	}
}
