/*
 * Runs one Alipay payment on an AsyncTask. It shows a progress dialog and builds a query string of
 * device and order fields, which it Base64-encodes and then URL-encodes. It fetches a signed order
 * string over HTTP and hands that string to the SDK's payV2. Back on the UI thread, it maps the
 * returned resultStatus to the callback's success or failure. init always reports success.
 */
package com.lanreLio.PayAgents.AliPay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.google.dmservice.Base64;
import com.brilavan.core.kinetic.common.param.Utils;
import com.libVigame.base.HttpUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

public class AliPayModuleApp extends AliPayModuleBase {

	private static final String TAG = "AliPayApp";
	
	@Override
	public boolean init() {
		return true;
	}
	
	@Override
	public void pay(final Activity activity, final int payId, final int payPrice, final String paySubject, final String payBody, final String userdata, final AliPayCallback callback) {
		
		AsyncTask<Void, Void, Map<String, String>> askPayTask = new AsyncTask<Void, Void, Map<String, String>>() {
			ProgressDialog dialog = null;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				// The dialog text follows the device language: Chinese for "zh", English for any
				// other language.
				if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
					dialog = ProgressDialog.show(activity, "提示", "正在支付...");
				} else {
					dialog = ProgressDialog.show(activity, "Tips", "Waiting for Pay...");
				}
			}

			@Override
			protected void onPostExecute(Map<String, String> result) {
				if(dialog != null) {
					dialog.dismiss();
				}
				
				// A null result means the encoding failed or the signing request returned nothing,
				// so the SDK was never called.
				if (result == null) {
					callback.onPayFail("支付失败，获取支付信息错误，请稍后再试！");
					return;
				}

				String memo = null;
				String resultStatus = null;
				String aliResult = null;
				// Takes the three known keys from the SDK result map. Any other keys are ignored,
				// and keys that are missing leave their variable null.
				for (String key : result.keySet()) {
					if (TextUtils.equals(key, "resultStatus")) {
						resultStatus = result.get(key);
					} else if (TextUtils.equals(key, "result")) {
						aliResult = result.get(key);
					} else if (TextUtils.equals(key, "memo")) {
						memo = result.get(key);
					} 
				}

				// Only status "9000" counts as success. Any other status, including null, goes to
				// onPayFail, so this module never calls onPayCancel.
				if ("9000".equals(resultStatus)) {
					callback.onPaySuccess("支付成功");
				} else {
					callback.onPayFail("支付失败");
				}
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
			}

			@Override
			protected Map<String, String> doInBackground(Void... arg0) {

				// The fields are joined as they are, so userdata, subject and body enter the
				// string unescaped before the whole string is Base64-encoded.
				String aliData = "package=" + Utils.get_package_name();
				aliData += "&appid=" + Utils.get_appid();
				aliData += "&pid=" + Utils.get_prjid();
				aliData += "&lsn=" + Utils.get_lsn();
				aliData += "&imei=" + Utils.get_imei();
				aliData += "&imsi=" + Utils.get_imsi();
				aliData += "&chlid=" + Utils.get_mmid();
				aliData += "&userdata=" + userdata;
				aliData += "&payType=ali";
				aliData += "&payGoodsId=" + payId;
				aliData += "&payPrice=" + payPrice;
				aliData += "&paySubject=" + paySubject;
				aliData += "&payBody=" + payBody;

				aliData = Base64.encode(aliData.getBytes());

				try {
					// Base64 output can contain '+', '/' and '='. These are percent-encoded so the
					// value survives as a single query parameter.
					aliData = URLEncoder.encode(aliData, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return null;
				}

				String url = "http://sign.example:8998/alisign?value=" + aliData;

				
				String orderInfo = HttpUtil.httpGet(url);
				if (orderInfo == null || orderInfo.length() == 0) {
					return null;
				}
				
				// payV2 runs on this background thread and blocks until the payment flow returns
				// its result map.
				PayTask payTask = new PayTask(activity);
				// 调用支付接口，获取支付结果
				Map<String, String> orderResult = payTask.payV2(orderInfo, false);
				Log.i(TAG, orderResult.toString());
				return orderResult;
			}
		};
		askPayTask.execute();
	}
}
