/*
 * Stand-in for the video ad server's answer kinds that the plain ad (AdServerRoutes) has not: the ad
 * inventory of an app id starting with "html" is an HTML ad with no video, that of an app id starting
 * with "apk" is a video ad whose end card takes taps (istouch) and whose landing page is the APK itself, with
 * no click resolution (clktype 0), and that of an app id starting with "btn" is a video ad whose end card
 * page has a download button (isbtn 1). An app id starting with "empty" gets an answer with neither video nor page.
 */
package com.brilavan.host;

import org.json.JSONObject;

final class VideoRoutes {
    private VideoRoutes() {
    }

    static void install() {
        StubServer.route("v.adserver.example", "/phone/video.php", r -> {
            StubServer.Response plain = AdServerRoutes.ad(r);
            String appid = new JSONObject(r.bodyText()).optString("appid");
            if (appid.startsWith("empty")) {
                return StubServer.Response.text("application/json; charset=utf-8", "{\"res\":0,\"msg\":\"no video\",\"ad\":{}}");
            }
            if (!appid.startsWith("html") && !appid.startsWith("apk") && !appid.startsWith("btn")) {
                return plain;
            }
            JSONObject answer = new JSONObject(new String(plain.body, "UTF-8"));
            JSONObject ad = answer.getJSONObject("ad");
            if (appid.startsWith("html")) {
                ad.getJSONObject("videoext").remove("vurl");
            } else if (appid.startsWith("btn")) {
                ad.getJSONObject("ctrl").put("isbtn", 1);
            } else {
                ad.put("clktype", 0).put("lpg", StubServer.baseUrl() + "/creative/app.apk");
                ad.getJSONObject("videoext").put("istouch", 1);
            }
            return StubServer.Response.text("application/json; charset=utf-8", answer.toString());
        });
    }
}
