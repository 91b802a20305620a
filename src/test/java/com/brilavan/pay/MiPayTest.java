/*
 * Robolectric tests for the Xiaomi payment agent and the back-key exit flow of Cocos2dxWbActivity.
 * Before each test, PayManager's private singleton is cleared by reflection so the activity built
 * next works with a fresh manager. The MiAgent is then taken from the manager's private agent map
 * so tests can force its login flag. pay() issues a request and idles the main looper so the
 * callback lands in a field. The MiCommplatform exit answer is put back after each test.
 */
package com.brilavan.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Process;
import android.view.KeyEvent;

import com.brilavan.cocos2dxbridge.Cocos2dxWbActivity;
import com.brilavan.pay.manager.PayManager;
import com.brilavan.pay.manager.PayParams;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MiPayTest {
    private Cocos2dxWbActivity activity;
    private MiAgent agent;
    private PayParams result;

    @Before
    public void startGame() throws Exception {
        // Clearing sInstance drops any manager left by an earlier test.
        Field instance = PayManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        activity = Robolectric.buildActivity(Cocos2dxWbActivity.class).setup().get();
        Field agents = PayManager.class.getDeclaredField("mAgents");
        agents.setAccessible(true);
        // The agent is looked up under MiAgent.PAYTYPE; the cast fails if a different agent type
        // is registered there.
        agent = (MiAgent) ((Map<?, ?>) agents.get(PayManager.getInstance())).get(MiAgent.PAYTYPE);
    }

    @After
    public void resetExitAnswer() {
        // Restores -1, because a test below sets 10001 through this static setter and the value
        // would otherwise carry into the next test.
        MiCommplatform.setExitCode(-1);
    }

    private PayParams pay(int payId, int payPrice) {
        // Cleared first, so a missing callback shows up as null rather than the previous result.
        result = null;
        PayManager.getInstance().pay(activity, MiAgent.PAYTYPE, payId, payPrice, "user-1", p -> result = p);
        // Idling runs any callback posted to the main looper before the result is returned.
        ShadowLooper.idleMainLooper();
        return result;
    }

    @Test
    public void payWithXiaomiIsUnpaidAndUnknownItemsAreRefused() {
        // Before login, the payment fails with result 1 and no pay code is filled in.
        PayParams params = pay(1, 600);
        assertEquals(1, params.getPayResult());
        assertEquals("支付失败", params.getReason());
        assertNull(params.getPayCode());

        // With the login flag forced on, payId 1 at price 600 resolves to the code gold_60, while
        // the stub still reports failure.
        agent.isLoginSuccess = true;
        params = pay(1, 600);
        assertEquals(1, params.getPayResult());
        assertEquals("支付失败", params.getReason());
        assertEquals("gold_60", params.getPayCode());
        // -3 comes back both for the unknown payId 9 and for known payId 1 at price 100 instead of
        // 600.
        assertEquals(-3, pay(9, 600).getPayResult());
        assertEquals(-3, pay(1, 100).getPayResult());
    }

    @Test
    public void loginAtStartWhenTheChannelAsksFailsWithoutAccount() throws Exception {
        // The login started at launch finishes later, so the test polls for up to 10 s, sleeping
        // 100 ms and draining the main looper on each pass, until the Login Fail log appears.
        long end = System.currentTimeMillis() + 10000;
        while (!loginFailed() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(loginFailed());
        // With no account, the agent's login flag stays false.
        assertFalse(agent.isLoginSuccess);
    }

    private boolean loginFailed() {
        return ShadowLog.getLogsForTag(MiAgent.TAG).stream().anyMatch(l -> l.msg.equals("Login Fail"));
    }

    /** The back key as Android delivers it to the game activity, once its keys are enabled after resume. */
    private void pressBack() {
        // 600 ms matches the delay after resume before the activity accepts keys.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // Both halves of the press go through dispatchKeyEvent, so the activity's whole key path
        // runs, not only onKeyDown.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backKeyEndsTheGameOnConfirm() {
        // When not logged in, back opens the quit confirmation.
        pressBack();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定退出游戏吗？", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // ShadowProcess records the kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // The kill record is cleared so the next check sees only new kills.
        ShadowProcess.clearKilledProcesses();
        // Once logged in, back takes a different path: with the exit answer at -1 the process
        // survives.
        agent.isLoginSuccess = true;
        pressBack();
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // The same dialog object is still the latest, so no new confirmation was shown.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

        // With the stub answering 10001, the same back press kills the process.
        MiCommplatform.setExitCode(10001);
        pressBack();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
