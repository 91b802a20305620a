/*
 * Stand-in for the WeChat open SDK (the WeChat app, its sign-in and share, cannot be had here).
 * WeChat is installed when the package manager knows com.tencent.mm. sendReq hands the request to
 * WeChat in an intent (its extras, the app id and the caller's package); WeChat answers only with an
 * intent to the caller's <package>.wxapi.WXEntryActivity, which handleIntent turns into a response.
 */
package com.tencent.mm.opensdk.openapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {
    private static final String TAG = "WXAPIFactory";
    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new WXApi(context, appId);
    }

    private static class WXApi implements IWXAPI {
        private final Context context;
        private String appId;

        WXApi(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            Log.i(TAG, "registerApp " + appId);
            this.appId = appId;
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        /**
         * Unlike the SDK, which calls req.checkArgs() and returns false for an invalid request,
         * this stub sends any request.
         */
        @Override
        public boolean sendReq(BaseReq req) {
            Bundle extras = new Bundle();
            req.toBundle(extras);
            extras.putString("wx_appid", appId);
            extras.putString("wx_caller", context.getPackageName());
            Intent intent = new Intent().setPackage(WECHAT_PACKAGE).putExtras(extras);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(intent);
                Log.i(TAG, "sendReq type " + req.getType() + " " + req.transaction);
                return true;
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "sendReq " + e);
                return false;
            }
        }

        /**
         * Only auth and share responses become results here; the SDK also passes WeChat's requests
         * to onReq and other responses, such as a mini program launch's, to onResp.
         */
        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            Bundle extras = intent == null ? null : intent.getExtras();
            if (extras == null || !extras.containsKey("wx_type")) {
                return false;
            }
            BaseResp resp;
            switch (extras.getInt("wx_type")) {
                case 1:
                    resp = new SendAuth.Resp();
                    break;
                case 2:
                    resp = new SendMessageToWX.Resp();
                    break;
                default:
                    return false;
            }
            resp.fromBundle(extras);
            handler.onResp(resp);
            return true;
        }
    }
}
