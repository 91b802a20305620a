/*
 * Small working replacement for the maker's HTTP helper: a plain GET that returns the body, or null
 * when the request fails or the answer is not 200.
 */
package com.libVigame.base;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {
    private static final String TAG = "HttpUtil";

    public static String httpGet(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            String body = new String(in.readAllBytes(), "UTF-8");
            in.close();
            return body;
        } catch (Exception e) {
            Log.e(TAG, "httpGet " + url + " " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
