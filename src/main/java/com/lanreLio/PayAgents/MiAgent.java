/*
 * Connects the shared pay-agent flow to the Xiaomi game center SDK. init loads the fee data and
 * starts MiCommplatform with its AppId and AppKey. pay checks that state, logs the user in, turns
 * the pay id and price into a product code and launches a unified payment. The SDK result code
 * becomes a PayParams result (0 success, 1 failure, 2 cancel, -2 not initialized, -3 no product),
 * which is reported through onPayFinish.
 */
package com.lanreLio.PayAgents;

import android.app.Activity;
import android.util.Log;

import com.brilavan.core.kinetic.common.param.Utils;
import com.brilavan.pay.manager.FeeInfo;
import com.brilavan.pay.manager.PayParams;
import com.lanreLio.BasePayAgent;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class MiAgent extends BasePayAgent {
    public static final int CHANNEL_ID = 106;
    public static final int SDK_TYPE = 3;
    public static final String FEE_DATA_FILE = "feedata_mi.xml";
    private static final String TAG = "MiAgent";

    /**
     * login in this class only calls onSuccess or onFailure, so onCancel is never triggered from
     * here.
     */
    public interface LoginCallback {
        void onSuccess(String message);

        void onFailure(String message);

        void onCancel(String message);
    }

    @Override
    public boolean init(Activity activity) {
        // An agent that is already initialized skips SDK setup and still reports success.
        if (isInited())
            return true;

        // mFeeInfo must be loaded before the AppId and AppKey lookups below; if loading fails,
        // init returns false without touching the SDK.
        if (!initFeeInfo(activity))
            return false;

        String appId = mFeeInfo.getParam("AppId");
        String appKey = mFeeInfo.getParam("AppKey");

        MiAppInfo appInfo = new MiAppInfo();
        appInfo.setAppId(appId);
        appInfo.setAppKey(appKey);
        MiCommplatform.setNeedCheckPayment(false);
        MiCommplatform.Init(activity, appInfo);
        onInitFinish();

        return true;
    }

    @Override
    public void pay(final Activity activity, final PayParams params) {
        // Without init there is no fee data or SDK, so the request ends at once with result -2.
        if (!isInited()) {
            params.setPayResult(-2);
            onPayFinish(params);
            return;
        }

        // Every payment starts with a login, and only onSuccess continues to the pay flow. The
        // empty failure and cancel bodies end the request here without an onPayFinish call.
        login(activity, new LoginCallback() {
            @Override
            public void onSuccess(String message) {
                startPayFlow(activity, params, true);
            }

            @Override
            public void onFailure(String message) {
            }

            @Override
            public void onCancel(String message) {
            }
        });
    }

    private void startPayFlow(final Activity activity, final PayParams params, final boolean isLoginRetry) {
        // The fee item is matched on both pay id and price; a missing item, or one whose code is
        // null, falls through to result -3.
        FeeInfo.FeeItem feeItem = mFeeInfo.getFeeItem(params.getPayId(), params.getPayPrice());
        if (feeItem != null) {
            String productId = feeItem.getCode();
            String payDesc = feeItem.getDesc();

            params.setPayCode(productId);
            params.setPayDesc(payDesc);

            if (productId != null) {
                final MiBuyInfo buyInfo = new MiBuyInfo();
                buyInfo.setCpOrderId(createOrderId());
                buyInfo.setProductCode(productId);
                buyInfo.setCount(1);
                // Joins Utils.get_prjid() and Utils.get_imei() with an underscore.
                buyInfo.setCpUserInfo(Utils.get_prjid() + "_" + Utils.get_imei());
                // Passing true allows one login-and-retry if the SDK reports the user as not
                // logged in.
                launchUniPay(activity, params, buyInfo, true);
                return;
            }
        }

        params.setPayResult(-3);
        onPayFinish(params);
    }

    private void launchUniPay(final Activity activity, final PayParams params, final MiBuyInfo buyInfo, final boolean isLoginRetry) {
        MiCommplatform.getInstance().miUniPay(activity, buyInfo, new OnPayProcessListener() {
            @Override
            public void finishPayProcess(int code) {
                //process result uniformly
                Log.e(TAG, "code = " + code);
                switch (code) {
                    // 未登录：登录后重试一次
                    case -102:
                        if (isLoginRetry == true) {
                            login(activity, new LoginCallback() {
                                @Override
                                public void onSuccess(String message) {
                                    launchUniPay(activity, params, buyInfo, false);
                                }

                                // A failed login at this point ends the payment as a failure,
                                // result 1.
                                @Override
                                public void onFailure(String message) {
                                    params.setReason("支付失败，需要登录小米账号");
                                    params.setPayResult(1);
                                    onPayFinish(params);
                                }

                                @Override
                                public void onCancel(String message) {
                                    params.setReason("支付失败，需要登录小米账号");
                                    params.setPayResult(1);
                                    onPayFinish(params);
                                }
                            });
                        }
                        break;
                    // Codes -18004 and -12 are both reported as a user cancel, result 2.
                    case -18004:
                    case -12:
                        params.setReason("支付取消");
                        params.setPayResult(2);
                        onPayFinish(params);
                        break;
                    case 0:
                        params.setReason("支付成功");
                        params.setPayResult(0);
                        onPayFinish(params);
                        break;

                    // Every other SDK code, including unknown ones, becomes failure result 1.
                    default:
                        params.setReason("支付失败");
                        params.setPayResult(1);
                        onPayFinish(params);
                        break;
                }
            }
        });
    }

    /**
     * Builds a 21-character id: the current time as 17 digits, from year through milliseconds,
     * followed by 4 random digits.
     */
    private String createOrderId() {
        Date dt = new Date(System.currentTimeMillis());
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");//设定格式
        String orderId = "" + format.format(dt);
        // Masking with the long 0xFFFFFFFFL turns the signed int into a value from 0 to
        // 4294967295. %04d pads short values and substring keeps the first four digits, so 123
        // gives 0123 and 3000000000 gives 3000.
        String rand = String.format("%04d", new Random().nextInt() & 0xFFFFFFFFL);
        rand = rand.substring(0, 4);
        return orderId + rand;
    }

    /**
     * Maps SDK login code 0 to onSuccess and every other code to onFailure; a null callback is
     * simply skipped.
     */
    private void login(final Activity activity, final LoginCallback callback) {
        MiCommplatform.getInstance().miLogin(activity, new OnLoginProcessListener() {
            @Override
            public void finishLoginProcess(int code, MiAccountInfo userInfo) {
                switch (code) {
                    case 0:
                        if (callback != null)
                            callback.onSuccess("");
                        break;
                    default:
                        if (callback != null)
                            callback.onFailure("");
                }
            }
        });
    }

    /**
     * These three overrides return the constants declared at the top of the class.
     */
    @Override
    public int getPayType() {
        return CHANNEL_ID;
    }

    @Override
    public int getPayAttribute() {
        return SDK_TYPE;
    }

    @Override
    public String getFeeInfoFileName() {
        return FEE_DATA_FILE;
    }
}
