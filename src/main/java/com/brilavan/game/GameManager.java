package com.brilavan.game;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.brilavan.cocos2dxbridge.Cocos2dxWbActivity;
import com.brilavan.core.kinetic.common.param.Utils;
import com.brilavan.core.kinetic.jni.MmChnlManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game activity's service hub: key gate, music volume, Wi-Fi name, redeem flag and points.
 */
public class GameManager implements LifecycleEventObserver {
    private static final String TAG = "GameManager";
    private static final String PREFS = "wb_game";
    private static final String KEY_INTEGRAL = "integral";

    private static GameManager sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Activity mActivity;
    private boolean mKeyEnable = true;
    private boolean mKey = true;
    private boolean mPendingKeyEnable;
    private final Runnable mKeyRunnable = new Runnable() {
        @Override
        public void run() {
            mKeyEnable = mPendingKeyEnable;
        }
    };

    public static synchronized GameManager getInstance() {
        if (sInstance == null) {
            sInstance = new GameManager();
        }
        return sInstance;
    }

    public void initContext(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        Log.i(TAG, "lifecycle " + event);
        if (event == Lifecycle.Event.ON_DESTROY) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    public boolean getKeyEnable() {
        return mKeyEnable;
    }

    /** Sets the key gate, after delayMs when it is above 0; a later call replaces a pending one. */
    public void setKeyEnable(boolean enable, int delayMs) {
        mHandler.removeCallbacks(mKeyRunnable);
        mPendingKeyEnable = enable;
        if (delayMs <= 0) {
            mKeyRunnable.run();
        } else {
            mHandler.postDelayed(mKeyRunnable, delayMs);
        }
    }

    /** The key state the game wants once it is in front. */
    public boolean isKey() {
        return mKey;
    }

    public int getMusicVolume() {
        AudioManager audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public String getWifiSSID() {
        WifiManager wifiManager = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return "";
        }
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /** The redeem-code switch: the channel value "redeem" = "1". */
    public boolean redeemEnable() {
        return "1".equals(MmChnlManager.nativeGetValue("redeem"));
    }

    /** Counts one use of the points item id in the app's settings. */
    public void reportIntegral(String id) {
        SharedPreferences prefs = prefs();
        try {
            JSONObject data = new JSONObject(prefs.getString(KEY_INTEGRAL, "{}"));
            data.put(id, data.optInt(id) + 1);
            prefs.edit().putString(KEY_INTEGRAL, data.toString()).apply();
        } catch (JSONException e) {
            Log.e(TAG, "reportIntegral " + e);
        }
    }

    /** Hands the user's id (the install serial) and the counted points items back to the game activity. */
    public void getIntegralData() {
        final String user = Utils.get_lsn();
        final String data = prefs().getString(KEY_INTEGRAL, "{}");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mActivity instanceof Cocos2dxWbActivity) {
                    ((Cocos2dxWbActivity) mActivity).requestIntegralDataCallCreator(user, data);
                }
            }
        });
    }

    /** This build has no points screen: the game gets its points data instead. */
    public void openIntegralActivity() {
        Log.i(TAG, "openIntegralActivity: no points screen, handing back the points data");
        getIntegralData();
    }

    private SharedPreferences prefs() {
        return mActivity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
