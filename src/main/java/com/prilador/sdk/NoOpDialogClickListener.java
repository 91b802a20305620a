/*
 * Dialog button handler that ignores the click. It holds the web chrome client passed at
 * construction.
 */
package com.prilador.sdk;

import android.content.DialogInterface;

class NoOpDialogClickListener implements DialogInterface.OnClickListener {
    @SuppressWarnings("unused")
    private final VideoAdActivity.LPGWebChromeClient client;

    NoOpDialogClickListener(VideoAdActivity.LPGWebChromeClient client) {
        this.client = client;
    }


    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
