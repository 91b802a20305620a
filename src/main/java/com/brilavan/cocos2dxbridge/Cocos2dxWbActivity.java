/*
 * Hosts a Cocos2d-x game screen and passes each Android lifecycle callback, activity result, new
 * intent, back press and focus change to a LifecycleManager. This activity also reports that
 * manager's Lifecycle as its own. In onCreate the GameManager singleton gets this activity as
 * context and is added as an observer of that Lifecycle, and the activity stays registered with
 * EventBus until onDestroy. GameManager also gates key input, which is switched off on pause and
 * restored on resume. The wbGameAPI methods forward game calls straight to the GameManager
 * singleton.
 */
package com.brilavan.cocos2dxbridge;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.qq.e.base.IStart;
import com.brilavan.game.AdLiveData;
import com.brilavan.game.GameEvent;
import com.brilavan.game.GameManager;
import com.brilavan.game.LifecycleManager;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Cocos2dxWbActivity extends Cocos2dxActivity implements LifecycleOwner, IStart {

    /**
     * Created with this activity during construction, before onCreate, so getLifecycle already
     * works when initViewModel registers GameManager on it.
     */
    public LifecycleManager gameLifecycle = new LifecycleManager(this);

    /**
     * Assigned only in initViewModel, which onCreate calls. The key handlers, onPause and onResume
     * dereference it, so they rely on onCreate having run.
     */
    public GameManager gameManager;

    public void AdClickedCall(final String ad_key) {
    }

    public void AdResultCall(final boolean success, final AdLiveData data) {
    }

    public void requestIntegralDataCallCreator(final String userId, final String integralData) {
    }

    public void loginResultCallCreator(final boolean success) {
    }

    public void getUserInfoResultCallCreator(final boolean success, final String arg) {
    }

    public void requestInviteInfoCallCreator(final int code, final String arg, final String msg) {
    }
    public void requestCashInfoCallCreator(final int code, final int cashAmount, final String msg) {
    }
    public void requestNetCashInfoCallCreator(final int code, final String cashAmount, final String msg) {
    }
    public void requestHbGroupInfoCallCreator(final int code, final String  id, final String msg) {
    }
    public void requestGameParamCallCreator(final String index, final int  value) {
    }

    @Override
    @NonNull
    public Lifecycle getLifecycle() {
        return gameLifecycle.getLifecycle();
    }

    /**
     * Gives the GameManager singleton this activity as context and adds it as an observer of the
     * Lifecycle that gameLifecycle supplies.
     */
    public void initViewModel() {
        gameManager = GameManager.getInstance();
        gameManager.initContext(this);
        getLifecycle().addObserver(gameManager);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        gameLifecycle.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back presses go only to gameLifecycle. super.onBackPressed is not called, so the default
        // finish-on-back does not happen here.
        gameLifecycle.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventBus registration comes before initViewModel and gameLifecycle.onCreate, and
        // onDestroy unregisters, so the two calls stay matched.
        EventBus.getDefault().register(this);
        initViewModel();
        gameLifecycle.onCreate(savedInstanceState, this);
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // 不使用透明背景
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        return glSurfaceView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        gameLifecycle.onDestroy();
        if (!isTaskRoot()) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While GameManager has keys disabled, returning false reports the key as unhandled and
        // skips Cocos2dxActivity's own handling. onKeyUp follows the same rule.
        if (!gameManager.getKeyEnable()) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!gameManager.getKeyEnable()) {
            return false;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        gameLifecycle.onNewIntent(this, intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keys are switched off on pause, with a delay argument of 0.
        gameManager.setKeyEnable(false, 0);
        gameLifecycle.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On resume, key input goes back to whatever isKey() reports, with 600 as the delay
        // argument instead of the 0 used in onPause.
        gameManager.setKeyEnable(gameManager.isKey(), 600);
        gameLifecycle.onResume(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        gameLifecycle.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        gameLifecycle.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        gameLifecycle.onWindowFocusChanged(hasFocus);
    }

    /**
     * EventBus delivers GameEvent and AdLiveData posts to these subscribers on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void event(GameEvent event) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void adevent(AdLiveData event) {

    }


    /************************ wbGameAPI ***************************/

    public void reportIntegral(String id){
        // The wbGameAPI methods call GameManager.getInstance() each time instead of reading the
        // gameManager field.
        GameManager.getInstance().reportIntegral(id);
    }

    public void getIntegralData(){
        GameManager.getInstance().getIntegralData();
    }

    public int getMusicVolume(){
        return GameManager.getInstance().getMusicVolume();
    }

    public boolean redeemEnable(){
        return GameManager.getInstance().redeemEnable();
    }

    public void openIntegralActivity(){
        GameManager.getInstance().openIntegralActivity();
    }

    public String getWifiSSID(){
        return GameManager.getInstance().getWifiSSID();
    }

}
