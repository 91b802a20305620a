/*
 * A plain holder for one download_record row; each field maps to one column in DatabaseUtils.
 */
package com.prilador.sdk.utils;

/**
 * 一条APK下载记录，列表类字段为 Utils.listToString 拼接的字符串
 */
public class Record {
	/**
	 * Only DatabaseUtils sets this: to the new row id on insert, which is -1 if the insert failed,
	 * or to the requested id on read.
	 */
	public long id;
	public String url;
	public String packageName;
	public String callbackNames;
	public String installAction;
	public String downloadSuccUrls;
	public String installSuccUrls;
	public String appActiveUrls;
	public String md5;
	/**
	 * sinFlag, reportType and reportTasksFlag go to the INTEGER columns sin, rpt and rtflag.
	 */
	public int sinFlag;
	public int reportType;
	public String appName;
	public String appIcon;
	public int reportTasksFlag;

	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public void setPackageName(String packageName) { this.packageName = packageName; }
	public void setCallbackNames(String callbackNames) { this.callbackNames = callbackNames; }
	public void setInstallAction(String installAction) { this.installAction = installAction; }
	public void setDownloadSuccUrls(String urls) { this.downloadSuccUrls = urls; }
	public void setInstallSuccUrls(String urls) { this.installSuccUrls = urls; }
	public void setAppActiveUrls(String urls) { this.appActiveUrls = urls; }
	public void setMd5(String md5) { this.md5 = md5; }
	public void setSinFlag(int sinFlag) { this.sinFlag = sinFlag; }
	public void setReportType(int reportType) { this.reportType = reportType; }
	public void setAppName(String appName) { this.appName = appName; }
	public void setAppIcon(String appIcon) { this.appIcon = appIcon; }
	public void setReportTasksFlag(int flag) { this.reportTasksFlag = flag; }
}
