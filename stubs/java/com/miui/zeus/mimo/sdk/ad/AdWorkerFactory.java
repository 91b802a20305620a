/*
 * Stand-in for the Mimo ad SDK's worker factory (the ad service is not rebuilt here). Loads fill
 * with a placeholder ad; a test makes them fail with "no fill" through setFill(false).
 */
package com.miui.zeus.mimo.sdk.ad;

import android.content.Context;
import android.view.ViewGroup;

import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.xiaomi.ad.common.pojo.AdType;

public class AdWorkerFactory {
    static boolean sFill = true;

    /** Test-only: whether the network has an ad to fill a load with. */
    public static void setFill(boolean fill) {
        sFill = fill;
    }

    public static IAdWorker getAdWorker(Context context, ViewGroup container, MimoAdListener listener, AdType type) {
        return new AdWorker(context, container, listener, null);
    }

    public static IRewardVideoAdWorker getRewardVideoAdWorker(Context context, String code, AdType type) {
        return new AdWorker(context, null, null, code);
    }
}
