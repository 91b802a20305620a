package com.norneVio.ADAgents.MiView;

import android.content.Context;
import android.app.Dialog;

/**
 * The dialog that holds a native interstitial ad and its close button; its look comes from the
 * theme handed in (the Mi_NativeExpressDialog style).
 */
public class NativeExpressDialog extends Dialog {

    public NativeExpressDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
