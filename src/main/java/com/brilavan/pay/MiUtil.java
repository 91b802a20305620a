package com.brilavan.pay;

import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Xiaomi login check's query: its parameters sorted by name, and their HMAC-SHA1 signature.
 */
public class MiUtil {

    /** k1=v1&k2=v2..., keys in order. */
    public static String getSortQueryString(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return builder.toString();
    }

    /** The sorted query string signed with HMAC-SHA1 under appSecret, as lower-case hex. */
    public static String getSign(Map<String, String> params, String appSecret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(appSecret.getBytes("UTF-8"), "HmacSHA1"));
        byte[] hash = mac.doFinal(getSortQueryString(params).getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
