/*
 * Full-screen activity that shows a OneWay splash ad and then hands control to SplashManager to
 * open the main activity. It reads the app id and a serialized ADParam from the starting intent,
 * configures the SDK, asks for missing runtime permissions on API 23 and later, and shows the ad
 * in flSplashAd. The listener updates the ADParam and the ADManager counters. A click moves the
 * hand-off from onAdFinish to onResume, so the main activity opens once the user comes back here.
 */
package com.norneVio.ADAgents;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.norneVio.ADManager;
import com.norneVio.ADParam;
import com.norneVio.SplashManager;

import java.util.ArrayList;
import java.util.List;

import mobi.oneway.sdk.OWSplashAd;
import mobi.oneway.sdk.OWSplashAdListener;
import mobi.oneway.sdk.OnewaySdk;
import mobi.oneway.sdk.OnewaySdkError;

public class OneWaySplashActivity extends Activity {
    private String APPID,SplashPosID;
    private FrameLayout flSplashAd;
    private ADParam mADParam;

    /**
     * Set when the ad is clicked; from then on, entering the main activity happens when this
     * activity resumes rather than when the ad finishes.
     */
    private boolean mJumpActivity = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.norneVio.OneWay.R.layout.activity_one_way_splash);
        flSplashAd = findViewById(com.norneVio.OneWay.R.id.flSplashAd);
        Intent intent = getIntent();
        APPID = intent.getStringExtra("appid");
        // May be null; the listener checks it before changing its status, but passes it to onADTJ
        // as it is.
        mADParam = (ADParam) intent.getSerializableExtra("adparam");

        OnewaySdk.configure(this, APPID);
        if (Build.VERSION.SDK_INT >= 23) {
            checkAndRequestPermission();
        }
        // The splash starts at once, without waiting for the answer to the permission request made
        // above.
        startSplash();
    }

    private void startSplash(){
        OWSplashAd.show(flSplashAd, new OWSplashAdListener() {
            @Override
            public void onAdShow() {

                if (mADParam != null) {
                    mADParam.openSuccess();
                    mADParam.setStatusOpened();
                }
                // Both onADTJ calls are made when the ad appears, since the listener has no
                // separate loaded callback.
                ADManager.getInstance().onADTJ(mADParam, 0, 1);
                ADManager.getInstance().onADTJ(mADParam, 1, 1);

            }

            @Override
            public void onAdError(final OnewaySdkError sdkError, final String byPlacementId) {
                Log.e("OneWayAgent", "展示开屏广告失败, " + sdkError + ": " + byPlacementId);
                ADManager.getInstance().onADTJ(mADParam, 0, 0);
                if (mADParam != null) {
                    mADParam.openFail();
                }
                // A failed ad goes straight on to the main activity instead of leaving the splash
                // screen empty.
                SplashManager.getInstance().onEnterMainActivity(OneWaySplashActivity.this);
            }

            @Override
            public void onAdFinish() {
                if (mADParam != null) {
                    mADParam.setStatusClosed();
                }
                // After a click the hand-off is left to onResume instead, so it happens once this
                // activity is back in front.
                if (!mJumpActivity) {
                    SplashManager.getInstance().onEnterMainActivity(OneWaySplashActivity.this);
                }
            }


            @Override
            public void onAdClick() {
                mJumpActivity = true;
                ADManager.getInstance().onADTJ(mADParam, 2, 1);
                if (mADParam != null) {
                    mADParam.onClicked();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Acts only after a click; before any click, including the first resume after onCreate,
        // this does nothing.
        if (mJumpActivity) {
            SplashManager.getInstance().onEnterMainActivity(OneWaySplashActivity.this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and home key events are consumed here; all other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    @TargetApi(23)
    private void checkAndRequestPermission() {
        // Collects only the permissions not yet granted; if all five are granted, no request is
        // made.
        List<String> lackedPermission = new ArrayList<String>();
        if (!(checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
            lackedPermission.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (!(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            lackedPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            lackedPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (!(checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED)) {
            lackedPermission.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }
        if (!(checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED)) {
            lackedPermission.add(Manifest.permission.ACCESS_WIFI_STATE);
        }

        // 请求权限方法
        if (lackedPermission.size() != 0) {

            String[] requestPermissions = new String[lackedPermission.size()];
            lackedPermission.toArray(requestPermissions);
            // Request code 1024 is what onRequestPermissionsResult checks to recognise the answer
            // to this request.
            requestPermissions(requestPermissions, 1024);

        }
    }

    /**
     * Returns true only if no entry is denied; an empty array, as an interrupted request may
     * deliver, counts as all granted.
     */
    private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any other request code, or any denied permission, shows a message, opens this app's
        // settings page and finishes the splash activity.
        if (requestCode != 1024 || !hasAllPermissionsGranted(grantResults)) {
            // 如果用户没有授权，那么应该说明意图，引导用户去设置里面授权。
            Toast.makeText(this, "应用缺少必要的权限！请点击\"权限\"，打开所需要的权限。",Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
            finish();
        }
    }
}
