/*
 * Tests WeChatApi's configuration, login, user-info and share calls under Robolectric, with HTTP
 * traffic going to the local StubServer, which records each request. Each test plays the WeChat
 * app: it takes the intent the code starts toward com.tencent.mm and reads its extras. It then
 * answers with an SDK response bundled into an intent for the caller's wxapi.WXEntryActivity. Work
 * finished off the main thread is observed through waitFor, which polls a condition while idling
 * the main looper so posted callbacks run. The fetched configuration is observed through the
 * shared-preferences entry that cachedConfig reads.
 */
package com.ralbeFen.WeChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;

import com.brilavan.core.kinetic.common.param.Utils;
import com.brilavan.host.StubServer;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** WeChatApi's jobs; the test plays the WeChat app: it reads the request WeChat is handed and answers with an intent to the entry activity. */
@RunWith(RobolectricTestRunner.class)
public class WeChatApiTest {
    /**
     * Built fresh in setUp; it is both the context handed to Utils and WeChatApi and the activity
     * whose started intents requestToWeChat inspects.
     */
    private Activity activity;
    /**
     * A new singleton per test, because setUp clears the static instance before calling
     * getInstance.
     */
    private WeChatApi api;

    @Before
    public void setUp() throws Exception {
        // Starting the server points the JVM's HTTP proxy at it, so config and OAuth requests land
        // there and can later be found with lastRequest.
        StubServer.start();
        // Clears the private static singleton by reflection so no login result, cached info or
        // init state from an earlier test leaks into this one.
        Field instance = WeChatApi.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The static credentials are reset too, since one test overwrites appId and others compare
        // appSecret against what was sent.
        WeChatApi.appId = "";
        WeChatApi.appSecret = "";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Tests that need a different package name replace this through usePackage.
        Utils.init(activity);
        api = WeChatApi.getInstance();
    }

    @Test
    public void initTakesTheAppIdFromAssetsAndCachesTheConfigServersReply() throws Exception {
        // The callback's results are collected in a list, so "[true]" checks both the value and
        // that it fired exactly once.
        List<Boolean> done = new ArrayList<>();
        api.initWithCallback(activity, done::add);
        // Asserted with no wait, so with an asset for this package the callback has already fired
        // before initWithCallback returns.
        assertEquals("[true]", done.toString());
        assertTrue(api.isInitialized());
        assertEquals("wx_appid_placeholder", api.getAppId());
        assertEquals("wx_appkey_placeholder", WeChatApi.appSecret);

        // The config request still goes out afterwards; waiting for the cached entry makes the
        // request below present.
        waitForConfig();
        StubServer.Request request = lastRequest("/getWxApp");
        // The server's query parser URL-decodes '+' into a space, so spaces are turned back into
        // '+' before Base64 decoding.
        String query = new String(Base64.getDecoder().decode(request.query.get("value").replace(' ', '+')), "UTF-8");
        assertTrue(query, query.startsWith("pid=wb_prjid_placeholder&lsn="));
        assertTrue(query, query.endsWith("&chlid=wb_chlid_placeholder&appid=wb_appid_placeholder&imei=&package=com.brilavan.game"));
        assertTrue(cachedConfig().contains("appid=" + api.getAppId() + "&"));
        // The later server reply must not fire the callback a second time.
        assertEquals("[true]", done.toString());
    }

    @Test
    public void initWithoutAnAssetForThePackageWaitsForTheConfigServer() throws Exception {
        // A package name with no matching asset, so initialization must wait for the server's
        // reply.
        usePackage("com.brilavan.other");
        List<Boolean> done = new ArrayList<>();
        api.initWithCallback(activity, done::add);
        assertFalse(api.isInitialized());
        assertEquals("", api.getAppId());

        waitFor(() -> !done.isEmpty());
        assertEquals("[true]", done.toString());
        assertTrue(api.isInitialized());
        assertTrue(api.getAppId().startsWith("wx"));
        assertTrue(WeChatApi.appSecret.length() > 0);
        waitForConfig();
        assertTrue(cachedConfig().contains("appid=" + api.getAppId() + "&"));
    }

    @Test
    public void initWithoutAnyConfigAsksTheServerAgainNextTime() throws Exception {
        usePackage("com.brilavan.unregistered");
        // Cleared so configRequests counts only this test's requests.
        StubServer.clearRequests();
        List<Boolean> done = new ArrayList<>();
        api.initWithCallback(activity, done::add);
        waitFor(() -> configRequests() == 1);
        // Keeps calling init until a second /getWxApp request shows up, giving up after 500 rounds
        // of 20 ms.
        for (int i = 0; i < 500 && configRequests() < 2; i++) {
            api.init(activity); // asks again only once the first answer is handled
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly two requests: the first unanswered init did not end the retries, and no extra
        // request piled up.
        assertEquals(2, configRequests());
        assertFalse(api.isInitialized());
        // With no config at all, the callback is never called.
        assertEquals("[]", done.toString());
    }

    @Test
    public void loginApprovedFetchesAndKeepsTheToken() throws Exception {
        installWeChat();
        initWeChat();
        List<WeChatLoginResult> results = new ArrayList<>();
        api.login(results::add);
        Bundle request = requestToWeChat();
        assertEquals(1, request.getInt("wx_type"));
        assertEquals("snsapi_userinfo", request.getString("wx_scope"));
        assertEquals(api.getAppId(), request.getString("wx_appid"));
        // The response carries code1; the expected token below, at_code1, shows the server builds
        // the token from the code.
        answer(request, authResp(BaseResp.ErrCode.ERR_OK, "code1", request));

        waitFor(() -> !results.isEmpty());
        WeChatLoginResult result = results.get(0);
        assertEquals(1, result.getRetCode());
        assertEquals("登录微信成功", result.getMsg());
        assertEquals("code1", result.getAuthResult().code);
        assertEquals("at_code1", result.getAccessTokenResult().accessToken);
        StubServer.Request tokenRequest = lastRequest("/sns/oauth2/access_token");
        assertEquals(api.getAppId(), tokenRequest.query.get("appid"));
        assertEquals(WeChatApi.appSecret, tokenRequest.query.get("secret"));
        // The token is now kept by the api and reported as valid.
        assertTrue(api.isLoginTokenValid());
        assertSame(result, api.getLoginResult());

        // the kept token answers a new login at once
        api.login(results::add);
        assertEquals(2, results.size());
        assertSame(result, results.get(1));

        // an expired token under 30 days old is refreshed, not signed in again
        result.getAccessTokenResult().obtainTime -= 7201 * 1000L;
        api.login(results::add);
        waitFor(() -> results.size() == 3);
        assertEquals(1, results.get(2).getRetCode());
        // The refresh used rt_code1 and yields at_rt_code1 instead of a new sign-in through
        // WeChat.
        assertEquals("at_rt_code1", results.get(2).getAccessTokenResult().accessToken);
        assertEquals("rt_code1", lastRequest("/sns/oauth2/refresh_token").query.get("refresh_token"));
    }

    @Test
    public void loginCancelledInWeChatOrWithoutWeChat() throws Exception {
        installWeChat();
        initWeChat();
        List<WeChatLoginResult> results = new ArrayList<>();
        api.login(results::add);
        Bundle request = requestToWeChat();
        // A cancel is delivered synchronously while the entry activity handles the answer, so no
        // waitFor is needed.
        answer(request, authResp(BaseResp.ErrCode.ERR_USER_CANCEL, null, request));
        assertEquals(1, results.size());
        assertEquals(2, results.get(0).getRetCode());
        assertEquals("授权登录取消", results.get(0).getMsg());
        assertNull(api.getLoginResult());

        // Without the WeChat package installed, login answers at once with retCode 0 and starts no
        // intent.
        shadowOf(activity.getPackageManager()).removePackage("com.tencent.mm");
        api.login(results::add);
        assertEquals(2, results.size());
        assertEquals(0, results.get(1).getRetCode());
        assertEquals("微信登录授权失败，尚未安装微信！", results.get(1).getMsg());
    }

    @Test
    public void userInfoLogsInFirstThenParsesAndCachesAllFields() throws Exception {
        installWeChat();
        initWeChat();
        List<WeChatUserInfo> infos = new ArrayList<>();
        // a cancelled sign-in gives no user info
        api.fetchUserInfo(infos::add);
        Bundle request = requestToWeChat();
        answer(request, authResp(BaseResp.ErrCode.ERR_USER_CANCEL, null, request));
        assertEquals(1, infos.size());
        HashMap<String, String> failed = new HashMap<>();
        // putToMap writes the retCode as a string, here "0" for the failed sign-in.
        infos.remove(0).putToMap(failed);
        assertEquals("0", failed.get("retCode"));

        HashMap<String, String> map = userInfoAfterSignIn(infos, "code2");
        assertEquals("1", map.get("retCode"));
        assertEquals("获取用户信息成功", map.get("retMsg"));
        // The openid in the info matches the one returned with the access token.
        assertEquals(api.getLoginResult().getAccessTokenResult().openId, map.get("openid"));
        assertEquals("1", map.get("sex"));
        for (String key : new String[] {"nickname", "province", "city", "country", "headimgUrl", "unionid"}) {
            assertTrue(key, map.get(key).length() > 0);
        }
        // The very same object passed to the callback is kept as the cached info.
        assertSame(infos.get(0), api.getCachedUserInfo());
    }

    @Test
    public void shareTextApproved() throws Exception {
        List<WeChatShareResult> results = readyToShare();
        api.shareText("title", "hello", 0, results::add);
        Bundle request = requestToWeChat();
        assertEquals(2, request.getInt("wx_type"));
        assertEquals(0, request.getInt("wx_scene"));
        assertEquals(1, request.getInt("wx_media_type"));
        assertEquals("hello", request.getString("wx_text"));
        // The transaction id that will be echoed back starts with "1_".
        assertTrue(request.getString("wx_transaction").startsWith("1_"));
        answer(request, shareResp(BaseResp.ErrCode.ERR_OK));
        assertShared(results, 1, "分享成功");
    }

    @Test
    public void shareWebpageCancelledWithItsThumbUnder32K() throws Exception {
        List<WeChatShareResult> results = readyToShare();
        // A 300×300 image of random pixels compresses poorly, so the thumbnail must be scaled down
        // below 300 px to fit in 32768 bytes.
        api.shareWebpage("http://game.example/page", "title", "desc", 1, noise(300), results::add);
        Bundle request = requestToWeChat();
        assertEquals(1, request.getInt("wx_scene"));
        assertEquals(5, request.getInt("wx_media_type"));
        assertEquals("http://game.example/page", request.getString("wx_webpage_url"));
        byte[] thumb = request.getByteArray("wx_thumb");
        assertTrue(thumb.length + " bytes", thumb.length <= 32768);
        assertTrue(BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getWidth() < 300);
        answer(request, shareResp(BaseResp.ErrCode.ERR_USER_CANCEL));
        assertShared(results, 2, "分享取消");
    }

    @Test
    public void shareImageDenied() throws Exception {
        List<WeChatShareResult> results = readyToShare();
        api.shareImage("title", "desc", 2, noise(40), results::add);
        Bundle request = requestToWeChat();
        assertEquals(2, request.getInt("wx_media_type"));
        byte[] image = request.getByteArray("wx_image");
        // The 40 px image itself is sent at full width, and a thumbnail is added alongside it.
        assertEquals(40, BitmapFactory.decodeByteArray(image, 0, image.length).getWidth());
        assertNotNull(request.getByteArray("wx_thumb"));
        answer(request, shareResp(BaseResp.ErrCode.ERR_AUTH_DENIED));
        assertShared(results, 0, "分享被拒绝");
    }

    @Test
    public void shareMiniProgramApprovedIntoTheOpenEntryActivity() throws Exception {
        List<WeChatShareResult> results = readyToShare();
        // The entry activity is created before sharing, so WeChat's answer reaches an already open
        // activity through newIntent instead of a new launch.
        Intent empty = new Intent().setClassName(activity.getPackageName(), activity.getPackageName() + ".wxapi.WXEntryActivity");
        ActivityController<? extends Activity> entry = Robolectric.buildActivity(entryClass(empty), empty).create();
        api.shareMiniProgram("http://game.example/mp", "gh_game", "pages/index", "title", "desc", 0, noise(40), results::add);
        Bundle request = requestToWeChat();
        assertEquals(36, request.getInt("wx_media_type"));
        assertEquals("gh_game", request.getString("wx_username"));
        assertEquals("pages/index", request.getString("wx_path"));
        assertEquals(0, request.getInt("wx_miniprogram_type"));
        assertEquals("http://game.example/mp", request.getString("wx_webpage_url"));
        entry.newIntent(answerIntent(request, shareResp(BaseResp.ErrCode.ERR_OK)));
        assertShared(results, 1, "分享成功");
        // After handling the answer delivered by newIntent, the open entry activity finishes
        // itself.
        assertTrue(entry.get().isFinishing());
    }

    @Test
    public void userInfoWithoutAUnionIdIsStillRead() throws Exception {
        installWeChat();
        initWeChat();
        // Set after init so the sign-in and user-info requests carry this app id; the expected
        // nickname nick_oid_wx_unbound shows the reply is built from it.
        WeChatApi.appId = "wx_unbound";
        HashMap<String, String> map = userInfoAfterSignIn(new ArrayList<>(), "code3");
        assertEquals("1", map.get("retCode"));
        assertEquals("nick_oid_wx_unbound", map.get("nickname"));
    }

    /** Asks for the user info, approves the sign-in in WeChat with the code, and returns the info as a map. */
    private HashMap<String, String> userInfoAfterSignIn(List<WeChatUserInfo> infos, String code) throws Exception {
        // The info arrives only after the token and user-info requests finish, hence the waitFor.
        api.fetchUserInfo(infos::add);
        Bundle request = requestToWeChat();
        answer(request, authResp(BaseResp.ErrCode.ERR_OK, code, request));
        waitFor(() -> !infos.isEmpty());
        HashMap<String, String> map = new HashMap<>();
        infos.get(0).putToMap(map);
        return map;
    }

    private List<WeChatShareResult> readyToShare() throws Exception {
        installWeChat();
        initWeChat();
        return new ArrayList<>();
    }

    private void installWeChat() {
        // Registering a PackageInfo for com.tencent.mm lets package-manager lookups find WeChat;
        // loginCancelledInWeChatOrWithoutWeChat removes it again.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private void usePackage(String packageName) {
        // getApplicationContext returns the wrapper itself, so code that switches to the
        // application context still sees the substituted package name.
        Utils.init(new ContextWrapper(activity.getApplicationContext()) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public String getPackageName() {
                return packageName;
            }
        });
    }

    private static long configRequests() {
        // Counts every /getWxApp request since the last clearRequests, including ones from
        // retries.
        return StubServer.requests().stream().filter(request -> request.path.equals("/getWxApp")).count();
    }

    private void initWeChat() throws Exception {
        // Waiting for the cached config ensures the app id and secret are in place before a login
        // or share.
        api.init(activity);
        waitForConfig();
    }

    private void waitForConfig() throws Exception {
        waitFor(() -> cachedConfig().length() > 0);
    }

    private String cachedConfig() {
        // An empty string means nothing has been stored yet; waitForConfig relies on that.
        return activity.getSharedPreferences("ralbeFenPrefsFile", Context.MODE_PRIVATE).getString("WeChatApi", "");
    }

    /** The request handed over to WeChat: the extras of the intent to com.tencent.mm. */
    private Bundle requestToWeChat() throws Exception {
        // Peek first so the wait does not consume the intent; getNextStartedActivity then removes
        // it, so the next call sees the next intent.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", intent.getPackage());
        return intent.getExtras();
    }

    private static StubServer.Request lastRequest(String path) {
        List<StubServer.Request> requests = StubServer.requests();
        // Scans from the newest request, so after a refresh the latest matching request is
        // returned.
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).path.equals(path)) {
                return requests.get(i);
            }
        }
        throw new AssertionError("no request to " + path);
    }

    private static SendAuth.Resp authResp(int errCode, String code, Bundle request) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        // The state is copied from the request so the answer matches the sign-in it replies to.
        resp.state = request.getString("wx_state");
        return resp;
    }

    private static SendMessageToWX.Resp shareResp(int errCode) {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        return resp;
    }

    /** WeChat's answer: an intent to the caller's wxapi.WXEntryActivity. */
    private static Intent answerIntent(Bundle request, BaseResp resp) {
        // The transaction is echoed back, as WeChat does, so the answer can be matched to the
        // pending share or login.
        resp.transaction = request.getString("wx_transaction");
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        // wx_caller names the requesting package, whose wxapi.WXEntryActivity receives the answer.
        String caller = request.getString("wx_caller");
        return new Intent().setClassName(caller, caller + ".wxapi.WXEntryActivity").putExtras(extras);
    }

    private static void answer(Bundle request, BaseResp resp) throws Exception {
        Intent intent = answerIntent(request, resp);
        // The entry activity is expected to finish itself as soon as it has handled the answer in
        // onCreate.
        assertTrue(Robolectric.buildActivity(entryClass(intent), intent).create().get().isFinishing());
    }

    private static Class<? extends Activity> entryClass(Intent intent) throws Exception {
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }

    private static void assertShared(List<WeChatShareResult> results, int retCode, String msg) {
        // Exactly one callback, so an answer must not be reported twice.
        assertEquals(1, results.size());
        assertEquals(retCode, results.get(0).getRetCode());
        assertEquals(msg, results.get(0).getMsg());
    }

    private static Bitmap noise(int size) {
        // Seeded with the size, so each size always gives the same pixels; alpha is forced opaque
        // and only the RGB bits are random.
        Random random = new Random(size);
        int[] pixels = new int[size * size];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xff000000 | random.nextInt(0x1000000);
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // At most 500 rounds of 20 ms, about 10 s, each idling the main looper so callbacks posted
        // from worker threads run; the final assert fails the test on timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
