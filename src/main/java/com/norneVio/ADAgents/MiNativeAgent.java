/*
 * Serves interstitial and banner ads through Mimo SDK standard newsfeed workers. Each state change
 * is reported on the caller's ADParam, and events are counted through ADManager.onADTJ.
 * loadAdSource starts the SDK and, once it succeeds, replays the last interstitial request kept in
 * plaqueParam. loadIntersitial only builds a worker and stores it in mInterstitialAdMap by ad id.
 * openIntersitial later looks that worker up and calls load, and the worker's onAdLoaded callback
 * then fills a non-cancelable dialog with the ad view and a close button. Banners go through
 * loadBanner (build a bottom overlay once), then openBanner (new worker, load), then closeBanner
 * (clear and recycle).
 */
package com.norneVio.ADAgents;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norneVio.ADAgents.MiView.NativeExpressDialog;
import com.norneVio.ADManager;
import com.norneVio.ADParam;
import com.norneVio.ADSourceParam;
import com.norneVio.BaseADAgent;
import com.miui.zeus.mimo.sdk.MimoSdk;
import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.xiaomi.ad.common.pojo.AdType;

import java.util.HashMap;

public class MiNativeAgent extends BaseADAgent implements Runnable {

    public final static String AGENTNAME = "MiNative";

    private static final String TAG = "MiNativeAgent";
    /**
     * Both containers are created lazily. The banner one is made once in loadBanner and then
     * reused; the interstitial one is made anew on every loadIntersitial call that reaches the
     * SDK.
     */
    private FrameLayout mBannerAdContainer=null,mInterstitialAdContainer=null;
    private IAdWorker mBannerAd,myAdWorker;
    /**
     * Interstitial workers keyed by ADParam id. An entry is added when a worker is built and
     * removed when the ad is dismissed or closed with the close button, so a later openIntersitial
     * for that id finds nothing until loadIntersitial runs again.
     */
    private HashMap<Integer, IAdWorker> mInterstitialAdMap = new HashMap<>();
    private boolean initsdk = true;
    private Handler mHandler = new Handler();
    /**
     * Last ADParam passed to loadIntersitial. The init-success callback replays it, so a request
     * made before the SDK was ready is not lost.
     */
    private ADParam plaqueParam = null;
    /**
     * Request waiting for the one-second retry. Non-null means a retry is already posted, which
     * keeps at most one pending at a time.
     */
    private ADParam mReloadParam;
    private NativeExpressDialog nativeExpressDialog;
    /**
     * Reports initialisation as finished at once; the SDK itself is started later in loadAdSource.
     */
    public boolean init(Activity activity) {
        super.init(activity);
        onInitFinish();
        return true;
    }

    public String getAgentName() {
        return AGENTNAME;
    }

    public void loadAdSource(final ADSourceParam adSourceParam) {
        MiInitUtil.initMiSdk(adSourceParam, mActivity, new MiInitListener() {
            @Override
            public void initSuccess() {
                initsdk = false;
                Log.d(TAG, "init success");
                // Only the most recent interstitial request is replayed; if none has been made
                // yet, nothing loads.
                if (plaqueParam != null){
                    loadIntersitial(plaqueParam);
                } else {
                    Log.d(TAG,"plaqueParam=null");
                }

            }

            @Override
            public void initFail(String message) {
                Log.e(TAG, message);
                // A message containing "initing" causes the whole init to be requested again
                // immediately; any other failure is only logged.
                if (message.contains("initing")) {
                    loadAdSource(adSourceParam);
                }
            }
        });
    }

    public void loadSplash(final ADParam adParam) {
        Log.d(TAG, "loadSplash adParam.getId:" + adParam.getId());
    }

    public void openSplash(final ADParam adParam) {}

    public void closeIntersitial(final ADParam param) {}

    @Override
    public void loadOfferWall(ADParam param) {}

    @Override
    public void openOfferWall(ADParam param) {}

    @Override
    public void loadVideo(ADParam param) {}

    @Override
    public void openVideo(ADParam param) {}

    @Override
    public void closeVideo(ADParam param) {}


    /**
     * Runs on the handler one second after loadIntersitial found the SDK not ready. The pending
     * request is cleared only after the reload call. So if the SDK is still not ready then, that
     * call sees mReloadParam set and posts nothing, and the chain stops until loadIntersitial is
     * called again.
     */
    @Override
    public void run() {
        loadIntersitial(mReloadParam);
        mReloadParam = null;
    }

    public void loadIntersitial(final ADParam adParam) {
        plaqueParam = adParam;
        Log.d(TAG, "loadIntersitial");
        if (!MimoSdk.isSdkReady()) {
            // The request is marked failed right away; it becomes loaded only if a later call gets
            // past this check and builds a worker.
            adParam.setStatusLoadFail();
            // retry once the SDK is ready
            if (mReloadParam == null) {
                mReloadParam = adParam;
                mHandler.postDelayed(this, 1000);
            }
        } else {
            // The dialog is created once and reused for every interstitial. Its style is looked up
            // by name in the app's resources at run time.
            if (nativeExpressDialog == null) {
                Log.d(TAG,"loadIntersitial2");
                int style = mActivity.getResources().getIdentifier("Mi_NativeExpressDialog", "style", mActivity.getPackageName());
                nativeExpressDialog = new NativeExpressDialog(mActivity, style);
                nativeExpressDialog.setCancelable(false);
            }
            try {
                // A fresh container per load, so views from a previous ad are not carried into the
                // next one.
                mInterstitialAdContainer = new FrameLayout(mActivity.getApplicationContext());
                // Building the worker fetches nothing by itself. openIntersitial's load call is
                // what eventually triggers onAdLoaded below.
                myAdWorker = AdWorkerFactory.getAdWorker(mActivity, mInterstitialAdContainer, new MimoAdListener() {
                    @Override
                    public void onAdPresent() {
                        adParam.setStatusOpened();
                        ADManager.getInstance().onADTJ(adParam, 1, 1);
                    }

                    @Override
                    public void onAdClick() {
                        adParam.onClicked();
                        ADManager.getInstance().onADTJ(adParam, 2, 1);
                    }

                    @Override
                    public void onAdDismissed() {
                        adParam.setStatusClosed();
                        if (nativeExpressDialog != null) {
                            nativeExpressDialog.dismiss();
                        }
                        // Recycling and removing the entry forces the next show for this id to go
                        // through loadIntersitial first.
                        if (mInterstitialAdMap.get(adParam.getId()) != null){
                            mInterstitialAdMap.remove(adParam.getId()).recycle();
                        }
                    }

                    @Override
                    public void onAdFailed(String message) {
                        Log.e(TAG, "loadIntersitial onAdFailed : " + message);
                        adParam.setStatusLoadFail();
                        ADManager.getInstance().onADTJ(adParam, 0, 0);
                    }

                    @Override
                    public void onAdLoaded(int size) {
                        Log.d(TAG, "loadIntersitial onAdLoaded");
                        try{
                            ADManager.getInstance().onADTJ(adParam, 0, 1);

                            // The worker is taken from the map rather than from myAdWorker, which
                            // each later load overwrites. This relies on the entry put after
                            // getAdWorker returned; if the id was removed meanwhile, the resulting
                            // exception lands in the catch below.
                            mInterstitialAdContainer.addView(mInterstitialAdMap.get(adParam.getId()).updateAdView(null, 0));
                            nativeExpressDialog.setContentView(mInterstitialAdContainer);

                            ImageView imageView = new ImageView(mActivity.getApplicationContext());
                            imageView.setImageResource(R.drawable.mi_close);
                            FrameLayout.LayoutParams closeLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                    FrameLayout.LayoutParams.WRAP_CONTENT);
                            closeLayoutParams.gravity = Gravity.BOTTOM| Gravity.RIGHT;
                            // Margins are in pixels for the current display. At a density of 2.0
                            // the button sits 68 px above and 168 px left of the container's
                            // bottom-right corner.
                            closeLayoutParams.bottomMargin = dpToPx(34);
                            closeLayoutParams.rightMargin = dpToPx(84);

                            mInterstitialAdContainer.addView(imageView,closeLayoutParams);
                            nativeExpressDialog.setContentView(mInterstitialAdContainer);
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Log.d(TAG, "close is clicked");

                                    // Closing here also recycles the worker and drops its map
                                    // entry, so each shown interstitial is used once.
                                    adParam.setStatusClosed();
                                    nativeExpressDialog.dismiss();

                                    try {
                                        IAdWorker mInterstitialAd = mInterstitialAdMap.get(adParam.getId());
                                        if (mInterstitialAd != null) {
                                            mInterstitialAd.recycle();
                                            mInterstitialAdMap.remove(adParam.getId());
                                        }
                                    } catch (Exception e) {
                                        Log.d(TAG, "close plaque error=" + e.getMessage());
                                    }
                                }
                            });

                            // The dialog is shown as soon as the ad view is ready, so loading and
                            // showing are one step. openSuccess is reported only if show returns
                            // without throwing.
                            nativeExpressDialog.show();
                            adParam.openSuccess();}catch (Exception e){
                            e.printStackTrace();
                            adParam.openFail();
                        }
                    }

                    @Override
                    public void onStimulateSuccess() {
                    }
                }, AdType.AD_STANDARD_NEWSFEED);
                // Stored under the request id so openIntersitial and the callbacks above can find
                // the worker; a second load with the same id replaces the earlier worker.
                mInterstitialAdMap.put(adParam.getId(), myAdWorker);
                // Success here means the worker was built, not that an ad was fetched.
                adParam.setStatusLoadSuccess();
            } catch (Exception e) {
                e.printStackTrace();
                adParam.setStatusLoadFail();
            }

        }
    }

    /**
     * Recycles the stored worker and then loads it with the ad code; the dialog itself is shown in
     * that worker's onAdLoaded. An id with no stored worker logs and reports the open as failed.
     */
    public void openIntersitial(final ADParam adParam) {
        Log.d(TAG, "openIntersitial adParam.getId:" + adParam.getId());
        adParam.getCode();
        try {
            IAdWorker mInterstitialAd = mInterstitialAdMap.get(adParam.getId());
            if (mInterstitialAd == null) {
                Log.d(TAG, "openIntersitial : mInterstitialAd == null");
                adParam.openFail();
            } else {
                mInterstitialAd.recycle();
                mInterstitialAd.load(adParam.getCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadBanner(final ADParam adParam) {
        Log.d(TAG, "loadBanner adParam.getId:" + adParam.getId());

        // The overlay is built once per agent: a full-screen RelativeLayout added on top of the
        // activity content. It holds an 80 dp tall FrameLayout pinned to the bottom center, into
        // which banner views are later placed.
        if (mBannerAdContainer == null) {
            RelativeLayout adContainer = new RelativeLayout(mActivity);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams
                    (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            mBannerAdContainer = new FrameLayout(mActivity);
            RelativeLayout.LayoutParams bannerLayoutParams = new RelativeLayout.LayoutParams
                    (RelativeLayout.LayoutParams.MATCH_PARENT, dpToPx(80));
            bannerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bannerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            adContainer.addView(mBannerAdContainer, bannerLayoutParams);
            mActivity.addContentView(adContainer, layoutParams);
        }
        // Reported as loaded without contacting the SDK; the fetch happens in openBanner.
        adParam.setStatusLoadSuccess();
    }

    /**
     * Converts density-independent pixels using the system display density, rounding to the
     * nearest pixel. For example, 50 dp at density 2.75 gives Math.round(137.5) = 138.
     */
    private static int dpToPx(float value) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    public void openBanner(final ADParam adParam) {
        Log.d(TAG, "openBanner adParam.getId:" + adParam.getId());

        try {
            // A new worker is built on every call and replaces mBannerAd, which is recycled
            // first. It is bound to the shared container that loadBanner created.
            if (mBannerAd != null) {
                mBannerAd.recycle();
            }
            mBannerAd = AdWorkerFactory.getAdWorker(mActivity.getApplicationContext(), mBannerAdContainer, new MimoAdListener() {
                @Override
                public void onAdPresent() {
                    Log.d(TAG, "loadBanner: showed!");
                    adParam.openSuccess();
                    ADManager.getInstance().onADTJ(adParam, 1, 1);
                }

                @Override
                public void onAdClick() {
                    Log.d(TAG, "loadBanner: clicked!");
                    adParam.onClicked();
                    ADManager.getInstance().onADTJ(adParam, 2, 1);
                }

                @Override
                public void onAdDismissed() {
                    Log.d(TAG, "loadBanner: onAdDismissed!");
                    adParam.setStatusClosed();
                }

                @Override
                public void onAdFailed(String message) {
                    Log.e(TAG, "loadBanner onAdFailed : " + message);
                    adParam.setStatusLoadFail();
                    ADManager.getInstance().onADTJ(adParam, 0, 0);
                }

                @Override
                public void onAdLoaded(int size) {
                    try{Log.d(TAG, "loadBanner onAdLoaded");
                    ADManager.getInstance().onADTJ(adParam, 0, 1);
                    // Reads mBannerAd when the callback fires, so if openBanner was called again
                    // meanwhile it takes the newer worker's view.
                    View adView = mBannerAd.updateAdView(null, 0);
                    if (adView != null){
                        // The view is set to 50 dp tall inside the 80 dp container. Any exception,
                        // such as the view having no layout params, is caught and printed below.
                        adView.getLayoutParams().height = dpToPx(50);

                        mBannerAdContainer.addView(adView);

                        adView.getLayoutParams().height = dpToPx(50);}}catch (Exception e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStimulateSuccess() {
                }
            }, AdType.AD_STANDARD_NEWSFEED);
            // recycle before load clears the worker's previous state; load then fetches with the
            // request's ad code and reports through the listener above.
            mBannerAd.recycle();
            mBannerAd.load(adParam.getCode());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void closeBanner(final ADParam adParam) {
        // The container is emptied but kept, so a later openBanner reuses it without loadBanner
        // rebuilding it.
        if (mBannerAdContainer != null) {
            mBannerAdContainer.removeAllViews();
        }
        if (mBannerAd != null) {
            try {
                mBannerAd.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        adParam.setStatusClosed();
        Log.i(TAG, "closeBanner -----------");
    }
}
