/*
 * Routes a WeChat entry activity's intents to the WeChat SDK, whose results go to
 * WeChatEventHandler. When a static IntentCallback is set, it receives them instead of the SDK.
 */
package com.ralbeFen.WeChat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChatActivityHandler {
    /**
     * Static, so a callback set anywhere applies to every handler instance.
     */
    public static IntentCallback callback = null;

    private IWXAPI api;

    public interface IntentCallback {
        public void onNewIntent(Intent intent);

        public void onContextReady(Context context);
    }

    /**
     * With no callback, activity must be an Activity, because its launch intent is read.
     */
    public void handleActivity(Context activity) {
        if (callback == null) {
            api = WXAPIFactory.createWXAPI(activity, WeChatApi.appId);
            api.handleIntent(((Activity) activity).getIntent(), new WeChatEventHandler());
        } else {
            callback.onContextReady(activity);
        }
    }

    /**
     * With no callback, handleActivity must have run first, since that is where api is created.
     */
    public void handleIntent(Intent intent) {
        if (callback == null) {
            api.handleIntent(intent, new WeChatEventHandler());
        } else {
            callback.onNewIntent(intent);
        }
    }
}
