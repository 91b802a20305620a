package com.brilavan.pay.manager;

import android.app.Activity;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The game's pay manager: creates the pay agents by class name, registers each under its pay type (106 Xiaomi, 10 Alipay),
 * inits them with the game activity, forwards the activity's pause, resume and destroy, takes a pay
 * request to the agent of its pay type and hands the result back to the caller. The back key's exit
 * request goes to the exit callback that an agent set, else to the default exit dialog.
 */
public class PayManager {
    private static final String TAG = "PayManager";
    private static final String[] AGENTS = {"com.brilavan.pay.MiAgent", "com.lanreLio.PayAgents.AliPayAgent"};

    private static PayManager sInstance;

    private final Map<Integer, BasePayAgent> mAgents = new LinkedHashMap<>();
    private Runnable mOpenExitGameCallback;

    /** The result of one pay request: PayParams with its result and reason. */
    public interface PayCallback {
        void onPayFinish(PayParams payParams);
    }

    public static synchronized PayManager getInstance() {
        if (sInstance == null) {
            sInstance = new PayManager();
        }
        return sInstance;
    }

    private PayManager() {
        for (String name : AGENTS) {
            try {
                Class<?> agentClass = PayManager.class.getClassLoader().loadClass(name);
                if (BasePayAgent.class.isAssignableFrom(agentClass)) {
                    BasePayAgent agent = (BasePayAgent) agentClass.getDeclaredConstructor().newInstance();
                    mAgents.put(agent.getPayType(), agent);
                }
            } catch (Exception e) {
                Log.e(TAG, "支付方式创建失败 " + name + " " + e);
            }
        }
    }

    public void init(Activity activity) {
        for (BasePayAgent agent : mAgents.values()) {
            Log.i(TAG, "支付方式 " + agent.getPayType() + " 初始化 " + agent.init(activity));
        }
    }

    public BasePayAgent getPayAgent(int payType) {
        return mAgents.get(payType);
    }

    public void pay(Activity activity, int payType, int payId, int payPrice, String userdata, PayCallback callback) {
        PayParams payParams = new PayParams(payId, payPrice, userdata);
        payParams.callback = callback;
        BasePayAgent agent = mAgents.get(payType);
        if (agent == null) {
            payParams.setReason("不支持的支付方式 " + payType);
            payParams.setPayResult(-2);
            onPayFinish(payParams);
            return;
        }
        agent.pay(activity, payParams);
    }

    void onPayFinish(PayParams payParams) {
        Log.i(TAG, "支付结果 id=" + payParams.getPayId() + " result=" + payParams.getPayResult() + " " + payParams.getReason());
        if (payParams.callback != null) {
            payParams.callback.onPayFinish(payParams);
        }
    }

    public void onPause(Activity activity) {
        for (BasePayAgent agent : mAgents.values()) {
            agent.onPause(activity);
        }
    }

    public void onResume(Activity activity) {
        for (BasePayAgent agent : mAgents.values()) {
            agent.onResume(activity);
        }
    }

    public void onDestroy(Activity activity) {
        for (BasePayAgent agent : mAgents.values()) {
            agent.onDestroy(activity);
        }
    }

    public void setOpenExitGameCallback(Runnable callback) {
        mOpenExitGameCallback = callback;
    }

    /** The game asks to exit (the back key). */
    public void openExitGame() {
        if (mOpenExitGameCallback != null) {
            mOpenExitGameCallback.run();
        } else {
            PayManagerImpl.getInstance().openDefaultExit();
        }
    }
}
