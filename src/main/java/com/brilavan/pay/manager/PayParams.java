package com.brilavan.pay.manager;

/**
 * One pay request (pay id, price in fen, the game's user data) and its result: 0 success, 1 fail,
 * 2 cancel, -2 not inited, -3 no fee item; the reason, and the fee item's code and desc for reporting.
 */
public class PayParams {
    private final int payId;
    private final int payPrice;
    private final String userdata;
    private int payResult;
    private String reason;
    private String payCode;
    private String payDesc;
    PayManager.PayCallback callback;

    public PayParams(int payId, int payPrice, String userdata) {
        this.payId = payId;
        this.payPrice = payPrice;
        this.userdata = userdata;
    }

    public int getPayId() {
        return payId;
    }

    public int getPayPrice() {
        return payPrice;
    }

    public String getUserdata() {
        return userdata;
    }

    public int getPayResult() {
        return payResult;
    }

    public void setPayResult(int payResult) {
        this.payResult = payResult;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getPayCode() {
        return payCode;
    }

    public void setPayCode(String payCode) {
        this.payCode = payCode;
    }

    public String getPayDesc() {
        return payDesc;
    }

    public void setPayDesc(String payDesc) {
        this.payDesc = payDesc;
    }
}
