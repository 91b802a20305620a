/*
 * Stand-in ad server routes for the banner, splash and native views (test-side): the banner's request
 * host answers "no fill" ({"res":1,"msg":"no ad"}) to the app id "nofill"; any other request goes on to
 * the ad server stand-in (AdServerRoutes) unchanged, through the same proxy setting.
 */
package com.brilavan.host;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class AdViewRoutes {

    private AdViewRoutes() {
    }

    static void install() {
        StubServer.route("api.adhost.example", "/phone/get.php", r -> {
            if (r.bodyText().contains("\"appid\":\"nofill\"")) {
                return StubServer.Response.text("application/json; charset=utf-8", "{\"res\":1,\"msg\":\"no ad\"}");
            }
            HttpURLConnection conn = (HttpURLConnection) new URL("http://api.adserver.example/phone/get.php").openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(r.body);
            }
            return new StubServer.Response(conn.getResponseCode(), conn.getContentType(), StubServer.readAll(conn.getInputStream()));
        });
    }
}
