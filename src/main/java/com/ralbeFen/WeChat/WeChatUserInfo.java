/*
 * Holds a WeChat user profile parsed from a JSON string and copies it into a string map, on top of
 * the base SocialUserInfo entries.
 */
package com.ralbeFen.WeChat;

import com.ralbeFen.SocialUserInfo;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatUserInfo extends SocialUserInfo {
    private String headimgUrl;
    private String unionId;
    private String openId;
    private String nickname;
    private int sex;
    private String province;
    private String city;
    private String country;

    @Override
    public void putToMap(HashMap<String, String> hm) {
        super.putToMap(hm);
        hm.put("openid", openId);
        hm.put("nickname", nickname);
        hm.put("province", province);
        hm.put("city", city);
        hm.put("country", country);
        hm.put("headimgUrl", headimgUrl);
        hm.put("unionid", unionId);
        // sex is written as its decimal string, and fields that were never parsed go in as null
        // values.
        hm.put("sex", String.valueOf(sex));
    }

    public boolean parseUserInfo(String userJsonInfo) {
        boolean result = false;

        if (userJsonInfo == null || userJsonInfo.length() <= 0) {
            return false;
        }

        JSONObject jobj = null;

        try {
            jobj = new JSONObject(userJsonInfo);
            // A JSON object without openid returns false and leaves every field unchanged.
            if (jobj.has("openid")) {

                openId = jobj.getString("openid");
                // getString and getInt throw when a key is missing, which lands in the catch and
                // returns false. Fields set before the missing key keep their new values.
                nickname = jobj.getString("nickname");
                sex = jobj.getInt("sex");
                city = jobj.getString("city");
                province = jobj.getString("province");
                country = jobj.getString("country");
                headimgUrl = jobj.getString("headimgurl");
                // unionid is optional: optString gives an empty string when it is absent.
                unionId = jobj.optString("unionid");

                setRetCode(1);
                setRetMsg("获取用户信息成功");
                result = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }
}
