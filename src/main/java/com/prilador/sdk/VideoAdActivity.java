/*
 * Shows a full-screen video ad with an optional landing page, or, when the "vurl" extra is absent,
 * hosts a WebView built by an AdActivityContentWrapper passed in through a Sharable extra. In
 * video mode the player callbacks drive the flow: the first start, timed progress points,
 * completion and closing each send a tracking-URL list through ReportRule, and completion swaps
 * the player for the landing page web view or image. Taps on the page, JavaScript calls, WebView
 * downloads and page navigations all end in one of a few click paths: a deep link, an external
 * view intent, AdActivity, or a download handed to DownloadService after a Record is inserted.
 * When clktype is 1, a click first queues request 263 through HttpUtil with a GdtParser. The click
 * resumes in onResult or onError, and clickType records which path to resume. A broadcast with the
 * SDK's close action, the close button, or a finished flow all end in finishActivity, which sends
 * the close reports and stops the player once.
 */
package com.prilador.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joomob.notchtools.NotchTools;
import com.prilador.sdk.entity.GdtEntity;
import com.prilador.sdk.entity.WordsEntity;
import com.prilador.sdk.imagecache.AsyncImageLoader;
import com.prilador.sdk.interf.ChangeHtml;
import com.prilador.sdk.net.HttpUtil;
import com.prilador.sdk.net.TaskEntity;
import com.prilador.sdk.parser.GdtParser;
import com.prilador.sdk.report.ReportRule;
import com.prilador.sdk.utils.DatabaseUtils;
import com.prilador.sdk.utils.MD5;
import com.prilador.sdk.utils.Record;
import com.prilador.sdk.utils.SDKLog;
import com.prilador.sdk.utils.ScreenUtils;
import com.prilador.sdk.utils.SettingsStore;
import com.prilador.sdk.utils.Sharable;
import com.prilador.sdk.utils.Utils;
import com.prilador.sdk.video.PlaybackListener;
import com.prilador.sdk.video.VideoPlaybackSource;
import com.prilador.sdk.video.VideoPlayerView;
import com.prilador.sdk.video.flyview.NewsFlyView;
import com.prilador.sdk.video.flyview.TextSprite;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class VideoAdActivity extends Activity implements
        View.OnTouchListener, DownloadListener, ChangeHtml, TaskEntity.OnResultListener,
        PlaybackListener {
    /**
     * Same value as the clickType that onDownloadStart sets (2); the comparisons elsewhere use the
     * literal.
     */
    private static final int ON_DOWNLOADLISTENER = 2;
    /**
     * Static, so it is shared by every instance of this activity. It holds the id of the download
     * record inserted for the current ad. Each download path checks for 0 before inserting, so one
     * entry into the video mode starts at most one download. onCreate resets it to 0 for that
     * reason.
     */
    public static long databaseId = 0;
    /**
     * Intent extra key for the Sharable that carries the AdActivityContentWrapper. It is also
     * passed to Sharable as its name.
     */
    public static final String CONTENT_WRAPPER_EXTRA = "AdActivityContentWrapper";
    private static final int ON_OVERRID = 1;
    /**
     * Copied into the download Record as its sin flag and report type by insertDownloadRecord.
     */
    public int sin, rpt;
    /**
     * Written into the download Record. pkg is also forwarded to both download services and to
     * AdActivity.
     */
    public String md5, appname, appicon, pkg;
    /**
     * Click tracking URLs, reported with type 524 on each click path. When the 263 request returns
     * a click id, onResult rewrites their click-id placeholder.
     */
    public ArrayList<String> lpgclick = new ArrayList<>();
    public HashMap<String, Boolean> isSendLpgClick = new HashMap<String, Boolean>();
    /**
     * Reported with type 528 when the activity closes after the video completed.
     */
    public ArrayList<String> lpgclose = new ArrayList<>();
    /**
     * vs is sent once at the first onStart (525), vc at completion (527), vi on close before
     * completion (526), and imp after completion (523). cname, downsucc, installsucc and appactive
     * go only into the download Record or the AdActivity extras.
     */
    public ArrayList<String> vs = new ArrayList<>(), vc = new ArrayList<>(), vi = new ArrayList<>()
            , imp = new ArrayList<>(), cname = new ArrayList<>(), downsucc = new ArrayList<>()
            , installsucc = new ArrayList<>(), appactive = new ArrayList<>();
    /**
     * Progress trackers keyed by the time value that onProgress receives. A list is sent (type
     * 529) only when a callback's time equals its key exactly.
     */
    public HashMap<Integer, ArrayList<String>> pt = new HashMap<Integer, ArrayList<String>>();
    /**
     * Text and colour pairs turned into TextSprites for the flying-text overlay. It stays empty
     * when the extra is missing.
     */
    public ArrayList<WordsEntity> words = new ArrayList<>();
    private NewsFlyView mNewsFlyView;
    /**
     * Remembered before request 263 is queued, so onResult and onError know whether to resume
     * onTouchClick (0) or onDownloadStartClick (2).
     */
    private int clickType = -1; //点击类型: 0 触摸点击  2 downloadStart点击
    private final int ON_TOUCH = 0;
    /**
     * Null in the wrapper mode and after finishActivity. Most of the video logic, including
     * initSound and the close reporting, is guarded on it.
     */
    VideoPlayerView videoPlayerView;
    /**
     * contentView is the root in video mode, and the logo, sound toggle and layers are added to
     * it. adContainer is the centred box in wrapper mode and is resized by onConfigurationChanged.
     */
    FrameLayout contentView, adContainer;
    private String vurl;
    /**
     * Rewritten in place by Utils.replaceXY on each touch click, and by the target URL that
     * request 263 returns.
     */
    String vlpg;// 落地页
    private String vhtml;
    WebView adWebView;
    View closeButton;
    /**
     * Filled by onTouch on ACTION_DOWN and ACTION_UP. Every report passes these coordinates, and
     * onTouchClick substitutes them into vlpg.
     */
    float dx, dy, ux, uy;// 为点击事件准备数据
    /**
     * Guards onStart so the start listener call and the vs report happen only on the first start
     * callback.
     */
    boolean isStart = false;
    private int keep;
    private String lurl;
    /**
     * Registered at the end of onCreate and unregistered in onDestroy.
     */
    private ClocseInterstitialAdActivityReceiver mClocseInterstitialAdActivityReceiver;
    TextView tv_waitsec;
    int waitsec;//关闭按钮显示的等待时间
    Context context;
    private String adLogo;
    /**
     * -1 means unset. A positive value is substituted into the HTML. The wrapper's close button
     * also uses it as the reported position plus one, and then resets it to -1.
     */
    private int closeTiem = -1;
    /**
     * When 1, every click path first queues request 263 on vlpg and continues from the result
     * callback instead of acting at once.
     */
    private int clktype;
    /**
     * Game mode stacks the player above the web view in portrait. At completion it keeps the
     * player going (ensurePlaying) instead of switching to the landing page.
     */
    private boolean isPlayGame = false;
    private String ad_deeplink;
    private String uniplayAppid;
    /**
     * Set by onTouchClick. Afterwards LPGClient.openMethod returns true at once, so page
     * navigations that follow a handled touch are cancelled without further reports.
     */
    private boolean isTouch = false;
    /**
     * URL handed over by the WebView download callback. It is kept across request 263 so the
     * download can resume afterwards.
     */
    private String onDownloadStart_url;
    /**
     * Set only in the wrapper mode. onConfigurationChanged does nothing while it is null.
     */
    AdActivityContentWrapper adActivityContentWrapper = null;

    private int btnid = 0;//展示叉的id
    int btnsz = 26;//按钮大小
    private String lpic;// 落地页图片
    /**
     * 1 together with the HTML placeholder exposes this activity to page script as "wzad". It also
     * forces the TouchPositionListener for touches, and it is written into the HTML by changeYes.
     */
    private int isbtn = 0;
    private int dtimes = 0;
    private ImageView iv_lpic;//落地页图片
    /**
     * Cleared after the first report in openMethod's ordinary web-page branch; other click
     * branches do not check it.
     */
    private boolean isSendClick = true;  // 点击只上报一次
	/**
	 * Passed to GdtEntity.getTargetUrl whenever a target URL is read from request 263.
	 */
	private int noxy;
    boolean isShowUrl = true;
    /**
     * Forwarded unchanged to DownloadService and gdService.
     */
    private int hidedtip = 0;
    private FrameLayout webViewLayout;
    CheckBox mCheckBox;
    /**
     * Set by onCompletion. It switches the close reports from vi to lpgclose plus the complete
     * listener, and stops onPause/onResume from touching the player after the end.
     */
    private boolean isComplete = false;
    /**
     * Last base value kept by getAddTime, used to space out consecutive results.
     */
    private long tempTime;

    /**
     * Starts the activity with no extra bundle; see the three-argument overload.
     */
    public static void startActivity(Context context,
                                     AdActivityContentWrapper adActivityContentWrapper) {
        startActivity(context, adActivityContentWrapper, null);
    }

    /**
     * Builds the same intent as the three-argument startActivity. The optional bundle is merged
     * first, then the wrapper is attached under CONTENT_WRAPPER_EXTRA. FLAG_ACTIVITY_NEW_TASK is
     * needed because the caller's context may not be an Activity.
     */
    public static void startPushActivity(Context context,
                                         AdActivityContentWrapper adActivityContentWrapper, Bundle bundle) {
        Intent intent = new Intent(context, VideoAdActivity.class);
        if (bundle != null)
            intent.putExtras(bundle);

        intent.putExtra(CONTENT_WRAPPER_EXTRA, new Sharable(
                adActivityContentWrapper, CONTENT_WRAPPER_EXTRA));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Intent has no "vurl" extra unless the bundle supplies one, so without it onCreate takes the
     * wrapper branch.
     */
    public static void startActivity(Context context,
                                     AdActivityContentWrapper adActivityContentWrapper, Bundle bundle) {
        Intent intent = new Intent(context, VideoAdActivity.class);
        if (bundle != null)
            intent.putExtras(bundle);

        intent.putExtra(CONTENT_WRAPPER_EXTRA, new Sharable(
                adActivityContentWrapper, CONTENT_WRAPPER_EXTRA));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }

    /**
     * Picks the mode by the "vurl" extra: the video player with a landing page, or the wrapper's
     * WebView in a dimmed centred box. Any Throwable during setup of either mode calls
     * finishActivity. Both modes then run initSound and register the close broadcast receiver.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = VideoAdActivity.this;

        if (getIntent().hasExtra("vurl")) {
            try {
                // Both window changes come before setContentView; requestFeature throws once
                // content has been set.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().requestFeature(Window.FEATURE_NO_TITLE);

                if (getIntent().hasExtra("vurl")) {
                    vurl = getIntent().getStringExtra("vurl");
                }
                if (TextUtils.isEmpty(vurl)) {
                    finishActivity();
                }

                // Reset so that a download id left by an earlier instance does not block this ad's
                // download paths.
                databaseId = 0;//保证每次进来都是重新初始化的

                if (getIntent().hasExtra("vhtml")) {
                    vhtml = getIntent().getStringExtra("vhtml");
                }
                if (getIntent().hasExtra("lpg")) {
                    vlpg = getIntent().getStringExtra("lpg");
                }
                // List extras are appended to the field lists, which start empty. A missing extra
                // leaves that tracker list empty, so its reports have no URLs.
                if (getIntent().hasExtra("lpgclick")) {//落地页点击上报
                    lpgclick.addAll(getIntent().getStringArrayListExtra("lpgclick"));
                }
                if (getIntent().hasExtra("lpgclose")) {//落地页关闭上报
                    lpgclose.addAll(getIntent().getStringArrayListExtra("lpgclose"));
                }
                if (getIntent().hasExtra("vs")) {
                    vs.addAll(getIntent().getStringArrayListExtra("vs"));
                }
                if (getIntent().hasExtra("vc")) {
                    vc.addAll(getIntent().getStringArrayListExtra("vc"));
                }
                if (getIntent().hasExtra("vi")) {
                    vi.addAll(getIntent().getStringArrayListExtra("vi"));
                }
                if (getIntent().hasExtra("imp")) {
                    imp.addAll(getIntent().getStringArrayListExtra("imp"));
                }
                if (getIntent().hasExtra("keep")) {
                    keep = getIntent().getIntExtra("keep", 0);
                }
                if (getIntent().hasExtra("lurl")) {
                    lurl = getIntent().getStringExtra("lurl");
                }

                if (getIntent().hasExtra("adLogo")) {
                    adLogo = getIntent().getStringExtra("adLogo");
                }
                if (getIntent().hasExtra("closeTiem")) {
                    closeTiem = getIntent().getIntExtra("closeTiem", -1);
                }

                // clickType here is the extra key read into clktype (0 when absent). It is not the
                // clickType field.
                if (getIntent().hasExtra(ParserTags.clickType)) {
                    clktype = getIntent().getIntExtra(ParserTags.clickType, 0);
                }
                if (getIntent().hasExtra("playgame")) {
                    isPlayGame = getIntent().getBooleanExtra("playgame", false);
                }
                if (getIntent().hasExtra(ParserTags.adDeepLink)) {
                    ad_deeplink = getIntent().getStringExtra(ParserTags.adDeepLink);
                }
                //飞字内容
                if (getIntent().hasExtra(ParserTags.words)) {
                    // Replaces the empty default list entirely; the cast is unchecked, so the
                    // extra must hold WordsEntity items.
                    words = (ArrayList<WordsEntity>) getIntent().getSerializableExtra(ParserTags.words);
                }

                if (getIntent().hasExtra("btnid")) {
                    btnid = getIntent().getIntExtra("btnid", 0);
                }
                if (getIntent().hasExtra("btnsz")) {
                    btnsz = getIntent().getIntExtra("btnsz", 0);
                }

                if (getIntent().hasExtra("isbtn")) {
                    isbtn = getIntent().getIntExtra("isbtn", 0);
                }
                if (getIntent().hasExtra("dtimes")) {
                    dtimes = getIntent().getIntExtra("dtimes", 0);
                }
                if (getIntent().hasExtra("noxy")) {
                    noxy = getIntent().getIntExtra("noxy", 0);
                }
                if (getIntent().hasExtra("uniplayappid")) {
                    uniplayAppid = getIntent().getStringExtra("uniplayappid");
                }
                if (getIntent().hasExtra("lpic")) {
                    lpic = getIntent().getStringExtra("lpic");
                }
                if (getIntent().hasExtra("hidedtip")) {
                    hidedtip = getIntent().getIntExtra("hidedtip", 0);
                }

                // Video-mode view tree: a black root holding either a vertical stack (game mode),
                // or a hidden landing layer under the player and the flying-text overlay.
                contentView = new FrameLayout(this);

                contentView.setBackgroundColor(Color.BLACK);
                isComplete = false;
                webViewLayout = new FrameLayout(this);
                adWebView = new WebView(this);
                adWebView.setAnimationCacheEnabled(true);
                adWebView.setDrawingCacheEnabled(true);
                adWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                adWebView.setHorizontalScrollBarEnabled(false);// 设置是否有水平滚动条
                adWebView.setVerticalScrollBarEnabled(true);
                adWebView.setVerticalScrollbarOverlay(true);//设置是否显示overlay式的竖直滚动条
                // The web view is configured for landing pages: JavaScript, DOM storage, file
                // access, zoom and cookies on. The cache mode is LOAD_NO_CACHE, so pages are
                // fetched from the network even though the app cache is set up.
                CookieManager.getInstance().setAcceptCookie(true);
                WebSettings webSettings = adWebView.getSettings();
                webSettings.setJavaScriptEnabled(true);// 设置是否有javascript
                webSettings.setDefaultTextEncodingName("utf-8");// 内容的编码
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);// 允许JS自动打开窗口
                webSettings.setGeolocationEnabled(true);// 支持地理定位
                webSettings.setAllowFileAccess(true);//启动或者禁用WebView的File访问数据
                webSettings.setSupportZoom(true);// 支持缩放
                webSettings.setBuiltInZoomControls(true);//设置是否支持缩放
                webSettings.setSaveFormData(true);// 缓存表格数据
                // 缓存相关设置
                webSettings.setAppCacheEnabled(true);
                webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                webSettings.setLightTouchEnabled(true);
                // 页面适应屏幕
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setUseWideViewPort(true);// 支持html里面标签，屏幕适应

                // 优先级
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

                // 开启DOM storage和数据库
                webSettings.setDomStorageEnabled(true);
                webSettings.setDatabaseEnabled(true);
                // Before KitKat, WebView databases need an explicit path, here the app's own
                // databases directory.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    webSettings.setDatabasePath("/data/data/" + getPackageName() + "/databases/");
                }

                webSettings.setAppCacheMaxSize((long) 1024 * 1024 * 80);// 设置H5缓存空间
                File appCacheDir = getCacheDir();
                if (appCacheDir != null) {
                    webSettings.setAppCachePath(appCacheDir.getAbsolutePath());//此路径必须要写否则缓存设置无效
                }

                webSettings
                        .setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);// 设置布局算法

                // From Jelly Bean on, the web view is drawn in a software layer with a 2-pixel
                // scrollbar.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    adWebView.setScrollBarSize(2);
                    adWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);// 软件渲染
                }

                //针对html js 设置的wzad不可使用问题
                if (isbtn == 1 && vhtml != null && !vhtml.isEmpty() && vhtml.contains("isbtn = \"_ISBTN_\"")) {
                    adWebView.addJavascriptInterface(this, "wzad");
                } else {
                    adWebView.setWebViewClient(new LPGClient());
                    adWebView.setWebChromeClient(new LPGWebChromeClient());
                }
                adWebView.setDownloadListener(this);

                // Landing content precedence: inline HTML first, then lurl, and only then a vlpg
                // with a picture to preload. The same conditions are repeated in onCompletion.
                if (!Utils.stringIsEmpty(vhtml)) {
                    // Placeholders are filled in before loading. For example, closeTiem 5 and
                    // isbtn 1 turn "{_CLOSE-TIME_}" into "5" and the isbtn marker into isbtn =
                    // "1".
                    vhtml = replaceCloseTime(closeTiem, vhtml);
                    vhtml = replaceAdLogo(adLogo, vhtml);
                    vhtml = changeYes(vhtml);
                    SDKLog.e("info", this.getClass().getName() + "html:" + vhtml);
                    adWebView.loadDataWithBaseURL("", vhtml, "text/html", "UTF-8", "");
                } else if (!Utils.stringIsEmpty(lurl)) {
                    // lurl pages load with the client cleared, so their navigations bypass
                    // LPGClient's click handling.
                    adWebView.setWebViewClient(null);
                    adWebView.loadUrl(lurl);
                } else if (!Utils.stringIsEmpty(vlpg) && !Utils.stringIsEmpty(lpic)) {

                    SDKLog.e("info", this.getClass().getName() + "  缓存lpic-:" + lpic);
                    try {
                        //<editor-fold desc="加载落地页图片">
                        AsyncImageLoader.getInstance().init(context).setCache2File(true).setCachedDir(DownloadService.DL_PATH);
                        AsyncImageLoader.getInstance().preLoadNextImage(lpic);
                        iv_lpic = new ImageView(context);
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
                        layoutParams.gravity = Gravity.CENTER;
                        //</editor-fold>
                    } catch (Throwable e) {
                        e.printStackTrace();
                        SDKLog.e("info", "lpic-err:" + e.getMessage());
                    }
                }

                // Created in both layouts before the mode split; videoPlayerView is what marks
                // video mode in the rest of the class.
                videoPlayerView = new VideoPlayerView(this);
                videoPlayerView.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));

                if (isPlayGame) {
                    // Forces portrait unless landscape was already requested.
                    if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //强制设置成竖屏
                    }

                    LinearLayout ll = new LinearLayout(this);
                    ll.setOrientation(LinearLayout.VERTICAL);
                    ll.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
                    ll.addView(videoPlayerView, new LinearLayout.LayoutParams(-1, -2));
                    ll.addView(adWebView, new LinearLayout.LayoutParams(-1, -1));
                    contentView.addView(ll, new FrameLayout.LayoutParams(-1, -1));
                } else {

                    // Landing layer: the web view with the optional picture above it. Both stay
                    // hidden until onCompletion shows the layer.
                    FrameLayout.LayoutParams webLp = new FrameLayout.LayoutParams(-1, -1);
                    webViewLayout.addView(adWebView,webLp);
                    if(iv_lpic!=null){
                        webViewLayout.addView(iv_lpic,webLp);
                        iv_lpic.setVisibility(View.GONE);
                    }
                    // Hidden so that only the player and flying text are visible while the video
                    // runs.
                    webViewLayout.setVisibility(View.GONE);

                    contentView.addView(webViewLayout, new FrameLayout.LayoutParams(-1, -1));

                    mNewsFlyView = new NewsFlyView(context);
                    mNewsFlyView.setDrawingCacheEnabled(false);
                    ArrayList<TextSprite> sprites = new ArrayList<>();
                    int color;
                    // Words with a colour that Color.parseColor rejects fall back to opaque white
                    // instead of aborting setup.
                    for (int i = 0; i < words.size(); i++) {
                        try {
                            color = Color.parseColor(words.get(i).getColor());
                        } catch (IllegalArgumentException e) {
                            color = Color.parseColor("#ffffffff");
                        }
                        sprites.add(new TextSprite("", words.get(i).getText(), color));

                    }
                    mNewsFlyView.setup(context, sprites, 60, 4);
                    mNewsFlyView.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
                    contentView.addView(videoPlayerView, new FrameLayout.LayoutParams(-1, -1));
                    contentView.addView(mNewsFlyView, new FrameLayout.LayoutParams(-1, -1));
                }
                // Downloaded videos are stored under DL_PATH, named by the MD5 of vurl. A cached
                // file is played from disk; otherwise the URL is streamed.
                File file = new File(DownloadService.DL_PATH + MD5.getMD5(vurl));
                if (file.exists()) {
                    videoPlayerView.play(file.getPath());
                } else {
                    videoPlayerView.play(vurl);
                }

                videoPlayerView.addListener(this);
                try {
                    // Uses the drawable for btnid when PicUtils has one, otherwise a drawn close
                    // view sized by btnsz. Failures here are ignored.
                    closeButton = new ImageButton(this);
                    if (PicUtils.getCloseDrawable(context, btnid) != null) {
                        closeButton.setBackground(PicUtils.getCloseDrawable(context, btnid));
                    } else {
                        closeButton = Utils.getDrawCloseView(this, btnsz);
                    }
                    closeButton.setOnClickListener(new FinishClickListener(this));
                } catch (Exception e) {
                }
                setContentView(contentView);
                if (getIntent().hasExtra("downsucc ")) {
                    downsucc.addAll(getIntent().getStringArrayListExtra("downsucc "));
                }
                if (getIntent().hasExtra("installsucc")) {
                    installsucc.addAll(getIntent().getStringArrayListExtra("installsucc"));
                }
                if (getIntent().hasExtra("appactive")) {
                    appactive.addAll(getIntent().getStringArrayListExtra("appactive"));
                }
                if (getIntent().hasExtra("cname")) {
                    cname.addAll(getIntent().getStringArrayListExtra("cname"));
                }
                if (getIntent().hasExtra("sin")) {
                    sin = getIntent().getIntExtra("sin", 0);
                }
                if (getIntent().hasExtra("md5")) {
                    md5 = getIntent().getStringExtra("md5");
                }
                if (getIntent().hasExtra("pkg")) {
                    pkg = getIntent().getStringExtra("pkg");
                }
                if (getIntent().hasExtra("rpt")) {
                    rpt = getIntent().getIntExtra("rpt", 0);
                }
                if (getIntent().hasExtra("appname")) {
                    appname = getIntent().getStringExtra("appname");
                }
                if (getIntent().hasExtra("appicon")) {
                    appicon = getIntent().getStringExtra("appicon");
                }
                if (getIntent().hasExtra("pt")) {
                    pt = (HashMap<Integer, ArrayList<String>>) getIntent().getSerializableExtra("pt");
                }
                // this.onTouch (coordinates plus click) is used only when "istouch" is 1 and isbtn
                // is not 1; every other case gets a TouchPositionListener.
                if (!getIntent().hasExtra("istouch") || (getIntent().getIntExtra("istouch", 0) != 1) || isbtn == 1) {
                    adWebView.setOnTouchListener(new TouchPositionListener(this));
                } else {
                    adWebView.setOnTouchListener(this);
                }
                // The logo is added only when "hidelogo" is present and 0. A missing extra shows
                // no logo.
                if (getIntent().hasExtra("hidelogo") && getIntent().getIntExtra("hidelogo", 0) == 0) {
                    try {
                        DisplayMetrics dm = getResources().getDisplayMetrics();
                        //创建对象
                        ImageView img = new ImageView(context);
                        // Source order: raw image bytes from the intent, then the asset chosen by
                        // logoid (0, 1, 2, others fall back to the same asset as 1), and the same
                        // fallback when logoid is absent.
                        if (getIntent().hasExtra("video_topleft_logo")) {
                            byte[] videoTopleftLogo = getIntent().getByteArrayExtra("video_topleft_logo");
                            Bitmap bitmap = BitmapFactory.decodeByteArray(videoTopleftLogo, 0, videoTopleftLogo.length);
                            img.setImageBitmap(bitmap);
                        } else {
                            Intent intent = getIntent();
                            if (intent.hasExtra("logoid")) {
                                int logoid = intent.getIntExtra("logoid", 1);
                                try {
                                    img.setBackgroundColor(Color.parseColor("#79000000"));//半透明背景色
                                    img.setPadding(10, 2, 10, 2);
                                } catch (Exception e) {
                                }
                                if (logoid == 0) {
                                    img.setImageDrawable(PicUtils.loadAssetDrawable(context, "uniplayad_logo.png"));
                                } else if (logoid == 1) {
                                    img.setImageDrawable(PicUtils.loadAssetDrawable(context, "uniplayad_logo_jl.png"));
                                } else if (logoid == 2) {
                                    img.setImageDrawable(PicUtils.loadAssetDrawable(context, "uniplayad_logo_ejl.png"));
                                } else {
                                    img.setImageDrawable(PicUtils.loadAssetDrawable(context, "uniplayad_logo_jl.png"));
                                }

                            } else {
                                try {
                                    img.setBackgroundColor(Color.parseColor("#79000000"));//半透明背景色
                                    img.setPadding(10, 2, 10, 2);
                                } catch (Exception e) {
                                }
                                img.setImageDrawable(PicUtils.loadAssetDrawable(context, "uniplayad_logo_jl.png"));
                            }
                        }

                        // m starts at 0, so scaling by density keeps it 0. The logo is 200×80
                        // pixels at top-left, with 15-pixel left and top margins.
                        double density = dm.density;
                        int m = 0;// 边距
                        m = (int) (m * density);
                        FrameLayout.LayoutParams layout
                                = new FrameLayout.LayoutParams(200, 80, Gravity.LEFT | Gravity.TOP);
                        layout.setMargins(15, 15, m, m);

                        // Tag that onCompletion uses to find and remove the logo.
                        img.setTag("logoImage");


                        contentView.addView(img, layout);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Throwable e) {

                finishActivity();
            }
        } else {
            // Wrapper mode: the wrapper's view is shown in a centred box over a black backdrop
            // with alpha 120 out of 255. A null bundle or wrapper throws and ends in
            // finishActivity.
            Bundle bundle = getIntent().getExtras();
            try {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().requestFeature(Window.FEATURE_NO_TITLE);

                FrameLayout flp = new FrameLayout(this);
                flp.setBackgroundColor(Color.argb(120, 0, 0, 0));
                adContainer = new FrameLayout(this);
                int width = FrameLayout.LayoutParams.WRAP_CONTENT;
                int height = FrameLayout.LayoutParams.WRAP_CONTENT;
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
                adContainer.setLayoutParams(lp);

                Sharable wrapperShare = bundle.getParcelable(CONTENT_WRAPPER_EXTRA);//用来获取webview

                if (getIntent().hasExtra("waitsec")) {
                    this.waitsec = getIntent().getIntExtra("waitsec", 0);
                }
                if (getIntent().hasExtra("noxy")) {
                    noxy = getIntent().getIntExtra("noxy", 0);
                }
                if (getIntent().hasExtra("uniplayappid")) {
                    uniplayAppid = getIntent().getStringExtra("uniplayappid");
                }

                // createView must return a WebView, because it is cast below to attach the
                // progress chrome client; any other view type fails setup and closes the activity.
                adActivityContentWrapper = (AdActivityContentWrapper) wrapperShare.getValue();
                View contentView = adActivityContentWrapper.createView(this);

                ViewGroup.LayoutParams params = adActivityContentWrapper.createLayoutParams();

                adContainer.addView(contentView, params);

                final WebView agentWebView = (WebView) contentView;
                agentWebView.setWebChromeClient(new ProgressWebChromeClient(this, agentWebView));

                DisplayMetrics dm = getResources().getDisplayMetrics();
                try {
                    closeButton = new ImageButton(this);
                    if (PicUtils.getCloseDrawable(context, btnid) != null) {
                        closeButton.setBackground(PicUtils.getCloseDrawable(context, btnid));
                    } else {
                        closeButton = Utils.getDrawCloseView(this, btnsz);
                    }
                } catch (Throwable e) {
                    Log.d(this.getClass().getName(), "Create closebutton err:" + e.getMessage());
                }
                float density = dm.density;
                float dp = 0;//边距
                dp = dp * density;
                // dp is 0, so the close button has no margin. Its size is Utils.scaleSize applied
                // to 23dp in pixels, btnsz and density, anchored top-right.
                int btnszs = Utils.scaleSize((int) (23.0 * density), btnsz, density);//大小
                final FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(btnszs, btnszs, Gravity.RIGHT | Gravity.TOP);
                lp2.setMargins((int) dp, (int) dp, (int) dp, (int) dp);

                // With a wait time, a "N秒" label is shown, handler message 1 is sent after one
                // second, and CloseButtonRunnable runs after waitsec seconds. For example, waitsec
                // 5 shows "5秒" and adds the button after 5000 ms.
                if (waitsec > 0) {
                    try {
                        tv_waitsec = new TextView(context);
                        tv_waitsec.setText(waitsec + "秒");
                        tv_waitsec.setTextColor(Color.WHITE);
                        tv_waitsec.setTag("tv_waitsec");
                        tv_waitsec.setPadding(0, 0, 5, 5);
                        FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams(-1, -2, Gravity.RIGHT | Gravity.TOP);
                        adContainer.addView(tv_waitsec, lp3);
                        mHandler.sendEmptyMessageDelayed(1, 1000);
                        mHandler.postDelayed(new CloseButtonRunnable(this, lp2), waitsec * 1000);
                    } catch (Exception e) {
                    }
                } else {
                    // No wait: the button is placed at once on the current thread.
                    new CloseButtonRunnable(this, lp2).run();
                }
                // The close click first repeats the pending click report when a click happened and
                // closeTiem is set. It then lets CloseClickListener close the activity.
                closeButton.setOnClickListener(new CloseClickListener(this) {
                    @Override
                    public void onClick(View view) {
                        // Constants.click_send is the shared list stored by the click paths. Both
                        // reports use position closeTiem + 1; for example, 5 is reported as 6.
                        if (closeTiem != -1 && Constants.click_send != null && !Constants.click_send.isEmpty()) {
                            new ReportRule.Builder().arrayList(Constants.click_send)
                                    .ClickXY(dx, dy, ux, uy)
                                    .sendTypeId(524)
                                    .currentPosition(closeTiem + 1)
                                    .build().sendReportTrack();
                            new ReportRule.Builder().arrayList(Constants.click_send)
                                    .ClickXY(dx, dy, ux, uy)
                                    .sendTypeId(528)
                                    .currentPosition(closeTiem + 1)
                                    .build().sendReportTrack();
                            // Clearing both values makes the extra reports fire at most once, even
                            // if the button is pressed again.
                            Constants.click_send = null;
                            closeTiem = -1;
                        }
                        super.onClick(view);
                    }
                });
                flp.addView(adContainer);
                setContentView(flp);

            } catch (Throwable e) {

                finishActivity();
            }
        }
        // Runs for both modes; initSound does nothing without a player. The receiver lets the SDK
        // close this screen with a broadcast of the action below.
        try {
            initSound();
            if (mClocseInterstitialAdActivityReceiver == null) {
                mClocseInterstitialAdActivityReceiver = new ClocseInterstitialAdActivityReceiver();
            }

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.prilador.sdk.clocseInterstitialAdActivity");
            // From Android 13 a runtime receiver must declare its export state; not exported means
            // only broadcasts from inside the app reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mClocseInterstitialAdActivityReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mClocseInterstitialAdActivityReceiver, intentFilter);
            }
        } catch (Throwable e) {
        }

    }

    /**
     * Called from page JavaScript as wzad.downloadlpg(). It runs on a WebView background thread
     * and takes the same path as a touch on the page.
     */
    @JavascriptInterface
    public void downloadlpg() {
        SDKLog.e("info", this.getClass().getName() + "downloadlpg");
        clickType = 0;
        // With clktype 1 the touch path resumes in onResult/onError after request 263, because
        // clickType is 0.
        if (clktype == 1) {
            HttpUtil.AddTaskToQueueHead(vlpg, 263, new GdtParser(), this);
        } else {
            onTouchClick();
        }
    }

    /**
     * Resizes the wrapper box on rotation, and only when Constants.videoInterstitialFull is 0 and
     * the wrapper mode is active. Portrait restores the intent's adw×adh size when both are
     * positive. Landscape uses the full screen size when "video_interstitia_full" is true. In both
     * cases the countdown label is moved to the top-left. Errors are swallowed, and super is
     * always called last.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        try {
            if (Constants.videoInterstitialFull == 0) {//其他值 不进行操作
                if (adActivityContentWrapper != null && adContainer != null) {
                    Intent intent = getIntent();
                    if (null != intent) {
                        int adw = intent.getIntExtra("adw", -1);
                        int adh = intent.getIntExtra("adh", -1);
                        View contentView;
                        float density = 0;
                        // Any non-landscape orientation, including square or undefined, takes the
                        // restore branch.
                        if (config.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                            if (adw > 0 && adh > 0) {//恢复原来的广告位大小

                                contentView = adActivityContentWrapper.createView(this);
                                FrameLayout.LayoutParams wvlp = new FrameLayout.LayoutParams(adw, adh, Gravity.CENTER);

                                DisplayMetrics dm = getResources().getDisplayMetrics();
                                density = dm.density;

                                //<editor-fold desc="重置跳过按钮等参数">
                                Utils.scaleSize((int) (23.0 * density), btnsz, density);
                                // The label is found by the tag set in onCreate. It is removed and
                                // re-added so its new top-left params take effect.
                                TextView tv_waitsec = (TextView) adContainer.findViewWithTag("tv_waitsec");//跳过文字参数重置
                                if (tv_waitsec != null) {
                                    adContainer.removeView(tv_waitsec);
                                    FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams(-1, -2, Gravity.LEFT | Gravity.TOP);
                                    tv_waitsec.setLayoutParams(lp3);
                                    adContainer.addView(tv_waitsec, lp3);
                                }
                                //</editor-fold>

                                adContainer.setLayoutParams(wvlp);
                                contentView.setLayoutParams(wvlp);
                            }
                        } else {
                            boolean isFull = intent.getBooleanExtra("video_interstitia_full", false);
                            if (isFull) {
                                //获取WebView
                                contentView = adActivityContentWrapper.createView(this);
                                FrameLayout.LayoutParams wvlp = new FrameLayout.LayoutParams(ScreenUtils.getScreenWidth(context), ScreenUtils.getScreenHeight(context), Gravity.CENTER);
                                DisplayMetrics dm = getResources().getDisplayMetrics();
                                density = dm.density;
                                //<editor-fold desc="重置跳过按钮等参数">
                                Utils.scaleSize((int) (23.0 * density), btnsz, density);
                                TextView tv_waitsec = (TextView) adContainer.findViewWithTag("tv_waitsec");//跳过文字参数重置
                                if (tv_waitsec != null) {
                                    adContainer.removeView(tv_waitsec);
                                    FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams(-1, -2, Gravity.LEFT | Gravity.TOP);
                                    tv_waitsec.setLayoutParams(lp3);
                                    adContainer.addView(tv_waitsec, lp3);
                                }
                                //</editor-fold>
                                //重置webview的大小
                                //重置窗口容器大小
                                contentView.setLayoutParams(wvlp);
                                adContainer.setLayoutParams(wvlp);
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
        }
        super.onConfigurationChanged(config);
    }

    /**
     * Sets up the sound toggle, which only the video mode shows. The player is unmuted first. If
     * "isSuonaAd" is 1, the toggle is always shown, muted only if "isMute" is 1, and switches
     * through MuteCheckedChangeListener. Otherwise the toggle appears only when muted and uses
     * SysMuteClickListener.
     */
    private void initSound() {
        boolean ismute = false;
        if (getIntent().hasExtra(ParserTags.isMute)) {
            if (getIntent().getIntExtra(ParserTags.isMute, 0) == 1) {
                ismute = true;

            }
        }
        boolean issuona = false;
        if (getIntent().hasExtra(ParserTags.isSuonaAd)) {
            if (getIntent().getIntExtra(ParserTags.isSuonaAd, 0) == 1) {
                issuona = true;
            }
        }
        mCheckBox = new CheckBox(this);
        mCheckBox.setBottom(0);
        mCheckBox.setButtonDrawable(0);
        mCheckBox.setBackground(PicUtils.loadAssetDrawable(context, "uniplayad_sound.png"));
        mCheckBox.setChecked(false);

        if (videoPlayerView != null) {
            videoPlayerView.unmute();
            if (issuona) {
                if (ismute) {
                    videoPlayerView.mute();
                    mCheckBox.setBackground(PicUtils.loadAssetDrawable(context, "uniplayad_mute.png"));
                    mCheckBox.setChecked(true);
                }
				mCheckBox.setOnCheckedChangeListener(new MuteCheckedChangeListener(this));
                // The toggle has the same size as a scaled close button (Constants.CLOSE_BUTTON
                // dp, passed through Utils.scaleSize), top-right with zero margins because dp
                // stays 0.
                float density = getResources().getDisplayMetrics().density;
                float dp = 0;//边距
                dp = dp * density;
                float btnszs = Constants.CLOSE_BUTTON * density;//大小
                btnszs = Utils.scaleSize((int) btnszs, btnsz, density);
                FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams((int) btnszs, (int) btnszs, Gravity.TOP | Gravity.RIGHT);
                lp2.setMargins(0, (int) dp, (int) dp, 0);
				contentView.addView(mCheckBox, lp2);

            } else {
                if (ismute) {
                    videoPlayerView.mute();
                    mCheckBox.setBackground(PicUtils.loadAssetDrawable(context, "uniplayad_mute.png"));
                    mCheckBox.setOnClickListener(new SysMuteClickListener(this));
                    float density = getResources().getDisplayMetrics().density;
                    float dp = 0;//边距
                    dp = dp * density;
                    float btnszs = Constants.CLOSE_BUTTON * density;//大小
                    btnszs = Utils.scaleSize((int) btnszs, btnsz, density);
                    FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams((int) btnszs, (int) btnszs, Gravity.RIGHT | Gravity.TOP);
                    lp2.setMargins(0, (int) dp, (int) dp, 0);
                    contentView.addView(mCheckBox, lp2);
                }
            }
        }

    }

    /**
     * Only positive times are substituted. For example, 5 turns "{_CLOSE-TIME_}" into "5", while 0
     * or -1 leave the placeholder in place. A null html throws.
     */
    @Override
    public String replaceCloseTime(int closeTiem, String html) {
        if (closeTiem != -1 && closeTiem > 0 && html.contains("{_CLOSE-TIME_}")) {
            SDKLog.e("info", this.getClass().getName() + "replaceHtmlTimeAndLogo-setCloseTiem:" + closeTiem);
            html = html.replace("{_CLOSE-TIME_}", closeTiem + "");
        }
        return html;
    }

    /**
     * An empty or null logo leaves "{_AD-LOGO_}" unchanged.
     */
    @Override
    public String replaceAdLogo(String adLogo, String html) {
        if (!TextUtils.isEmpty(adLogo) && html.contains("{_AD-LOGO_}")) {
            SDKLog.e("info", this.getClass().getName() + "replaceHtmlTimeAndLogo-AD_LOGO:" + adLogo);
            html = html.replace("{_AD-LOGO_}", adLogo);
        }
        return html;
    }

    /**
     * Fills two script markers: nsdk becomes "yes", and isbtn takes the field's current value. For
     * example, isbtn 0 gives isbtn = "0". HTML without the markers is returned as is.
     */
    public String changeYes(String vhtml) {
        String html = vhtml;
        if (html.contains("nsdk = \"_NEWSDK_\"")) {
            html = html.replace("nsdk = \"_NEWSDK_\"", "nsdk = \"yes\"");
        }
        if (html.contains("isbtn = \"_ISBTN_\"")) {
            html = html.replace("isbtn = \"_ISBTN_\"", "isbtn = \"" + isbtn + "\"");
        }
        SDKLog.e("info", this.getClass().getName() + "changeYeshtml:" + html);
        return html;
    }


    /**
     * 功能说明：生成不同的增加上报进度
     */
    private long getAddTime(int closeTiem) {
        // Base value is closeTiem seconds in milliseconds plus 1000, plus a random 0–809
        // (nextInt(1000) % 810). For example, closeTiem 5 gives 6000–6809.
        Random random = new Random();
        long aftertime = closeTiem * 1000 + random.nextInt(1000) % 810 + 1000;
        // The first call stores its value. Later, if the stored value minus the new one is below
        // 300, 300 is added and the store is left alone. For example, stored 6200 and new 6400
        // gives -200, so 6700 is returned. Otherwise the new value is stored.
        if (tempTime != 0) {
            if (tempTime - aftertime < 300) {
                aftertime = aftertime + 300;
            } else {
                tempTime = aftertime;
            }
        } else {
            tempTime = aftertime;
        }
        return aftertime;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Back steps through the landing page's web history first. With no history it returns false
     * without calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (adWebView != null && adWebView.canGoBack()) {
                adWebView.goBack();
                return true;
            } else {
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Taps on the landing web view are handled only when there is a vlpg. The listener always
     * returns false, so the WebView still receives every event for scrolling and links.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        try {
            // Down stores the start point. Up stores the end point and fires the click,
            // immediately or through request 263 when clktype is 1.
            if (view == adWebView) {
                if (!TextUtils.isEmpty(vlpg)) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            dx = event.getX();
                            dy = event.getY();
                            break;
                        case MotionEvent.ACTION_UP:
                            ux = event.getX();
                            uy = event.getY();
                            clickType = 0;
                            if (clktype == 1) {
                                HttpUtil.AddTaskToQueueHead(vlpg, 263, new GdtParser(), this);
                            } else {
                                onTouchClick();
                            }
                            break;
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

	/**
	 * Last playback time from onProgress, reported with every ReportRule.
	 */
	private int currentPosition = 0;

	/**
	 * Main click path for taps, script calls and the landing picture. Coordinates are first
	 * substituted into vlpg and the click is reported (524). The first matching branch then wins:
	 * a resolvable deep link, a non-web scheme opened by view intent, an APK or download URL
	 * handed to the download service, or any other web URL opened in AdActivity. Exceptions, such
	 * as a URL without a scheme, are only printed.
	 */
	private void onTouchClick() {
        try {
            isTouch = true;
            SDKLog.e(this.getClass().getName(), "替换lpg-前"+vlpg);
            // Utils.replaceXY receives the down and up coordinates captured by onTouch, which stay
            // 0 if no touch was recorded.
            vlpg = Utils.replaceXY(vlpg, dx, dy, ux, uy, this.getClass().getName());
            SDKLog.e(this.getClass().getName(), this.getClass().getName()+"--替换lpg-后--:"+vlpg);
            Uri uri = Uri.parse(vlpg);
            String _scheme = uri.getScheme().toLowerCase();
			//上报点击事件
			new ReportRule.Builder()
					.arrayList(lpgclick)
					.ClickXY(dx, dy, ux, uy)
					.currentPosition(currentPosition)
					.sendTypeId(524)
					.build()
					.sendReportTrack();
            // Shared with the wrapper's close button, which reports this list again on close and
            // then clears it.
            Constants.click_send = lpgclick;
            Intent appStoreIntent = null;
            if (!TextUtils.isEmpty(ad_deeplink)) {
                appStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad_deeplink));
            }
            // The deep link wins only when some app can handle it. Otherwise the URL's own scheme
            // decides the branch.
            if (appStoreIntent != null && Utils.deviceCanHandleIntent(context, appStoreIntent)) {
                appStoreIntent.setAction("android.intent.action.VIEW");
                appStoreIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(appStoreIntent);
                finishActivity();
            } else if (!_scheme.equals("http") && !_scheme.equals("https")) {
                vlpg = Utils.getUrlFromDepLink(vlpg);//url解析深度链接
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(vlpg));

                if (Utils.deviceCanHandleIntent(context, intent)) {
                    context.startActivity(intent);
                    finishActivity();
                }
            } else {
                // Runs once; the loop only groups the download-or-page choice.
                do {
                    if (uri.getPath().toLowerCase().endsWith(".apk") || Utils.isDownloadUrl(vlpg)) {
                        //进视频页面,直接下载
                        if (databaseId == 0) {
                            // The record is inserted only when databaseId is still 0, so a second
                            // click in the same entry neither inserts nor downloads again.
                            long id = insertDownloadRecord(context, vlpg);
                            databaseId = id;
                            SDKLog.e("info", this.getClass().getName() + "--上报onTouch lpgclick--");
                            if (VideoAd.getInstance().getOnVideoLPGListener() != null) {
                                VideoAd.getInstance().getOnVideoLPGListener().onVideoLPGClickListener();
                            }
                            startDownLoad(id);
                        }
                    } else {
                        // Ordinary web URLs open in AdActivity with the deep link, the non-empty
                        // tracker lists, the app name and package, and the button and download
                        // settings.
                        Intent intent = new Intent(context, AdActivity.class);
                        intent.putExtra("url", vlpg);
                        if (!TextUtils.isEmpty(ad_deeplink)) {
                            intent.putExtra("dplink", ad_deeplink);
                        }
                        if (!downsucc.isEmpty()) {
                            intent.putExtra("downsucc ", downsucc);
                        }
                        if (!installsucc.isEmpty()) {
                            intent.putExtra("installsucc", installsucc);
                        }
                        if (!appactive.isEmpty()) {
                            intent.putExtra("appactive", appactive);
                        }
                        if (!Utils.stringIsEmpty(appname)) {
                            intent.putExtra("appname", appname);
                        }
                        if (!Utils.stringIsEmpty(pkg)) {
                            intent.putExtra("pkg", pkg);
                        }
                        intent.putExtra("btnsz", btnsz);
                        intent.putExtra("btnid", btnid);
                        intent.putExtra("dtimes", dtimes);
                        context.startActivity(intent);
                        finishActivity();
                    }
                } while (false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resumes a click after request 263. When the result code is "0" and a click id exists, the
     * click id is written into the click and install trackers. The pending path given by clickType
     * then continues: touch clicks may switch vlpg to the returned target URL, and download clicks
     * may switch the saved download URL.
     */
    @Override
    public void onResult(Object result) {
        TaskEntity task = (TaskEntity) result;
        if (263 == task.requestCode) {
            GdtEntity ge = (GdtEntity) task.result;
            SDKLog.e("clktype", "替换前 ----:" + lpgclick.toString());
            // Any other result leaves the trackers untouched but still resumes the click below.
            if (!TextUtils.isEmpty(ge.getResultCode()) && ge.getResultCode().equals("0")&& !TextUtils.isEmpty(ge.getClickId())) {
                SDKLog.e("clktype", "-----  替换 ----:");
                lpgclick = Utils.replaceClickId(lpgclick,ge.getClickId());
                downsucc = Utils.replaceClickId(downsucc,ge.getClickId());
                installsucc = Utils.replaceClickId(installsucc,ge.getClickId());
                appactive = Utils.replaceClickId(appactive,ge.getClickId());
            }
            SDKLog.e("clktype", "替换后 ----:" + lpgclick.toString());
            // clickType 0 and 2 are separate checks; clickType -1 (no pending click) resumes
            // nothing.
            if (clickType == 0) {
                if (!TextUtils.isEmpty(ge.getTargetUrl(noxy))) {
                    vlpg = ge.getTargetUrl(noxy);
                }
                onTouchClick();
            }
            if (clickType == 2) {
                if (!TextUtils.isEmpty(ge.getTargetUrl(noxy))) {
                    onDownloadStart_url = ge.getTargetUrl(noxy);
                }
                onDownloadStartClick(onDownloadStart_url);
            }
        }
    }

    /**
     * A failed request 263 still completes the pending click, with the original URLs and trackers.
     */
    @Override
    public void onError(Object error) {
        TaskEntity task = (TaskEntity) error;
        if (263 == task.requestCode) {
            if (clickType == 0) {
                onTouchClick();
            }
            if (clickType == 2) {
                onDownloadStartClick(onDownloadStart_url);
            }
        }
    }

    /**
     * Starts the download service with action "b" and the record id. If Utils.isServiceExisted
     * then reports DownloadService absent, gdService is started with the same extras. The activity
     * is closed in either case.
     */
    private void startDownLoad(long id) {
        Utils.showToast(context, "正在下载中...请稍候!");
        Intent download = new Intent(context.getApplicationContext(),
                DownloadService.class);
        download.putExtra("action", "b");
        download.putExtra("id", id);
        download.putExtra("isdown", true);
        download.putExtra("dtimes", dtimes);
        download.putExtra("hidedtip", hidedtip);
        download.putExtra("pkg",pkg);//收取包名
        context.getApplicationContext().startService(download);
        // gdt
        try {
            if (!Utils.isServiceExisted(context, DownloadService.class.getName())) {
                Intent gd = new Intent(context.getApplicationContext(), gdService.class);
                gd.putExtra("action", "b");
                gd.putExtra("id", id);
                gd.putExtra("isdown", true);
                gd.putExtra("dtimes", dtimes);
                gd.putExtra("hidedtip", hidedtip);
                gd.putExtra("pkg",pkg);//收取包名
                context.getApplicationContext().startService(gd);
            }
        } catch (Throwable e) {
            Log.d(this.getClass().getName(), "start download err.", e);
        }
        finishActivity();
    }

    /**
     * Builds a Record for the URL from the ad's package, callback names, success trackers, MD5,
     * flags, name and icon. It inserts the Record through DatabaseUtils and returns the new row
     * id, which callers keep in databaseId.
     */
    public long insertDownloadRecord(Context context, String downurl) {
        Record r = new Record();
        r.setUrl(downurl);
        if (!TextUtils.isEmpty(pkg)) {
            r.setPackageName(pkg);
        }
        r.setCallbackNames(Utils.listToString(cname));
        r.setDownloadSuccUrls(Utils.listToString(downsucc));
        try {
            // Non-empty install and active tracker lists are also saved in SettingsStore under the
            // download URL. A failure there skips both setters but still inserts the record.
            if (!Utils.stringIsEmpty(Utils.listToString(installsucc))) {
                SettingsStore.getInstance(context).savaInstallsucc(r.getUrl(), Utils.listToString(installsucc));
                r.setInstallSuccUrls(Utils.listToString(installsucc));
            }
            if (!Utils.stringIsEmpty(Utils.listToString(appactive))) {
                SettingsStore.getInstance(context).savaAppactive(r.getUrl(), Utils.listToString(appactive));
                r.setAppActiveUrls(Utils.listToString(appactive));
            }
        } catch (Throwable e) {
        }

        r.setMd5(md5);
        r.setSinFlag(sin);
        r.setReportType(rpt);
        r.setAppName(appname);
        r.setAppIcon(appicon);
        r.setReportTasksFlag(0);
        long id = DatabaseUtils.insertRecord(context, r);
        SDKLog.e("------------------------", id + " iddd ");
        return id;
    }

    /**
     * Any broadcast with the registered action closes this screen through finishActivity, so the
     * close reports still fire.
     */
    class ClocseInterstitialAdActivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                finishActivity();
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Called by the WebView when a page starts a file download. The URL is saved first, so it
     * survives the wait for request 263.
     */
    @Override
    public void onDownloadStart(String url, String userAgent,
                                String contentDisposition, String mimetype, long contentLength) {
        SDKLog.e("onDownloadStart", url);
        clickType = 2;
        onDownloadStart_url = url;
        if (clktype == 1) {
            // The 263 request is built from vlpg, not from the download URL. onResult may replace
            // the saved URL with the returned target.
            HttpUtil.AddTaskToQueueHead(vlpg, 263, new GdtParser(), this);
        } else {
            onDownloadStartClick(url);
        }
    }

    /**
     * Acts only on http or https URLs whose path ends in .apk or that Utils.isDownloadUrl accepts,
     * and only once per entry through databaseId. Other URLs are ignored silently. A null URL or
     * scheme throws and is caught.
     */
    private void onDownloadStartClick(String url) {
        try {
            Uri uri = Uri.parse(url);
            String _scheme = uri.getScheme().toLowerCase();
            if (_scheme.equals("http") || _scheme.equals("https")) {
                if (uri.getPath().toLowerCase().endsWith(".apk") || Utils.isDownloadUrl(url)) {
                    if (databaseId == 0) {
                        long id = insertDownloadRecord(context, url);
                        databaseId = id;
                        SDKLog.e("info", this.getClass().getName() + "--onDownloadStart lpgclick--");
						new ReportRule.Builder()
								.arrayList(lpgclick)
								.ClickXY(dx, dy, ux, uy)
								.currentPosition(currentPosition)
								.sendTypeId(524)
								.build()
								.sendReportTrack();
                        Constants.click_send = lpgclick;
                        startDownLoad(id);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }


    /**
     * Runs when the video ends. The vc list is reported first. Then either the landing page is
     * revealed (normal mode), or play continues (game mode). The imp list is reported after that,
     * and the logo is removed. The activity closes when there is no landing content. The finally
     * block always sends handler message 0, even after an exception.
     */
    @Override
    public void onCompletion(VideoPlaybackSource player) {
        try {

            if (mCheckBox != null) {
                mCheckBox.setVisibility(View.GONE);
            }

            // Set before anything that can throw, so later closes report lpgclose and completion,
            // not vi.
            isComplete = true;
            SDKLog.e("info", this.getClass().getName() + "--sendTrack vc上报--");
			new ReportRule.Builder()
					.arrayList(vc)
					.ClickXY(dx, dy, ux, uy)
					.currentPosition(currentPosition)
					.sendTypeId(527)
					.build()
					.sendReportTrack();

            if (!isPlayGame) {
                mNewsFlyView.stop();
                mNewsFlyView.setVisibility(View.GONE);

                videoPlayerView.setVisibility(View.GONE);

                adWebView.requestFocus();
                adWebView.requestLayout();

				// Picture case: vlpg and lpic are present, and there is no lurl or HTML. The
				// preloaded picture covers the web view and taps on it run onTouchClick. If the
				// picture is not in memory yet, vlpg is loaded instead.
				if (!Utils.stringIsEmpty(lpic) && Utils.stringIsEmpty(lurl) && Utils.stringIsEmpty(vhtml) && !Utils.stringIsEmpty(vlpg)) {
                    if (iv_lpic != null && AsyncImageLoader.getInstance().getBitmapFromMemory(lpic) != null) {
                        iv_lpic.setBackgroundColor(Color.parseColor("#ffffff"));
                        iv_lpic.setImageBitmap(AsyncImageLoader.getInstance().getBitmapFromMemory(lpic));
                        iv_lpic.setVisibility(View.VISIBLE);
                        iv_lpic.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                onTouchClick();
                            }
                        });
                        adWebView.setVisibility(View.INVISIBLE);
                        SDKLog.e("info", "lpic 图片或者控件不为空:"+lpic);
                    } else {
                        SDKLog.e("info", "lpic 图片或者控件为空:"+lpic);
                        adWebView.loadUrl(vlpg);
                    }
                }
                // No inline content and no picture: the landing page is simply vlpg.
                if (Utils.stringIsEmpty(lurl) && Utils.stringIsEmpty(vhtml) && Utils.stringIsEmpty(lpic)&&!Utils.stringIsEmpty(vlpg)) {
                    adWebView.loadUrl(vlpg);
                }
                SDKLog.e("info", "onVideoComplete:"+adWebView.getUrl()+"---cangoback:"+adWebView.canGoBack());
                // Reloads whatever page the web view holds, other than a blank page, so the
                // landing page refreshes as it is revealed.
                if (!Utils.stringIsEmpty(adWebView.getUrl()) &&!adWebView.getUrl().endsWith("about:blank")) {
                    adWebView.reload();
                }
                webViewLayout.setVisibility(View.VISIBLE);
            } else {
                // Game mode keeps the player running after completion instead of showing a landing
                // page.
                videoPlayerView.ensurePlaying();
            }

            SDKLog.e("info", this.getClass().getName() + "--sendTrack imp上报--");
			new ReportRule.Builder()
					.arrayList(imp)
					.ClickXY(dx, dy, ux, uy)
					.currentPosition(currentPosition)
					.sendTypeId(523)
					.build()
					.sendReportTrack();
            // The tag-based lookup has to run on contentView, the video-mode root.
            ImageView logoView = (ImageView) contentView.findViewWithTag("logoImage");
            if (logoView != null) {
                contentView.removeView(logoView);
            }
            // With no HTML, lurl or picture there is nothing to show, so the ad closes right after
            // the reports. A vlpg alone does not keep it open.
            if (Utils.stringIsEmpty(lurl) && Utils.stringIsEmpty(vhtml) && Utils.stringIsEmpty(lpic)) {//无需显示落地页
                finishActivity();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            mHandler.sendEmptyMessageDelayed(0, 0);
        }
    }

    /**
     * Playback failure notifies whichever listener matches uniplayAppid, then clears the download
     * directory's contents (including any cached video) and closes the ad.
     */
    @Override
    public void onError(VideoPlaybackSource player) {
        if (Utils.stringIsEmpty(uniplayAppid)) {
            if (VideoAd.getInstance().getVideoAdListener() != null) {
                VideoAd.getInstance().getVideoAdListener().onVideoAdFailed("播放失败");
            }
        } else {
            if (VideoAd.getInstance().getOnVideoAdStateListener() != null) {
                VideoAd.getInstance().getOnVideoAdStateListener().onVideoAdFailed("播放失败", uniplayAppid);
            }
        }

        try {
            // The false argument is passed through to Utils.deleteDirWihtFile with the directory.
            Utils.deleteDirWihtFile(new File(DownloadService.DL_PATH), false);
        } catch (Throwable e) {
            SDKLog.debug("on video erro,delete video cache erro.");
        }
        finishActivity();

    }

    /**
     * notch runs before super; errors from super are swallowed.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        notch(hasFocus);
        try {
            super.onWindowFocusChanged(hasFocus);
        } catch (Throwable e) {
        }
    }


    /**
     * Applies the full-screen notch handling in video mode, and only when the ParserTags.ishn
     * extra is present and false. The decor view is then re-laid out with its own params, with or
     * without focus.
     */
    final void notch(boolean hasFocus) {
        try {
            if (hasFocus) {
                if (getIntent().hasExtra("vurl")) {
                    //全面屏
                    if (getIntent().hasExtra(ParserTags.ishn) && !getIntent().getBooleanExtra(ParserTags.ishn, false)) {
                        {
                            NotchTools.getFullScreenTools().notch(VideoAdActivity.this, new NotchCallback(VideoAdActivity.this), contentView);
                        }
                    }
                }
            }
			getWindowManager().updateViewLayout(getWindow().getDecorView(),
					getWindow().getDecorView().getLayoutParams());
        } catch (Throwable e) {
        }
    }

    /**
     * Resumes the player only while the video is unfinished, so a completed ad does not restart;
     * the flying text always resumes.
     */
    @Override
    protected void onResume() {

        try {
            if (videoPlayerView != null) {
                if (!isComplete) {
                    videoPlayerView.resume();
                }
            }
            if (mNewsFlyView != null) {
                mNewsFlyView.setPause(false);
            }
        } catch (Throwable e) {

        }
        super.onResume();
    }

    /**
     * Pauses the unfinished video and the flying text when the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        try {
            if (videoPlayerView != null) {
                if (!isComplete) {
                    videoPlayerView.pause();
                }
            }
            if (mNewsFlyView != null) {
                mNewsFlyView.setPause(true);
            }
        } catch (Throwable e) {
        }
        super.onPause();
    }

    /**
     * Chrome client for the landing page. It shows JavaScript alerts and geolocation prompts as
     * dark dialogs, and passes the page title and load progress to the activity.
     */
    class LPGWebChromeClient extends WebChromeClient {

        private LPGWebChromeClient() {
        }

        /**
         * The alert is confirmed right away, so page script does not wait for the dialog's button.
         * While the activity is finishing, the alert is confirmed without a dialog.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
            if (!VideoAdActivity.this.isDestroyed() && !VideoAdActivity.this.isFinishing()) {
                AlertDialog.Builder mAlertDialog
                        = new AlertDialog.Builder(VideoAdActivity.this
                        , AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                mAlertDialog.setMessage(message)
                        .setPositiveButton("确定"
                                , new NoOpDialogClickListener(this)).create().show();
                result.confirm();
                return true;
            }
            result.confirm();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        /**
         * Page title and progress are passed straight to the activity window.
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            VideoAdActivity.this.setTitle(title);
            super.onReceivedTitle(view, title);
        }


        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            VideoAdActivity.this.setProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            super.onGeolocationPermissionsHidePrompt();
        }

        /**
         * Asks the user per origin whether to share location. Allow grants without remembering the
         * choice. Deny, cancel, a finishing activity or a dialog failure all answer false, so the
         * callback is always answered.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            super.onGeolocationPermissionsShowPrompt(origin, callback);
            final String requestOrigin = origin;
            final GeolocationPermissions.Callback requestCallback = callback;
            if (VideoAdActivity.this.isDestroyed() || VideoAdActivity.this.isFinishing()) {
                requestCallback.invoke(requestOrigin, false, false);
                return;
            }
            try {
                new AlertDialog.Builder(VideoAdActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                        .setMessage(requestOrigin + " 请求获取您的位置信息")
                        .setPositiveButton("允许", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestCallback.invoke(requestOrigin, true, false);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestCallback.invoke(requestOrigin, false, false);
                                dialog.dismiss();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                requestCallback.invoke(requestOrigin, false, false);
                            }
                        })
                        .create().show();
            } catch (Throwable e) {
                requestCallback.invoke(requestOrigin, false, false);
            }
        }
    }

    /**
     * Receives message 1 (countdown tick) and message 0 (after completion). onDestroy removes all
     * pending messages so none arrive afterwards.
     */
    Handler mHandler = new VideoAdHandler(this);

    /**
     * Only the first start callback notifies the listener and reports vs; later starts, such as
     * after resume, are ignored.
     */
    @Override
    public void onStart(VideoPlaybackSource mediaPlayer) {
        if (!isStart) {
            if (Utils.stringIsEmpty(uniplayAppid)) {
                if (VideoAd.getInstance().getVideoAdListener() != null) {
                    VideoAd.getInstance().getVideoAdListener().onVideoAdStart();
                }
            } else {
                if (VideoAd.getInstance().getOnVideoAdStateListener() != null) {
                    VideoAd.getInstance().getOnVideoAdStateListener().onVideoAdStart(uniplayAppid);
                }
            }
            SDKLog.e("info", this.getClass().getName() + "--开始播放上报 vs--");
            new ReportRule.Builder()
					.arrayList(vs)
					.ClickXY(dx, dy, ux, uy)
					.currentPosition(currentPosition)
					.sendTypeId(525)
					.build()
					.sendReportTrack();
            isStart = true;
        }
    }

    /**
     * The prepared, pause, resume and volume callbacks need no action here.
     */
    @Override
    public void onPrepared(VideoPlaybackSource player) {
    }

    @Override
    public void onPause(VideoPlaybackSource player) {
    }

    @Override
    public void onResume(VideoPlaybackSource player) {
    }

    @Override
    public void onVolumeChanged(VideoPlaybackSource player, int volume) {
    }

    /**
     * Forwards progress to whichever listener matches uniplayAppid. It then sends the pt tracker
     * list whose key equals this exact time value.
     */
    @Override
    public void onProgress(VideoPlaybackSource player, int time, int totalTime) {
		// Stored first, so the progress report and every later report carry this time.
		currentPosition = time;
        if (Utils.stringIsEmpty(uniplayAppid)) {
            if (VideoAd.getInstance().getVideoAdListener() != null) {
                VideoAd.getInstance().getVideoAdListener().onVideoAdProgress(time, totalTime);
            }
        } else {
            if (VideoAd.getInstance().getOnVideoAdStateListener() != null) {
                VideoAd.getInstance().getOnVideoAdStateListener().onVideoAdProgress(time, totalTime, uniplayAppid);
            }
        }

        try {
            if (pt.containsKey(time)) {
                ArrayList<String> pts = pt.get(time);
                SDKLog.e("info", this.getClass().getName() + "--进度上报--");
                new ReportRule.Builder()
						.arrayList(pts)
						.ClickXY(dx, dy, ux, uy)
						.currentPosition(currentPosition)
						.sendTypeId(529)
						.build()
						.sendReportTrack();
            }
            // keep 0 only computes a third of the total time; nothing here reads it.
            if (this.keep == 0) {
                //把视频分为三份
                int one_pos = totalTime / 3;
            }
        } catch (Exception e) {

        }

    }

    /**
     * Common close path. It reports lpgclose and completion if the video ended, or vi otherwise,
     * and in both cases the close event follows. It then stops the player and the flying text and
     * finishes unless already finishing.
     */
    final void finishActivity() {
        try {
			if (videoPlayerView != null) {
				if (isComplete) {
					new ReportRule.Builder()
							.arrayList(lpgclose)
							.ClickXY(dx, dy, ux, uy)
							.currentPosition(currentPosition)
							.sendTypeId(528)
							.build()
							.sendReportTrack();
					if (Utils.stringIsEmpty(uniplayAppid)) {
						if (VideoAd.getInstance().getVideoAdListener() != null) {
							VideoAd.getInstance().getVideoAdListener().onVideoAdComplete();
						}
					} else {
						if (VideoAd.getInstance().getOnVideoAdStateListener() != null) {
							VideoAd.getInstance().getOnVideoAdStateListener().onVideoAdComplete(uniplayAppid);
						}
					}
				} else {
					new ReportRule.Builder()
							.arrayList(vi)
							.ClickXY(dx, dy, ux, uy)
							.currentPosition(currentPosition)
							.sendTypeId(526)
							.build()
							.sendReportTrack();
				}

				videoPlayerView.stop();
				// Nulling the player makes the close block run at most once: onDestroy repeats it
				// only when the activity was destroyed without passing through here.
				videoPlayerView = null;
				if (Utils.stringIsEmpty(uniplayAppid)) {
					if (VideoAd.getInstance().getVideoAdListener() != null) {
						VideoAd.getInstance().getVideoAdListener().onVideoAdClose();
					}
				} else {
					if (VideoAd.getInstance().getOnVideoAdStateListener() != null) {
						VideoAd.getInstance().getOnVideoAdStateListener().onVideoAdClose(uniplayAppid);
					}
				}
			}
			if (mNewsFlyView!=null){
				mNewsFlyView.stop();
			}
            System.gc();
            // Skips finish when a finish is already pending.
            if (!isFinishing()) {
                finish();
            }
        } catch (Throwable e) {

        }
    }

    /**
     * Sends the close reports only if finishActivity did not already, which it detects by a
     * non-null player. It then unregisters the receiver and drops pending handler messages before
     * super.
     */
    @Override
    protected void onDestroy() {
        try {
			if (videoPlayerView != null) {
				if (isComplete) {
					new ReportRule.Builder()
							.arrayList(lpgclose)
							.ClickXY(dx, dy, ux, uy)
							.currentPosition(currentPosition)
							.sendTypeId(528)
							.build()
							.sendReportTrack();
					if (Utils.stringIsEmpty(uniplayAppid)) {
						if (VideoAd.getInstance().getVideoAdListener() != null) {
							VideoAd.getInstance().getVideoAdListener().onVideoAdComplete();
						}
					} else {
						if (VideoAd.getInstance().getOnVideoAdStateListener() != null) {
							VideoAd.getInstance().getOnVideoAdStateListener().onVideoAdComplete(uniplayAppid);
						}
					}
				} else {
					new ReportRule.Builder()
							.arrayList(vi)
							.ClickXY(dx, dy, ux, uy)
							.currentPosition(currentPosition)
							.sendTypeId(526)
							.build()
							.sendReportTrack();
				}

				videoPlayerView.stop();
				videoPlayerView = null;
				if (Utils.stringIsEmpty(uniplayAppid)) {
					if (VideoAd.getInstance().getVideoAdListener() != null) {
						VideoAd.getInstance().getVideoAdListener().onVideoAdClose();
					}
				} else {
					if (VideoAd.getInstance().getOnVideoAdStateListener() != null) {
						VideoAd.getInstance().getOnVideoAdStateListener().onVideoAdClose(uniplayAppid);
					}
				}
			}
			if (mNewsFlyView!=null){
				mNewsFlyView.stop();
			}

            System.gc();
        } catch (Throwable e) {
        }

        // Errors from unregistering, such as when registration failed in onCreate, are printed and
        // do not stop destruction.
        if (mClocseInterstitialAdActivityReceiver!=null) {
            try {
                unregisterReceiver(mClocseInterstitialAdActivityReceiver);
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Landing-page WebViewClient that turns navigations into click handling. It keeps the last
     * view and URL so a navigation waiting on request 263 can finish in onResult or onError.
     */
    class LPGClient extends WebViewClient implements TaskEntity.OnResultListener {
        private WebView view;
        private String url;

        private LPGClient() {
        }

        /**
         * Remembers the navigation target before branching; openMethod and both 263 callbacks read
         * this field.
         */
        @Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			SDKLog.e("clktype", "ad.clktype ----:" + clktype);
			this.view = view;
			this.url = url;
			if (clktype == 1) {
				HttpUtil.AddTaskToQueueHead(vlpg, 263, new GdtParser(), this);
				// With clktype 1 the WebView is allowed to load the URL itself. The click handling
				// runs later when request 263 returns.
				return super.shouldOverrideUrlLoading(view, url);
			} else {
				return openMethod(lpgclick);
			}
        }
		/**
		 * Returns whether the WebView should skip loading the URL (true) or load it (false). The
		 * argument is the tracker list to report. It may differ from the field when onResult has
		 * just filled in a click id.
		 */
		private boolean openMethod(ArrayList<String> lpgclick) {
			try {
				SDKLog.e("shouldOverrideUrlLoading", url);
				SDKLog.e("info", this.getClass().getName() + "--上报openMethod lpgclick--");
				// A touch click already handled by onTouchClick cancels every later page
				// navigation.
				if (isTouch) {
					return true;
				} else {
					// A resolvable deep link wins over the URL: it is opened, reported and the ad
					// closes. An unresolvable one falls through to the URL itself.
					if (!TextUtils.isEmpty(ad_deeplink)) {
						Intent appStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad_deeplink));
						if (Utils.deviceCanHandleIntent(context, appStoreIntent)) {
							appStoreIntent.setAction("android.intent.action.VIEW");
							appStoreIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
							context.startActivity(appStoreIntent);
							new ReportRule.Builder()
									.arrayList(lpgclick)
									.ClickXY(dx, dy, ux, uy)
									.currentPosition(currentPosition)
									.sendTypeId(524)
									.build()
									.sendReportTrack();
							finishActivity();
							return true;
						}

					}
					Uri uri = Uri.parse(url);
					String scheme = uri.getScheme().toLowerCase();
					if (scheme.equals("http") || scheme.equals("https")) {
						String path = uri.getPath().toLowerCase();
						// Any path containing ".apk" counts as a download here, which is broader
						// than the endsWith test in onTouchClick.
						if (path.endsWith(".apk") || path.contains(".apk") || Utils.isDownloadUrl(url)) {
							//进视频页面,直接下载
							if (databaseId == 0) {
								// Downloads start once per entry through databaseId; repeats still
								// return false and do nothing more.
								long id = insertDownloadRecord(context, url);
								databaseId = id;
								if (VideoAd.getInstance().getOnVideoLPGListener() != null) {
									VideoAd.getInstance().getOnVideoLPGListener().onVideoLPGClickListener();
								}
								new ReportRule.Builder()
										.arrayList(lpgclick)
										.ClickXY(dx, dy, ux, uy)
										.currentPosition(currentPosition)
										.sendTypeId(524)
										.build()
										.sendReportTrack();
								Constants.click_send = lpgclick;
								startDownLoad(id);
							}
							return false;
						} else {
							// Ordinary pages report the click only on the first navigation through
							// this branch.
							if (isSendClick) {
								isSendClick = false;
								Constants.click_send = lpgclick;
								new ReportRule.Builder()
										.arrayList(lpgclick)
										.ClickXY(dx, dy, ux, uy)
										.currentPosition(currentPosition)
										.sendTypeId(524)
										.build()
										.sendReportTrack();
							}
                            // Stretches every image on the current page to full width with
                            // proportional height before the next page loads.
                            view.loadUrl("javascript:var" +
                                " imgs = document.getElementsByTagName('img');" +
                                "for(var i = 0; i<imgs.length; i++){imgs[i].style.width = '100%';" +
                                "imgs[i].style.height = 'auto';}");
							view.loadUrl(url);
							return false;
						}
					} else if (scheme.equals("tel")) {
						// Phone and SMS links report the click and open the system handler but
						// keep the ad open, so the user can return to it.
						Constants.click_send = lpgclick;
						new ReportRule.Builder()
								.arrayList(lpgclick)
								.ClickXY(dx, dy, ux, uy)
								.currentPosition(currentPosition)
								.sendTypeId(524)
								.build()
								.sendReportTrack();
						Intent intent = new Intent();
						intent.setAction("android.intent.action.VIEW");
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setData(Uri.parse(url));
						context.startActivity(intent);
						return true;
					} else if (scheme.equals("sms")) {
						Constants.click_send = lpgclick;
						new ReportRule.Builder()
								.arrayList(lpgclick)
								.ClickXY(dx, dy, ux, uy)
								.currentPosition(currentPosition)
								.sendTypeId(524)
								.build()
								.sendReportTrack();
						Intent intent = new Intent();
						intent.setAction("android.intent.action.VIEW");
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setData(Uri.parse(url));
						context.startActivity(intent);
						return true;
					}
					// Any other scheme is reported, then opened directly when an app can handle
					// it, and the ad closes.
					Constants.click_send = lpgclick;
					new ReportRule.Builder()
							.arrayList(lpgclick)
							.ClickXY(dx, dy, ux, uy)
							.currentPosition(currentPosition)
							.sendTypeId(524)
							.build()
							.sendReportTrack();
					Intent appStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					if (Utils.deviceCanHandleIntent(context, appStoreIntent)) {
						context.startActivity(appStoreIntent);
						finishActivity();
						return true;
					}
					// Otherwise the deep-link form is converted through Utils.getUrlFromDepLink
					// and opened if possible. True is returned either way, so the WebView never
					// loads a non-web scheme.
					url = Utils.getUrlFromDepLink(url);
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(Uri.parse(url));
					if (Utils.deviceCanHandleIntent(context, intent)) {
						context.startActivity(intent);
						finishActivity();
					}
					return true;

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached only after an exception; the default handling then decides the load.
			return super.shouldOverrideUrlLoading(view, url);
		}

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            SDKLog.e("onPageStarted", url);
        }

        /**
         * Completes a navigation held by request 263. On result code "0" with a click id, a copy
         * of the click trackers with "__CLICK_ID__" replaced is built. The activity's tracker
         * lists are updated and the saved URL may become the returned target. openMethod then runs
         * with that copy.
         */
        @Override
        public void onResult(Object result) {
            TaskEntity task = (TaskEntity) result;
            if (263 == task.requestCode) {
                GdtEntity ge = (GdtEntity) task.result;
                SDKLog.e("clktype", "替换前 ----:" + lpgclick.toString());
                ArrayList<String> temp = new ArrayList<>();
                if (!TextUtils.isEmpty(ge.getResultCode()) && ge.getResultCode().equals("0")&& !TextUtils.isEmpty(ge.getClickId())) {
                    SDKLog.e("clktype", "-----  替换 ----:");
                    for (String click : lpgclick) {
                        temp.add(click.replaceAll("__CLICK_ID__", ge.getClickId()));
                    }
                    lpgclick = Utils.replaceClickId(lpgclick,ge.getClickId());
                    downsucc = Utils.replaceClickId(downsucc,ge.getClickId());
                    installsucc = Utils.replaceClickId(installsucc,ge.getClickId());
                    appactive = Utils.replaceClickId(appactive,ge.getClickId());
                    if (!TextUtils.isEmpty(ge.getTargetUrl(noxy))) {
                        url = ge.getTargetUrl(noxy);
                    }
                }else{
                  // Without a usable result the unmodified click list is used.
                  temp = lpgclick;
                }
                SDKLog.e("clktype", "替换后 ----:" + temp.toString());
                openMethod(temp);
            }
        }

        /**
         * A failed request 263 still runs the saved navigation with the original click trackers.
         */
        @Override
        public void onError(Object error) {
            TaskEntity task = (TaskEntity) error;
            if (263 == task.requestCode) {
                openMethod(lpgclick);
            }
        }
    }
}
