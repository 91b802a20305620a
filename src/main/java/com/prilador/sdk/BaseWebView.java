/*
 * A plain WebView subclass that adds only a constructor taking a context.
 */
package com.prilador.sdk;

import android.content.Context;
import android.webkit.WebView;

public class BaseWebView extends WebView {

    public BaseWebView(Context context) {
        super(context);
    }
}
