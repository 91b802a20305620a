package com.lanreLio;

import android.app.Activity;
import android.content.Context;

/**
 * The lanreLio pay agents' base: the pay framework's BasePayAgent, initialised with the game activity.
 */
public abstract class BasePayAgent extends com.brilavan.pay.manager.BasePayAgent {

    public abstract boolean init(Activity activity);

    @Override
    public boolean init(Context context) {
        return init((Activity) context);
    }
}
