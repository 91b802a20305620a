/*
 * Adapts the Alipay loader to BasePayAgent under pay type 10, reading its fee table from
 * feedata_ali.xml. init loads the fee info and the loader once. pay looks up the fee item for the
 * requested id and price, fills in the code and description, and reports every outcome through
 * onPayFinish as a numeric result.
 */
package com.lanreLio.PayAgents;

import android.app.Activity;

import com.brilavan.core.kinetic.common.param.Utils;
import com.brilavan.pay.manager.FeeInfo;
import com.brilavan.pay.manager.PayParams;
import com.lanreLio.BasePayAgent;
import com.lanreLio.PayAgents.AliPay.AliPayCallback;
import com.lanreLio.PayAgents.AliPay.AliPayLoader;

public class AliPayAgent extends BasePayAgent
{
	private static final String TAG = "AliPayAgent";
	
	public static final int PAYTYPE = 10;
	public static final int PAYATTR = 2;
	public static final String PAYFILE = "feedata_ali.xml";
	
	@Override
	public String getFeeInfoFileName()
	{
		return PAYFILE;
	}

	@Override
	public int getPayType()
	{
		return PAYTYPE;
	}
	
	@Override
	public int getPayAttribute()
	{
		return PAYATTR;
	}
	
	@Override
	public boolean init( final Activity activity )
	{
		if( isInited() ) {
			return true;
		}
		
		// initFeeInfo runs first, and the loader is tried only if it succeeds. Both must succeed
		// for the agent to count as initialized.
		if (initFeeInfo(activity) && AliPayLoader.init(activity)) {
			onInitFinish();
			return true;
		}
		return false;
	}
	
	@Override
	public void pay( final Activity activity, final PayParams payParams )
	{
		// When the agent is not yet initialized, pay starts init and at once finishes this payment
		// with -2. The caller has to pay again once init has succeeded.
		if (!isInited()) {
			init(activity);
			payParams.setPayResult(-2);
			onPayFinish(payParams);
			return;
		}
		
		int payId = payParams.getPayId();
		int payPrice = payParams.getPayPrice();

		// The fee item must match both id and price. If there is no match, the payment finishes
		// with -3 and Alipay is never contacted.
		FeeInfo.FeeItem feeItem = mFeeInfo.getFeeItem(payId, payPrice);
		if (feeItem != null)
		{
			String payCode = feeItem.getCode();
			// The app name and the fee description, e.g. "MyGame-100 coins", serve as both subject
			// and body of the order.
			String orderDesc = Utils.getAppName() + "-" + feeItem.getDesc();

			payParams.setPayCode(payCode);
			payParams.setPayDesc(orderDesc);

			AliPayLoader.pay(activity, payId, payPrice,
					orderDesc, orderDesc, payParams.getUserdata(), new AliPayCallback() {
				// Results map to 0 for success, 1 for failure and 2 for cancel, each carrying the
				// module's reason text.
				@Override
				public void onPaySuccess(String reason) {
					payParams.setReason(reason);
					payParams.setPayResult(0);
					onPayFinish(payParams);
				}

				@Override
				public void onPayFail(String reason) {
					payParams.setReason(reason);
					payParams.setPayResult(1);
					onPayFinish(payParams);
				}

				@Override
				public void onPayCancel(String reason) {
					payParams.setReason(reason);
					payParams.setPayResult(2);
					onPayFinish(payParams);
				}
			});
		} else {
			payParams.setPayResult(-3);
			onPayFinish(payParams);
		}
	}
	
}
