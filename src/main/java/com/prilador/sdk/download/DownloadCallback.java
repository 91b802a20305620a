/*
 * Contract for download start, progress, retry, failure and success events, each tagged with a
 * batch index. EMPTY_CALLBACK ignores them all.
 */
package com.prilador.sdk.download;

public interface DownloadCallback {

    public void onProgress(int mBatchIndex, long transId, long cur);

    public void onStart(int mBatchIndex, long transId);

    public void onRetry(int mBatchIndex);

    public void onFailure(int mBatchIndex, int mCount, String msg);

    public void onSuccess(int mBatchIndex, String path);

    public DownloadCallback EMPTY_CALLBACK = new EmptyDownloadCallback();
}
