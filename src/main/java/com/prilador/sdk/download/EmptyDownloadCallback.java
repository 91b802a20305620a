/*
 * Does nothing for any of the five download events. An instance serves as
 * DownloadCallback.EMPTY_CALLBACK, so callers can notify it and no work results.
 */
package com.prilador.sdk.download;

final class EmptyDownloadCallback implements DownloadCallback {
    @Override
    public void onProgress(int mBatchIndex, long transId, long cur) {

    }

    @Override
    public void onStart(int mBatchIndex, long transId) {

    }

    @Override
    public void onRetry(int mBatchIndex) {

    }

    @Override
    public void onFailure(int mBatchIndex, int mCount, String msg) {

    }

    @Override
    public void onSuccess(int mBatchIndex, String path) {

    }
}
