/*
 * Shows an ad landing page in a full-screen WebView and turns its links and downloads into app
 * downloads, deep links, or phone and SMS intents. onCreate reads the ad's tracking lists and URLs
 * from the launching Intent, reports the track URLs, builds the WebView with its two clients and
 * schedules the delayed back button. A launch carrying an "action" extra skips all of that and
 * only restarts a download. Every download goes through saveDownloadRecord, then DownloadService
 * is started and bound, and the static downloadId lets only the first download per page start the
 * service. onStop reports time spent on the page; onDestroy tears down the WebView and the
 * binding.
 */
package com.prilador.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.prilador.sdk.net.HttpUtil;
import com.prilador.sdk.utils.DatabaseUtils;
import com.prilador.sdk.utils.Record;
import com.prilador.sdk.utils.SDKLog;
import com.prilador.sdk.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class AdActivity extends Activity implements DownloadListener {

	/**
	 * Shows JS alerts as a native dialog, copies the page title and load progress onto the
	 * activity window, and refuses every geolocation request.
	 */
	private class AdChromeClient extends WebChromeClient {

		@Override
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
		public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
			Log.e("onJsAlert "+AdActivity.this.isFinishing(), AdActivity.this.isDestroyed()+" onJsAlert:" + message);
			// An alert that arrives while the activity is finishing or destroyed is swallowed:
			// returning true tells WebView it was handled, so no dialog is attached to a dead
			// window.
			if(AdActivity.this.isDestroyed()||AdActivity.this.isFinishing()){
				return true;
			}
			new AlertDialog.Builder(AdActivity.this)
			.setMessage(message)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {

				}
			})
			.create().show();
			// The JS result is confirmed as soon as the dialog is shown, so the page's script
			// continues without waiting for the OK button.
			result.confirm();
			return true;
		}



		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			Log.e("onJsConfirm", "onJsConfirm:" + message);
			return super.onJsConfirm(view, url, message, result);
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
			Log.e("onJsPrompt", "onJsPrompt:" + message);
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			AdActivity.this.setTitle(title);
			super.onReceivedTitle(view, title);
		}


		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Drives the progress bar that onCreate enables through FEATURE_PROGRESS.
			AdActivity.this.setProgress(newProgress);
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onGeolocationPermissionsHidePrompt() {
			super.onGeolocationPermissionsHidePrompt();
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			super.onGeolocationPermissionsShowPrompt(origin, callback);
			// Denies location to every origin without retaining the choice, so the page is asked
			// again on its next request.
			callback.invoke(origin, false, false);
		}

	}

	/**
	 * Decides for each navigation whether to stay in the WebView, hand off to another app, or
	 * start a download.
	 */
	private class AdWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try{
				SDKLog.debug("AdActivity shouldOverrideUrlLoading -------------------", url + " ");
				// Every intercepted navigation counts as an ad click and notifies the registered
				// click listener, if there is one.
				if(AdListenerHolder.getInstance().getAdClickListener() != null){
					AdListenerHolder.getInstance().getAdClickListener().onAdClick();
				}
				// A configured deep link takes priority over whatever URL was clicked: if some app
				// can handle it, that app opens and the landing page closes; otherwise the clicked
				// URL is handled below.
				if(!TextUtils.isEmpty(deepLinkUrl)){
					Intent deepLink = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(deepLinkUrl));
					if(Utils.deviceCanHandleIntent(activity, deepLink)){
						deepLink.setAction(Intent.ACTION_VIEW);
						deepLink.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						activity.startActivity(deepLink);
						AdActivity.this.finish();
						return true;
					}
				}
				
				Uri uri = Uri.parse(url);
				// getScheme() is null for a URL without a scheme, which throws here; the outer
				// catch then falls back to default WebView loading.
				String scheme = uri.getScheme().toLowerCase();
				if (scheme.equals("http") || scheme.equals("https")) {
					String path = uri.getPath().toLowerCase();
					SDKLog.debug("AdActivity shouldOverrideUrlLoading", uri.getScheme() +" -->path:"+path+"-->isapk:"+path.endsWith(".apk"));
					// A path containing ".apk" anywhere (for example /files/app.apk or /a.apk/dl),
					// or a URL Utils classifies as a download, is treated as an app download
					// instead of a page.
					if (path.endsWith(".apk") || path.contains(".apk") || Utils.isDownloadUrl(url)) {
						// A record is saved on every download click, but only the first click
						// since onCreate (downloadId still 0) starts DownloadService with action
						// "b", the record id and dtimes; later clicks just close the page.
						long id = saveDownloadRecord(activity, url);
						if(downloadId==0){
							Utils.showToast(activity, "正在下载中...请稍候!");
							downloadId = id;
							Intent intent = new Intent(activity.getApplication(),DownloadService.class);
							intent.putExtra("action", "b");
							intent.putExtra("id", id);
							intent.putExtra("dtimes", downloadTimes);
							activity.getApplication().startService(intent);
							// bound is set so that onDestroy unbinds the same connection through
							// the same application context.
							activity.getApplication().bindService(intent, connection, BIND_AUTO_CREATE);
							bound = true;
						}
						// backEnabled is static, so this also enables back for any other
						// AdActivity instance until the next onCreate resets it.
						backEnabled=true;
						AdActivity.this.finish();
					} else {
						// Before navigating, injects a script that stretches every image on the
						// current page to full width, then loads the clicked URL in this same
						// WebView.
						view.loadUrl("javascript:var imgs = document.getElementsByTagName('img');"
								+ "for(var i = 0; i<imgs.length; i++){"
								+ "imgs[i].style.width = '100%';"
								+ "imgs[i].style.height = 'auto';" + "}");
						view.loadUrl(url);
					}
				} else if (scheme.equals("tel")) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(Uri.parse(url));
					activity.startActivity(intent);
					return true;
				} else if (scheme.equals("sms")) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(Uri.parse(url));
					activity.startActivity(intent);
					return true;
				} else {
					// Any other scheme is treated as an app link: if an app can open it, the page
					// closes; otherwise Utils.getUrlFromDepLink extracts a fallback URL, which is
					// opened externally when something can handle it, and the navigation is
					// consumed either way.
					Intent deepLink = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
					if(Utils.deviceCanHandleIntent(activity, deepLink)){
						activity.startActivity(deepLink);
						AdActivity.this.finish();
						return true;
					} else {
						String turl = Utils.getUrlFromDepLink(url);
						try {
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setData(Uri.parse(turl));
							if(Utils.deviceCanHandleIntent(activity, intent)) {
								activity.startActivity(intent);
							}
							return true;
						} catch (Exception e) {
							// If the fallback URL cannot be parsed or started, the navigation is
							// left to WebView's default handling.
							e.printStackTrace();
							return super.shouldOverrideUrlLoading(view, turl);
						}
					}
				}
			} catch (Exception e){
				// Any failure above falls through to the default result, which lets WebView load
				// the URL itself.
				e.printStackTrace();
			}
			return super.shouldOverrideUrlLoading(view, url);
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
	}

	public void reportTracksWithTime(ArrayList<String> track,long time) {
		try {
			for (String url : track) {
				HttpUtil.sendRequest(url+"&time="+time, 260, new ClickParser(), null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	ImageButton delayedButton;
	FrameLayout container;
	/**
	 * Dwell-time URLs from the "kt" extra, reported in onStop with the seconds since startTime.
	 */
	private ArrayList<String> keepTimeUrls = new ArrayList<String>();
	/**
	 * Impression URLs from the "track" extra, reported once in onCreate.
	 */
	private ArrayList<String> trackUrls = new ArrayList<String>();
	
	private WebView webView;
	private Activity activity;
	private long startTime;
	/**
	 * Holds the service binder from onServiceConnected until the service disconnects.
	 */
	private DownloadService.DownloadBinder downloadBinder;
	/**
	 * True once this instance has bound DownloadService, so onDestroy unbinds only what it bound.
	 */
	private boolean bound;
	private ServiceConnection connection = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder service) {
			downloadBinder = (DownloadService.DownloadBinder) service;
		}
		public void onServiceDisconnected(ComponentName name) {
			downloadBinder = null;
		}
	};
	private ArrayList<String> downloadSuccUrls;
	private ArrayList<String> installSuccUrls;
	private ArrayList<String> appActiveUrls;
	private String deepLinkUrl;
	/**
	 * Static: the Record id of the download started from the current landing page, or 0 if none.
	 * onCreate resets it, and the download paths start the service only while it is 0.
	 */
	public static long downloadId=0;
	private String landingUrl;
	/**
	 * The "dtimes" extra, passed unchanged to every DownloadService start.
	 */
	private int downloadTimes;

	/**
	 * Message 0 is posted from onCreate after "st" seconds. It places delayedButton as a 50dp
	 * square in the top-left corner and, in finally, enables back even if adding the button
	 * failed.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				try {
					float scale = getResources().getDisplayMetrics().density;
					// Sizes are in dp, so on a 3.0-density screen 50dp becomes 150px; the 15 and
					// 25 margins below are raw pixels.
					int vw = (int) (50.0 * scale);
					int vh = (int) (50.0 * scale);
					int mr = (int) (0 * scale);
					FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(vw, vh, Gravity.TOP|Gravity.LEFT);
					fl.setMargins(15, 25, mr, mr);
					container.addView(delayedButton, fl);
					container.requestLayout();
				} catch (Exception e) {
				}finally{
					backEnabled=true;
				}
			}
		}

	};

	/**
	 * Sends each URL once with no extra parameters. A null list throws inside the try and is only
	 * logged, and one failing URL stops the rest.
	 */
	public void reportTracks(ArrayList<String> ts) {
		try {
			for (String url : ts) {
				SDKLog.debug("info", "展示上报:" + url);
				HttpUtil
				.sendRequest(url,
						260,
						new ClickParser(), null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Static and volatile, so it is shared by all instances. It is false from onCreate until the
	 * delayed button appears or a download starts, and while false the back key is swallowed.
	 */
	private static volatile boolean backEnabled = false;
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.activity = this;
		try {
			// A launch with an "action" extra only restarts a download: it reports "track",
			// restarts DownloadService for the given record id and finishes without building any
			// UI.
			if(this.getIntent().hasExtra("dtimes")){
				downloadTimes = this.getIntent().getIntExtra("dtimes",0);
			}
			if (this.getIntent().hasExtra("action")) {
				reportTracks(this.getIntent().getStringArrayListExtra("track"));
				Intent intent = new Intent(activity.getApplication(),
						DownloadService.class);
				intent.putExtra("action", "b");
				intent.putExtra("id", this.getIntent().getLongExtra("id", 0));
				intent.putExtra("dtimes", downloadTimes);
				activity.getApplication().startService(intent);
				activity.getApplication().bindService(intent, connection, BIND_AUTO_CREATE);
				bound = true;
				Utils.showToast(activity, "正在下载中...请稍候!");
				AdActivity.this.finish();
				return;
			}
			// Resets the shared flags for a fresh page. The window feature must be requested
			// before setContentView, which runs at the end of this method.
			backEnabled=false;
			downloadId=0;
			this.getWindow().requestFeature(Window.FEATURE_PROGRESS);
			this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
					Window.PROGRESS_VISIBILITY_ON);
			this.setProgressBarIndeterminateVisibility(true);
			this.setProgressBarVisibility(true);
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			//替换后的落地页URL
			landingUrl=this.getIntent().getStringExtra("url");
			SDKLog.debug("AdActivity:", "replace-lpg:" + landingUrl);
			// Seconds before the back button and key become available; 0 posts the message at
			// once.
			int showSeconds = this.getIntent().getIntExtra("st", 0);
			if(this.getIntent().hasExtra("track")){
				trackUrls.addAll(this.getIntent().getStringArrayListExtra("track"));
				reportTracks(trackUrls);
			}
			if(this.getIntent().hasExtra("kt")){
				keepTimeUrls.addAll(this.getIntent().getStringArrayListExtra("kt"));
			}
			if (this.getIntent().hasExtra("dplink")) { 
				deepLinkUrl = this.getIntent().getStringExtra("dplink");
			}
			if (this.getIntent().hasExtra("downsucc ")) {
				downloadSuccUrls = this.getIntent().getStringArrayListExtra("downsucc ");
			}
			if (this.getIntent().hasExtra("installsucc")) {
				installSuccUrls = this.getIntent().getStringArrayListExtra("installsucc");
			}
			if (this.getIntent().hasExtra("appactive")) {
				appActiveUrls = this.getIntent().getStringArrayListExtra("appactive");
			}
			// Start of the dwell time measured in onStop.
			startTime = System.currentTimeMillis();
			FrameLayout root = new FrameLayout(this);
			container = new FrameLayout(this);
			container.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			webView = new WebView(this);
			webView.setAnimationCacheEnabled(true);
			webView.setDrawingCacheEnabled(true);
			webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
			webView.setHorizontalScrollBarEnabled(false);// 水平不显示
			webView.setVerticalScrollBarEnabled(true);
			webView.setVerticalScrollbarOverlay(true);
			CookieManager cm = CookieManager.getInstance();
			cm.setAcceptCookie(true);
			WebSettings ws = webView.getSettings();
			ws.setJavaScriptEnabled(true);
			ws.setDefaultTextEncodingName("utf-8");
			ws.setJavaScriptCanOpenWindowsAutomatically(true);
			ws.setGeolocationEnabled(true);
			ws.setAllowFileAccess(true);
			ws.setSupportZoom(false);
			ws.setBuiltInZoomControls(false);
			ws.setSaveFormData(true);
			ws.setAppCacheEnabled(true);
			// Pages are always fetched from the network, even though app cache, DOM storage and
			// databases are enabled.
			ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
			ws.setLightTouchEnabled(true);
			ws.setLoadWithOverviewMode(true);
			ws.setUseWideViewPort(true);
			ws.setRenderPriority(WebSettings.RenderPriority.HIGH);
			ws.setDomStorageEnabled(true);
			ws.setDatabaseEnabled(true);
			// Only pre-KitKat WebView takes a custom database path; later versions ignore it.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				ws.setDatabasePath("/data/data/" + getPackageName()+ "/databases/");
			}
			// 1024 * 1024 * 80 = 83,886,080 bytes.
			ws.setAppCacheMaxSize(1024 * 1024 * 80);// 设置缓冲大小，80M
			File cacheDirPath = this.getCacheDir();
			if (cacheDirPath != null){
				// 设置缓存路径
				ws.setAppCachePath(cacheDirPath.getAbsolutePath());
			}
			ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				webView.setScrollBarSize(2);
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			webView.setWebViewClient(new AdWebViewClient());
			webView.setWebChromeClient(new AdChromeClient());
			// Downloads the page triggers without a navigation arrive in onDownloadStart.
			webView.setDownloadListener(this);
			webView.loadUrl(landingUrl);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			container.addView(webView, lp);
			// The close button finishes the page at once, whatever backEnabled is; if its asset
			// fails to load, the page is shown without it.
			try {
				DisplayMetrics dm = getResources().getDisplayMetrics();
				ImageButton closeButton = new ImageButton(this);
				closeButton.setBackground(PicUtils.loadAssetDrawable(activity, "uniplayad_close.png"));
				int lm = (int) (0.0f * dm.density);
				// A 26dp square, for example 78px at density 3.0, with raw 25px top and right
				// margins.
				int vh = (int) (26.0f * dm.density);
				int vw = vh;
				FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(vw,vh, Gravity.TOP | Gravity.RIGHT);
				fl.setMargins(lm, 25, 25, lm);
				container.addView(closeButton, fl);
				closeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						AdActivity.this.finish();
					}
				});
			} catch (Exception e) {
			}
			root.addView(container);
			this.setContentView(root);
			// Multiplying by 1000L keeps the delay in long milliseconds; for example, st = 5 gives
			// 5000.
			handler.sendEmptyMessageDelayed(0, showSeconds * 1000L);
			setImmersiveMode();
		} catch (Throwable e) {
			// Any setup failure is only logged; the activity stays open with whatever view was
			// set, possibly none.
			e.printStackTrace();
		}

	}

	/**
	 * Reports whole seconds on the page, so 12,800 ms since startTime gives 12. onStop can run
	 * more than once, and each run reports the total since onCreate, not since the last stop.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if(keepTimeUrls.size()>0){
			long lt = (System.currentTimeMillis()-startTime)/1000;
			reportTracksWithTime(keepTimeUrls, lt);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a pending delayed-button message so that it cannot touch destroyed views.
		handler.removeMessages(0);
		if (webView != null) {
			webView.destroy();
		}
		if (bound) {
			activity.getApplication().unbindService(connection);
		}
	}
	/**
	 * While backEnabled is false, the back key is consumed and does nothing. Once enabled, it
	 * first walks back through WebView history and closes the activity only when there is none.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (backEnabled) {
				if (webView.canGoBack()) {
					webView.goBack();
					return false;
				} else {
					return super.onKeyDown(keyCode, event);
				}
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Builds a Record from the URL and whichever download, activation and install URL lists the
	 * Intent supplied, each joined by Utils.listToString. It returns the id from
	 * DatabaseUtils.insertRecord, which is the id DownloadService receives.
	 */
	public long saveDownloadRecord(Context context, String url) {
		Record record = new Record();
		record.setUrl(url);
		if (downloadSuccUrls != null) {
			record.setDownloadSuccUrls(Utils.listToString(downloadSuccUrls));
		}
		if (appActiveUrls != null) {
			record.setAppActiveUrls(Utils.listToString(appActiveUrls));
		}
		if (installSuccUrls != null) {
			record.setInstallSuccUrls(Utils.listToString(installSuccUrls));
		}

		return DatabaseUtils.insertRecord(context, record);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setImmersiveMode() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			final Handler mHandler = new Handler(Looper.getMainLooper());
			final Runnable r = new Runnable() {
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				public void run() {
					getWindow().getDecorView().setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_LOW_PROFILE);
				}
			};
			mHandler.post(r);
			getWindow()
			.getDecorView()
			.setOnSystemUiVisibilityChangeListener(
					new View.OnSystemUiVisibilityChangeListener() {
						@Override
						public void onSystemUiVisibilityChange(int visibility) {
							if (visibility == View.VISIBLE) {
								mHandler.postDelayed(r, 2000);
							}
						}
					});
		}
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType,long contentLength) {
		long id = saveDownloadRecord(activity, url);
		if(downloadId==0){
			downloadId = id;
			Intent intent = new Intent(activity.getApplication(),DownloadService.class);
			intent.putExtra("action", "b");
			intent.putExtra("id", id);
			intent.putExtra("dtimes", downloadTimes);
			activity.getApplication().startService(intent);
			activity.getApplication().bindService(intent, connection, BIND_AUTO_CREATE);
			bound = true;
			Utils.showToast(activity, "正在下载中...请稍候!");
		}
		AdActivity.this.finish();
	}
}
