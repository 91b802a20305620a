/*
 * Stand-in for the Mimo ad SDK's entry point (the ad service is not rebuilt here): init succeeds
 * and answers at once, after which the SDK is ready.
 */
package com.miui.zeus.mimo.sdk;

import android.content.Context;

import com.miui.zeus.mimo.sdk.api.IMimoSdkListener;

public class MimoSdk {
    private static boolean sReady;

    public static void init(Context context, String appId, String appKey, String appToken, IMimoSdkListener listener) {
        sReady = true;
        listener.onSdkInitSuccess();
    }

    public static boolean isSdkReady() {
        return sReady;
    }
}
