package com.lanreLio.PayAgents.AliPay;

import android.app.Activity;

/**
 * An Alipay back end, loaded by class name in AliPayLoader.
 */
public abstract class AliPayModuleBase {

	public abstract boolean init();

	public abstract void pay(Activity activity, int payId, int payPrice, String paySubject, String payBody, String userdata, AliPayCallback callback);
}
