/*
 * Stand-in for the OneWay ad SDK's entry point (the ad service is not rebuilt here): it keeps the
 * app id that the splash ad needs.
 */
package mobi.oneway.sdk;

import android.app.Activity;

public class OnewaySdk {
    static String sAppId;

    public static void configure(Activity activity, String appId) {
        sAppId = appId;
    }
}
