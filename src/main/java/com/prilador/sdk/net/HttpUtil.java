/*
 * Runs GET and JSON POST requests on two pool threads fed by one shared deque and reports each
 * outcome on the main thread. Every entry point wraps its arguments in a Runnable from task().
 * That Runnable calls execute(), passes the body through the optional ResponseParser, and posts
 * onResult or onError with a TaskEntity. sendRequest and post go through the executor, while
 * AddTaskToQueueHead puts its task at the front of the deque so it runs next.
 */
package com.prilador.sdk.net;

import android.os.Handler;
import android.os.Looper;

import com.prilador.sdk.utils.SDKLog;

import org.apache.http.entity.StringEntity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 异步HTTP请求队列，回调在主线程执行
 */
public class HttpUtil {
	private static final String TAG = "HttpUtil";
	private static final LinkedBlockingDeque<Runnable> QUEUE = new LinkedBlockingDeque<Runnable>();
	/**
	 * Core and maximum size are both 2 and the deque is unbounded, so the pool never grows past
	 * two threads; extra tasks wait in QUEUE.
	 */
	private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(2, 2, 0,
			TimeUnit.SECONDS, QUEUE);
	private static Handler mainHandler;

	static {
		// The workers must already be running because AddTaskToQueueHead uses offerFirst, which
		// bypasses execute(); without live workers, nothing would take those tasks.
		EXECUTOR.prestartAllCoreThreads();
	}

	/** GET 请求，加入队列尾部 */
	public static void sendRequest(String url, int code, ResponseParser parser,
			TaskEntity.OnResultListener listener) {
		EXECUTOR.execute(task(url, null, null, code, parser, listener));
	}

	/** POST json 请求，加入队列尾部 */
	public static void post(String url, StringEntity entity, int code, ResponseParser parser,
			TaskEntity.OnResultListener listener) {
		EXECUTOR.execute(task(url, null, entity, code, parser, listener));
	}

	/** GET 请求，加入队列头部 */
	public static void AddTaskToQueueHead(String url, int code, ResponseParser parser,
			TaskEntity.OnResultListener listener) {
		// This task is taken before anything queued earlier, but requests already running carry
		// on.
		QUEUE.offerFirst(task(url, null, null, code, parser, listener));
	}

	/** POST 请求，加入队列头部 */
	public static void AddTaskToQueueHead(String url, StringEntity entity, int code,
			ResponseParser parser, TaskEntity.OnResultListener listener) {
		QUEUE.offerFirst(task(url, null, entity, code, parser, listener));
	}

	/** POST 请求，加入队列头部，appId 带回 TaskEntity.u_appid */
	public static void AddTaskToQueueHead(String url, String appId, StringEntity entity, int code,
			ResponseParser parser, TaskEntity.OnResultListener listener) {
		QUEUE.offerFirst(task(url, appId, entity, code, parser, listener));
	}

	private static Runnable task(final String url, final String appId, final StringEntity entity,
			final int code, final ResponseParser parser, final TaskEntity.OnResultListener listener) {
		return new Runnable() {
			@Override
			public void run() {
				final TaskEntity task = new TaskEntity();
				task.requestCode = code;
				task.baseUrl = url;
				task.u_appid = appId;
				boolean ok = false;
				try {
					String body = execute(url, entity);
					// Any Throwable from the request or the parser, including a non-2xx status,
					// becomes task.error and leads to onError.
					task.result = parser != null ? parser.parse(body) : body;
					ok = true;
				} catch (Throwable e) {
					task.error = new TaskEntity.TaskError();
					task.error.message = String.valueOf(e.getMessage());
					SDKLog.e(TAG, "request " + code + " failed: " + url + " " + e);
				}
				if (listener == null) {
					return;
				}
				final boolean success = ok;
				// The listener always runs on the main looper, never on a pool thread; ok is
				// copied into the final success so the inner Runnable can read it.
				main().post(new Runnable() {
					@Override
					public void run() {
						if (success) {
							listener.onResult(task);
						} else {
							listener.onError(task);
						}
					}
				});
			}
		};
	}

	/**
	 * Created lazily under the class lock, so both pool threads share one Handler.
	 */
	private static synchronized Handler main() {
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		return mainHandler;
	}

	private static String execute(String url, StringEntity entity) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setInstanceFollowRedirects(true);
			if (entity != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = conn.getOutputStream();
				entity.writeTo(out);
				out.close();
			}
			int status = conn.getResponseCode();
			// Redirects are followed first. Only a 2xx status counts as success, so a 404, for
			// example, throws "HTTP 404".
			if (status < 200 || status >= 300) {
				throw new java.io.IOException("HTTP " + status);
			}
			return new String(readBytes(conn.getInputStream()), "UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	/** 读完并关闭输入流 */
	public static byte[] readBytes(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		// Reads until read returns 0 or -1 and then closes the stream itself.
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
