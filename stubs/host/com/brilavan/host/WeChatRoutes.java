/*
 * Stand-in routes for the WeChat servers: the maker's WeChat config server (the app id and keys for a
 * package) and WeChat's OAuth API (access token for a sign-in code, its refresh, the signed-in user's profile).
 * Every answer is built from the request: a package ending in .unregistered has no config (resultCode 1), and an
 * app id ending in _unbound has no open platform account, so its users' profiles carry no unionid.
 */
package com.brilavan.host;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

final class WeChatRoutes {

    private WeChatRoutes() {
    }

    static void install() {
        // value is the raw Base64 of the query: the server's query decoding turned its '+' into ' '.
        StubServer.route("wx.config.example", "/getWxApp", request -> {
            String query = new String(Base64.getDecoder().decode(request.query.get("value").replace(' ', '+')), StandardCharsets.UTF_8);
            Map<String, String> params = StubServer.parseQuery(query);
            if (params.get("package").endsWith(".unregistered")) {
                return StubServer.Response.text("text/plain", "resultCode=1");
            }
            String id = Integer.toHexString(params.get("package").hashCode());
            return StubServer.Response.text("text/plain", "resultCode=0&appid=wx" + id + "&mchid=mch" + id
                    + "&apikey=key" + id + "&appsecret=secret" + id + "&notifyurl="
                    + URLEncoder.encode(StubServer.baseUrl() + "/wxpay/notify?package=" + params.get("package"), StandardCharsets.UTF_8));
        });
        StubServer.route("api.weixin.qq.com", "/sns/oauth2/access_token", request -> {
            String code = request.query.get("code");
            return StubServer.Response.text("application/json", "{\"access_token\":\"at_" + code + "\",\"expires_in\":7200,"
                    + "\"refresh_token\":\"rt_" + code + "\",\"openid\":\"oid_" + request.query.get("appid") + "\","
                    + "\"scope\":\"snsapi_userinfo\",\"unionid\":\"uid_oid_" + request.query.get("appid") + "\"}");
        });
        StubServer.route("api.weixin.qq.com", "/sns/oauth2/refresh_token", request -> {
            String refreshToken = request.query.get("refresh_token");
            return StubServer.Response.text("application/json", "{\"access_token\":\"at_" + refreshToken + "\",\"expires_in\":7200,"
                    + "\"refresh_token\":\"" + refreshToken + "\",\"openid\":\"oid_" + request.query.get("appid") + "\","
                    + "\"scope\":\"snsapi_userinfo\"}");
        });
        StubServer.route("api.weixin.qq.com", "/sns/userinfo", request -> {
            String openid = request.query.get("openid");
            return StubServer.Response.text("application/json", "{\"openid\":\"" + openid + "\",\"nickname\":\"nick_" + openid + "\","
                    + "\"sex\":1,\"province\":\"Guangdong\",\"city\":\"Shenzhen\",\"country\":\"CN\","
                    + "\"headimgurl\":\"" + StubServer.baseUrl() + "/wx/head/" + openid + ".png\"" + (openid.endsWith("_unbound") ? "" : ",\"unionid\":\"uid_" + openid + "\"") + "}");
        });
    }
}
