package com.norneVio;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.norneVio.ADAgents.OneWaySplashActivity;

/**
 * Opens the splash ad (OneWaySplashActivity) over the game activity and, when the splash is over,
 * brings the game activity back and finishes the splash, once for each splash.
 */
public class SplashManager {
	private static final String TAG = "SplashManager";

	private static SplashManager mInstance;

	private Class<? extends Activity> mMainActivityClass;
	private boolean mEntered = false;

	public static synchronized SplashManager getInstance() {
		if (mInstance == null) {
			mInstance = new SplashManager();
		}
		return mInstance;
	}

	public void openSplash(Activity mainActivity, String appId, ADParam adParam) {
		Log.i(TAG, "打开开屏广告");
		mMainActivityClass = mainActivity.getClass();
		mEntered = false;
		Intent intent = new Intent(mainActivity, OneWaySplashActivity.class);
		intent.putExtra("appid", appId);
		intent.putExtra("adparam", adParam);
		mainActivity.startActivity(intent);
	}

	public void onEnterMainActivity(Activity splashActivity) {
		if (mEntered) {
			return;
		}
		mEntered = true;
		Log.i(TAG, "开屏结束, 回到游戏");
		if (mMainActivityClass != null) {
			Intent intent = new Intent(splashActivity, mMainActivityClass);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			splashActivity.startActivity(intent);
		}
		splashActivity.finish();
	}
}
