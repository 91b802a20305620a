/*
 * Forwards the game activity's callbacks to the shared managers and drives its own Lifecycle, so
 * observers registered through getLifecycle get the matching events. onCreate sets up Utils,
 * CoreManager, PayManager, WeChatApi and ADManager with the activity before dispatching ON_CREATE.
 * Resume, pause and destroy also go to PayManager, and the back key asks PayManager to open the
 * exit flow. Events are dispatched in whatever order the activity calls these methods, without
 * checks. New intents, activity results and focus changes are only logged.
 */
package com.brilavan.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Lifecycling;

import com.brilavan.core.kinetic.api.CoreManager;
import com.brilavan.core.kinetic.common.param.Utils;
import com.brilavan.pay.manager.PayManager;
import com.ralbeFen.WeChat.WeChatApi;
import com.norneVio.ADManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Owns the game activity's Lifecycle and fans the activity's calls out to the project's parts.
 */
public class LifecycleManager {
    private static final String TAG = "LifecycleManager";

    private final LifecycleOwner mOwner;
    /**
     * State starts at INITIALIZED and changes only through handle, which only the forwarding
     * methods below call.
     */
    private final GameLifecycle mLifecycle = new GameLifecycle();
    private Activity mActivity;

    public LifecycleManager(LifecycleOwner owner) {
        mOwner = owner;
    }

    public Lifecycle getLifecycle() {
        return mLifecycle;
    }

    public void onCreate(Bundle savedInstanceState, Activity activity) {
        Log.i(TAG, "onCreate " + activity.getClass().getName());
        mActivity = activity;
        // Utils and CoreManager are set up first, so they are ready before the pay, WeChat and ad
        // initialisers run. ADManager.init may open a splash ad immediately.
        Utils.init(activity);
        CoreManager.getInstance().init(activity);
        PayManager.getInstance().init(activity);
        WeChatApi.getInstance().init(activity);
        ADManager.getInstance().init(activity);
        mLifecycle.handle(Lifecycle.Event.ON_CREATE);
    }

    public void onStart() {
        Log.i(TAG, "onStart");
        mLifecycle.handle(Lifecycle.Event.ON_START);
    }

    public void onResume(Activity activity) {
        Log.i(TAG, "onResume " + activity.getClass().getName());
        // Replaces the stored activity, so onDestroy passes PayManager whichever activity resumed
        // last.
        mActivity = activity;
        PayManager.getInstance().onResume(activity);
        mLifecycle.handle(Lifecycle.Event.ON_RESUME);
    }

    public void onPause(Activity activity) {
        Log.i(TAG, "onPause");
        PayManager.getInstance().onPause(activity);
        mLifecycle.handle(Lifecycle.Event.ON_PAUSE);
    }

    public void onStop() {
        Log.i(TAG, "onStop");
        mLifecycle.handle(Lifecycle.Event.ON_STOP);
    }

    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        // Pay agents receive destroy before the ON_DESTROY observers run.
        PayManager.getInstance().onDestroy(mActivity);
        mLifecycle.handle(Lifecycle.Event.ON_DESTROY);
    }

    public void onNewIntent(Activity activity, Intent intent) {
        Log.i(TAG, "onNewIntent " + intent);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "onWindowFocusChanged " + hasFocus);
    }

    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");
        PayManager.getInstance().openExitGame();
    }

    /** A small Lifecycle of its own: LifecycleRegistry ships only in an AAR. */
    private class GameLifecycle extends Lifecycle {
        private final Map<LifecycleObserver, LifecycleEventObserver> mObservers = new LinkedHashMap<>();
        private State mState = State.INITIALIZED;

        @Override
        public void addObserver(@NonNull LifecycleObserver observer) {
            // Wraps each observer once through Lifecycling. Adding the same observer again
            // replaces its wrapper but keeps its place in insertion order. An observer added late
            // gets no catch-up events for states already reached.
            mObservers.put(observer, Lifecycling.lifecycleEventObserver(observer));
        }

        @Override
        public void removeObserver(@NonNull LifecycleObserver observer) {
            mObservers.remove(observer);
        }

        @NonNull
        @Override
        public State getCurrentState() {
            return mState;
        }

        void handle(Event event) {
            // The state is set before any observer runs, so getCurrentState inside a callback
            // already reports the new state; for example, ON_PAUSE gives STARTED and ON_DESTROY
            // gives DESTROYED.
            mState = event.getTargetState();
            // Iterates over a copy, so an observer that adds or removes observers during its
            // callback causes no ConcurrentModificationException. Such changes apply from the next
            // event.
            for (LifecycleEventObserver observer : new ArrayList<>(mObservers.values())) {
                observer.onStateChanged(mOwner, event);
            }
        }
    }
}
