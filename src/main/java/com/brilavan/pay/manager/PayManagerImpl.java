package com.brilavan.pay.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.brilavan.core.kinetic.api.CoreManager;

/**
 * What the pay agents ask of the pay framework: the manifest's meta-data and the default exit dialog.
 */
public class PayManagerImpl {
    private static final String TAG = "PayManagerImpl";

    private static PayManagerImpl sInstance;

    private Runnable mDefaultExitCallback;

    public static synchronized PayManagerImpl getInstance() {
        if (sInstance == null) {
            sInstance = new PayManagerImpl();
        }
        return sInstance;
    }

    /** The manifest's meta-data value for key, or null. */
    public String modifyMeta(String key) {
        Activity activity = CoreManager.getInstance().getActivity();
        try {
            ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Object value = info.metaData == null ? null : info.metaData.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** What confirming the default exit dialog does. */
    public void setDefaultExitCallback(Runnable callback) {
        mDefaultExitCallback = callback;
    }

    /** The default "quit game?" confirm dialog. */
    public void openDefaultExit() {
        new AlertDialog.Builder(CoreManager.getInstance().getActivity())
                .setTitle("提示")
                .setMessage("确定退出游戏吗？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onConfirmExitGame();
                        if (mDefaultExitCallback != null) {
                            mDefaultExitCallback.run();
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** The user confirmed leaving the game, just before it ends. */
    public void onConfirmExitGame() {
        Log.i(TAG, "确认退出游戏");
    }
}
