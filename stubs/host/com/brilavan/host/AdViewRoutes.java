/*
 * Stand-in ad server routes for the banner, splash and native views (test-side): the banner's request
 * host answers "no fill" ({"res":1,"msg":"no ad"}) to the app id "nofill"; any other request gets the
 * ad server stand-in's answer (AdServerRoutes).
 */
package com.brilavan.host;

final class AdViewRoutes {

    private AdViewRoutes() {
    }

    static void install() {
        StubServer.route("api.adhost.example", "/phone/get.php", r -> {
            if (r.bodyText().contains("\"appid\":\"nofill\"")) {
                return StubServer.Response.text("application/json; charset=utf-8", "{\"res\":1,\"msg\":\"no ad\"}");
            }
            return AdServerRoutes.ad(r);
        });
    }
}
