/*
 * Runs a two-step sign-in. signIn stores the context and app key and sends the first request with
 * code 265. On a successful 265 response, onResult builds a second URL carrying the encrypted
 * installed state of the apps the server lists, and sends it with code 266. That second response
 * also returns through onResult but is ignored, since only 265 is handled. A per-aid date in
 * SettingsStore limits the second step to once a day.
 */
package com.prilador.sdk.api;

import android.content.Context;
import android.text.TextUtils;

import com.prilador.sdk.entity.SignInEntity;
import com.prilador.sdk.net.HttpUtil;
import com.prilador.sdk.net.TaskEntity;
import com.prilador.sdk.parser.SignInParser;
import com.prilador.sdk.utils.AppUtils;
import com.prilador.sdk.utils.BuildUrl;
import com.prilador.sdk.utils.SDKLog;
import com.prilador.sdk.utils.SettingsStore;
import com.prilador.sdk.utils.Utils;
import com.prilador.sdk.utils.rsa.RSACipherStrategy;

import java.net.URLEncoder;
import java.util.ArrayList;

public class UniplayAdAPI implements TaskEntity.TaskCallback {

	private static UniplayAdAPI INSTANCE = new UniplayAdAPI();

	public UniplayAdAPI() {
	}

	public static UniplayAdAPI getInstance() {
		return INSTANCE;
	}

	/**
	 * Must precede any onResult, which reads the context and app key stored here.
	 */
	public void signIn(Context context, String appKey, String slotId) {
		this.context = context;
		this.appKey = appKey;
		SDKLog.debug("mHandler", "signin");
		HttpUtil.sendRequest("http://api.sdkhost.example/sdk/signin.php?"
				+ BuildUrl.buildParams(context, appKey), 265,
				new SignInParser(), this);

	}

	private Context context;
	private String appKey;

	private final String sdkId = "1001";

	@Override
	public void onResult(Object result) {
		SDKLog.debug(getClass().getName(), "onResult-->SIGNIN_RULE:"
				+ result.toString());
		try {
			TaskEntity taskInfo = (TaskEntity) result;
			if (taskInfo.requestCode == 265) {
				SignInEntity signIn = (SignInEntity) taskInfo.result;
				if (signIn.code == 0 && signIn.getAid() != null
						&& !signIn.getAid().isEmpty() && signIn.getUrl() != null
						&& !signIn.getUrl().isEmpty()) {
					SettingsStore store = SettingsStore.getInstance(context);
					String aid = signIn.getAid();
					// Already done today for this aid, so nothing is sent.
					if (store.contains("SIGNIN_AID" + aid)
							&& store.getSignInDate(aid).equals(Utils.getToday())) {

					} else {
						// Only an aid equal to sdkId continues.
						if (!signIn.getAid().equals(sdkId)) {
							return;
						}
						//解析
						if (!TextUtils.isEmpty(signIn.getUrl())) {
							ArrayList<String> apps = signIn.getApps();
							String url = signIn.getUrl() + "?" + "&rid="
									+ signIn.getRid() + "&slf=" + signIn.getSlf();

							url = url + BuildUrl.buildParams(context, appKey);

							String val = "";
							// Builds id:Y or id:N per app, joined by semicolons; for apps [a, b]
							// with only a installed, val is a:Y;b:N. A null app list throws and is
							// swallowed below.
							for (int i = 0; i < apps.size(); i++) {
								if (i < apps.size() - 1) val += buildAppStatus(apps.get(i)) + ";";
								else val += buildAppStatus(apps.get(i));
							}
							RSACipherStrategy rsa = new RSACipherStrategy();
							rsa.setPublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAytPGbwp33vhhfpVngiFS\nT9Pi7Z3y6gKHo2hpvaE1W6qHUyXIla8JRZe+hPY96rsVZOc0e4uZCIDVDceifWYS\n1xhQ/KcRfouBMCwTnJCz5jMLfnRBZICpAemRdOpnK4eSQFxPHn9brMAPvFxgFMeT\nqAhi5HhRJuC5IectlJvqCldUeUsnQNW2dMJCr1yL/XxsEaQCQt5iRZ5AXbAydt3Q\nIG9nk4tOtLwh3ST61A2ABTRel1CsFZlxqXJP04absi6GuHpWpUCC18Sxb4acH57R\nDA7VmC0h2A93X1JXcDX3r71oiOjyotKoyVO/eeSM2Uhwvxy3DQcymPkrg2yMxIm4\nCQIDAQAB");
							// The encrypted text is URL-encoded before being added as the apps
							// parameter.
							String enVal = rsa.encrypt(val);
							url+="&apps="+ URLEncoder.encode(enVal, "utf-8");
							HttpUtil.sendRequest(url,
									266,
									new SignInParser(), this);
							// The date is stored right after sending, without waiting for the 266
							// response, so a failed request is not retried the same day.
							SettingsStore.getInstance(context).setSignInDate(signIn.getAid(),
									Utils.getToday());
						}

					}
				}

			}
		} catch (Exception e) {

		}

	}

	private String buildAppStatus(String appId) {
		if (AppUtils.isAppInstalled(context, appId))
			return appId + ":Y";
		else
			return appId + ":N";
	}

	@Override
	public void onError(Object error) {
		try {
			SDKLog.debug(getClass().getName(), "onError-->SIGNIN_RULE:"
					+ error.toString());

		} catch (Exception e) {

		}

	}

}
