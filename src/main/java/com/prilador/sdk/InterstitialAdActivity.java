/*
 * Runs a full-screen interstitial ad in one of two modes chosen in onCreate: a "vurl" extra
 * selects video playback with a WebView ad page, otherwise a view built by an
 * AdActivityContentWrapper, passed as a parcelable extra, is shown with a countdown before its
 * close button. In video mode the playback callbacks drive the flow: start, progress, completion
 * and destroy each fire tracking URLs and listener events, and completion swaps the video for the
 * page and adds the close button. Clicks arrive from WebView touches, intercepted page loads,
 * WebView downloads or the "wzad" JavaScript bridge; with openType 1 each first goes through
 * request code 263, whose parsed result may rewrite click ids and the target URL. actionType
 * records which click path awaits that result, and the static clickRecordId lets only one download
 * record open the download dialog until it is reset. Downloads go to DownloadService, which is
 * bound here and unbound in onDestroy.
 */
package com.prilador.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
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

import com.prilador.sdk.rule.AdRuleValidator;
import com.prilador.sdk.entity.GdtEntity;
import com.prilador.sdk.entity.WordsEntity;
import com.prilador.sdk.net.HttpUtil;
import com.prilador.sdk.net.TaskEntity;
import com.prilador.sdk.parser.GdtParser;
import com.prilador.sdk.utils.DatabaseUtils;
import com.prilador.sdk.utils.MD5;
import com.prilador.sdk.utils.NetworkHelper;
import com.prilador.sdk.utils.Record;
import com.prilador.sdk.utils.SDKLog;
import com.prilador.sdk.utils.ScreenUtils;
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

/**
 * Full-screen interstitial ad activity.
 * Displays ad content (video, image, or HTML) with a close button.
 */
public class InterstitialAdActivity extends Activity implements
		View.OnTouchListener, DownloadListener, AdRuleValidator,
		TaskEntity.TaskCallback, PlaybackListener {

	/**
	 * Intent extra key for passing an image/content view.
	 */
	public static final String EXTRA_CONTENT_WRAPPER = "AdActivityContentWrapper";
	
	private WebView webView;
	/**
	 * Set only in the content-wrapper branch of onCreate; onConfigurationChanged and the wrapper
	 * close button use it, and it stays null in video mode.
	 */
	private AdActivityContentWrapper contentWrapper = null;
	
	/**
	 * Root of the video-mode layout; setupSoundButton, handler message 0 and the logo removal in
	 * onCompletion all add to or search this frame, so it must exist before they run.
	 */
	FrameLayout rootFrame;
	
	/**
	 * Holds the WebView in non-game video mode; it starts GONE and onCompletion makes it VISIBLE
	 * once the video has finished.
	 */
	private FrameLayout webContainer;
	private NewsFlyView newsFlyView;
	private VideoPlayerView videoPlayer;
	/**
	 * Centered container in content-wrapper mode that holds the ad view, the countdown text and
	 * the close button; onConfigurationChanged resizes it.
	 */
	private FrameLayout rootLayout;
	private CheckBox soundButton;
	public String appName,appIcon ;
	/**
	 * Handler message that advances the countdown text once per second; message code 0 instead
	 * adds the close button after the video ends.
	 */
	private static final int MSG_TICK = 1;
	private static final int MSG_UNUSED = 2;
	private TextView textView;
	private int leftSeconds; // remaining seconds until close button shows
	private DownloadService.DownloadBinder downloadBinder;
	private boolean serviceBound = false;
	private Context appContext;
	private CloseReceiver closeReceiver;
	ImageButton closeButton;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			downloadBinder = (DownloadService.DownloadBinder) service;
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			downloadBinder = null;
		}
	};
	
	/**
	 * Seconds put into the HTML close-time placeholder; -1 means the "closeTiem" extra was absent,
	 * and replaceCloseTime ignores any value that is not positive.
	 */
	private int closeTime = -1;
	/**
	 * True puts the video above the page in a vertical layout and keeps the video playing after
	 * completion; false stacks a hidden page under the video.
	 */
	private boolean playGame = false;
	
	public static long clickRecordId; // id of the download record created by the last click, 0 if none
	private boolean clickHandled = false; // prevent duplicate click processing
	/**
	 * Selects the close-button drawable passed to PicUtils.getCloseDrawable; only video mode reads
	 * it from the "btnid" extra, so it stays 0 in content-wrapper mode.
	 */
	private int buttonId = 0;

	// Parameters for reporting and tracking
	public int sinId;
	public String md5;
	public String packageName;
	public int reportType;
	/**
	 * 1 means each click first resolves clickUrl through request 263 and waits for onResult or
	 * onError; any other value handles the click directly.
	 */
	private int openType;
	/**
	 * Input to Utils.scaleSize when sizing the close and sound buttons; defaults to 26 and is
	 * overwritten only in video mode by the "btnsz" extra.
	 */
	private int buttonSize = 26;
	/**
	 * 1 switches the page to the JavaScript-bridge click path and turns off touch capture;
	 * prepareHtml also writes it into the HTML isbtn placeholder.
	 */
	private int isBtn = 0;
	private int displayTimes;
	public ArrayList<String> clickTrackUrls = new ArrayList<String>(); //上报的url列表
	/**
	 * Holds every substituted URL already sent by sendProgressTracks, so the same final URL is
	 * requested at most once per activity instance.
	 */
	public HashMap<String,Boolean> sentProgressMap=new HashMap<String,Boolean>();
	public ArrayList<String> closeTrackUrls = new ArrayList<String>();
	public ArrayList<String> startTrackUrls = new ArrayList<String>();
	public ArrayList<String> completeTrackUrls = new ArrayList<String>();
	public ArrayList<String> interruptTrackUrls = new ArrayList<String>();
	public ArrayList<String> impressionTrackUrls = new ArrayList<String>();
	public ArrayList<String> convertTrackUrls = new ArrayList<String>();
	public ArrayList<String> downSuccUrls = new ArrayList<String>();
	public ArrayList<String> installSuccUrls = new ArrayList<String>();
	public ArrayList<String> appActiveUrls = new ArrayList<String>();
	/**
	 * Maps an exact playerCursor value to the URLs onProgress sends when the player reports that
	 * value; the "pt" extra replaces the whole map.
	 */
	public HashMap<Integer, ArrayList<String>> progressTrackMap = new HashMap<Integer, ArrayList<String>>();
	private String videoUrl;
	private String videoHtml;
	public ArrayList<WordsEntity> wordsEntities = new ArrayList<WordsEntity>();
	private String landingUrl;
	private String clickUrl;
	private String deepLink;
	private String adLogoUrl;
	private String downloadUrl;

	/**
	 * Passed to GdtEntity.getTargetUrl to pick which target URL a 263 response yields; read from
	 * the "noxy" extra in both modes.
	 */
	private int xyMode = 0;


	/**
	 * Which click path awaits a 263 response: 0 for a tap or bridge click, 2 for a WebView
	 * download, -1 before any click; onResult and onError branch on it.
	 */
	private int actionType = -1;
	/**
	 * Lets handleRedirect send click tracks only for the first ordinary http(s) page it loads.
	 */
	private boolean firstPageLoad = true;
	private int keepValue;
	/**
	 * Touch coordinates captured by onTouch and put into clickUrl by replaceTouchCoords; they stay
	 * 0.0 when no touch was recorded.
	 */
	float downX, downY, upX, upY;
	private final int initialState = 0;
	/**
	 * Guards onStart so the start listener and start tracks fire once, even if the player reports
	 * a start again.
	 */
	boolean videoStarted = false;

	
	/**
	 * Launch interstitial ad with image/content wrapper
	 */
	public static void show2(Context context, AdActivityContentWrapper wrapper) {
		// Delegates with no extras, so the new activity has no "vurl" and takes the
		// content-wrapper branch of onCreate.
		startAd(context, wrapper, null);
	}
	
	/**
	 * Launch interstitial ad with content wrapper and custom extras
	 */
	public static void launch(Context context, AdActivityContentWrapper wrapper,
			Bundle extras) {
		// Extras are copied first, then the wrapper is stored under EXTRA_CONTENT_WRAPPER, so a
		// same-named key in extras is overwritten.
		Intent intent = new Intent(context, InterstitialAdActivity.class);
		if (extras != null) {
			intent.putExtras(extras);
		}
		intent.putExtra(EXTRA_CONTENT_WRAPPER,
				new Sharable(wrapper, EXTRA_CONTENT_WRAPPER));
		// Android requires NEW_TASK when the caller's Context is not an Activity, such as an
		// application context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		context.startActivity(intent);
	}

	/**
	 * Launch interstitial ad with content wrapper and custom extras
	 */
	public static void startAd(Context context,
			AdActivityContentWrapper contentWrapper, Bundle extras) {
		Intent intent = new Intent(context, InterstitialAdActivity.class);
		if (extras != null) {
			intent.putExtras(extras);
		}
		// onCreate reads this back with getParcelable and casts share.getValue() to
		// AdActivityContentWrapper.
		intent.putExtra(EXTRA_CONTENT_WRAPPER,
				new Sharable(contentWrapper, EXTRA_CONTENT_WRAPPER));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// appContext is this activity, so dialogs built with it get an activity window, while
		// DownloadService calls go through its application context.
		appContext = this;

		// The "vurl" extra alone selects video mode; the else branch below handles every other
		// launch.
		if (getIntent().hasExtra("vurl")) {  //如果是视频广告如下
            try {
            	 // Window flags and requestFeature must come before setContentView, and Android
            	 // throws for requestFeature once content is added; any throw here ends in finish
            	 // through the outer catch.
            	 this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
    	                 WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	         this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            	if (getIntent().hasExtra("vurl")) {
    				videoUrl = getIntent().getStringExtra("vurl");
    			}
            	// finish only schedules the close, so the rest of this block still runs; an
            	// exception from it lands in the catch at the end.
            	if (TextUtils.isEmpty(videoUrl)) {
    				finish();
    			}
            	
            	// Resetting the shared static lets a download click in this ad create its own
            	// record even if an earlier interstitial left one set.
            	clickRecordId = 0;
    			if (getIntent().hasExtra("vhtml")) {
    				videoHtml = getIntent().getStringExtra("vhtml");
    			}
    			if (getIntent().hasExtra("lpg")) {
    				clickUrl = getIntent().getStringExtra("lpg");
    			}
    			if (getIntent().hasExtra("lpgclick")) {
    				clickTrackUrls.addAll(getIntent().getStringArrayListExtra(
    						"lpgclick"));
    			}
    			if (getIntent().hasExtra("lpgclose")) {
    				closeTrackUrls.addAll(getIntent().getStringArrayListExtra(
    						"lpgclose"));
    			}

    			if (getIntent().hasExtra("vs")) {
    				startTrackUrls.addAll(getIntent().getStringArrayListExtra("vs"));
    			}
    			if (getIntent().hasExtra("vc")) {
    				completeTrackUrls.addAll(getIntent().getStringArrayListExtra("vc"));
    			}
    			if (getIntent().hasExtra("vi")) {
    				interruptTrackUrls.addAll(getIntent().getStringArrayListExtra("vi"));
    			}
    			if (getIntent().hasExtra("imp")) {
    				impressionTrackUrls.addAll(getIntent().getStringArrayListExtra(
    						"imp"));
    			}
    			if (getIntent().hasExtra("keep")) {
    				keepValue = getIntent().getIntExtra("keep", 0);
    			}
    			if (getIntent().hasExtra("lurl")) {
    				landingUrl = getIntent().getStringExtra("lurl");
    			}
    			if (getIntent().hasExtra("adLogo")) {
    				adLogoUrl = getIntent().getStringExtra("adLogo");
    			}
    			if (getIntent().hasExtra("closeTiem")) {
    				closeTime = getIntent().getIntExtra("closeTiem", -1);
    			}
    			if (getIntent().hasExtra(ParserTags.clickType)) {
    				openType = getIntent().getIntExtra(ParserTags.clickType, 0);
    			}
    			if (getIntent().hasExtra("playgame")) {
    				playGame = getIntent().getBooleanExtra("playgame", false);
    			}
    			if (getIntent().hasExtra(ParserTags.adDeepLink)) {
    				deepLink = getIntent().getStringExtra(ParserTags.adDeepLink);
    			}
    			if (getIntent().hasExtra(ParserTags.words)) {
    				// The words list arrives as a Serializable ArrayList and replaces the empty
    				// default; it feeds the fly-text overlay in non-game mode.
    				wordsEntities = (ArrayList<WordsEntity>) getIntent().getSerializableExtra(ParserTags.words);
    			}
    			if (getIntent().hasExtra("btnid")) {
    				buttonId = getIntent().getIntExtra("btnid", 0);
    			}
    			if (getIntent().hasExtra("btnsz")) {
    				buttonSize = getIntent().getIntExtra("btnsz", 0);
    			}
    			
    			if (getIntent().hasExtra("isbtn")) {
    				isBtn = getIntent().getIntExtra("isbtn", 0);
    			}
    			
    			if (getIntent().hasExtra("dtimes")) {
    				displayTimes = getIntent().getIntExtra("dtimes", 0);
    			}
    			
    			if (getIntent().hasExtra("noxy")) {
    				xyMode = getIntent().getIntExtra("noxy", 0);
    			}
    			rootFrame = new FrameLayout(this);
    			rootFrame.setBackgroundColor(Color.BLACK);
            	this.videoEnded = false;
    			webContainer = new FrameLayout(this);
    			webView = new WebView(this);
    			webView.setAnimationCacheEnabled(true);
    			webView.setDrawingCacheEnabled(true);
    			webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    			webView.setHorizontalScrollBarEnabled(false);
    			webView.setVerticalScrollBarEnabled(true);
    			webView.setVerticalScrollbarOverlay(true);
    			CookieManager.getInstance().setAcceptCookie(true);
    			final WebSettings webSettings = webView.getSettings();

    			webSettings.setJavaScriptEnabled(true);
    			webSettings.setDefaultTextEncodingName("utf-8");
    			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    			webSettings.setGeolocationEnabled(true);
    			webSettings.setAllowFileAccess(true);
    			webSettings.setSupportZoom(true);
    			webSettings.setBuiltInZoomControls(true);
    			webSettings.setSaveFormData(true);
    			webSettings.setAppCacheEnabled(true);
    			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    			webSettings.setLightTouchEnabled(true);

    			webSettings.setLoadWithOverviewMode(true);
    			webSettings.setUseWideViewPort(true);
    			webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

    			webSettings.setDomStorageEnabled(true);
    			webSettings.setDatabaseEnabled(true);

    			// Below KitKat the WebView gets an explicit database directory for
    			// setDatabaseEnabled; on newer versions the WebView manages that location itself.
    			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
    				String dbPath = "/data/data/" + this.getPackageName()
    						+ "/databases/";
    				webSettings.setDatabasePath(dbPath);
    			}

    			// App cache limit in bytes: 1024 * 1024 * 80 = 83,886,080.
    			webSettings.setAppCacheMaxSize(1024 * 1024 * 80); // 80M
    			
    			File appCacheDir = this.getCacheDir();
    			if (appCacheDir != null) {
    				String appCachePath = appCacheDir.getAbsolutePath();
    				webSettings.setAppCachePath(appCachePath);
    			}
    			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

    			/***
    			 * setScrollBarSize
    			 * 设置滚动条粗细
    			 */
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
    				webView.setScrollBarSize(2);
    				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    			}

    			// The bridge path is chosen while the isbtn placeholder is still unreplaced, which
    			// is why prepareHtml runs later; on this path no WebViewClient or WebChromeClient
    			// is set, so page loads skip PageClient and clicks arrive through downloadlpg.
    			if (isBtn == 1 && videoHtml!=null && !videoHtml.isEmpty() && videoHtml.contains("isbtn = \"_ISBTN_\"")) {
    				webView.addJavascriptInterface(this, "wzad");
    			} else {
    				webView.setWebViewClient(new PageClient());
        			webView.setWebChromeClient(new ChromeClient());
    			}
    			
    			webView.setDownloadListener(this);

    			// Without HTML the WebView loads landingUrl, falling back to clickUrl; with HTML
    			// the placeholders are filled in the order close time, logo, then nsdk and isbtn.
    			if (TextUtils.isEmpty(videoHtml)) {
    				if (TextUtils.isEmpty(landingUrl)) {
    					webView.loadUrl(clickUrl);
    				} else {
    					webView.loadUrl(landingUrl);
    				}
    			}else{
    				videoHtml = replaceCloseTime(closeTime, videoHtml);
    				videoHtml = replaceAdLogo(adLogoUrl, videoHtml);
    				videoHtml = prepareHtml(videoHtml);
    				SDKLog.debug("info", getClass().getName() + "html:" + videoHtml);
    				webView.loadDataWithBaseURL("", videoHtml, "text/html", "UTF-8", "");
    			}
    			
    			videoPlayer = new VideoPlayerView(this);
    			FrameLayout.LayoutParams vplayerLayoutParams = new FrameLayout.LayoutParams(
    					FrameLayout.LayoutParams.MATCH_PARENT,
    					FrameLayout.LayoutParams.WRAP_CONTENT);
    			videoPlayer.setLayoutParams(vplayerLayoutParams);
    			// Game mode stacks the video (wrap height) above the page (rest of the height) in
    			// a vertical LinearLayout, and forces portrait unless landscape was already
    			// requested.
    			if (playGame) {
    				if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
    				LinearLayout linearLayout = new LinearLayout(this);
					linearLayout.setOrientation(LinearLayout.VERTICAL);
					ViewGroup.LayoutParams linearLayoutlayoutParames =new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
					linearLayout.setLayoutParams(linearLayoutlayoutParames);
					linearLayout.addView(videoPlayer,
							new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT));
					linearLayout.addView(webView, new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.MATCH_PARENT));
					rootFrame.addView(linearLayout,
							new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.MATCH_PARENT,
									FrameLayout.LayoutParams.MATCH_PARENT));
    			
    			} else {
    				// Non-game mode layers, bottom to top: the hidden web container, the full-size
    				// video, then the fly-text view.
    				FrameLayout.LayoutParams wvFlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    				webContainer.addView(webView, wvFlp);
    				webContainer.setVisibility(View.GONE);
    				rootFrame.addView(webContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    				
    				newsFlyView = new NewsFlyView(appContext);
    				newsFlyView.setDrawingCacheEnabled(false);
    				ArrayList<TextSprite> txts = new ArrayList<TextSprite>();
    				// Each word becomes a TextSprite in its own color; a color string that
    				// parseColor rejects falls back to opaque white.
    				for (int i = 0; i < wordsEntities.size(); i++) {
    					int color = 0;
    					try {
    						color = Color.parseColor(wordsEntities.get(i).getColor());
						} catch (IllegalArgumentException e) {
							color = Color.parseColor("#ffffffff");
						}
    					txts.add(new TextSprite("", wordsEntities.get(i).getText(), color));
					}
    				
    				newsFlyView.setup(appContext, txts, 60, 4);
    				FrameLayout.LayoutParams nfvFlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    				newsFlyView.setLayoutParams(nfvFlp);
    				
    				rootFrame.addView(videoPlayer,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    				rootFrame.addView(newsFlyView,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				}
    			
    			// A file named by the MD5 of videoUrl under DownloadService.DL_PATH is played from
    			// disk when present; otherwise the URL is streamed.
    			String fileName = MD5.getMD5(videoUrl);
    			File localFile = new File(DownloadService.DL_PATH + fileName);
                if (localFile.exists()) {
                	videoPlayer.play(localFile.getPath());
    			} else {
    				videoPlayer.play(videoUrl);
                }

                videoPlayer.addListener(this);
                
                try {
                	// The close button is built now but added only by handler message 0 after
                	// completion; if building it throws, the exception is swallowed and
                	// closeButton may stay null.
                	closeButton= new ImageButton(this);
                	closeButton.setBackground(PicUtils.getCloseDrawable(appContext, buttonId));
                	closeButton.setOnClickListener(new View.OnClickListener() {
                	    @Override
                	    public void onClick(View v) {
                	    	finish();
                	    }
                	});
                	
				} catch (Exception e) {
				}
                
                setContentView(rootFrame);
    		   
                int x = keepValue;
    			// The key "downsucc " includes a trailing space; openLandingPage writes the same
    			// key for AdActivity, so both must change together.
    			if (getIntent().hasExtra("downsucc ")) {
    				downSuccUrls.addAll(getIntent().getStringArrayListExtra(
    						"downsucc "));
    			}
    			if (getIntent().hasExtra("installsucc")) {
    				installSuccUrls.addAll(getIntent().getStringArrayListExtra(
    						"installsucc"));
    			}
    			if (getIntent().hasExtra("appactive")) {
    				appActiveUrls.addAll(getIntent().getStringArrayListExtra(
    						"appactive"));
    			}
    			if (getIntent().hasExtra("cname")) {
    				convertTrackUrls.addAll(getIntent().getStringArrayListExtra(
    						"cname"));
    			}
    			if (getIntent().hasExtra("sin")) {
    				sinId = getIntent().getIntExtra("sin", 0);
    			}
    			if (getIntent().hasExtra("md5")) {
    				md5 = getIntent().getStringExtra("md5");
    			}
    			if (getIntent().hasExtra("pkg")) {
    				packageName = getIntent().getStringExtra("pkg");
    			}
    			if (getIntent().hasExtra("rpt")) {
    				reportType = getIntent().getIntExtra("rpt", 0);
    			}

    			/**
    			 * app信息获取
    			 */
    			if (getIntent().hasExtra("appname")) {
    				appName = getIntent().getStringExtra("appname");
    			}
    			/**
    			 * app信息获取
    			 */
    			if (getIntent().hasExtra("appicon")) {
    				appIcon = getIntent().getStringExtra("appicon");
    			}
    			
    			if (getIntent().hasExtra("pt")) {
    				progressTrackMap = (HashMap<Integer,ArrayList<String>>) getIntent().getSerializableExtra("pt");
    			}

				// Touch capture is turned on only when "istouch" is 1 and the bridge path is off,
				// so the two click routes are never active together.
				if (getIntent().hasExtra("istouch")) {
					if (getIntent().getIntExtra("istouch",0) == 1 && isBtn != 1) {
						webView.setOnTouchListener(this);
					}
				}

				// The logo appears only when "hidelogo" is present and equals 0; an absent extra
				// shows no logo.
				if (getIntent().hasExtra("hidelogo")) {
					if (getIntent().getIntExtra("hidelogo",0) == 0) {

						try {

							DisplayMetrics dm = getResources()
									.getDisplayMetrics();
							final ImageView logoImage = new ImageView(appContext);

							// Logo bytes from the "video_topleft_logo" extra win; otherwise an
							// asset is picked by "logoid" 1 or 2, and any other id or no id uses
							// the default asset, each on a dark translucent background.
							if (getIntent().hasExtra("video_topleft_logo")) {
								byte[] in = getIntent().getByteArrayExtra("video_topleft_logo");
								Bitmap logoBitmap = BitmapFactory.decodeByteArray(in, 0, in.length);
								logoImage.setImageBitmap(logoBitmap);
							} else {
								Intent intent = getIntent();
								if (intent.hasExtra("logoid")) {
									int lid = intent.getIntExtra("logoid", 0);

									try {
										logoImage.setBackgroundColor(Color.parseColor("#79000000"));
										logoImage.setPadding(10, 2, 10, 2);
									} catch (Exception e) {
									}

									if (lid == 1) {
										logoImage.setImageDrawable(PicUtils.loadAssetDrawable(appContext, "uniplayad_logo_jl.png"));

									} else if (lid == 2) {
										logoImage.setImageDrawable(PicUtils.loadAssetDrawable(appContext, "uniplayad_logo_ejl.png"));

									} else {
										logoImage.setImageDrawable(PicUtils.loadAssetDrawable(appContext, "uniplayad_logo.png"));
									}
								} else {
									try {
										logoImage.setBackgroundColor(Color.parseColor("#79000000"));
										logoImage.setPadding(10, 2, 10, 2);
									} catch (Exception e) {
									}

									logoImage.setImageDrawable(PicUtils.loadAssetDrawable(appContext, "uniplayad_logo.png"));

								}
							}


							// Both end margins compute to 0 because density is multiplied by 0;
							// the logo is 200 by 80 pixels at top-left, 15 pixels in from each
							// edge.
							int right = (int) ((double) dm.density * 0);
							int bottom = right;

							FrameLayout.LayoutParams inlineParamsh = new FrameLayout.LayoutParams(200,
									80, Gravity.TOP | Gravity.LEFT);
							inlineParamsh.setMargins(15,15,right, bottom);
							// onCompletion finds the logo by this tag to remove it once the video
							// ends.
							logoImage.setTag("logoImage");
							rootFrame.addView(logoImage, inlineParamsh);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

            }catch (Throwable e) {
				finish();
			}
        } else {   // otherwise show the content wrapper
			try {
				// A missing extras bundle or wrapper throws here and is caught below, which
				// finishes the activity.
				final Bundle bundle = getIntent().getExtras();
				this.getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				FrameLayout layout = new FrameLayout(this);
				// Translucent black backdrop (alpha 120 of 255) fills the screen behind the
				// centered ad container.
				layout.setBackgroundColor(Color.argb(120, 0, 0, 0));
				rootLayout = new FrameLayout(this);
				FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER); 
				rootLayout.setLayoutParams(frameParams);

				final Sharable share = bundle.getParcelable(EXTRA_CONTENT_WRAPPER);

				if (getIntent().hasExtra("waitsec")) {
					leftSeconds = getIntent().getIntExtra("waitsec", 0);
				}

				if (getIntent().hasExtra("noxy")) {
					xyMode = getIntent().getIntExtra("noxy", 0);
				}

				// add the ad content
				contentWrapper = (AdActivityContentWrapper) share.getValue();
				final View contentView = contentWrapper.createView(this);
				ViewGroup.LayoutParams contentParams = contentWrapper.createLayoutParams();
				rootLayout.addView(contentView, contentParams);
				// The wrapper's view must be a WebView: it is cast to run the page's getShowUrl
				// function, and any other view type throws and finishes the activity.
				String url = "javascript:getShowUrl()";
				((WebView) contentView).loadUrl(url);
				// add the close button
				DisplayMetrics dm = getResources().getDisplayMetrics();
				closeButton = new ImageButton(this);
				closeButton.setBackground(PicUtils.getCloseDrawable(appContext, buttonId));
				double density = dm.density;
				int left = (int)(0 * density);
				int top = left;
				int right = left;
				int bottom = left;
				// The close button is 23 dp converted to pixels, then scaled by Utils.scaleSize
				// with buttonSize, which is still 26 here; at density 2.0 the input is 46 px. All
				// four margins are 0 px.
				int size = (int)(23 * density);
				size = Utils.scaleSize(size, buttonSize, dm.density);
				final FrameLayout.LayoutParams inlineParams = new FrameLayout.LayoutParams(size,
						size, Gravity.TOP | Gravity.RIGHT);
				inlineParams.setMargins(left, top, right, bottom);
				
				// With a positive "waitsec" the countdown text shows first and ticks each second
				// through MSG_TICK, and after waitsec * 1000 ms the close button replaces it;
				// otherwise the button appears at once.
				if (leftSeconds > 0) {
					try {
						textView = new TextView(appContext);
						textView.setText(leftSeconds + "秒");
						textView.setTextColor(Color.WHITE);
						textView.setTag("tv_waitsec");
						textView.setPadding(0, 0, 5, 5);
						FrameLayout.LayoutParams textInlineParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
								FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
						rootLayout.addView(textView, textInlineParams);
						handler.sendEmptyMessageDelayed(MSG_TICK, 1000);
						
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Add the close button.
								rootLayout.addView(closeButton, inlineParams);
								rootLayout.removeView(textView);
							}
						}, (leftSeconds * 1000));
					} catch (Exception e) {
					}
				}else {
					rootLayout.addView(closeButton, inlineParams);
				}

				// finish runs first, then onDetached lets the wrapper react to the close.
				closeButton.setOnClickListener(new View.OnClickListener() {
				    @Override
				    public void onClick(View v) {
				    	finish();
		                if (contentWrapper != null) {
		                	contentWrapper.onDetached();
		            	}
				    }
				});
				
				layout.addView(rootLayout);
				setContentView(layout);
			} catch (Throwable e) {
				finish();
			}
		}
		
		// Setup sound button and register receiver for close broadcast
		setupSoundButton();
		
		// The receiver finishes this activity on the close action and is unregistered in
		// onDestroy; it is registered in both modes, including after a failed setup.
		if (closeReceiver == null) {
			closeReceiver = new CloseReceiver();
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.prilador.sdk.clocseInterstitialAdActivity");
		// From Android 13 the receiver is registered as not exported, so other apps cannot deliver
		// the close action to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(closeReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(closeReceiver, intentFilter);
		}
	}
	
	/**
	 * JavaScript interface called from HTML for download/landing page
	 */
	@JavascriptInterface
	public void downloadlpg() {
		SDKLog.debug("info", getClass().getName() + "downloadlpg");
		
		// Reached from page JavaScript through the "wzad" bridge, which exists only in bridge
		// mode; actionType 0 makes a 263 response continue into openLandingPage.
		actionType = 0;
		
		if (openType == 1) {
			HttpUtil.sendRequest(clickUrl, 263, new GdtParser(),this);
		} else {
			openLandingPage();
		}
	}
	
	/**
	 * Handle screen orientation changes - adjust layout for portrait/landscape
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			// A nonzero Constants.videoInterstitialFull skips all resizing and only forwards the
			// change.
			if (Constants.videoInterstitialFull != 0) {
				super.onConfigurationChanged(newConfig);
				return;
			}

			// Resizing applies only in content-wrapper mode, where both the wrapper and its
			// container exist.
			if (contentWrapper != null && rootLayout != null) {
				Intent intent = getIntent();
				if (intent == null) {
					super.onConfigurationChanged(newConfig);
					return;
				}
				// -1 marks a missing requested ad size; the portrait resize needs both values to
				// be positive.
				int requestedWidth = intent.getIntExtra("adw", -1);
				int requestedHeight = intent.getIntExtra("adh", -1);

				if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					// In landscape, only an intent with "video_interstitia_full" true resizes the
					// container and ad view to the full screen, and the countdown text moves to
					// the top-left.
					boolean fullscreen = intent.getBooleanExtra("video_interstitia_full", false);
					if (fullscreen) {
						final View contentView = contentWrapper.createView(this);
						FrameLayout.LayoutParams contentViewParams = new FrameLayout.LayoutParams(
								ScreenUtils.getScreenWidth(appContext),
								ScreenUtils.getScreenHeight(appContext),
								Gravity.CENTER);

						DisplayMetrics dm = getResources().getDisplayMetrics();
						double density = dm.density;
						int size = (int) (23 * density);
						int buttWidth = Utils.scaleSize(size, buttonSize, dm.density);
						// The countdown text is found by the tag set in onCreate; after the close
						// button has replaced it the lookup returns null and nothing moves.
						TextView tx = (TextView) rootLayout.findViewWithTag("tv_waitsec");
						if (tx != null) {
							rootLayout.removeView(tx);
							FrameLayout.LayoutParams textInlineParams = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.MATCH_PARENT,
									FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP|Gravity.LEFT);
							tx.setLayoutParams(textInlineParams);
							rootLayout.addView(tx, textInlineParams);
						}
						contentView.setLayoutParams(contentViewParams);
						rootLayout.setLayoutParams(contentViewParams);
					}
				}

				// In any other orientation the container and ad view take the "adw" by "adh" size,
				// centered.
				if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
					if (requestedWidth > 0 && requestedHeight > 0) {
						final View contentView = contentWrapper.createView(this);
						FrameLayout.LayoutParams contentViewParams = new FrameLayout.LayoutParams(
								requestedWidth, requestedHeight, Gravity.CENTER);

						DisplayMetrics dm = getResources().getDisplayMetrics();
						double density = dm.density;
						int size = (int) (23 * density);
						int buttWidth = Utils.scaleSize(size, buttonSize, dm.density);
						TextView tx = (TextView) rootLayout.findViewWithTag("tv_waitsec");
						if (tx != null) {
							rootLayout.removeView(tx);
							FrameLayout.LayoutParams textInlineParams = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.MATCH_PARENT,
									FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP|Gravity.LEFT);
							tx.setLayoutParams(textInlineParams);
							rootLayout.addView(tx, textInlineParams);
						}

						rootLayout.setLayoutParams(contentViewParams);
						contentView.setLayoutParams(contentViewParams);
					}
				}
			}
		} catch (Throwable e) {
		}
		// Reached after the try completes or throws; the early returns above forward the change
		// themselves, so it runs once per call.
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Adds the mute/sound button for the video player.
	 */
	private void setupSoundButton() {
		// isMute sets the starting sound state, and isSuonaAd decides whether a lasting toggle is
		// shown.
		boolean isMute = false;
		if (getIntent().hasExtra(ParserTags.isMute)) {
			if (getIntent().getIntExtra(ParserTags.isMute, 0) == 1) {
				isMute = true;
			}
		}
		
		boolean hasSoundToggle = false;
		
		if (getIntent().hasExtra(ParserTags.isSuonaAd)) {
			if (getIntent().getIntExtra(ParserTags.isSuonaAd, 0) == 1) {
				hasSoundToggle = true;
			}
		}
		
		// The checkbox's own check mark is removed, so only the sound or mute asset set as its
		// background is visible.
		soundButton = new CheckBox(this);
		soundButton.setBottom(0);
		soundButton.setButtonDrawable(0);
		
		soundButton.setBackground(PicUtils.loadAssetDrawable(appContext, "uniplayad_sound.png"));
		soundButton.setChecked(false);
		
		// Returns here in content-wrapper mode, where videoPlayer is null, leaving the checkbox
		// unused.
		if (videoPlayer == null) {
			return;
		}
		// Playback is unmuted first so the player matches the unchecked button before isMute is
		// applied.
		videoPlayer.unmute();
		// Toggle mode: checking mutes and unchecking unmutes, and the icon follows each change.
		if (hasSoundToggle) {
			if (isMute) {
				videoPlayer.mute();
				soundButton.setBackground(PicUtils.loadAssetDrawable(appContext, "uniplayad_mute.png"));
				soundButton.setChecked(true);
			}
			
			soundButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						soundButton.setBackground(PicUtils.loadAssetDrawable(appContext, "uniplayad_mute.png"));
						videoPlayer.mute();
					} else {
						soundButton.setBackground(PicUtils.loadAssetDrawable(appContext, "uniplayad_sound.png"));
						videoPlayer.unmute();
					}
				}
			});
			
			float density = getResources().getDisplayMetrics().density;
			int left = 0;
			int top = (int)(0 * density);
			int right = top;
			int bottom = 0;
			// The button side is Constants.CLOSE_BUTTON dp in pixels, then scaled by buttonSize;
			// it sits at the top-right of rootFrame with zero margins.
			int size = (int)(Constants.CLOSE_BUTTON * density);
			size = Utils.scaleSize(size, buttonSize,density);

			final FrameLayout.LayoutParams infoParams = new FrameLayout.LayoutParams(
					size, size, Gravity.TOP | Gravity.RIGHT);
			infoParams.setMargins(left, top, right, bottom);
			rootFrame.addView(soundButton, infoParams);
			
		} else {
			
			// Without a toggle, a button appears only for a muted start; one tap unmutes and hides
			// it for good, and an unmuted start shows no button.
			if (isMute) {
				videoPlayer.mute();
				soundButton.setBackground(PicUtils.loadAssetDrawable(appContext, "uniplayad_mute.png"));
				soundButton.setOnClickListener(new View.OnClickListener() {
				    @Override
				    public void onClick(View v) {
				    	videoPlayer.unmute();
				    	soundButton.setVisibility(View.GONE);
				    }
				});
				
				float density = getResources().getDisplayMetrics().density;
				int left = 0;
				int top = (int)(0 * density);
				int right = top;
				int bottom = 0;
				int size = (int)(Constants.CLOSE_BUTTON * density);
				size = Utils.scaleSize(size, buttonSize,density);

				final FrameLayout.LayoutParams infoParams = new FrameLayout.LayoutParams(
						size, size, Gravity.TOP | Gravity.RIGHT);
				infoParams.setMargins(left, top, right, bottom);
				
				rootFrame.addView(soundButton, infoParams);
			}
		}
	}
	
	/**
	 * 替换倒计时时间
	 * @param closetime 倒计时秒
	 * @param videoHtml html代码
	 */
	@Override
	public String replaceCloseTime(int closetime, String videoHtml) {
		// Only positive values are put in: closetime 5 turns every "{_CLOSE-TIME_}" into "5",
		// while 0 or -1 leave the HTML unchanged. videoHtml must be non-null.
		if (closetime != -1 && closetime > 0) {
			if (videoHtml.contains("{_CLOSE-TIME_}")) {
				SDKLog.debug("info", getClass().getName() + "replaceHtmlTimeAndLogo-setCloseTiem:" + closetime);
				videoHtml = videoHtml.replace("{_CLOSE-TIME_}", closetime +"");
			} 
		}
		return videoHtml;
	}
	
	/**
	 * 替换 logo 地址
	 * @param adLogoUrl logo 地址
	 * @param videoHtml html代码
	 */
	@Override
	public String replaceAdLogo(String adLogoUrl, String videoHtml) {
		// A null or empty logo URL leaves the placeholder in place; otherwise every "{_AD-LOGO_}"
		// becomes the URL.
		if (!TextUtils.isEmpty(adLogoUrl)) {
			if (videoHtml.contains("{_AD-LOGO_}")) {
				SDKLog.debug("info", getClass().getName() + "replaceHtmlTimeAndLogo-AD_LOGO:" + adLogoUrl);
				videoHtml = videoHtml.replace("{_AD-LOGO_}", adLogoUrl);
			}
		}
		return videoHtml;
	}
	/**
	 * Fills in the nsdk and isbtn placeholders of the html.
	 */
	public String prepareHtml(String videoHtml) {
		// Each check needs the exact spacing and quotes shown: nsdk = "_NEWSDK_" becomes nsdk =
		// "yes", and with isBtn 1, isbtn = "_ISBTN_" becomes isbtn = "1".
		if (videoHtml.contains("nsdk = \"_NEWSDK_\"")) {
			videoHtml =  videoHtml.replace("nsdk = \"_NEWSDK_\"", "nsdk = \"yes\"");
		}
		if (videoHtml.contains("isbtn = \"_ISBTN_\"")) {
			videoHtml = videoHtml.replace("isbtn = \"_ISBTN_\"", "isbtn = \"" + isBtn + "\"");
		}
		SDKLog.debug("info", getClass().getName() + "changeYeshtml:" + videoHtml);
		return videoHtml;
	}
	
	/**
	 * Returns a randomized delay in milliseconds
	 */
	private long lastDelayMs;
	private long randomDelay(int waitTd) {
		long waitMs = waitTd * 1000 + (new Random().nextInt(1000) % 810) + 1000;
		if (lastDelayMs != 0 && lastDelayMs - waitMs < 300) {
			waitMs += 300;
		} else {
			lastDelayMs = waitMs;
		}
		return waitMs;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handle back button - navigate back in WebView if possible
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history; when there is none it returns false without
		// passing the key to the superclass handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView != null && webView.canGoBack()) {
				webView.goBack();
				return true;
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Replace touch coordinate macros in URL with actual touch positions
	 */
	String replaceTouchCoords(String url) {
		// replaceAll takes regex patterns, but these names hold no metacharacters, so each is a
		// literal swap; with downX 120.5 the down-X placeholder becomes "120.5", and untouched
		// fields give "0.0".
		SDKLog.debug(getClass().getName(), "替换前-坐标" + downX + ":" + downY + ":" + upX + ";" + upY);
		return url
				.replaceAll("IT_CLK_PNT_DOWN_X", downX + "")
				.replaceAll("IT_CLK_PNT_DOWN_Y", downY + "")
				.replaceAll("IT_CLK_PNT_UP_X", upX + "")
				.replaceAll("IT_CLK_PNT_UP_Y", upY + "");
	}

	/**
	 * WebViewClient that intercepts URL loading and handles deep links/downloads
	 */
	private class PageClient extends WebViewClient implements TaskEntity.TaskCallback {
		
		/**
		 * Last view and URL seen by shouldOverrideUrlLoading, kept so handleRedirect can act on
		 * them after an asynchronous 263 response, which may also replace url.
		 */
		private WebView webView;
		private String url;

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			SDKLog.debug("clktype", "ad.clktype ----:" + openType);
			this.webView = view;
			this.url = url;
			// With openType 1 the load is blocked (returns true) and continues in onResult or
			// onError; otherwise handleRedirect decides at once.
			if (openType == 1) {
				HttpUtil.sendRequest(clickUrl, 263, new GdtParser(),this);
			} else {
				return handleRedirect(clickTrackUrls);
			}
			return true;
		}
		
		private boolean handleRedirect(ArrayList<String> clickTrackUrls) {
			try {
				SDKLog.debug("shouldOverrideUrlLoading", url);
				SDKLog.debug("info", getClass().getName() + "--上报openMethod lpgclick--");

				// Once openLandingPage has run, clickHandled stays true and every later navigation
				// is swallowed.
				if (clickHandled) {
				    return true;
                }
                // A deep link the device can resolve takes priority over url: it opens in a new
                // task, click tracks are sent and the activity closes.
                if (!TextUtils.isEmpty(deepLink)) {
                    Uri deepLinkUri = Uri.parse(deepLink);
                    Intent deepLinkIntent = new Intent(Intent.ACTION_VIEW, deepLinkUri);
                    if (com.prilador.sdk.utils.Utils.deviceCanHandleIntent(appContext, deepLinkIntent)) {
                        deepLinkIntent.setAction(Intent.ACTION_VIEW);
                        deepLinkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        appContext.startActivity(deepLinkIntent);

                        sendProgressTracks(clickTrackUrls);
						finish();
                        return true;
                    }
                }

				Uri lpgUri = Uri.parse(url);
				// A URL without a scheme makes getScheme return null, which throws here; the catch
				// then falls back to the default WebViewClient decision.
				String scheme = lpgUri.getScheme().toLowerCase();
				if (scheme.equals("http") || scheme.equals("https")) {
					String lastPath = lpgUri.getPath().toLowerCase();
					// A path ending with or containing ".apk", or a URL Utils.isDownloadUrl
					// accepts, counts as a download: a record is saved every time, but only while
					// clickRecordId is 0 do the click listener, tracks and download dialog fire.
					if (lastPath.endsWith(".apk") || lastPath.contains(".apk")
							|| com.prilador.sdk.utils.Utils.isDownloadUrl(url)) {
						long recordId = saveRecord(appContext, url);
						if (clickRecordId == 0) {
							clickRecordId = recordId;

							if (AdListenerHolder.getInstance().getAdClickListener() != null) {
								AdListenerHolder.getInstance().getAdClickListener().onAdClick();
							}

							sendProgressTracks(clickTrackUrls);
							// Each branch that sends click tracks also publishes that list to the
							// shared Constants.whiteList.
							Constants.whiteList = clickTrackUrls;
							showDownloadDialog(recordId);
						}
					} else {
						// For ordinary pages, click tracks go out only on the first such load;
						// then a script sets each image to full width and url is loaded in this
						// WebView.
						if (firstPageLoad) {
							firstPageLoad = false;
							Constants.whiteList = clickTrackUrls;
							sendProgressTracks(clickTrackUrls);
						}
						
						String jsCode = "var imgs = document.getElementsByTagName('img');for(var i = 0; i<imgs.length; i++){imgs[i].style.width = '100%';imgs[i].style.height = 'auto';}";
						this.webView.loadUrl("javascript:" + jsCode);

						this.webView.loadUrl(url);
					}
					return false;
				} else if (scheme.equals("tel")) {
					Constants.whiteList = clickTrackUrls;
					sendProgressTracks(clickTrackUrls);
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Uri data = Uri.parse(url);
					intent.setData(data);
					appContext.startActivity(intent);
				} else if (scheme.equals("sms")) {
					Constants.whiteList = clickTrackUrls;
					sendProgressTracks(clickTrackUrls);
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Uri data = Uri.parse(url);
					intent.setData(data);
					appContext.startActivity(intent);
				} else {
					// Other schemes open directly if an app can handle them; otherwise
					// Utils.getUrlFromDepLink derives a second URL to try, and nothing opens if
					// that fails too. The activity closes only when an intent starts.
					Constants.whiteList = clickTrackUrls;
					sendProgressTracks(clickTrackUrls);
					Intent intent = new Intent("android.intent.action.VIEW",Uri.parse(url));
					if (com.prilador.sdk.utils.Utils.deviceCanHandleIntent(appContext, intent)) {
						appContext.startActivity(intent);
						finish(); // close the interstitial
					} else {
						url = com.prilador.sdk.utils.Utils.getUrlFromDepLink(url);
						Intent intent1 = new Intent();
						intent1.setAction(Intent.ACTION_VIEW);
						intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Uri data = Uri.parse(url);
						intent1.setData(data);
						if (com.prilador.sdk.utils.Utils.deviceCanHandleIntent(appContext, intent1)) {
							appContext.startActivity(intent1);
							
							finish(); // close the interstitial
						}
					}
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached only after an exception; it defers to the default WebViewClient handling.
			return super.shouldOverrideUrlLoading(webView, url);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			SDKLog.debug("onPageStarted", url);
		}

		@Override
		public void onResult(Object object) {
			TaskEntity taskEntity = (TaskEntity) object;
			// Code 263 answers the click-URL request made in shouldOverrideUrlLoading.
			if (263 == taskEntity.requestCode) {
				GdtEntity gdtEntity = (GdtEntity) taskEntity.result;
				SDKLog.debug("clktype", "替换前 ----:" + clickTrackUrls.toString());
				ArrayList<String> newAddClicks = new ArrayList<String>();
				// Only result code "0" with a non-empty click id rewrites anything: "__CLICK_ID__"
				// is replaced in the tracks passed on and, through Utils.replaceClickId, in the
				// stored click, download, install and active lists; a non-empty target URL for
				// xyMode replaces url.
				if (!TextUtils.isEmpty(gdtEntity.getResultCode()) && gdtEntity.getResultCode().equals("0") && !TextUtils.isEmpty(gdtEntity.getClickId())) {

					SDKLog.debug("clktype", "-----  替换 ----:");

					for (String click : clickTrackUrls) {
						newAddClicks.add(click.replaceAll("__CLICK_ID__", gdtEntity.getClickId()));
					}
					
					clickTrackUrls =  com.prilador.sdk.utils.Utils.replaceClickId(clickTrackUrls, gdtEntity.getClickId());
					downSuccUrls = com.prilador.sdk.utils.Utils.replaceClickId(downSuccUrls, gdtEntity.getClickId());
					installSuccUrls = com.prilador.sdk.utils.Utils.replaceClickId(installSuccUrls, gdtEntity.getClickId());
					appActiveUrls = com.prilador.sdk.utils.Utils.replaceClickId(appActiveUrls, gdtEntity.getClickId());
					
					if (!TextUtils.isEmpty(gdtEntity.getTargetUrl(xyMode))) {
						url = gdtEntity.getTargetUrl(xyMode);
					}
				} else {
					// On any other response the unchanged click tracks are passed on.
					newAddClicks = clickTrackUrls;
				}
				SDKLog.debug("clktype", "替换后 ----:" + newAddClicks.toString());
				
				handleRedirect(newAddClicks);
			}
		}
		@Override
		public void onError(Object object) {
			TaskEntity taskEntity = (TaskEntity) object;
			// A failed request still continues the redirect with the unchanged tracks, so the
			// click goes through.
			if (263 == taskEntity.requestCode) {
				handleRedirect(clickTrackUrls);
			}
		}
	}

	/**
	 * Handle touch events on WebView to capture touch coordinates
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try {
			// Only touches on the ad WebView with a click URL count: down records the start point,
			// and up records the end point and runs the click path.
			if (v == webView) {
				if (TextUtils.isEmpty(clickUrl)) {
					return false;
				}
				switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						upX = event.getX();
						upY = event.getY();
						actionType = 0;
						if (openType == 1) {
							HttpUtil.sendRequest(clickUrl, 263, new GdtParser(),this);
						} else {
							openLandingPage();
						}
						break;
					case MotionEvent.ACTION_DOWN:
						downX = event.getX();
						downY = event.getY();
						break;
				}
			}
		} catch (Exception e) {
		}
		// Returning false leaves each event to the WebView, so scrolling and page links still
		// work.
		return false;
	}
	
	/**
	 * Open landing page - handle deep links, web URLs, and other schemes
	 */
	private void openLandingPage() {
		try {
			// Set first, so even a failed attempt blocks later redirects in PageClient.
			clickHandled = true;

			SDKLog.debug(getClass().getName(), "替换lpg-前" + clickUrl);
			// Touch coordinates replace their placeholders before clickUrl is parsed and used.
			clickUrl = replaceTouchCoords(clickUrl);
			SDKLog.debug(getClass().getName(), getClass().getName()+"--替换lpg-后--:" + clickUrl);
			Uri lpgUri = Uri.parse(clickUrl);
			// A clickUrl without a scheme throws here after clickHandled is set; the exception is
			// only printed and nothing opens.
			String scheme = lpgUri.getScheme().toLowerCase();

			// Click tracks are sent before the target is chosen; sendProgressTracks skips any URL
			// already sent.
			sendProgressTracks(clickTrackUrls);
			Constants.whiteList = clickTrackUrls;

			Intent deepIntent = null;
			if (!TextUtils.isEmpty(deepLink)) {
				deepIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(deepLink));
			}
			
			// A resolvable deep link wins and the activity finishes; otherwise clickUrl decides.
			if (deepIntent != null && com.prilador.sdk.utils.Utils.deviceCanHandleIntent(appContext, deepIntent)) {
				deepIntent.setAction(Intent.ACTION_VIEW);
				deepIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				startActivity(deepIntent);
				finish();
			} else {
				if (scheme.equals("http") || scheme.equals("https")) {
					String lastPath = lpgUri.getPath().toLowerCase();
					// Here only a path ending in ".apk" or a URL Utils.isDownloadUrl accepts
					// counts as a download; the listener and dialog fire only while clickRecordId
					// is 0.
					if (lastPath.endsWith(".apk")
							|| com.prilador.sdk.utils.Utils.isDownloadUrl(clickUrl)) {
						long _id = saveRecord(appContext, clickUrl);
						if (clickRecordId == 0) {
							clickRecordId = _id;
							SDKLog.debug("info", getClass().getName() + "--上报onTouch lpgclick--");
							if (AdListenerHolder.getInstance().getAdClickListener() != null) {
								AdListenerHolder.getInstance().getAdClickListener().onAdClick();
							}
							
							showDownloadDialog(_id);
						}
					} else {
						// Other http(s) URLs open in AdActivity, carrying the deep link, any
						// non-empty follow-up tracking lists and the display count, and then this
						// activity closes.
						Intent pageIntent = new Intent(appContext,
								AdActivity.class);
						pageIntent.putExtra("url", clickUrl);
						if (!TextUtils.isEmpty(deepLink)) {
							pageIntent.putExtra("dplink", deepLink);
						}
						if (!downSuccUrls.isEmpty()) {
							pageIntent.putExtra("downsucc ", downSuccUrls);
						}
						if (!installSuccUrls.isEmpty()) {
							pageIntent.putExtra("installsucc", installSuccUrls);
						}
						if (!appActiveUrls.isEmpty()) {
							pageIntent.putExtra("appactive", appActiveUrls);
						}
						pageIntent.putExtra("dtimes", displayTimes);
						appContext.startActivity(pageIntent);
						finish();
					}

				} else {
					// Non-web schemes go through Utils.getUrlFromDepLink and open only if an app
					// can handle the result.
					clickUrl = com.prilador.sdk.utils.Utils.getUrlFromDepLink(clickUrl);
					Intent inIntent = new Intent();
					inIntent.setAction(Intent.ACTION_VIEW);
					inIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Uri data = Uri.parse(clickUrl);
					inIntent.setData(data);
					if (com.prilador.sdk.utils.Utils.deviceCanHandleIntent(appContext, inIntent)) {
						appContext.startActivity(inIntent);
						finish();
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResult(Object object) {
		TaskEntity taskEntity = (TaskEntity) object;
		// Answers the 263 requests made by onTouch, downloadlpg and onDownloadStart; PageClient
		// handles its own requests.
		if (263 == taskEntity.requestCode) {
			GdtEntity gdtEntity = (GdtEntity) taskEntity.result;
			
			SDKLog.debug("clktype", "替换前 ----:" + clickTrackUrls.toString());
			// Same rule as PageClient: only result code "0" with a click id rewrites the click,
			// download, install and active lists.
			if (!TextUtils.isEmpty(gdtEntity.getResultCode()) && gdtEntity.getResultCode().equals("0") && !TextUtils.isEmpty(gdtEntity.getClickId())) {
				SDKLog.debug("clktype", "-----  替换 ----:");
				clickTrackUrls =  com.prilador.sdk.utils.Utils.replaceClickId(clickTrackUrls, gdtEntity.getClickId());
				downSuccUrls = com.prilador.sdk.utils.Utils.replaceClickId(downSuccUrls, gdtEntity.getClickId());
				installSuccUrls = com.prilador.sdk.utils.Utils.replaceClickId(installSuccUrls, gdtEntity.getClickId());
				appActiveUrls = com.prilador.sdk.utils.Utils.replaceClickId(appActiveUrls, gdtEntity.getClickId());
			}
			SDKLog.debug("clktype", "替换后 ----:" + clickTrackUrls.toString());
			// actionType 0 continues a click: a non-empty target URL becomes clickUrl before
			// openLandingPage runs.
			if (actionType == 0) {
				//点击触发下载/打开落地页
				if (!TextUtils.isEmpty(gdtEntity.getTargetUrl(xyMode))) {
					clickUrl = gdtEntity.getTargetUrl(xyMode);
				}
				openLandingPage();
			}
			// actionType 2 continues a WebView download, with a non-empty target URL replacing the
			// one the WebView reported.
			if (actionType == 2) {
				//webview回调方式下载
				if (!TextUtils.isEmpty(gdtEntity.getTargetUrl(xyMode))) {
					downloadUrl = gdtEntity.getTargetUrl(xyMode);
				}
				handleDownloadUrl(downloadUrl);
			}
		}
	}

	@Override
	public void onError(Object object) {
		TaskEntity taskEntity = (TaskEntity) object;
		// On failure both paths go on with the URLs they already had.
		if (263 == taskEntity.requestCode) {
			if (actionType == 0) {
				openLandingPage();
			}
			if (actionType == 2) {
				handleDownloadUrl(downloadUrl);
			}
		}
	}
	
	/**
	 * Show download confirmation dialog or start download
	 */
	private void showDownloadDialog(final long recordId) {
		NetworkHelper networkHelper = NetworkHelper.getInstance(appContext);
		// The confirmation dialog appears only on a mobile network and when "hidedtip" equals 1;
		// otherwise the download starts at once and the activity closes.
		if (networkHelper.isMobileNetwork() && getIntent().hasExtra("hidedtip")
				&& getIntent().getIntExtra("hidedtip", 0) == 1) {
			AlertDialog dialog = new AlertDialog.Builder(appContext)
					.setMessage("您当前在移动网络环境下，是否继续下载?")
					.setCancelable(false)
					.setNegativeButton("取消", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Cancel still starts DownloadService, with isdown false, and resets
							// clickRecordId to 0 so a later click can open the dialog again.
							Intent svc = new Intent(
									appContext.getApplicationContext(),
									DownloadService.class);
							svc.putExtra("action", "b");
							svc.putExtra("id", recordId);
							svc.putExtra("dtimes", displayTimes);
							svc.putExtra("isdown", false);
							appContext.getApplicationContext().startService(svc);
							// serviceBound makes onDestroy unbind, which must use this same
							// application context.
							appContext.getApplicationContext().bindService(svc, serviceConnection, Context.BIND_AUTO_CREATE);
							serviceBound = true;
							clickRecordId = 0;
							finish();
						}
					}).setPositiveButton("确定", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							com.prilador.sdk.utils.Utils.showToast(appContext, "正在下载中...请稍候!");
							// Confirm starts the service with isdown true; clickRecordId keeps its
							// value, so later clicks add records without another dialog.
							Intent svc = new Intent(
									appContext.getApplicationContext(),
									DownloadService.class);
							svc.putExtra("action", "b");
							svc.putExtra("id", recordId);
							svc.putExtra("isdown", true);
							svc.putExtra("dtimes", displayTimes);
							appContext.getApplicationContext().startService(svc);
							appContext.getApplicationContext().bindService(svc, serviceConnection, Context.BIND_AUTO_CREATE);
							serviceBound = true;
							finish();
						}
					}).create();
			dialog.show();
		} else {
			com.prilador.sdk.utils.Utils.showToast(appContext, "正在下载中...请稍候!");
			Intent svc = new Intent(appContext.getApplicationContext(),
					DownloadService.class);
			svc.putExtra("action", "b");
			svc.putExtra("id", recordId);
			svc.putExtra("isdown", true);
			svc.putExtra("dtimes", displayTimes);
			appContext.getApplicationContext().startService(svc);
			appContext.getApplicationContext().bindService(svc, serviceConnection, Context.BIND_AUTO_CREATE);
			serviceBound = true;
			finish();
		}
	}

	/**
	 * save some params to the db for later retriving
	 * 
	 * @param context
	 * @param redUrl
	 */
	public long saveRecord(Context context, String redUrl) {
		// Builds one database row for the download from the URL, the package name when non-empty,
		// the joined tracking lists and app details; each call inserts a new row, even for a
		// repeated click, and returns the id from DatabaseUtils.insertRecord for DownloadService.
		Record record = new Record();
		record.setUrl(redUrl);
		if (!TextUtils.isEmpty(packageName)) {
			record.setPackageName(packageName);
		}
		record.setCallbackNames(com.prilador.sdk.utils.Utils.listToString(convertTrackUrls));
		record.setDownloadSuccUrls(com.prilador.sdk.utils.Utils.listToString(downSuccUrls)); // Downloading successful
																// tracking
		record.setInstallSuccUrls(com.prilador.sdk.utils.Utils.listToString(installSuccUrls)); // Installation
																// success tracking
		record.setAppActiveUrls(com.prilador.sdk.utils.Utils.listToString(appActiveUrls)); // App Active
																// tracking
		record.setMd5(md5);
		record.setSinFlag(sinId);
		record.setReportType(reportType);
		record.setAppName(appName);
		record.setAppIcon(appIcon);
		
		long _id = DatabaseUtils.insertRecord(context, record);
		SDKLog.debug("------------------------", _id + " iddd ");
		return _id;

	}

	/**
	 * WebView download listener - handle download requests
	 */
	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLen) {
		SDKLog.debug("onDownloadStart", url);
		// Marks the download path and keeps the URL so onResult or onError can reuse it after a
		// 263 request.
		actionType  = 2;
		downloadUrl = url;
		if (openType == 1) {
			HttpUtil.sendRequest(clickUrl, 263, new GdtParser(),this);
		} else {
			handleDownloadUrl(url);
		}
	}

	private void handleDownloadUrl(String url) {
		
		try {
			// Only http(s) URLs whose path ends with ".apk" or that Utils.isDownloadUrl accepts
			// are handled; others are ignored, and a missing scheme throws into the catch.
			Uri downloadUri = Uri.parse(url);
			String scheme = downloadUri.getScheme().toLowerCase();
			if (scheme.equals("http") || scheme.equals("https")) {
				String path = downloadUri.getPath().toLowerCase();
				if (path.endsWith(".apk") || com.prilador.sdk.utils.Utils.isDownloadUrl(url)) {
					long logId = saveRecord(appContext, url);
					// As in the other click paths, tracks and the dialog fire only for the first
					// record while clickRecordId is 0.
					if (clickRecordId == 0) {
						clickRecordId = logId;
						SDKLog.debug("info", getClass().getName() + "--onDownloadStart lpgclick--");
						
						sendProgressTracks(clickTrackUrls);
						Constants.whiteList = clickTrackUrls;
						showDownloadDialog(logId);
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
	 * Handle messages from video player and timer
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The handler was created without a Looper, so it runs on the thread that built the
			// activity, the main thread, where both messages change views.
			switch (msg.what) {
			case MSG_TICK:
				// Timer tick - update close button countdown
				try {
					// Each tick lowers leftSeconds and reschedules while the value was
					// non-negative; values under ten get a leading zero, so starting from 12 the
					// text shows "11秒", "10秒", then "09秒".
					if (leftSeconds >= 0 && textView != null) {
						leftSeconds--;
						if (leftSeconds < 10) {
							textView.setText("0" + leftSeconds + "秒");
						} else {
							textView.setText(leftSeconds + "秒");
						}
						handler.sendEmptyMessageDelayed(MSG_TICK, 1000);
					}
				} catch (Exception e) {
				}
				break;
			// Message 0 comes from onCompletion and adds the close button to rootFrame; if the
			// button is null or already attached, addView throws and the exception is swallowed.
			case 0:
				// Position close button after video ends
				float density;
				try {
					density = getResources().getDisplayMetrics().density;
				} catch (Exception e) {
					break;
				}
				int left = (int)(0 * (double) density);
				// 23 dp in pixels, then scaled by buttonSize; the margins are left 0, top 12,
				// right 12 and bottom 0 pixels.
				int size = (int)(23 * (double) density);
				try {
					size = Utils.scaleSize(size, buttonSize,density);
					
					FrameLayout.LayoutParams inParams = new FrameLayout.LayoutParams(size,
							size, Gravity.TOP | Gravity.RIGHT);
					inParams.setMargins(left, 12, 12, left);

					rootFrame.addView(closeButton, inParams);
					rootFrame.requestLayout();
				} catch (Exception e) {
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Set by onCompletion; decides whether onDestroy sends close or interrupt tracks, and stops
	 * onResume and onPause from touching a finished player.
	 */
	private boolean videoEnded = false;
	/**
	 * Latest playerCursor from onProgress, put into "{_PLAYMSEC_}" in tracked URLs.
	 */
	private int playedMsec = 0;

	/**
	 * PlaybackListener implementation - handles video playback events
	 */
	@Override
	public void onStart(VideoPlaybackSource source) {
		// The start listener and start tracks fire only on the first onStart; later starts are
		// ignored.
		if (!videoStarted) {
			//播放开始上报
			if (AdListenerHolder.getInstance().getVideoAdListener() != null) {
				AdListenerHolder.getInstance().getVideoAdListener().onVideoAdStart();  //视频开始播放
			}
			SDKLog.debug("info", getClass().getName() + "--开始播放上报 vs--");
			sendProgressTracks(startTrackUrls);
			videoStarted = true;
		}
	}

	/**
	 * Sends each track url once, with the played milliseconds filled in
	 */
	public void sendProgressTracks(ArrayList<String> progressTracks) {
		SDKLog.debug("info", getClass().getName() + "--sendProgressTrack上报--");
		try {
			// Dedup is by the URL after substitution, so one template sent at playedMsec 0 and at
			// 15000 makes two requests, while an identical final URL goes out once. The map only
			// ever stores true, so any stored key is skipped.
			for (String trackUrl : progressTracks) {
				String valueUrl = trackUrl
						.replace("{_PLAYMSEC_}",playedMsec+"");
				SDKLog.debug("sendProgressTrack ", valueUrl);
				if(sentProgressMap.containsKey(valueUrl)){
					if(sentProgressMap.get(valueUrl)){
						continue;
					}else{
						sentProgressMap.put(valueUrl, true);
					}
				}else{
					sentProgressMap.put(valueUrl, true);
				}
				// Request code 260 with a ClickParser and no callback, so the response is not used
				// here.
				HttpUtil.sendRequest(valueUrl,260, new ClickParser(), null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void sendTracks(ArrayList<String> progressTracks){
		try {
			// Unlike sendProgressTracks, no placeholder is filled and nothing is de-duplicated, so
			// each call resends every URL.
			for (String trackUrl : progressTracks) {
				SDKLog.debug("info", getClass().getName() + "上报的url:" + trackUrl);

				HttpUtil.sendRequest(trackUrl,260, new ClickParser(), null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void onError(VideoPlaybackSource source) {
		// After finish, onDestroy sends interrupt tracks because videoEnded is still false.
		if (AdListenerHolder.getInstance().getVideoAdListener() != null) {
			AdListenerHolder.getInstance().getVideoAdListener().onVideoAdFailed("播放失败");
		}
		finish();
	}

	@Override
	public void onCompletion(VideoPlaybackSource source) {
		try {
			if (soundButton != null) {
				soundButton.setVisibility(View.GONE);
			}
			
			// Set before tracking so onDestroy later sends close tracks and fires
			// onVideoAdComplete.
			videoEnded = true;
			SDKLog.debug("info", getClass().getName() + "--sendTrack vc上报--");
			sendProgressTracks(completeTrackUrls);
			
			// Non-game mode replaces the video with the page and reloads it unless it is blank;
			// game mode keeps the video going.
			if (!playGame) {
				newsFlyView.stop();
				newsFlyView.setVisibility(View.GONE);
				videoPlayer.setVisibility(View.GONE);
				
				webView.requestFocus();
				webView.requestLayout();
				SDKLog.debug("info", "onVideoComplete:" + webView.getUrl() + "---cangoback:" + webView.canGoBack());
				if (webView.getUrl() != null && !webView.getUrl().endsWith("about:blank")) {
					webView.reload();
				}
				
				webContainer.setVisibility(View.VISIBLE);
			} else {
				videoPlayer.ensurePlaying();
			}
			
			SDKLog.debug("info", getClass().getName() + "--sendTrack imp上报--");
			// Impression tracks go out at completion, not at start, through sendTracks without
			// de-duplication.
			sendTracks(impressionTrackUrls);
			ImageView imageView = (ImageView) rootFrame.findViewWithTag("logoImage");
			if (imageView != null) {
				rootFrame.removeView(imageView);
			}
		} catch (Exception e) {
			
		} finally {
			// In finally, so the close button is queued even when a step above throws.
			handler.sendEmptyMessageDelayed(0, 0);
		}
	}

	@Override
	public void onPrepared(VideoPlaybackSource source) {
	}
	
	@Override
	public void onProgress(VideoPlaybackSource source, int playerCursor, int videoDuration) {
		this.playedMsec = playerCursor;
		if (AdListenerHolder.getInstance().getVideoAdListener() != null) {
			AdListenerHolder.getInstance().getVideoAdListener().onVideoAdProgress(playerCursor, videoDuration);
		}
		
		// Map keys must equal the reported cursor exactly; a key value the player never reports
		// never sends its tracks.
		try {
			// send tracks according to video progress
			if(progressTrackMap.containsKey(playerCursor)){
				ArrayList<String> playTrackUrls = progressTrackMap.get(playerCursor);
				SDKLog.debug("info", getClass().getName() + "--进度上报--");
				sendTracks(playTrackUrls);
			}
		
			if(keepValue==0){
				int cday = videoDuration/3;
			}
			
			
		} catch (Exception e) {
		}
	}

	@Override
	public void onPause(VideoPlaybackSource source) {
	}

	@Override
	public void onResume(VideoPlaybackSource source) {
	}
	
	@Override
	public void onVolumeChanged(VideoPlaybackSource source, int percent) {
	}

	class CloseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Any broadcast matching the action registered in onCreate closes the ad.
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * When the video player is resumed in the app foreground, continue prepared playback.
	 */
	@Override
	protected void onResume() {
		if (videoPlayer != null) {
			// A finished video is left alone, so returning to the activity does not restart it.
			if (!this.videoEnded) {
				videoPlayer.resume();
			}
		}
		
		if (newsFlyView != null) {
			newsFlyView.setPause(false);
		}
		super.onResume();
	}
	
	/**
	 * When the video player is paused in the app background, pause the video playback accordingly.
	 */
	@Override
	protected void onPause() {
		if (videoPlayer != null) {
			if (!this.videoEnded) {
				videoPlayer.pause();
			}
		}
		
		if (newsFlyView != null) {
			newsFlyView.setPause(true);
		}
		super.onPause();
	}
	
	/**
	 * Released the video player on Activity is destroyed
	 */
	@Override
	protected void onDestroy() {
		
		try {
			if (videoPlayer != null) {
				// A finished video sends close tracks and the completion event, otherwise
				// interrupt tracks go out; the close event fires either way while a player exists.
				if (videoEnded) {
					sendProgressTracks(closeTrackUrls);
					
					if (AdListenerHolder.getInstance().getVideoAdListener() != null) {
						AdListenerHolder.getInstance().getVideoAdListener().onVideoAdComplete();
					}
				}else{
					sendProgressTracks(interruptTrackUrls);
				}
				
				videoPlayer.stop();
				// Nulling the player makes the checks in onResume and onPause skip it.
				videoPlayer = null;
				
				if (AdListenerHolder.getInstance().getVideoAdListener() != null) {
					AdListenerHolder.getInstance().getVideoAdListener().onVideoAdClose();
				}
			}
			
			if (newsFlyView != null) {
				newsFlyView.stop();
			} 
			
			System.gc();
		} catch (Throwable e) {
		}
		if (closeReceiver != null) {
			try {
				// unregisterReceiver throws IllegalArgumentException for a receiver that is not
				// registered; here the exception is only printed.
				unregisterReceiver(closeReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Unbinds only if showDownloadDialog bound the service.
		if (serviceBound) {
			appContext.getApplicationContext().unbindService(serviceConnection);
		}
		super.onDestroy();
	}
	
	private class ChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			// No dialog is shown once the activity is finishing or destroyed, and the alert counts
			// as handled.
			if (isDestroyed() || isFinishing()) {
				return true;
			}

			new AlertDialog.Builder(InterstitialAdActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create().show();
			// The result is confirmed at once, so the page's script continues without waiting for
			// the dialog button.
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

		@Override
		public void onReceivedTitle(WebView webview, String title) {
			// The page title and load progress are forwarded to the activity's own title and
			// progress.
			setTitle(title);
			super.onReceivedTitle(webview, title);
		}

		@Override
		public void onProgressChanged(WebView webview, int newProgress) {
			setProgress(newProgress);
			super.onProgressChanged(webview, newProgress);
		}

		@Override
		public void onGeolocationPermissionsHidePrompt() {
			super.onGeolocationPermissionsHidePrompt();
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// The superclass default runs first; then a finishing activity denies at once, or a
			// dialog asks the user, and invoke's third argument false means the choice is not kept
			// for the origin.
			super.onGeolocationPermissionsShowPrompt(origin, callback);

			final String requestOrigin = origin;
			final GeolocationPermissions.Callback permissionCallback = callback;
			if (isDestroyed() || isFinishing()) {
				permissionCallback.invoke(requestOrigin, false, false);
				return;
			}
			new AlertDialog.Builder(InterstitialAdActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
					.setMessage(requestOrigin + " 请求获取您的位置信息，是否允许?")
					.setCancelable(false)
					.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							permissionCallback.invoke(requestOrigin, false, false);
						}
					})
					.setPositiveButton("允许", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							permissionCallback.invoke(requestOrigin, true, false);
						}
					}).create().show();
		}

	}
}
