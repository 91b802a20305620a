/*
 * Stand-in for the Alipay sign server (sign.example:8998/alisign, which cannot be had here): it decodes
 * the request's value (Base64 of package, appid, pid, ..., payGoodsId, payPrice, paySubject, payBody)
 * and answers an Alipay order string built from it, unsigned.
 */
package com.brilavan.host;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PayRoutes {

    private PayRoutes() {
    }

    public static void install() {
        StubServer.route("sign.example", "/alisign", request -> {
            Map<String, String> order = decodeValue(request.query.get("value"));
            String amount = String.format("%.2f", Integer.parseInt(order.get("payPrice")) / 100.0);
            return StubServer.Response.text("text/plain; charset=utf-8", "app_id=" + order.get("appid")
                    + "&method=alipay.trade.app.pay&charset=utf-8&biz_content={\"out_trade_no\":\"" + order.get("lsn") + "_"
                    + order.get("payGoodsId") + "\",\"total_amount\":\"" + amount + "\",\"subject\":\"" + order.get("paySubject")
                    + "\",\"body\":\"" + order.get("payBody") + "\",\"passback_params\":\"" + order.get("userdata") + "\"}");
        });
    }

    /** The sign request's value: Base64 of k=v&k=v... */
    public static Map<String, String> decodeValue(String value) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return map;
    }
}
