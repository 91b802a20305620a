/*
 * Runs on the main looper and serves two owners. A VideoAd sends it download results 261 and 262,
 * and a VideoAdActivity sends it 0 to place the close button and 1 for each countdown tick. Each
 * constructor sets one owner and leaves the other null, so each kind of message must go to the
 * handler built for it. For 261 and 262, a non-empty appId in msg.obj goes to the per-app state
 * listener; otherwise the plain video ad listener is told.
 */
package com.prilador.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.prilador.sdk.utils.SDKLog;
import com.prilador.sdk.utils.Utils;

/**
 * VideoAd 的缓存结果 (261 成功, 262 失败), 以及 VideoAdActivity 的关闭按钮 (0) 和倒计时 (1)
 */
class VideoAdHandler extends Handler {
	final VideoAd videoAd;
	private final VideoAdActivity activity;

	VideoAdHandler(VideoAd videoAd) {
		// Binding to the main looper lets worker threads post results that then reach listeners
		// and views on the UI thread.
		super(Looper.getMainLooper());
		this.videoAd = videoAd;
		this.activity = null;
	}

	VideoAdHandler(VideoAdActivity activity) {
		super(Looper.getMainLooper());
		this.videoAd = null;
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case 0:
			try {
				int mRight = 12;
				int defaultSize = 12;
				int mMargin = 0;
				int mTop = 12;
				// Sizes are converted from dp to pixels. With density 2.0 the default button
				// becomes 46 px before Utils.scaleSize applies btnsz. mMargin stays 0, while the
				// top and right margins of 12 are raw pixels.
				float density = activity.getResources().getDisplayMetrics().density;

				mMargin = (int) (mMargin * (double) density);
				defaultSize = (int) (23 * (double) density);
				int size = Utils.scaleSize(defaultSize, activity.btnsz, density);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size,
						Gravity.TOP | Gravity.RIGHT);
				lp.setMargins(mMargin, mTop, mRight, mMargin);
				try {
					// When no close drawable exists for this size, the current button is swapped
					// for a drawn one with its own finish listener.
					if (PicUtils.getCloseDrawable(activity, activity.btnsz) == null) {
						activity.contentView.removeView(activity.closeButton);
						activity.closeButton = Utils.getDrawCloseView(activity, activity.btnsz);
						activity.closeButton.setOnClickListener(new FinishClickListener(activity));
					}
				} catch (Throwable tr) {
				}
				activity.closeButton.setTag("closebutton");

				activity.contentView.addView(activity.closeButton, lp);
				activity.contentView.requestLayout();
				activity.notch(true);
			} catch (Exception e) {
			}
			break;

		case 1:
			try {
				// Each tick lowers waitsec by one. At 0 the text view is removed and no further
				// tick is scheduled. Values under 10 get a leading zero, e.g. 10 becomes 9 and
				// shows "09秒".
				if (activity.waitsec >= 0) {

					if (activity.tv_waitsec != null) {
						activity.waitsec--;
						if (activity.waitsec <= 0) {
							activity.adContainer.removeView(activity.tv_waitsec);
							return;
						}
						if (activity.waitsec < 10) {
							activity.tv_waitsec.setText("0"+activity.waitsec+"秒");
						} else {
							activity.tv_waitsec.setText(activity.waitsec+"秒");
						}


						// 1秒后刷新倒计时
						activity.mHandler.sendEmptyMessageDelayed(1, 1000);
					}

				}
			} catch (Exception e) {
			}
			break;

		case 261:
			// Both results set adViewState back to 0.
			videoAd.adViewState = 0;
			SDKLog.e(getClass().getName(), "loadVideo:" + VideoAd.isVideoReady);
			// A null obj, as sent by VideoDownloadTask, becomes "" and so selects videoAdListener.
			String uniplayAppid = msg.obj == null ? "" : String.valueOf(msg.obj);
			SDKLog.e(getClass().getName(), "uniplayAppid2:" + uniplayAppid);
			if (!Utils.stringIsEmpty(uniplayAppid)) {
				if (videoAd.onVideoAdStateListener != null) {
						videoAd.onVideoAdStateListener.onVideoAdReadySuccess(uniplayAppid);
				}
			} else {
				if (videoAd.videoAdListener != null) {
					videoAd.videoAdListener.onVideoAdReady();
				}
			}
			break;
		case 262:
			videoAd.adViewState = 0;
			String uniplayAppid2 = msg.obj == null ? "" : String.valueOf(msg.obj);
			if (!Utils.stringIsEmpty(uniplayAppid2)) {
				if (videoAd.onVideoAdStateListener != null) {
						videoAd.onVideoAdStateListener.onVideoAdFailed("缓存失败", uniplayAppid2);
				}
			} else {
				if (videoAd.videoAdListener != null) {
					videoAd.videoAdListener.onVideoAdFailed("缓存失败");
				}
			}
			break;
		default:
			break;
		}
	}
}
