package com.brilavan.game.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralbeFen.WeChat.WeChatActivityHandler;

/**
 * WeChat answers login and share into this activity: it hands WeChat's intent to WeChatApi's handler and finishes.
 */
public class WXEntryActivity extends Activity {
    private final WeChatActivityHandler handler = new WeChatActivityHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler.handleActivity(this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handler.handleIntent(intent);
        finish();
    }
}
