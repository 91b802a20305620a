/*
 * Stand-in for the WeChat open SDK (the WeChat app, its sign-in and share, cannot be had here).
 * A request to WeChat; toBundle writes it into the extras of the intent it is handed over in.
 */
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {
    public String transaction;

    public abstract int getType();

    public void toBundle(Bundle bundle) {
        bundle.putInt("wx_type", getType());
        bundle.putString("wx_transaction", transaction);
    }
}
