/*
 * Holds one shared payment entry point. init checks the credentials and creates the instance,
 * which reports a live event and initializes HyDJ; getInstance returns it or throws if init never
 * ran. pay stores the caller's callback and pay type, reads the app's service token and starts a
 * VerifyID check. The pay-type methods each start a CreateUniOrderTask with a matching order
 * callback. Static helpers let the package's callback classes report errors, restart card payment
 * or signal completion.
 */
package com.xiaomi.gamecenter.sdk.pay;

import android.app.Activity;
import android.text.TextUtils;

import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.xiaomi.gamecenter.sdk.protocol.ServiceToken;
import com.xiaomi.gamecenter.sdk.protocol.VerifyType;
import com.xiaomi.gamecenter.sdk.utils.ReporterUtils;
import com.xiaomi.gamecenter.sdk.verifyid.VerifyID;
import com.xiaomi.hy.dj.HyDJ;
import com.xiaomi.hy.dj.purchase.OrderPurchase;
import com.xiaomi.hy.dj.purchase.SZFOrderPurchase;

public class IndependentPay
{
  /**
   * volatile so that an instance written by init is seen by threads that later call getInstance.
   */
  private static volatile IndependentPay instance = null;
  Activity activity;
  private String appId;
  private String appKey;
  /**
   * Replaced on every pay call; notifyError and dispatchFinish use whichever callback was stored
   * last.
   */
  PayCallback callback;
  String payType;
  String tokenValue;
  
  public IndependentPay(Activity activity, String appId, String appKey)
  {
    this.activity = activity;
    this.appId = appId;
    this.appKey = appKey;
    ReporterUtils.init(activity, appId);
    ReporterUtils.getInstance().reportLive();
    HyDJ.init(activity, appId, appKey);
  }
  
  public static void init(Activity activity, String appId, String appKey)
  {
    // Arguments are checked on every call, but only the first valid call creates the instance;
    // later calls keep the first activity and keys.
    if ((activity == null) || (TextUtils.isEmpty(appId)) || (TextUtils.isEmpty(appKey))) {
      throw new IllegalStateException("context、appid 、appkey must not be null");
    }
    if (instance == null) {
      instance = new IndependentPay(activity, appId, appKey);
    }
  }
  
  public final void pay(String payInfo, MiBuyInfo miBuyInfo, String payType, PayCallback callback)
  {
    this.callback = callback;
    this.payType = payType;
    ServiceToken token = ServiceToken.get(appId);
    // With no token for this app id, the caller gets code -1, and neither verification nor the
    // report below happens.
    if (token == null)
    {
      notifyError(-1, "ServiceToken is NULL");
      return;
    }
    tokenValue = token.getToken();
    if (token != null)
    {
      // The listener receives this instance plus the buy info and pay info, so it can continue the
      // purchase after the check.
      new VerifyID(activity, appId, "login", tokenValue, token.getUserId(), VerifyType.pay).verify(new VerifyResultListener(this, miBuyInfo, payInfo));
    }
    else if ("SZFPAY".equals(this.payType))
    {
      paySzf(miBuyInfo, payInfo);
    }
    else if ("PAYECO".equals(this.payType))
    {
      payPayeco(miBuyInfo);
    }
    else if ("WXWAP".equals(this.payType))
    {
      payWxWap(miBuyInfo);
    }
    else if ("ALIPAY".equals(this.payType))
    {
      payAlipay(miBuyInfo);
    }
    // Reported only once verification has started, since the missing-token path returns early.
    ReporterUtils.getInstance().report(3088);
  }
  
  final void payPayeco(MiBuyInfo miBuyInfo)
  {
    new CreateUniOrderTask(activity, appId, appKey, miBuyInfo, "PAYECO", new PayecoOrderCallback(this, miBuyInfo)).execute(new Integer[0]);
  }
  
  final void payWxWap(MiBuyInfo miBuyInfo)
  {
    new CreateUniOrderTask(activity, appId, appKey, miBuyInfo, "WXWAP", new WxWapOrderCallback(this)).execute(new Integer[0]);
  }
  
  final void payAlipay(MiBuyInfo miBuyInfo)
  {
    new CreateUniOrderTask(activity, appId, appKey, miBuyInfo, "ALIPAY", new AlipayOrderCallback(this)).execute(new Integer[0]);
  }
  
  private void paySzf(MiBuyInfo miBuyInfo, String payInfo)
  {
    // Card payment needs payInfo; null or empty input returns -1010 before any order task starts.
    if (TextUtils.isEmpty(payInfo))
    {
      notifyError(-1010, "参数错误");
      return;
    }
    new CreateUniOrderTask(activity, appId, appKey, miBuyInfo, "SZFPAY", new SzfOrderCallback(this, payInfo, miBuyInfo)).execute(new Integer[0]);
  }
  
  private void notifyError(int code, String message)
  {
    // If no pay call has stored a callback yet, the error is dropped.
    if (callback != null) {
      callback.onPayResult(code, message);
    }
  }
  
  public static IndependentPay getInstance()
  {
    if (instance == null) {
      throw new IllegalStateException("please LocalPay.init() in application before use this method");
    }
    return instance;
  }
  
  static OrderPurchase createOrderPurchase(String orderId, String displayName, String feeValue)
  {
    OrderPurchase purchase = new OrderPurchase();
    purchase.setMiOrderId(orderId);
    purchase.setDisplayName(displayName);
    purchase.setFeeValue(feeValue);
    return purchase;
  }
  
  static SZFOrderPurchase createSzfOrderPurchase(String orderId, String displayName, String feeValue, String cardNo, String cardPwd, String cardType, String cardMoney)
  {
    SZFOrderPurchase purchase = new SZFOrderPurchase();
    purchase.setMiOrderId(orderId);
    purchase.setDisplayName(displayName);
    purchase.setFeeValue(feeValue);
    purchase.setCardNo(cardNo);
    purchase.setCardPwd(cardPwd);
    purchase.setCardType(cardType);
    purchase.setCardMoney(cardMoney);
    return purchase;
  }
  
  /**
   * These helpers give other classes in the package a way to reach the private notifyError and
   * paySzf.
   */
  static void dispatchError(IndependentPay pay, int code, String message)
  {
    pay.notifyError(code, message);
  }
  
  static void dispatchSzfPay(IndependentPay pay, MiBuyInfo miBuyInfo, String payInfo)
  {
    pay.paySzf(miBuyInfo, payInfo);
  }
  
  static void dispatchFinish(IndependentPay pay)
  {
    if (pay.callback != null) {
      pay.callback.onPayFinish();
    }
  }
}
