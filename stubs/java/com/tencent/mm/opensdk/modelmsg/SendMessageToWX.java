/*
 * Stand-in for the WeChat open SDK (the WeChat app, its sign-in and share, cannot be had here).
 * Share: a message for a scene (0 chat, 1 timeline, 2 favourites) and WeChat's answer.
 */
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public final class SendMessageToWX {

    public static class Req extends BaseReq {
        public WXMediaMessage message;
        public int scene;

        @Override
        public int getType() {
            return 2;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putInt("wx_scene", scene);
            message.toBundle(bundle);
        }
    }

    public static class Resp extends BaseResp {
        @Override
        public int getType() {
            return 2;
        }
    }
}
