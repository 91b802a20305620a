package com.lanreLio.PayAgents.AliPay;

/**
 * The result of an Alipay payment, with its reason.
 */
public interface AliPayCallback {

	void onPaySuccess(String reason);

	void onPayFail(String reason);

	void onPayCancel(String reason);
}
