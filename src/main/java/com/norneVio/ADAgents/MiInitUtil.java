/*
 * Makes sure Mimo SDK init is started once at a time and reports the result to each caller through
 * MiInitListener. Two static flags are shared by all callers: canInitSdk is cleared when init
 * starts and restored on failure, and successFlag is set on success.
 */
package com.norneVio.ADAgents;

import android.app.Activity;
import android.util.Log;

import com.norneVio.ADSourceParam;
import com.miui.zeus.mimo.sdk.MimoSdk;
import com.miui.zeus.mimo.sdk.api.IMimoSdkListener;

public class MiInitUtil {
	
	private static boolean canInitSdk=true;
	private static boolean successFlag=false;
	
	public static void initMiSdk(ADSourceParam adSourceParam,final Activity context,final MiInitListener listener)
	{
		try {
		String appId = adSourceParam.getAppId();
		Log.d("MiInitUtil", "appId=" + appId);
		// Only the first caller starts init; a failure sets canInitSdk back to true, so a later
		// call can start again.
		if(canInitSdk) {
			canInitSdk=false;
			MimoSdk.init(context, appId, "fake_app_key", "fake_app_token", new IMimoSdkListener() {
				@Override
				public void onSdkInitSuccess() {
					Log.d("MiInitUtil", "mimo init success");
					successFlag=true;
					listener.initSuccess();
				}

				// mimo初始化失败回调
				@Override
				public void onSdkInitFailed() {
					Log.d("MiInitUtil", "mimo init fail");
					canInitSdk=true;
					listener.initFail("mimo init fail");
				}

			});
		}
		else
		{
			// A caller arriving after success is answered at once. While init is still running,
			// the caller is sent "mimo initing" on the UI thread one second later.
			if(successFlag){
				listener.initSuccess();
			}
			else
			{
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(1000);
							context.runOnUiThread(new Runnable() {
								@Override
								public void run() {

									listener.initFail("mimo initing");
								}
							});
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		}
		}
		catch (Exception e)
		{
			Log.d("MiInitUtil", "init error="+e.getMessage());
			// Exceptions are passed to the listener as a failure message.
			listener.initFail("init error="+e.getMessage());
		}
	}
}
