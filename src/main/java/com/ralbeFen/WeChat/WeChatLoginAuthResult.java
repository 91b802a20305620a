/*
 * Public fields for an authorization callback's code, state, url, language and country, plus a
 * private return code set through setRetCode.
 */
package com.ralbeFen.WeChat;

public class WeChatLoginAuthResult {
    public String code;
    public String state;
    public String url;
    public String lang;
    public String country;

    private int retCode = 0;

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }
}
