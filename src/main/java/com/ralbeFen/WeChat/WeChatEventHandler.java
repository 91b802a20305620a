/*
 * Receives WeChat SDK callbacks and forwards responses to the WeChatApi singleton by type: 1 goes
 * to login handling and 2 to share handling. Other types and all incoming requests are ignored.
 */
package com.ralbeFen.WeChat;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WeChatEventHandler implements IWXAPIEventHandler {

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        switch (resp.getType()) {
            case 1:
                WeChatApi.getInstance().onLoginResp(resp);
                break;
            case 2:
                WeChatApi.getInstance().onShareResp(resp);
                break;
        }
    }

}
