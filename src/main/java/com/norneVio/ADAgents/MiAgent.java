/*
 * Connects the ad manager's banner, interstitial and rewarded-video requests to the Mimo SDK. It
 * turns SDK listener callbacks into status changes on each ADParam and into reports through
 * ADManager.onADTJ. loadAdSource starts SDK setup through MiInitUtil. Requests made before setup
 * finishes are kept in bannerParam, plaqueParam and videoParam and are replayed once init
 * succeeds. Interstitial and video workers are stored in maps keyed by ADParam id, so the open
 * methods find the worker that a load created. Banners share one container view, which loadBanner
 * must build before openBanner attaches a worker to it.
 */
package com.norneVio.ADAgents;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.norneVio.ADManager;
import com.norneVio.ADParam;
import com.norneVio.ADSourceParam;
import com.norneVio.BaseADAgent;
import com.miui.zeus.mimo.sdk.MimoSdk;
import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IAdWorker;
import com.miui.zeus.mimo.sdk.ad.IRewardVideoAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.miui.zeus.mimo.sdk.listener.MimoRewardVideoListener;
import com.xiaomi.ad.common.pojo.AdType;

import java.util.HashMap;

public class MiAgent extends BaseADAgent implements Runnable {
	private static final String TAG = "MiAgent";

	public static final String AGENTNAME = "MiAd";
	/**
	 * The most recent interstitial worker; each loadIntersitial call overwrites it, so onAdLoaded
	 * logs the readiness of whichever worker was created last.
	 */
	IAdWorker myAdWorker;
	private IAdWorker mBannerAd;
	private FrameLayout mBannerAdContainer = null;
	/**
	 * Interstitial workers keyed by ADParam id; a new load for the same id replaces the earlier
	 * worker.
	 */
	private HashMap<Integer, IAdWorker> mInterstitialAdMap = new HashMap<Integer, IAdWorker>();
	//** true 没有初始化 false 初始化成功 **//
	private boolean initsdk = true;
	private String appId = "";
	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that created
	 * the agent; used only for the delayed interstitial retry.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Non-null while an interstitial retry is already posted, so repeated failures before the SDK
	 * is ready do not stack more posts.
	 */
	private ADParam mReloadParam;
	@Override
	public boolean init(final Activity activity) {
		// Reports init finished at once; the SDK itself is set up later, in loadAdSource.
		super.init(activity);
		onInitFinish();
		return true;
	}

	private ADParam bannerParam;

	@Override
	public void loadAdSource(final ADSourceParam adSourceParam) {
		Log.d(TAG, "loadAdSource");


		MiInitUtil.initMiSdk(adSourceParam, mActivity, new MiInitListener() {
			@Override
			public void initSuccess() {
				// Clearing this flag is what lets loadVideo go past its early return.
				initsdk = false;
				Log.d(TAG, "init success");
				// Only the first param ever passed to openBanner is kept, so that is the one
				// reopened here.
				if(bannerParam!=null)
				{
					openBanner(bannerParam);

				}

				if(videoParam!=null)
				{
					loadVideo(videoParam);
				}
				else
				{
					Log.d(TAG, "videoParam=null");
				}

				if(plaqueParam!=null)
				{
					loadIntersitial(plaqueParam);
				}
				else
				{
					Log.d(TAG, "plaqueParam=null");
				}
			}

			@Override
			public void initFail(String msg) {
				Log.e(TAG, msg);
				// MiInitUtil sends "mimo initing" one second after a call made while another init
				// is running, so this repeats roughly once a second until that init ends. "mimo
				// init fail" and "init error=..." do not match, so real failures are not retried
				// here.
				if(msg.contains("initing"))
				{
					loadAdSource(adSourceParam);
				}
			}
		});
	}

	@Override
	public void loadSplash(ADParam adParam) {
		// Only logs; splash ads are not requested from the SDK.
		Log.d(TAG, "loadSplash adParam.getId:" + adParam.getId());
	}

	@Override
	public void openSplash(ADParam adParam) {

	}

	private ADParam plaqueParam=null;

	@Override
	public void run() {
		loadIntersitial(mReloadParam);
		mReloadParam = null;
	}
	@Override
	public void loadIntersitial(final ADParam adParam) {
		// Remembered so initSuccess can replay the latest interstitial request.
		plaqueParam = adParam;
		Log.d(TAG, "loadIntersitial adParam.getId:" + adParam.getId());

		// Before the SDK is ready, the load is marked failed and at most one retry is scheduled
		// 1000 ms later.
		if(!MimoSdk.isSdkReady()){
			adParam.setStatusLoadFail();
			if(mReloadParam == null) {
				mReloadParam = adParam;
				mHandler.postDelayed(this, 1*1000);
			}
			return;
		}

		try {
			// The worker is attached to the window's decor view, so the interstitial covers the
			// whole activity.
			myAdWorker = AdWorkerFactory.getAdWorker(mActivity.getApplicationContext(),
					(ViewGroup) mActivity.getWindow().getDecorView(), new MimoAdListener() {
			@Override
			public void onAdPresent() {
				adParam.setStatusOpened();
				ADManager.getInstance().onADTJ(adParam,1,1);
			}

			@Override
			public void onAdClick() {
				adParam.onClicked();
				ADManager.getInstance().onADTJ(adParam,2,1);
			}

			@Override
			public void onAdDismissed() {
				adParam.setStatusClosed();
			}

			@Override
			public void onAdFailed(String message) {
				Log.e(TAG, "loadIntersitial onAdFailed : " + message);
				adParam.setStatusLoadFail();
				ADManager.getInstance().onADTJ(adParam,0,0);
			}

			@Override
			public void onAdLoaded(int size) {
				try {
					Log.d(TAG, "loadIntersitial onAdLoaded: ad is ready : " + myAdWorker.isReady());

					adParam.setStatusLoadSuccess();
					ADManager.getInstance().onADTJ(adParam,0,1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onStimulateSuccess() {
			}
		},
        AdType.AD_INTERSTITIAL);

				// A worker that is already ready is marked successful without a second load
				// request.
				if (!myAdWorker.isReady()) {
					myAdWorker.load(adParam.getCode());
				} else {
					adParam.setStatusLoadSuccess();
				}
			// Stored before loading completes; openIntersitial checks isReady, so an entry may
			// exist but still not be ready to show.
			mInterstitialAdMap.put(adParam.getId(), myAdWorker);
		} catch (Exception e) {
			e.printStackTrace();
			adParam.setStatusLoadFail();

		}


	}

	@Override
	public void openIntersitial(ADParam adParam) {
		Log.d(TAG, "openIntersitial adParam.getId:" + adParam.getId());
		adParam.getCode();

		try {
			IAdWorker mInterstitialAd = mInterstitialAdMap.get(adParam.getId());
			if (mInterstitialAd == null) {
				Log.d(TAG, "openIntersitial : mInterstitialAd == null");
				adParam.openFail();
			} else if (!mInterstitialAd.isReady()) {
				Log.d(TAG, "openIntersitial : ad is not ready!");
				adParam.openFail();
			} else {
				mInterstitialAd.show();
				Log.d(TAG, "openIntersitial : interstitialAd.show");
				adParam.openSuccess();
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		// Runs after every open attempt, whether it shows, fails or throws, so a fresh worker
		// replaces the map entry for this id.
		loadIntersitial(adParam);
	}


	@Override
	public void closeIntersitial(final ADParam adParam) {

	}

	@Override
	public void loadBanner(final ADParam adParam) {
		Log.d(TAG, "loadBanner adParam.getId:" + adParam.getId());
		// The container is built once and reused. It is a full-width strip 50 dp tall, pinned to
		// the bottom of a full-screen RelativeLayout that is laid over the activity content.
		if (mBannerAdContainer == null) {
			RelativeLayout relativeLayout = new RelativeLayout(mActivity);
			RelativeLayout.LayoutParams rlLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

			// 创建广告容器，并在RelativeLayout中居底部显示
			mBannerAdContainer = new FrameLayout(mActivity);
			RelativeLayout.LayoutParams adContainerParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, dpToPx(50));
			adContainerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			adContainerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

			relativeLayout.addView(mBannerAdContainer, adContainerParams);
			mActivity.addContentView(relativeLayout, rlLayoutParams);

	}
		// No ad is requested here; success only means the container exists. The real request
		// happens in openBanner.
		adParam.setStatusLoadSuccess();
	}

	/**
	 * Converts using the system display density; for example, 50 dp at density 3.0 gives
	 * round(150.0) = 150 px.
	 */
	private static int dpToPx(float dp) {
		float density = Resources.getSystem().getDisplayMetrics().density;
		return Math.round(dp * density);
	}

	@Override
	public void openBanner(final ADParam adParam) {
		if(null==bannerParam)
		{
			bannerParam=adParam;
		}

		Log.d(TAG, "openBanner adParam.getId:" + adParam.getId());
		try {
			// 初始化Banner广告
			if (mBannerAd != null) {
				mBannerAd.recycle();
			}
			// Receives mBannerAdContainer as its parent, which is null unless loadBanner ran
			// first.
			mBannerAd = AdWorkerFactory.getAdWorker(mActivity.getApplicationContext(), mBannerAdContainer,
					new MimoAdListener() {

						@Override
						public void onAdPresent() {
							Log.d(TAG, "loadBanner: showed!");
							adParam.openSuccess();
							ADManager.getInstance().onADTJ(adParam,1,1);
						}

						@Override
						public void onAdClick() {
							Log.d(TAG, "loadBanner: clicked!");
							adParam.onClicked();
							ADManager.getInstance().onADTJ(adParam,2,1);
						}

						@Override
						public void onAdDismissed() {
							Log.d(TAG, "loadBanner: onAdDismissed!");
							adParam.setStatusClosed();
						}

						@Override
						public void onAdFailed(String errMsg) {
							Log.e(TAG, "loadBanner onAdFailed ");
							if (errMsg != null) {
								Log.e(TAG, "loadBanner onAdFailed " + errMsg);
							}
							adParam.setStatusLoadFail();
							ADManager.getInstance().onADTJ(adParam,0,0);
						}

						@Override
						public void onAdLoaded(int size) {
							Log.d(TAG, "loadBanner onAdLoaded size = " + size);
							ADManager.getInstance().onADTJ(adParam,0,1);
							// Banner广告加载成功时回调
							if (mBannerAd != null) {
								adParam.setStatusLoadSuccess();
							} else {
								adParam.setStatusLoadFail();
							}
						}

						@Override
						public void onStimulateSuccess() {
						}
					},
          AdType.AD_BANNER);

			// 加载并显示BannerAd
			mBannerAd.loadAndShow(adParam.getCode());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void closeBanner(final ADParam adParam) {
		// Only the ad views are removed; the container stays in the layout for the next
		// openBanner.
		if (mBannerAdContainer != null) {
			mBannerAdContainer.removeAllViews();
		}

		// 销毁已展现过的广告
		if (mBannerAd != null) {
			try {
				mBannerAd.recycle();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Nulled so a later openBanner does not recycle this worker a second time.
			mBannerAd = null;
		}
		adParam.setStatusClosed();
		Log.i(TAG, "closeBanner -----------");
	}

	private IRewardVideoAdWorker mPortraitVideoAdWorker;

	private ADParam videoParam=null;

	private HashMap<Integer, IRewardVideoAdWorker> videoMap=new HashMap<Integer,IRewardVideoAdWorker>();



	@Override
	public void loadVideo(final ADParam adParam) {

		videoParam=adParam;


		Log.d(TAG, "videoId="+adParam.getId());
		// Before SDK init succeeds the request is only remembered in videoParam; initSuccess calls
		// loadVideo again with it.
		if(initsdk){
			return;
		}

		try {
			// A new worker is made on each load, bound to the ad code of this param.
			mPortraitVideoAdWorker = AdWorkerFactory.getRewardVideoAdWorker(
            mActivity,
            adParam.getCode(),
            AdType.AD_REWARDED_VIDEO);

			mPortraitVideoAdWorker.setListener(new MimoRewardVideoListener() {

                @Override
                public void onVideoStart() {
                    // 视频开始播放
                    Log.e(TAG, "video start");
                }

                @Override
                public void onVideoComplete() {
                    // 视频播放完成
                }

                @Override
                public void onVideoPause() {
                    // 视频中断，未完成播放就被中断时回调
                }

                @Override
                public void onAdPresent() {
                    // 广告展现时回调
                    Log.e(TAG, "video onAdPresent");
                }

                @Override
                public void onAdClick() {
                    Log.e(TAG, "video click,id=" + adParam.getId());
                    // 广告被点击时回调
					adParam.onClicked();
					ADManager.getInstance().onADTJ(adParam,2,1);
                }

                // Open success is reported here, when the ad is dismissed, rather than in
                // onAdPresent; the status is then set to closed right after.
                @Override
                public void onAdDismissed() {
                    Log.e(TAG, "video close,id=" + adParam.getId());
                    // 广告消失（自动关闭或点击关闭）时回调
					adParam.openSuccess();
					adParam.setStatusClosed();
					ADManager.getInstance().onADTJ(adParam,1,1);
                }

                @Override
                public void onAdFailed(String msg) {
                    Log.e(TAG, "video fail:" + msg);
                    // 广告失败时回调
					adParam.setStatusLoadFail();
					ADManager.getInstance().onADTJ(adParam,0,0);
                }

                @Override
                public void onAdLoaded(int size) {
                    Log.e(TAG, "video load success,id=" + adParam.getId());
                    // 广告加载成功时回调
					adParam.setStatusLoadSuccess();
					ADManager.getInstance().onADTJ(adParam,0,1);
                }

				@Override
				public void onStimulateSuccess() {

				}
            }

			);

        mPortraitVideoAdWorker.load();
			// Stored under the param id so openVideo and closeVideo find this worker.
			videoMap.put(adParam.getId(),mPortraitVideoAdWorker);
		}catch(Exception e){
			Log.e(TAG, "load video error="+e.getMessage());
		}
	}

	@Override
	public void openVideo(final ADParam adParam) {
		Log.d(TAG, "open video");

		try {

			IRewardVideoAdWorker videoWorker = videoMap.get(adParam.getId());
			// Shows only a worker that reports ready; a missing or unready worker is an open
			// failure. Unlike interstitials, no reload follows an open.
			if(videoWorker!= null && videoWorker.isReady())
				videoWorker.show();
			else
			{
				adParam.openFail();
				ADManager.getInstance().onADTJ(adParam,1,0);

			}

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	@Override
	public void closeVideo(final ADParam adParam) {


		try {

			// The worker is recycled but its map entry is kept; the next loadVideo for this id
			// replaces it.
			IRewardVideoAdWorker videoWorker = videoMap.get(adParam.getId());

			if(videoWorker!= null )
			{
				videoWorker.recycle();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void loadOfferWall(final ADParam adParam) {

	}

	@Override
	public void openOfferWall(final ADParam adParam) {


	}

	@Override
	public String getAgentName() {
		return AGENTNAME;
	}
}
