package com.brilavan.pay.manager;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.InputStream;

/**
 * Base of one pay method: reads its fee file, reports its pay results to the pay manager and
 * receives the game activity's pause, resume and destroy.
 */
public abstract class BasePayAgent {
    private static final String TAG = "BasePayAgent";

    protected FeeInfo mFeeInfo;
    private boolean mInited;

    public abstract boolean init(Context context);

    public abstract void pay(Activity activity, PayParams payParams);

    public abstract int getPayType();

    public abstract String getFeeInfoFileName();

    public abstract int getPayAttribute();

    public boolean isInited() {
        return mInited;
    }

    /** Reads the agent's fee file from assets; false if it is missing or bad. */
    public boolean initFeeInfo(Context context) {
        try (InputStream in = context.getAssets().open(getFeeInfoFileName())) {
            mFeeInfo = FeeInfo.parse(in);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "计费文件读取失败 " + getFeeInfoFileName() + " " + e);
            return false;
        }
    }

    public void onInitFinish() {
        mInited = true;
    }

    public void onPayFinish(PayParams payParams) {
        PayManager.getInstance().onPayFinish(payParams);
    }

    public void onPause(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }
}
