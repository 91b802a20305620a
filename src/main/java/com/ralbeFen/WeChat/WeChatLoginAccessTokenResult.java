/*
 * Holds the result of a token exchange. parseAccessToken fills the token, open id, refresh token
 * and lifetime from a JSON string, stamps the local time and sets localRetCode to ERR_OK or
 * ERR_JSON. retCode is a separate integer that callers set.
 */
package com.ralbeFen.WeChat;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatLoginAccessTokenResult {
    public enum LocalRetCode {
        ERR_OK, ERR_HTTP, ERR_JSON
    }

    public String accessToken;
    public String openId;
    public String refreshToken;
    /** 获得时间(毫秒) */
    public long obtainTime;
    /** 有效期(秒) */
    public long expiresIn;
    public LocalRetCode localRetCode;

    private int retCode = 0;

    public int getRetCode() {
        return retCode;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    public void parseAccessToken(String json) {
        try {
            // Fields are read in order, so on a missing key or invalid JSON the fields read before
            // the failure keep their new values, the rest keep their old ones, and localRetCode
            // becomes ERR_JSON.
            JSONObject jobj = new JSONObject(json);
            accessToken = jobj.getString("access_token");
            expiresIn = jobj.getLong("expires_in");
            refreshToken = jobj.getString("refresh_token");
            openId = jobj.getString("openid");
            // The stamp is set only after all four fields parse, so a failed parse leaves the
            // previous obtainTime.
            obtainTime = System.currentTimeMillis();
            localRetCode = LocalRetCode.ERR_OK;
        } catch (JSONException e) {
            e.printStackTrace();
            localRetCode = LocalRetCode.ERR_JSON;
        }
    }
}
