/*
 * HttpUtil builds one of these per request. requestCode, baseUrl and u_appid echo the caller's
 * arguments, and the request sets either result or error.
 */
package com.prilador.sdk.net;

/**
 * 一次HTTP任务的结果，交给回调
 */
public class TaskEntity {
	/** 请求码，如 259 广告请求、265 签到 */
	public int requestCode;
	/** 解析后的结果 */
	public Object result;
	public String baseUrl;
	public String u_appid;
	/** 出错时不为null */
	public TaskError error;

	public static class TaskError {
		public String message;

		@Override
		public String toString() {
			return String.valueOf(message);
		}
	}

	/**
	 * HttpUtil passes the whole TaskEntity to both callbacks, not just result or error.
	 */
	public interface OnResultListener {
		void onResult(Object result);

		void onError(Object error);
	}

	public interface TaskCallback extends OnResultListener {
	}

	@Override
	public String toString() {
		return "TaskEntity{requestCode=" + requestCode + ", baseUrl='" + baseUrl
				+ "', u_appid='" + u_appid + "', result=" + result + ", error=" + error + "}";
	}
}
