/*
 * Stand-in for the Mimo ad SDK's workers (the ad service is not rebuilt here). A load fills with a
 * plain placeholder ad view, or fails with "no fill" (AdWorkerFactory.setFill). show puts the view
 * into the worker's container, or over the activity for a rewarded video (in place of the player,
 * which "plays" for VIDEO_MS); updateAdView hands the view to the app (newsfeed template). The ad
 * counts as presented once its view is on screen; a tap on it is a click; its "关闭" button
 * dismisses it.
 */
package com.miui.zeus.mimo.sdk.ad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.miui.zeus.mimo.sdk.listener.MimoRewardVideoListener;

class AdWorker implements IAdWorker, IRewardVideoAdWorker {
    private static final long VIDEO_MS = 15000;

    private final Context mContext;
    private final ViewGroup mContainer;
    private final String mCode;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MimoAdListener mListener;
    private View mAdView;
    private boolean mShown;
    private boolean mPresented;
    private boolean mVideoComplete;

    AdWorker(Context context, ViewGroup container, MimoAdListener listener, String code) {
        mContext = context;
        mContainer = container;
        mListener = listener;
        mCode = code;
    }

    @Override
    public void setListener(MimoRewardVideoListener listener) {
        mListener = listener;
    }

    @Override
    public void load() {
        load(mCode);
    }

    @Override
    public void load(String code) {
        recycle();
        if (!AdWorkerFactory.sFill) {
            mListener.onAdFailed("no fill");
            return;
        }
        mAdView = createAdView(code);
        mListener.onAdLoaded(1);
    }

    @Override
    public boolean isReady() {
        return mAdView != null && !mShown;
    }

    @Override
    public void show() {
        if (!isReady()) {
            return;
        }
        mShown = true;
        ViewGroup parent = mContainer != null ? mContainer : (ViewGroup) ((Activity) mContext).getWindow().getDecorView();
        parent.addView(mAdView);
    }

    @Override
    public void loadAndShow(String code) {
        load(code);
        show();
    }

    @Override
    public View updateAdView(View view, int index) {
        mShown = mAdView != null;
        return mAdView;
    }

    @Override
    public void recycle() {
        mHandler.removeCallbacksAndMessages(null);
        if (mAdView != null && mAdView.getParent() != null) {
            ((ViewGroup) mAdView.getParent()).removeView(mAdView);
        }
        mAdView = null;
        mShown = false;
        mPresented = false;
        mVideoComplete = false;
    }

    private void present() {
        if (mPresented) {
            return;
        }
        mPresented = true;
        mListener.onAdPresent();
        if (mListener instanceof MimoRewardVideoListener) {
            final MimoRewardVideoListener videoListener = (MimoRewardVideoListener) mListener;
            videoListener.onVideoStart();
            mHandler.postDelayed(() -> {
                mVideoComplete = true;
                videoListener.onVideoComplete();
                videoListener.onStimulateSuccess();
            }, VIDEO_MS);
        }
    }

    private void dismiss() {
        mHandler.removeCallbacksAndMessages(null);
        if (mListener instanceof MimoRewardVideoListener && !mVideoComplete) {
            ((MimoRewardVideoListener) mListener).onVideoPause();
        }
        if (mAdView.getParent() != null) {
            ((ViewGroup) mAdView.getParent()).removeView(mAdView);
        }
        mListener.onAdDismissed();
    }

    private View createAdView(String code) {
        FrameLayout adView = new FrameLayout(mContext);
        adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        adView.setBackgroundColor(0xFF2E7D32);
        TextView label = new TextView(mContext);
        label.setText("Mimo 广告 " + code);
        label.setTextColor(Color.WHITE);
        adView.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        TextView close = new TextView(mContext);
        close.setText("关闭");
        close.setTextColor(Color.WHITE);
        close.setBackgroundColor(0xFF424242);
        adView.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        adView.setOnClickListener(v -> mListener.onAdClick());
        close.setOnClickListener(v -> dismiss());
        adView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                present();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        return adView;
    }
}
