/*
 * Stand-in for the WeChat open SDK (the WeChat app, its sign-in and share, cannot be had here).
 */
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

public class WXTextObject implements WXMediaMessage.IMediaObject {
    public String text;

    public WXTextObject(String text) {
        this.text = text;
    }

    @Override
    public int type() {
        return 1;
    }

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("wx_text", text);
    }
}
