/*
 * Carries a share operation's return code and message, which start as 0 and an empty string,
 * through plain getters and setters.
 */
package com.ralbeFen.WeChat;

public class WeChatShareResult {
    private int retCode = 0;
    private String msg = "";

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
