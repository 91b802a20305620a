/*
 * Connects the Xiaomi game-center SDK to the BasePayAgent payment framework. init reads the app id
 * and secret from metadata, records user agreement, installs the exit hook and loads fee info; the
 * next onResume then starts a thread that may prompt for login. pay logs the user in when needed,
 * finds the FeeItem for the requested id and price and starts a code-based miUniPay. Every outcome
 * comes back through onPayFinish: 0 for success, 1 for failure, 2 for cancel, or a negative value
 * for setup errors. After an SDK login succeeds, a signed session check runs on a worker thread,
 * and only then does the caller's callback fire on the UI thread. The flags isLoginSuccess, isInit
 * and isQuitGameDialogShowing tie login, payment and exit handling together.
 */
package com.brilavan.pay;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.kinetic.api.CoreManager;
import com.brilavan.core.kinetic.common.param.Utils;
import com.brilavan.core.kinetic.jni.MmChnlManager;
import com.brilavan.pay.manager.BasePayAgent;
import com.brilavan.pay.manager.FeeInfo;
import com.brilavan.pay.manager.PayManager;
import com.brilavan.pay.manager.PayManagerImpl;
import com.brilavan.pay.manager.PayParams;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.OnRealNameVerifyProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONObject;

public class MiAgent extends BasePayAgent
{
    /**
     * getFeeInfoFileName, getPayType and getPayAttribute return PAYFILE, PAYTYPE and PAYATTR
     * unchanged.
     */
    public static final String PAYFILE = "feedata_mi.xml";//默认支付文件名称
    public static final String TAG = "pay-mi";//日志TAG
    public static final int PAYATTR = 3;//该支付方式的属性
    public static final int PAYTYPE = 106;//支付类型

    /// 小米appid
    public String appId = null;
    /// 小米appsecret
    public String appSecret = null;

    /**
     * After each SDK login success, login posts the signed appId, uid and session form to this
     * endpoint on a worker thread.
     */
    public static String verifySessionUrl = "https://mis.migc.xiaomi.com/api/biz/service/loginvalidate";


    /**
     * Separate from the base class's isInited(). init clears it and onResume sets it when starting
     * the delayed login thread, so later resumes do not start another one.
     */
    public boolean isInit;
    /**
     * Stops a second Xiaomi exit dialog from opening. It is set just before miAppExit and cleared
     * by the exit listener, by onResume and by onDestroy.
     */
    public boolean isQuitGameDialogShowing;
    /// 小米uuid
    public String miUid = null;
    /// 小米一个临时的令牌
    public String sessionId = null;

    // 是否登陆成功
    public boolean isLoginSuccess = false;

    /**
     * 小米登录回调接口
     */
    public interface MiLoginCallback {
        /**
         * 小米登陆成功的回调
         *
         * @param message 返回的信息
         */
        void onLoginSuccess(String message);

        /**
         * 小米登陆失败的回调
         *
         * @param code    失败的code
         * @param message 失败的返回信息
         */
        void onLoginFail(int code, String message);

        /**
         * 小米登陆取消的回调
         *
         * @param message 失败的返回信息
         */
        void onLoginCancel(String message);
    }

    /**
     * Yields 17 timestamp digits in yyyyMMddHHmmssSSS form followed by four digits taken from a
     * random number, 21 characters in all.
     */
    private String genOrderNum() {
        String timestamp = "";
        timestamp = timestamp
                + new SimpleDateFormat("yyyyMMddHHmmssSSS")
                .format(new Date(System.currentTimeMillis()));
        Random rand = new Random();
        long random4 = rand.nextInt();
        // Masking the sign-extended int to 32 bits gives 0 to 4294967295, so no minus sign
        // appears. %04d pads short values, so 7 becomes 0007, while substring(0, 4) cuts
        // 3000000000 to 3000.
        random4 &= 0xFFFFFFFFL;
        return timestamp + String.format("%04d", random4).substring(0, 4);
    }


    private boolean isNeedShowLoginDialog() {
        String b_login = MmChnlManager.getCLogin();
        boolean b_ret = false;
        // Only the exact string "1" from MmChnlManager.getCLogin() asks for a login prompt; null
        // or any other value gives false.
        if (b_login != null && b_login.equals("1")) {
            b_ret = true;
        }

        Log.i(TAG, "isNeedShowLoginDialog   b_ret = " + b_ret);
        return b_ret;
    }

    /**
     * Only logs when the activity is null or finishing. A login failure calls doLogin again for as
     * long as forceLoginOpen reports true; success and cancel are only logged.
     */
    private void doLogin(final Activity context) {
        //防止context为空或已经finish
        if (context != null && !context.isFinishing()) {
            //登录
            login(context, new MiLoginCallback() {
                @Override
                public void onLoginSuccess(String message) {
                    Log.i(TAG, "Login success");
                }

                @Override
                public void onLoginFail(int code, String message) {
                    Log.i(TAG, "Login Fail");
                    boolean forceLogin = forceLoginOpen();
                    if (forceLogin) {
                        doLogin(context);
                    }
                }

                @Override
                public void onLoginCancel(String message) {
                    Log.i(TAG, "Login Cancel");
                }
            });
        } else {
            LogUtil.d(TAG, "小米登录失败，activity不存在或已经finish");
        }
    }

    /// 是否开启强制登录
    private boolean forceLoginOpen() {
        // Forced login is on only when the native value for key "more" equals "1";
        // TextUtils.equals treats null as unequal.
        String value = MmChnlManager.nativeGetValue("more");
        LogUtil.i(TAG, "forceLoginOpen = " + value);
        return TextUtils.equals(value, "1");
    }


    /**
     * Wraps miLogin. Code 0 stores uid and session, sets isLoginSuccess and runs the server check
     * on a new thread; any other code goes straight to onLoginFail with that code. onLoginCancel
     * is not invoked from this method.
     */
    private void login(final Activity context, final MiLoginCallback miLoginCallback) {

        MiCommplatform.getInstance().miLogin(context, new OnLoginProcessListener() {
            @Override
            public void finishLoginProcess(int code, MiAccountInfo miAccountInfo) {
                Log.e(TAG, "login code = " + code);

                switch (code) {
                    case 0: {
                        miUid = miAccountInfo.getUid();
                        sessionId = miAccountInfo.getSessionId();
                        // 登陆成功
                        isLoginSuccess = true;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                int errorCode = -1;
                                int adult = -1;
                                try {
                                    Map<String, String> requestParm = new HashMap<String, String>();
                                    requestParm.put("appId", appId);
                                    requestParm.put("uid", miUid);
                                    requestParm.put("session", sessionId);
                                    // The same three-entry map feeds both the query text and the
                                    // signature computed with appSecret, and the signature is
                                    // appended last as the signature field.
                                    String sortedParms = MiUtil.getSortQueryString(requestParm);
                                    String signature = MiUtil.getSign(requestParm, appSecret);
                                    String postData = sortedParms + "&signature=" + signature;
                                    String response = post(verifySessionUrl, postData);

                                    // post returns an empty string on a non-200 status or an
                                    // error, which makes new JSONObject throw. The catch swallows
                                    // it and errorCode stays -1. adult is read only when errcode
                                    // is 200.
                                    JSONObject json = new JSONObject(response);
                                    errorCode = json.optInt("errcode", -1);
                                    if (200 == errorCode) {
                                        adult = json.optInt("adult", -1);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Runs after the try block whatever happened inside it, so the
                                // caller gets onLoginSuccess regardless of the server's answer.
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (miLoginCallback != null) {
                                            miLoginCallback.onLoginSuccess("");
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                    break;

                    default:
                        if (miLoginCallback != null) {
                            miLoginCallback.onLoginFail(code, "code:" + code);
                        }
                        break;
                }
            }
        });
    }

    /**
     * 调用小米Code支付
     *
     * @param context      activity
     * @param payParams    支付参数
     * @param miBuyInfo    miBuyInfo对象
     * @param isAutoLogin  是否自动登陆
     */
    private void payWithCode(final Activity context, final PayParams payParams, final MiBuyInfo miBuyInfo, final boolean isAutoLogin) {

        // Maps SDK codes to results: 0 is success (0), -18004 and -12 are cancel (2), -102 means a
        // Xiaomi login is required, and every other code is failure (1). Each result is reported
        // through onPayFinish.
        MiCommplatform.getInstance().miUniPay(context, miBuyInfo, new OnPayProcessListener() {

            @Override
            public void finishPayProcess(int code) {

                Log.e(TAG, "payWithCode code = " + code);

                switch (code) {
                    case 0:
                    {
                        payParams.setReason("支付成功");
                        payParams.setPayResult(0);
                        onPayFinish(payParams);
                    }
                    break;

                    case -18004:
                    case -12:
                        payParams.setReason("支付取消");
                        payParams.setPayResult(2);
                        onPayFinish(payParams);
                        break;

                    // With isAutoLogin true, a successful login re-enters payWithCode with false,
                    // so a second -102 ends as failure instead of looping. A login failure or
                    // cancel also ends as failure with the login-required reason.
                    case -102: {
                        if (isAutoLogin) {
                            login(context, new MiLoginCallback() {
                                @Override
                                public void onLoginSuccess(String message) {
                                    payWithCode(context, payParams, miBuyInfo, false);
                                }

                                @Override
                                public void onLoginFail(int code, String message) {
                                    payParams.setReason("支付失败，需要登录小米账号");
                                    payParams.setPayResult(1);
                                    onPayFinish(payParams);
                                }

                                @Override
                                public void onLoginCancel(String message) {
                                    payParams.setReason("支付失败，需要登录小米账号");
                                    payParams.setPayResult(1);
                                    onPayFinish(payParams);
                                }
                            });
                        } else {
                            payParams.setReason("支付失败，需要登录小米账号");
                            payParams.setPayResult(1);
                            onPayFinish(payParams);
                        }
                        break;
                    }

                    default:
                        payParams.setReason("支付失败");
                        payParams.setPayResult(1);
                        onPayFinish(payParams);
                        break;
                }
            }
        });
    }


    /**
     * 调用小米货币支付
     *
     * @param context           activity
     * @param payParams         支付参数
     * @param miBuyInfo         miBuyInfo对象
     */
    private void payWithMoney(final Activity context, final PayParams payParams, final MiBuyInfo miBuyInfo, boolean isAutoLogin) {

        // 金额单位换算为元
        miBuyInfo.setAmount(payParams.getPayPrice() / 100);

        // Fixed role details go to the SDK as extra buy info. Only roleId varies; it comes from
        // miUid, which stays null until a login with code 0 has run.
        Bundle mBundle = new Bundle();
        mBundle.putString("balance", "1000");// 设置游戏货币余额
        mBundle.putString("vip", "1");// 设置用户vip等级
        mBundle.putString("lv", "1");// 设置用户等级
        mBundle.putString("partyName", "\u2f08");// 设置用户所属门派
        mBundle.putString("roleName", "player");// 设置角色名称
        mBundle.putString("roleId", miUid);// 设置角色id
        mBundle.putString("serverName", "miPay");// 设置所属游戏区服
        miBuyInfo.setExtraInfo(mBundle);// 设置购买信息，参数类型为Bundle

        MiCommplatform.getInstance().miUniPay(context, miBuyInfo, new OnPayProcessListener() {

            @Override
            public void finishPayProcess(int code) {
                // Unlike payWithCode, -18006 is reported as failure with its own reason, -12 falls
                // into the generic failure branch, and no login retry is attempted.
                switch (code) {
                    case 0:
                    {
                        payParams.setReason("支付成功");
                        payParams.setPayResult(0);
                        onPayFinish(payParams);
                    }
                    break;

                    case -18006: {
                        // 正在支付
                        payParams.setReason("正在支付");
                        payParams.setPayResult(1);
                        onPayFinish(payParams);
                    }
                    break;

                    case -18004: {
                        payParams.setReason("支付取消");
                        payParams.setPayResult(2);
                        onPayFinish(payParams);
                    }
                    break;

                    default:
                        payParams.setReason("支付失败");
                        payParams.setPayResult(1);
                        onPayFinish(payParams);
                        break;
                }
            }
        });
    }

    /**
     * 小米信息校验
     *
     * @param request 请求地址
     * @param entity  请求数据
     * @return 结果
     */
    private String post(String request, String entity) {
        // Sends entity as a form-encoded POST with 10-second connect and read timeouts. The body
        // is returned with a newline after every line. A non-200 status or any exception gives an
        // empty string, so the result is never null.
        HttpURLConnection urlConn = null;
        String response = null;
        StringBuilder builder = new StringBuilder();
        String line = null;
        try {
            URL url = new URL(request);

            urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setRequestMethod("POST");
            urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConn.setRequestProperty("Accept-Charset", "UTF-8");
            urlConn.setRequestProperty("contentType", "UTF-8");
            urlConn.setUseCaches(false);

            urlConn.setDoOutput(true);
            urlConn.setDoInput(true);

            urlConn.setConnectTimeout(10 * 1000);
            urlConn.setReadTimeout(10 * 1000);
            urlConn.connect();

            // 发送POST请求参数
            DataOutputStream wr = new DataOutputStream(urlConn.getOutputStream());
            // writeBytes keeps only the low eight bits of each char, so entity has to be plain
            // ASCII text, such as the query string built in login.
            wr.writeBytes(entity);
            wr.flush();
            wr.close();

            int responseCode = urlConn.getResponseCode();
            if (responseCode == 200) {
                InputStreamReader isr = new InputStreamReader(urlConn.getInputStream(), "UTF-8");
                BufferedReader rd = new BufferedReader(isr);
                while ((line = rd.readLine()) != null) {
                    builder.append(line).append("\n");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (urlConn != null) {
                // The connection is released on every path, including after an exception.
                urlConn.disconnect();
            }
        }
        response = builder.toString();
        return response;
    }

    /**
     * 默认的退出提示框
     */
    public void defaultExit() {
        // Gives PayManagerImpl a callback that kills this process, then opens its default exit
        // prompt; PayManagerImpl decides whether the callback runs.
        PayManagerImpl.getInstance().setDefaultExitCallback(new Runnable() {
            @Override
            public void run() {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        PayManagerImpl.getInstance().openDefaultExit();
    }

    /**
     * Exit hook installed by init. While a Xiaomi exit dialog is showing it does nothing; a
     * logged-in user gets miAppExit, and anyone else gets the default prompt. Code 10001 notifies
     * PayManagerImpl and kills the process, -18006 falls back to the default prompt, and any other
     * code only clears the guard, so the game keeps running.
     */
    public Runnable openExitGameCallback = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "setOpenExitGameCallback：" + isQuitGameDialogShowing);
            if (isQuitGameDialogShowing) {
                return;
            }
            if (isLoginSuccess) {
                isQuitGameDialogShowing = true;
                MiCommplatform.getInstance().miAppExit(CoreManager.getInstance().getActivity(), new OnExitListner() {
                    @Override
                    public void onExit(int code) {
                        Log.i(TAG, "调用小米退出0,code=" + code + ",isLoginSuccess:" + isLoginSuccess);
                        isQuitGameDialogShowing = false;
                        if (code == 10001) {
                            Log.i(TAG, "调用小米退出1");
                            PayManagerImpl.getInstance().onConfirmExitGame();
                            // 在厂商SDK为退出的情况下，才调用游戏的退出
                            android.os.Process.killProcess(android.os.Process.myPid());
                        } else if (code == -18006) {
                            defaultExit();
                        }
                    }
                });
            } else {
                defaultExit();
            }
        }
    };

    @Override
    public boolean init(Context context) {
        // A repeat init after success returns true at once, so metadata is not reread and isInit
        // is not cleared again.
        if (isInited()) {
            return true;
        }
        this.appId = PayManagerImpl.getInstance().modifyMeta("wb_mi_appid");
        this.appSecret = PayManagerImpl.getInstance().modifyMeta("wb_mi_appsecret");

        // Every "wb_" substring is stripped from both values, so "wb_123" becomes "123"; null or
        // empty values pass through unchanged.
        if (appId != null && appId.length() > 0) {
            appId = appId.replace("wb_", "");
        }
        if (appSecret != null && appSecret.length() > 0) {
            appSecret = appSecret.replace("wb_", "");
        }

        /// 初始化
        MiCommplatform.getInstance().onUserAgreed(CoreManager.getInstance().getActivity());

        //增加退出接口
        PayManager.getInstance().setOpenExitGameCallback(openExitGameCallback);

        // Cleared before fee info loads, so even a failing init lets the next onResume start the
        // delayed login thread.
        isInit = false;
        // Without fee info, init returns false and skips onInitFinish, though the user agreement
        // and exit hook above are already set.
        if (!initFeeInfo(context)) {
            return false;
        }

        onInitFinish();
        return true;
    }

    @Override
    public void onDestroy(Activity context) {
        super.onDestroy(context);
        // Clearing the guard lets an exit request made after recreation open the Xiaomi dialog
        // again.
        isQuitGameDialogShowing = false;
    }

    @Override
    public void onPause(Activity activity) {
        super.onPause(activity);
    }

    @Override
    public void onResume(final Activity activity) {
        super.onResume(activity);
        // A resume clears the dialog guard so a later exit request is not blocked by a leftover
        // flag.
        if (isQuitGameDialogShowing) {
            isQuitGameDialogShowing = false;
        }
        if (!isInit) {
            isInit = true;

            // Sleeps 3 seconds before each of at most three checks of isNeedShowLoginDialog. The
            // first positive check calls doLogin once and ends the loop, and an interrupt ends it
            // too. Three negatives end it after about 9 seconds with no login. doLogin therefore
            // runs on this background thread.
            new Thread() {
                public void run() {
                    int count = 0;
                    while (count < 3) {
                        try {
                            Thread.sleep(3000);
                            // 延迟3秒
                            if (!isNeedShowLoginDialog()) {
                                count++;
                                continue;
                            }
                            doLogin(activity);
                        } catch (InterruptedException e) {
                        }
                        break;
                    }
                }
            }.start();
        }
    }

    @Override
    public void pay(final Activity activity, final PayParams payParams) {
        // Paying before init ends with result -2 and no reason text.
        if (!isInited()) {
            Log.e(TAG, "pay isInited:" + isInited());
            payParams.setPayResult(-2);
            onPayFinish(payParams);
            return;
        }
        // Without a successful login, the SDK login runs first and payment follows on success; a
        // login failure or cancel is reported as result 1.
        if (isLoginSuccess) {
            Log.e(TAG, "pay isLoginSuccess");
            pay(activity, payParams, true);
        } else if (!isLoginSuccess) {
            Log.e(TAG, "pay login");
            login(activity, new MiLoginCallback() {
                @Override
                public void onLoginSuccess(String message) {
                    pay(activity, payParams, true);
                }

                @Override
                public void onLoginFail(int code, String message) {
                    payParams.setReason("支付失败");
                    payParams.setPayResult(1);
                    onPayFinish(payParams);
                }

                @Override
                public void onLoginCancel(String message) {
                    payParams.setReason("支付失败");
                    payParams.setPayResult(1);
                    onPayFinish(payParams);
                }
            });
        }
    }

    /**
     * Looks up the FeeItem by pay id and price and copies its code and description onto payParams
     * for reporting. A missing item or a null code ends with result -3. payWithCode always gets
     * true here, which allows one login retry on -102.
     */
    private void pay(final Activity activity, final PayParams payParams, boolean isAutoLogin) {
        FeeInfo.FeeItem feeItem = mFeeInfo.getFeeItem(payParams.getPayId(), payParams.getPayPrice());
        if (feeItem != null) {
            Log.e(TAG, "fee id:" + feeItem.getID());
            String payCode = feeItem.getCode();
            String payDesc = feeItem.getDesc();
            payParams.setPayCode(payCode);//上报使用
            payParams.setPayDesc(payDesc);//上报使用
            if (payCode != null) {
                MiBuyInfo miBuyInfo = new MiBuyInfo();
                //一次交易ID，必须保证不能重复
                miBuyInfo.setCpOrderId(UUID.randomUUID().toString());
                miBuyInfo.setProductCode(payCode);
                miBuyInfo.setCount(1);

                Log.e(TAG, "PayCode:" + payCode);
                Log.e(TAG, "PayDesc:" + payDesc);
                Log.e(TAG, "ProductCode:" + payCode);
                // The get_prjid() and get_imei() values are joined with "_" as CpUserInfo.
                miBuyInfo.setCpUserInfo(Utils.get_prjid() + "_" + Utils.get_imei());
                Log.e(TAG, "CpUserInfo:" + Utils.get_prjid() + "_" + Utils.get_imei());
                payWithCode(activity, payParams, miBuyInfo, true);
                return;
            }
        }

        payParams.setPayResult(-3);
        onPayFinish(payParams);
    }

    public void showVerify(Activity activity, OnRealNameVerifyProcessListener listener) {
        // Reports success straight away without calling the SDK, so listener must not be null.
        listener.onSuccess();
    }

    @Override
    public int getPayType() {
        return PAYTYPE;
    }

    @Override
    public String getFeeInfoFileName() {
        return PAYFILE;
    }

    @Override
    public int getPayAttribute() {
        return PAYATTR;
    }
}
