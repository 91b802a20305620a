/*
 * Stand-in for the Xiaomi game center SDK (sign-in and billing, which cannot be had here). It answers
 * as the game center would with no account and no payment: login is not done (code -1), a payment is
 * not made (code -1), and its exit dialog answers as a user who stays in the game (code -1), unless a
 * test sets another exit answer. Answers come later on the main thread, as the SDK's screens would.
 */
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

public class MiCommplatform {
    private static final String TAG = "MiCommplatform";
    private static final MiCommplatform sInstance = new MiCommplatform();
    private static int sExitCode = -1;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static MiCommplatform getInstance() {
        return sInstance;
    }

    public static void Init(Activity activity, MiAppInfo appInfo) {
        Log.i(TAG, "Init appId=" + appInfo.getAppId());
    }

    public static void setNeedCheckPayment(boolean needCheck) {
    }

    /** For tests: the code that the exit dialog answers. */
    public static void setExitCode(int code) {
        sExitCode = code;
    }

    public void onUserAgreed(Activity activity) {
        Log.i(TAG, "onUserAgreed");
    }

    public void miLogin(Activity activity, final OnLoginProcessListener listener) {
        Log.i(TAG, "miLogin: no account");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.finishLoginProcess(-1, null);
            }
        });
    }

    public void miUniPay(Activity activity, MiBuyInfo buyInfo, final OnPayProcessListener listener) {
        Log.i(TAG, "miUniPay " + buyInfo.getProductCode() + ": not paid");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.finishPayProcess(-1);
            }
        });
    }

    public void miAppExit(Activity activity, final OnExitListner listener) {
        final int code = sExitCode;
        Log.i(TAG, "miAppExit: " + code);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onExit(code);
            }
        });
    }
}
