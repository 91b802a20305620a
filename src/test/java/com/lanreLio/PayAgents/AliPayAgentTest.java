/*
 * Robolectric tests for the Alipay agent, whose signing request goes to StubServer. Each test
 * starts the stub, clears recorded requests and resets the PayManager singleton before building
 * the activity. startPay issues a request, and awaitResult polls up to 10 s for the callback,
 * draining the main looper every 20 ms. The tests check the progress dialog, the decoded order
 * sent for signing, the reason given when signing fails, and the refusal codes for unknown items
 * and for a manager the activity never set up.
 */
package com.lanreLio.PayAgents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;

import com.brilavan.cocos2dxbridge.Cocos2dxWbActivity;
import com.brilavan.host.PayRoutes;
import com.brilavan.host.StubServer;
import com.brilavan.pay.manager.PayManager;
import com.brilavan.pay.manager.PayParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AliPayAgentTest {
    private Cocos2dxWbActivity activity;
    private PayParams result;

    @Before
    public void startGame() throws Exception {
        StubServer.start();
        // Clearing makes the count of sign requests below cover only this test.
        StubServer.clearRequests();
        // The reset happens before the activity is built, so the activity sets up a fresh manager.
        resetPayManager();
        activity = Robolectric.buildActivity(Cocos2dxWbActivity.class).setup().get();
    }

    private static void resetPayManager() throws Exception {
        Field instance = PayManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private PayParams pay(int payId, int payPrice) throws InterruptedException {
        startPay(payId, payPrice);
        return awaitResult();
    }

    private void startPay(int payId, int payPrice) {
        result = null;
        // Returns at once; the result arrives later through the lambda, so callers must wait for
        // it.
        PayManager.getInstance().pay(activity, AliPayAgent.PAYTYPE, payId, payPrice, "user-1", p -> result = p);
    }

    private PayParams awaitResult() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Returns null if nothing arrives within 10 s, so the caller's next call on the result
        // fails.
        while (result == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return result;
    }

    @Test
    public void payWithAlipaySignsTheOrderAndIsUnpaid() throws Exception {
        startPay(1, 600);
        // Checked before waiting: while signing is in progress, a ProgressDialog is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
        awaitResult();
        // The dialog is dismissed by the time the result is delivered.
        assertFalse(dialog.isShowing());
        assertEquals(1, result.getPayResult());
        assertEquals("支付失败", result.getReason());
        assertEquals("ali_gold_60", result.getPayCode());

        // Exactly one request goes to host sign.example at path /alisign, with the order encoded
        // in its value query parameter.
        List<StubServer.Request> signs = StubServer.requests().stream()
                .filter(r -> r.host.equals("sign.example") && r.path.equals("/alisign")).collect(Collectors.toList());
        assertEquals(1, signs.size());
        // PayRoutes.decodeValue turns the encoded order back into fields so each one can be
        // checked.
        Map<String, String> order = PayRoutes.decodeValue(signs.get(0).query.get("value"));
        assertEquals("com.brilavan.game", order.get("package"));
        assertEquals("ali", order.get("payType"));
        assertEquals("1", order.get("payGoodsId"));
        assertEquals("600", order.get("payPrice"));
        assertEquals("user-1", order.get("userdata"));
        assertEquals("brilavan game-60 金币", order.get("paySubject"));
    }

    @Test
    public void noOrderStringFromTheSignServerFails() throws Exception {
        // A 500 with an empty body replaces the sign route, so the agent receives no order string.
        StubServer.route("sign.example", "/alisign", r -> new StubServer.Response(500, "text/plain", new byte[0]));
        try {
            PayParams params = pay(1, 600);
            assertEquals(1, params.getPayResult());
            assertEquals("支付失败，获取支付信息错误，请稍后再试！", params.getReason());
        } finally {
            // The default routes are reinstalled even if an assertion fails, because routes set
            // through the static StubServer outlast this test.
            PayRoutes.install();
        }
    }

    @Test
    public void unknownItemsAndRequestsBeforeInitAreRefused() throws Exception {
        // With a manager the activity set up, the unknown payId 9 gives -3.
        assertEquals(-3, pay(9, 600).getPayResult());

        // A fresh manager that the activity never set up returns -2 for a valid item but still -3
        // for an unknown one, so the item check runs before the -2 case.
        resetPayManager();
        assertEquals(-2, pay(1, 600).getPayResult());
        assertEquals(-3, pay(9, 600).getPayResult());
        // None of the three refused requests reached the stub server.
        assertTrue(StubServer.requests().isEmpty());
    }
}
