/*
 * Static helpers shared across the SDK that keep no state of their own; init does nothing. They
 * cover date strings and interval checks, URL list filtering and macro filling, package and
 * service queries, a drawn close button, and recursive file deletion under
 * DownloadService.DL_PATH.
 */
package com.prilador.sdk.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.prilador.sdk.DownloadService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Utils {
	/** listToString 的分隔符 */
	public static final String LIST_SEPARATOR = "@@";

	/** 各工具方法都带 Context 参数，无需保存 */
	public static void init(Context context) {
	}

	public static String formatCurrentTime(String format) {
		// A new SimpleDateFormat is made on each call, using the default locale and time zone;
		// SimpleDateFormat is not thread-safe, so unshared instances keep concurrent callers
		// apart.
		return new SimpleDateFormat(format).format(new Date());
	}

	public static String getToday() {
		return formatCurrentTime("yyyy-MM-dd");
	}

	/**
	 * start 到 now 未超过 hours 小时返回true，时间格式 yyyy-M-d HH:mm:ss
	 */
	public static boolean isWithinInterval(String start, String now, int hours) {
		try {
			// The pattern also parses zero-padded months and days. With start 10:00:00 and now
			// 11:30:00 on the same day, the difference is 5,400,000 ms, which is not under 1 hour
			// (3,600,000 ms), so the result is false. A now before start gives a negative
			// difference and true, and unparseable text gives false.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d HH:mm:ss");
			long diff = sdf.parse(now).getTime() - sdf.parse(start).getTime();
			// Multiplying by 3600L makes the product long, so a large hours value cannot overflow
			// int.
			return diff < hours * 3600L * 1000L;
		} catch (Exception e) {
			SDKLog.e("Utils", "isWithinInterval err:" + e.getMessage());
			return false;
		}
	}

	public static ArrayList<String> filterUrls(ArrayList<String> urls, ArrayList<String> exclude) {
		ArrayList<String> result = new ArrayList<String>();
		if (urls == null) {
			return result;
		}
		for (String url : urls) {
			// A null exclude keeps every URL; order and duplicates in urls are kept.
			if (exclude == null || !exclude.contains(url)) {
				result.add(url);
			}
		}
		return result;
	}

	public static boolean isDownloadUrl(String url) {
		if (url == null) {
			return false;
		}
		// The query and fragment are cut off and the rest is lowercased. "x/a.APK?y=1" gives true,
		// "x/get.apk/2" matches ".apk/" and gives true, and "x/apk" gives false.
		String path = url.split("[?#]")[0].toLowerCase();
		return path.endsWith(".apk") || path.contains(".apk/");
	}

	public static void showToast(final Context context, final String msg) {
		// Posts to the main looper, so callers on any thread, such as HttpUtil's pool, can use it.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static String listToString(ArrayList<String> list) {
		if (list == null || list.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (String s : list) {
			// The separator goes only between items, so [a, b, c] gives "a@@b@@c".
			if (sb.length() > 0) {
				sb.append(LIST_SEPARATOR);
			}
			sb.append(s);
		}
		return sb.toString();
	}

	public static boolean deviceCanHandleIntent(Context context, Intent intent) {
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	public static ArrayList<String> replaceClickId(ArrayList<String> urls, String clickId) {
		ArrayList<String> result = new ArrayList<String>();
		if (urls == null) {
			return result;
		}
		for (String url : urls) {
			// Replaces every __CLICK_ID__ in each URL; a null clickId returns unchanged copies.
			result.add(clickId == null ? url : url.replace("__CLICK_ID__", clickId));
		}
		return result;
	}

	/**
	 * intent:// 深度链接取其 browser_fallback_url，其它链接原样返回
	 */
	public static String getUrlFromDepLink(String url) {
		if (url != null && url.startsWith("intent:")) {
			try {
				// Reads the browser_fallback_url extra from the parsed intent. An empty fallback
				// or a parse failure returns the original intent: URL.
				String fallback = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
						.getStringExtra("browser_fallback_url");
				if (!stringIsEmpty(fallback)) {
					return fallback;
				}
			} catch (Exception e) {
				SDKLog.e("Utils", "getUrlFromDepLink err:" + e.getMessage());
			}
		}
		return url;
	}

	public static boolean isServiceExisted(Context context, String className) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for all services that ActivityManager reports and matches the
		// full class name exactly.
		for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
			if (info.service.getClassName().equals(className)) {
				return true;
			}
		}
		return false;
	}

	public static boolean stringIsEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static int scaleSize(int defPx, int btnsz, float density) {
		// For example, btnsz 30 at density 2.0 gives 60 px; a btnsz of 0 or less gives defPx.
		return btnsz > 0 ? (int) (btnsz * density) : defPx;
	}

	/**
	 * 没有关闭按钮图片时，代码绘制的关闭按钮
	 */
	public static View getDrawCloseView(Context context, final int btnsz) {
		// Draws a black circle at alpha 160 of 255 filling the smaller side, then a white X.
		View view = new View(context) {
			private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

			@Override
			protected void onDraw(Canvas canvas) {
				float w = getWidth(), h = getHeight();
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.argb(160, 0, 0, 0));
				canvas.drawCircle(w / 2, h / 2, Math.min(w, h) / 2, paint);
				paint.setColor(Color.WHITE);
				// The stroke is a tenth of the width but at least 2 px, so a 60 px view gets 6 px;
				// each line runs from 30% to 70% of each side.
				paint.setStrokeWidth(Math.max(2, w / 10));
				canvas.drawLine(w * 0.3f, h * 0.3f, w * 0.7f, h * 0.7f, paint);
				canvas.drawLine(w * 0.7f, h * 0.3f, w * 0.3f, h * 0.7f, paint);
			}
		};
		// These set only a minimum; the final size comes from the layout the caller puts the view
		// in.
		view.setMinimumWidth(btnsz);
		view.setMinimumHeight(btnsz);
		view.setContentDescription("close");
		return view;
	}

	/**
	 * 替换点击坐标宏 __DWXY__ __UPXY__ IT_CLK_PNT_*
	 */
	public static String replaceXY(String url, float dx, float dy, float ux, float uy, String logTag) {
		if (url == null) {
			return null;
		}
		// Floats print in Java's string form, so 12 becomes "12.0" and __DWXY__ becomes, for
		// example, "12.0x34.0".
		String result = url.replace("__DWXY__", dx + "x" + dy).replace("__UPXY__", ux + "x" + uy)
				.replace("IT_CLK_PNT_DOWN_X", "" + dx).replace("IT_CLK_PNT_DOWN_Y", "" + dy)
				.replace("IT_CLK_PNT_UP_X", "" + ux).replace("IT_CLK_PNT_UP_Y", "" + uy);
		SDKLog.debug(logTag, "replaceXY-->url:" + result);
		return result;
	}

	public static void deleteFile(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		if (file.isDirectory()) {
			// deleteFile and deleteDirWihtFile call each other, emptying each subdirectory before
			// removing it.
			deleteDirWihtFile(file, true);
		} else {
			file.delete();
		}
	}

	/**
	 * 删除目录下的所有文件，alsoDir 为true时连目录一起删除
	 */
	public static void deleteDirWihtFile(File dir, boolean alsoDir) {
		if (dir == null || !dir.isDirectory()) {
			return;
		}
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				deleteFile(f);
			}
		}
		// With alsoDir false, the emptied directory itself stays.
		if (alsoDir) {
			dir.delete();
		}
	}

	/**
	 * 删除 DownloadService.DL_PATH 中超过一天未更新的缓存文件
	 */
	public static void DeleteDownLoadContentFileByTimeInterval(Context context) {
		File[] files = new File(DownloadService.DL_PATH).listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			// 24 * 3600 * 1000L is 86,400,000 ms. Any entry older than that is deleted, including
			// a whole subdirectory with its contents.
			if (System.currentTimeMillis() - f.lastModified() > 24 * 3600 * 1000L) {
				deleteFile(f);
			}
		}
	}
}
