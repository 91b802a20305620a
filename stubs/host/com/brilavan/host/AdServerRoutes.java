/*
 * Stand-in for the ad SDK's servers (sign-in, ad requests, click resolution, tracking): they cannot
 * be had here. Sign-in (265) answers aid 1001 with a report URL and a package list; the report (266)
 * is only recorded. An ad request (259, banner/splash/feed/interst/video, on every ad host) answers
 * "no fill" ({"res":1,"msg":"no ad"}) to the app id "nofill", else one ad built from the request's slot,
 * type and size, with HTML, image and video creatives (the video end card's page carries the nsdk and
 * isbtn placeholders) and tracking URLs that point back at this server, the click URL with all four
 * click-point macros; click resolution (263) answers a click id and a target; tracking pings are logged.
 * The creatives (a solid placeholder image, a page, video bytes, APK bytes) come from the server's own address.
 */
package com.brilavan.host;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

final class AdServerRoutes {
    /** Video creative: bytes only (no player runs here). */
    static final byte[] VIDEO = "stand-in video bytes".getBytes(StandardCharsets.UTF_8);
    /** APK creative: an empty zip archive. */
    static final byte[] APK = {0x50, 0x4b, 0x05, 0x06, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static final AtomicInteger IDS = new AtomicInteger();

    private AdServerRoutes() {
    }

    static void install() {
        StubServer.route("api.sdkhost.example", "/sdk/signin.php", r -> json(new JSONObject()
                .put("code", 0).put("aid", "1001").put("url", "http://api.sdkhost.example/sdk/report.php")
                .put("rid", "R" + IDS.incrementAndGet()).put("slf", "S-" + r.query.get("appkey"))
                .put("apps", new JSONArray().put(r.query.get("pkg")).put("com.example.notinstalled"))));
        StubServer.route("api.sdkhost.example", "/sdk/report.php", r -> json(new JSONObject()
                .put("code", 0).put("rid", r.query.get("rid"))));
        for (String host : new String[]{"api.adhost.example", "api.adserver.example"}) {
            StubServer.route(host, "/phone/get.php", AdServerRoutes::ad);
        }
        StubServer.route("v.adserver.example", "/phone/video.php", AdServerRoutes::ad);
        StubServer.route("*", "/click", r -> json(new JSONObject().put("ret", 0).put("data", new JSONObject()
                .put("clickid", "CID" + IDS.incrementAndGet())
                .put("dstlink", StubServer.baseUrl() + "/creative/page.html?ad=" + r.query.get("ad")))));
        StubServer.route("*", "/track", r -> StubServer.Response.text("text/plain", "ok " + r.query.get("e")));
        StubServer.route("*", "/creative/image.png", r -> new StubServer.Response(200, "image/png",
                image(intOr(r.query.get("w"), 320), intOr(r.query.get("h"), 50))));
        StubServer.route("*", "/creative/page.html", r -> StubServer.Response.text("text/html; charset=utf-8",
                "<html><body><h1>Ad " + r.query.get("ad") + "</h1><a href=\"" + StubServer.baseUrl()
                        + "/creative/app.apk\">Download</a></body></html>"));
        StubServer.route("*", "/creative/video.mp4", r -> new StubServer.Response(200, "video/mp4", VIDEO));
        StubServer.route("*", "/creative/app.apk", r -> new StubServer.Response(200,
                "application/vnd.android.package-archive", APK));
    }

    /** One ad for the requested slot, type and size; {"res":1} (no fill) when the body is no ad request or its app id is nofill. */
    static StubServer.Response ad(StubServer.Request r) throws Exception {
        JSONObject req = null;
        try {
            req = new JSONObject(r.bodyText());
        } catch (Exception e) {
        }
        if (req == null || "nofill".equals(req.optString("appid"))) {
            return json(new JSONObject().put("res", 1).put("msg", "no ad"));
        }
        String slot = req.optString("slotid", "banner");
        int w = req.optInt("adw", 640), h = req.optInt("adh", 100);
        String id = slot + "-" + IDS.incrementAndGet();
        String base = StubServer.baseUrl();
        String img = base + "/creative/image.png?w=" + w + "&h=" + h;
        String html = "<html><head><script>function getShowUrl(){wzad.setShowUrl('" + track("show", id) + "');}"
                + "</script></head><body style=\"margin:0\" onclick=\"wzad.adWebClick('" + track("webclick", id)
                + "')\"><img src=\"" + img + "\" width=\"100%\"/><img src=\"{_AD-LOGO_}\"/>"
                + "<span id=\"t\">{_CLOSE-TIME_}</span></body></html>";
        JSONObject ad = new JSONObject()
                .put("adt", req.optInt("adt", 0)).put("adw", w).put("adh", h).put("html", html)
                .put("img", img).put("icon", base + "/creative/image.png?w=64&h=64")
                .put("adlogo", base + "/creative/image.png?w=40&h=16")
                .put("title", "Stand-in " + slot + " ad").put("desc", id).put("txt", "Stand-in ad " + id)
                .put("click", list(track("click", id) + "&dx=IT_CLK_PNT_DOWN_X&dy=IT_CLK_PNT_DOWN_Y"
                        + "&ux=IT_CLK_PNT_UP_X&uy=IT_CLK_PNT_UP_Y&cid=__CLICK_ID__"))
                .put("imp", list(track("imp", id)))
                .put("act", 1).put("clktype", 1).put("lpg", base + "/click?ad=" + id)
                .put("ctrl", new JSONObject().put("noadnum", 5).put("noadwait", 1).put("noxy", 0))
                .put("adext", new JSONObject().put("st", 3).put("pkg", "com.example.adapp")
                        .put("downsucc", list(track("downsucc", id) + "&cid=__CLICK_ID__"))
                        .put("installsucc", list(track("installsucc", id)))
                        .put("appactive", list(track("appactive", id)))
                        .put("kt", list(track("kt", id))).put("md5", md5(APK))
                        .put("appname", "Stand-in app").put("appicon", base + "/creative/image.png?w=64&h=64"))
                .put("videoext", new JSONObject().put("vurl", base + "/creative/video.mp4?ad=" + id)
                        .put("vmd5", md5(VIDEO)).put("duation", 15)
                        .put("lurl", base + "/creative/page.html?ad=" + id).put("lpic", img)
                        .put("vhtml", "<html><body><script>var nsdk = \"_NEWSDK_\";var isbtn = \"_ISBTN_\";</script><img src=\""
                                + img + "\" width=\"100%\"/><button onclick=\"wzad.downloadlpg()\">Download</button></body></html>")
                        .put("pt", new JSONObject().put("25", list(track("q1", id))))
                        .put("vt", new JSONObject().put("vs", list(track("vs", id) + "&t=__TMS__"))
                                .put("vc", list(track("vc", id) + "&ms={_PLAYMSEC_}"))
                                .put("vi", list(track("vi", id))).put("lpgclick", list(track("lpgclick", id)))
                                .put("lpgclose", list(track("lpgclose", id))))
                        .put("words", list(new JSONObject().put("s", 1).put("w", "Stand-in ad").put("c", "#ffffff").toString())));
        return json(new JSONObject().put("res", 0).put("msg", "").put("ad", ad));
    }

    private static String track(String event, String id) {
        return StubServer.baseUrl() + "/track?e=" + event + "&ad=" + id;
    }

    private static JSONArray list(String value) {
        return new JSONArray().put(value);
    }

    private static StubServer.Response json(JSONObject json) {
        return StubServer.Response.text("application/json; charset=utf-8", json.toString());
    }

    private static int intOr(String value, int def) {
        try {
            return Math.max(1, Math.min(2048, Integer.parseInt(value)));
        } catch (Exception e) {
            return def;
        }
    }

    /** A solid placeholder image of the requested size. */
    private static byte[] image(int w, int h) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(0x1E5AA8));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
