/*
 * Asks the user, in a dialog, whether to keep downloading on a mobile network. Cancel just closes
 * the activity. Confirm reads the ids from the intent's "ids" long-array extra. For each id it
 * starts DownloadService with action "b", and also starts gdService when DownloadService is not
 * found among running services. The activity finishes after either choice.
 */
package com.prilador.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.prilador.sdk.utils.SDKLog;
import com.prilador.sdk.utils.Utils;

import java.util.Arrays;

public class NetworkChangeActivity extends Activity {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before any content appears, so this call comes
        // before the dialog is built.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        try {
            // Because the dialog is not cancelable, Back or an outside tap cannot dismiss it. The
            // activity ends only through one of its two buttons.
            new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK).setMessage("您当前在移动网络环境下，是否继续下载?").setCancelable(false)
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!NetworkChangeActivity.this.isFinishing())
                                NetworkChangeActivity.this.finish();
                        }
                    }).setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        	Utils.showToast(NetworkChangeActivity.this, "继续下载中...请稍候!");
                            // The starting intent must carry an "ids" long array, and each id
                            // leads to one download request.
                            long[] ids = getIntent().getExtras().getLongArray("ids");
                            SDKLog.e(getClass().getName(), "ids-2:" + Arrays.toString(ids));
                            for (long id : ids) {
                                Intent downservice = new Intent(NetworkChangeActivity.this, DownloadService.class);
                                downservice.putExtra("action", "b");
                                downservice.putExtra("id", id);
                                downservice.putExtra("isdown", true);
                                startService(downservice);
                                // The check runs right after startService for the same id. If
                                // DownloadService is not yet listed, the same request goes to
                                // gdService. Any error is only logged, so the remaining ids still
                                // start.
                                try {
                                    // 服务列表中存在同名服务时返回true
                                    if (!Utils.isServiceExisted(NetworkChangeActivity.this, DownloadService.class.getName())) {
                                        downservice = new Intent(getApplicationContext(), gdService.class);
                                        downservice.putExtra("action", "b");
                                        downservice.putExtra("id", id);
                                        downservice.putExtra("isdown", true);
                                        startService(downservice);
                                    }
                                } catch (Throwable e) {
                                    Log.d(getClass().getName(), "start download err.", e);
                                }
                            }
                            // The isFinishing check keeps finish from being called on an activity
                            // that is already closing.
                            if (!NetworkChangeActivity.this.isFinishing())
                                NetworkChangeActivity.this.finish();
                        }
                    }).create().show();
        } catch (Throwable e) {
        }
    }
}
