/*
 * Static helpers: one turns a URL query string into a key-to-value map with UTF-8-decoded values,
 * and the other hands bitmap-to-byte conversion to BitmapUtil.toPngBytes.
 */
package com.ralbeFen;

import android.graphics.Bitmap;

import com.ralbeFen.WeChat.BitmapUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class Util {

    /** 解析查询串 k=v&k=v，值按UTF-8解码；空串返回null */
    public static Map<String, String> parseQueryString(String query) {
        if (query == null || query.length() == 0) {
            return null;
        }

        Map<String, String> result = new HashMap<String, String>();
        for (String pair : query.split("&")) {
            int index = pair.indexOf('=');
            // Pairs with no '=' or with '=' first (an empty key) are skipped, and a later
            // duplicate overwrites an earlier one. For example, a=1&a=2 gives a=2, and a=&b maps a
            // to an empty string and drops b.
            if (index > 0) {
                try {
                    // Only the value is decoded; keys are kept as written. A malformed escape such
                    // as %G1 makes URLDecoder throw IllegalArgumentException, which this catch
                    // does not handle.
                    result.put(pair.substring(0, index), URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public static byte[] bitmapToByteArray(Bitmap bitmap, boolean needRecycle) {
        return BitmapUtil.toPngBytes(bitmap, needRecycle);
    }
}
