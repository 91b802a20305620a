/*
 * Gathers one login attempt: an overall return code and message, which start as 0 and empty, plus
 * one auth result and one token result. Both are created with this object and returned by
 * reference, so callers fill them in place rather than replace them.
 */
package com.ralbeFen.WeChat;

public class WeChatLoginResult {
    private int retCode = 0;
    private String msg = "";
    private final WeChatLoginAuthResult authResult = new WeChatLoginAuthResult();
    private final WeChatLoginAccessTokenResult accessTokenResult = new WeChatLoginAccessTokenResult();

    public WeChatLoginAuthResult getAuthResult() {
        return authResult;
    }

    public WeChatLoginAccessTokenResult getAccessTokenResult() {
        return accessTokenResult;
    }

    public int getRetCode() {
        return retCode;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
