/*
 * Stand-in for the OneWay ad SDK's splash ad (the ad service is not rebuilt here). It fills the
 * container with a plain placeholder ad for SHOW_MS, then finishes; a tap on it is a click. Without
 * an app id, or with no fill (a test's setFill(false)), it answers with an error at once.
 */
package mobi.oneway.sdk;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class OWSplashAd {
    private static final String PLACEMENT_ID = "splash";
    private static final long SHOW_MS = 5000;
    private static boolean sFill = true;

    /** Test-only: whether the network has a splash ad to fill with. */
    public static void setFill(boolean fill) {
        sFill = fill;
    }

    public static void show(final ViewGroup container, final OWSplashAdListener listener) {
        if (OnewaySdk.sAppId == null || OnewaySdk.sAppId.isEmpty()) {
            listener.onAdError(OnewaySdkError.NOT_CONFIGURED, PLACEMENT_ID);
            return;
        }
        if (!sFill) {
            listener.onAdError(OnewaySdkError.NO_FILL, PLACEMENT_ID);
            return;
        }
        final TextView adView = new TextView(container.getContext());
        adView.setText("OneWay 开屏广告");
        adView.setTextColor(Color.WHITE);
        adView.setBackgroundColor(0xFF1565C0);
        adView.setGravity(Gravity.CENTER);
        adView.setOnClickListener(v -> listener.onAdClick());
        container.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listener.onAdShow();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            container.removeView(adView);
            listener.onAdFinish();
        }, SHOW_MS);
    }
}
