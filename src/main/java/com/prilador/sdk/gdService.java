package com.prilador.sdk;

/**
 * DownloadService 未运行时的备用下载服务
 */
public class gdService extends DownloadService {
}
