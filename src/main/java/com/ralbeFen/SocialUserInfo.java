/*
 * Keeps a return code and message, which start as 0 and an empty string, and copies both as
 * strings into the caller's map under the keys retCode and retMsg.
 */
package com.ralbeFen;

import java.util.HashMap;

public class SocialUserInfo {
    private int retCode = 0;
    private String retMsg = "";

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    public void setRetMsg(String retMsg) {
        this.retMsg = retMsg;
    }

    public void putToMap(HashMap<String, String> hm) {
        hm.put("retCode", String.valueOf(retCode));
        hm.put("retMsg", retMsg);
    }
}
