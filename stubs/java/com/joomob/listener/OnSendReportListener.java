/*
 * Plain stand-in for the maker's report listener interface (outside code, not available here):
 * told each tracking URL that was sent.
 */
package com.joomob.listener;

public interface OnSendReportListener {
    void onSuccess(String url);
}
