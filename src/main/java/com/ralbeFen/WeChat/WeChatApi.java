/*
 * Wraps the WeChat OpenSDK in one shared instance that handles app registration, OAuth login,
 * user-info lookup, sharing and mini-program launch. initInternal stores the Activity, creates the
 * IWXAPI and reads appid/appkey from a packaged XML asset. It also calls requestAppId, which loads
 * a query-string config from SharedPreferences or a remote endpoint; initState and
 * pendingCallbacks coordinate overlapping requests for it. Login reuses an unexpired token,
 * refreshes it through UpdateLoginAccessTokenTask, or sends an auth request; onLoginResp receives
 * that reply and GetLoginAccessTokenTask swaps the code for a token. Shares store shareCallback
 * and send on the UI thread, and onShareResp reports the result, so init must come before the
 * other calls.
 */
package com.ralbeFen.WeChat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.dmservice.Base64;
import com.brilavan.core.kinetic.common.param.Utils;
import com.ralbeFen.Util;
import com.libVigame.base.HttpUtil;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public final class WeChatApi {
	
	private static final String TAG = "WeChatApi";
	private static final String PREFS_NAME = "ralbeFenPrefsFile";
	
	/**
	 * Static, so shared by every caller. initInternal sets them from the asset XML and
	 * parseAuthConfig sets them from the remote or cached config. The token URLs and each
	 * registerApp/sendReq call read them.
	 */
	public static String appId = "";
	public static String appSecret = "";
	
	/**
	 * Only parseAuthConfig writes these, together with appId and appSecret, and nothing in this
	 * class reads them.
	 */
	public static String mchId = "";
	public static String apiKey = "";
	public static String notifyUrl = "";
	
	private static WeChatApi instance;
	/**
	 * Creates the single instance on the first call; later calls return the same object.
	 */
	public static WeChatApi getInstance() {
		
		if (instance == null) {
			instance = new WeChatApi();
		}
		
		return instance;
	}
	
	private IWXAPI wxApi;
	public IWXAPI getWxApi() {
		return wxApi;
	}

	public String getAppId() {
		return appId;
	}
	
	/**
	 * Checks whether the host app ships a WXEntryActivity in its "<package>.wxapi" subpackage by
	 * trying to load that class. activity must already be set by init, since its class loader and
	 * package name are used.
	 */
	public boolean hasWXEntryActivity() {
		ClassLoader classLoader = activity.getClassLoader();
		boolean found = false;
		try {
			classLoader.loadClass(activity.getPackageName() + ".wxapi.WXEntryActivity");
			found = true;
		} catch (ClassNotFoundException e) {
			// 未配置微信回调Activity
		}
		return found;
	}
	
	/**
	 * Same class-loading check as hasWXEntryActivity, for WXPayEntryActivity.
	 */
	public boolean hasWXPayEntryActivity() {
		ClassLoader classLoader = activity.getClassLoader();
		boolean found = false;
		try {
			classLoader.loadClass(activity.getPackageName() + ".wxapi.WXPayEntryActivity");
			found = true;
		} catch (ClassNotFoundException e) {
			// 未配置微信支付回调Activity
		}
		return found;
	}
	
	/**
	 * Last successful login. Only the token tasks replace it, and only when the token call
	 * succeeds. loginInternal reuses it, so its tokens decide whether a login is needed.
	 */
	private WeChatLoginResult loginResult = null;
	private WeChatUserInfo userInfo = null;
	/**
	 * Callback of the latest login call. onLoginResp and both token tasks read it later, so a
	 * newer login call redirects the pending result to the newer callback.
	 */
	private LoginCallback loginCallback = null;
	private ShareCallback shareCallback = null;
	
	private Activity activity = null;
	
	public interface InitCallback {
		public void onInitDone(boolean success);
	}

	public interface LoginCallback {
		public void onLoginResult(WeChatLoginResult loginResult);
	}
	
	public interface UserInfoCallback {
		public void onUserInfo(WeChatUserInfo userInfo);
	}
	
	public interface ShareCallback{
		public void onShareResult(WeChatShareResult result);
	}
	
	public interface AppIdCallback {
		public void onAppIdReady(boolean success);
	}
	
	/**
	 * The raw config reply is kept under the key "WeChatApi" in a private preferences file. When
	 * nothing has been saved this returns "", and requestAppId then skips parsing.
	 */
	protected String loadCachedAppId(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString("WeChatApi", "");
	}
	
	protected void saveCachedAppId(Context context, String appId) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("WeChatApi", appId);
		// commit writes synchronously, so the value is on disk before this returns.
		editor.commit();
	}
	
	/**
	 * 0 = config not requested, or the last request failed and was reset; 1 = a request is in
	 * flight; 2 = config parsed. Reads and writes go through synchronized blocks on this instance.
	 */
	private int initState = 0;
	private List<AppIdCallback> pendingCallbacks = new ArrayList<AppIdCallback>();
	
	/**
	 * Returns true whenever resultCode parses to 0, even if one of the five fields is missing. In
	 * that case nothing is stored and no callback runs; for example "resultCode=0&appid=a" returns
	 * true and leaves initState unchanged. A non-numeric resultCode makes Integer.parseInt throw.
	 */
	private boolean parseAuthConfig(String result) {
		// 配置为查询串格式：resultCode、appid、mchid、apikey、appsecret、notifyurl
		
		final Map<String, String> unescape_result = Util.parseQueryString(result);
		if (unescape_result == null) {
			return false;
		}
		
		final String resultCode = unescape_result.get("resultCode");
		if (resultCode != null && Integer.parseInt(resultCode) == 0) {
			final String _appid = unescape_result.get("appid");
			final String _mchid = unescape_result.get("mchid");
			final String _apikey = unescape_result.get("apikey");
			final String _appsecret = unescape_result.get("appsecret");
			final String _notifyurl = unescape_result.get("notifyurl");
			if (_appid != null && _mchid != null && _apikey != null && _appsecret != null && _notifyurl != null) {
				// All five values and initState = 2 are set under one lock, so a requestAppId call
				// sees either the old state or the complete new config.
				synchronized (this) {
					appId = _appid;
					mchId = _mchid;
					apiKey = _apikey;
					appSecret = _appsecret;
					notifyUrl = _notifyurl;
					initState = 2;
				}
				
				// Pending callbacks run on the UI thread. Each one is removed as it runs, so it
				// fires once and the failure runnable later finds nothing to notify.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Iterator<AppIdCallback> it = pendingCallbacks.iterator();
			            while (it.hasNext()) {
			            	AppIdCallback entry = it.next();
			                if (entry != null) {
			                	entry.onAppIdReady(true);
			                }
			                it.remove();
			            }
					}
				});
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Small state machine. In state 2 the callback runs at once on the caller's thread. In state 1
	 * it waits in the queue. In state 0 the caller becomes the one that starts the request. Only
	 * that caller goes past the synchronized block.
	 */
	public void requestAppId(AppIdCallback callback) {
		String cached_result = null;
		boolean cached_valid = false;
		boolean start_request = false;
		synchronized (this) {
			if (initState == 2) {
				callback.onAppIdReady(true);
			} else if (initState == 1) {
				pendingCallbacks.add(callback);
			} else if (initState == 0) {
				initState = 1;
				start_request = true;
				pendingCallbacks.add(callback);
			}
		}
		
		if (start_request) {
			// The cached reply is parsed first, so a valid cache moves the state to 2 and releases
			// the waiting callbacks before any network call.
			cached_result = loadCachedAppId(activity);
			if (cached_result != null && cached_result.length() > 0) {
				Log.d(TAG, "read success");
				
				cached_valid = parseAuthConfig(cached_result);
			}
			
			// Device and project values from Utils form a query string, which is Base64-encoded
			// into the single "value" URL parameter.
			final String query = "pid=" + Utils.get_prjid() + 
					"&lsn=" + Utils.get_lsn() + 
                    "&imsi=" + Utils.get_imsi() + 
                    "&chlid=" + Utils.get_mmid() + 
                    "&appid=" + Utils.get_appid() + 
                    "&imei=" + Utils.get_imei() + 
                    "&package=" + Utils.get_package_name();
			// request remote
			final boolean cached_ret = cached_valid;
			new Thread() {
                public void run() {
                    String api_url = "https://wx.config.example:8998/getWxApp?value=" + Base64.encode(query.getBytes());
                    String api_result = HttpUtil.httpGet(api_url);
                    if (api_result != null && api_result.length() != 0) {
                        Log.d(TAG, api_url);
                        
                        // When the cache was already valid, the fresh reply is not applied now. It
                        // only replaces the cache, so it takes effect on a later start.
                        if (!cached_ret) {
                        	parseAuthConfig(api_result);
                        }
                        
                        // Any non-empty reply is cached, whether or not parseAuthConfig accepted
                        // it.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                saveCachedAppId(activity, api_result);
                            }
                        });
                    }
                    // 无有效配置：回调失败并复位，下次请求重新获取
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (WeChatApi.this) {
                                if (initState == 2) {
                                    return;
                                }
                                initState = 0;
                            }
                            for (AppIdCallback entry : pendingCallbacks) {
                                if (entry != null) {
                                    entry.onAppIdReady(false);
                                }
                            }
                            pendingCallbacks.clear();
                        }
                    });
                }
            }.start();
		}
	}
	
	public WeChatLoginResult getLoginResult() {
		if (isLoginTokenValid()) {
			return loginResult;
		}

		return null;
	}
	
	public WeChatUserInfo getCachedUserInfo() {
		return userInfo;
	}
	
	/**
	 * The token is valid when its retCode is 1 and the time since obtainTime is below expiresIn
	 * seconds. For example, expiresIn 7200 allows 7,200,000 ms. If loginResult is set, its access
	 * token result must not be null.
	 */
	public boolean isLoginTokenValid() {
		if (loginResult != null) {
			WeChatLoginAccessTokenResult access_token = loginResult.getAccessTokenResult();
			boolean bok = access_token.getRetCode() == 1
					&& System.currentTimeMillis() - access_token.obtainTime < access_token.expiresIn * 1000;
			return bok;
		} else {
			return false;
		}
	}
	
	/**
	 * If a stored loginResult exists with a non-zero retCode, the user info is requested at once.
	 * Otherwise it logs in first and asks for user info only when the login's retCode is 1. Any
	 * other outcome returns a retCode 0 WeChatUserInfo to the callback.
	 */
	public void fetchUserInfo(final UserInfoCallback callback) {
		if (loginResult != null && loginResult.getRetCode() != 0) {
			requestUserInfo(callback);
		} else {
			login(new LoginCallback(){
				@Override
				public void onLoginResult(WeChatLoginResult loginResult) {
					if (loginResult != null && loginResult.getRetCode() == 1) {
						requestUserInfo(callback);
					} else {
						final WeChatUserInfo userInfo = new WeChatUserInfo();
						userInfo.setRetCode(0);
						userInfo.setRetMsg("更新用户信息错误，登录失败"); 
						callback.onUserInfo(userInfo);
					}
				}
			});
		}
	}
	
	/**
	 * Reads loginResult on a worker thread, so a login must have stored one first. The cached
	 * userInfo is replaced only when parsing succeeds, but the callback always gets the new object
	 * on the UI thread, including a failed parse.
	 */
	public void requestUserInfo(final UserInfoCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String userinfoUrl = String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s",
						loginResult.getAccessTokenResult().accessToken,
						loginResult.getAccessTokenResult().openId);
				Log.d(TAG, "request userinfo");
				
				final String result = HttpUtil.httpGet(userinfoUrl);
				
				final WeChatUserInfo info = new WeChatUserInfo();
				
				if (info.parseUserInfo(result)) {
					//已获得用户信息,更新类数据 userInfo
					userInfo = info;
				}
				
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onUserInfo(info);
					}
				});
			}
		}).start();
	}

	/**
	 * Initializes with no completion callback.
	 */
	public void init(Activity activity) {
		initWithCallback(activity, null);
	}

	public void initWithCallback(Activity activity, InitCallback initCallback) {
		initInternal(activity, initCallback, false);
	}

	/**
	 * Shows a progress dialog, refreshes the token on a background thread, then on the UI thread
	 * either reports success or falls back to a full login. Its loginResult field hides the outer
	 * one; the outer field is replaced only on success.
	 */
	private class UpdateLoginAccessTokenTask extends AsyncTask<Void, Void, Void> {

		WeChatLoginResult loginResult = null;
		ProgressDialog progressDialog;
		
		public UpdateLoginAccessTokenTask(WeChatLoginResult result) {
			loginResult = result;
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(activity, "提示", "正在更新微信登录信息...");
		}

		@Override
		protected void onPostExecute(Void result) {
			onRefreshFinished(result);
		}

		protected void onRefreshFinished(Void result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (loginResult.getRetCode() == 1) {
				loginCallback.onLoginResult(loginResult);
			} else {
				// refreshAccessToken set the token's retCode to 0 on failure. The object passed in
				// is this.loginResult, so loginInternal skips both token branches and goes to
				// requestLoginAuth.
				login(loginCallback);
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			return refreshAccessToken(params);
		}
		
		/**
		 * An empty or null reply is marked ERR_HTTP. Otherwise parseAccessToken sets localRetCode,
		 * and both the token and the result get retCode 1 only for ERR_OK.
		 */
		protected Void refreshAccessToken(Void... params) {
			WeChatLoginAccessTokenResult access_token = loginResult.getAccessTokenResult();
			String refresh_token = access_token.refreshToken;
			
			String get_access_token_url = String.format(
					"https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=%s&refresh_token=%s&grant_type=refresh_token",
					appId, refresh_token);

			Log.d(TAG, "refresh access token");

			String result = HttpUtil.httpGet(get_access_token_url);
			if (result == null || result.length() == 0) {
				access_token.localRetCode = WeChatLoginAccessTokenResult.LocalRetCode.ERR_HTTP;
				access_token.setRetCode(0);
				loginResult.setRetCode(0);
				loginResult.setMsg("登录微信失败，更新微信参数错误");
			} else {
				access_token.parseAccessToken(result);
				if (access_token.localRetCode == WeChatLoginAccessTokenResult.LocalRetCode.ERR_OK) {
					Log.d(TAG, "onPostExecute, accessToken received");
					access_token.setRetCode(1);
					loginResult.setRetCode(1);
					loginResult.setMsg("登录微信成功");
					WeChatApi.this.loginResult = loginResult;
				} else {
					access_token.setRetCode(0);
					loginResult.setRetCode(0);
					loginResult.setMsg("登录微信失败，原因" + access_token.localRetCode.name());
				}
			}
			
			return null;
		}
		
	}
	
	/**
	 * Swaps the authorization code from onLoginResp for an access token. Unlike the refresh task,
	 * it reports every outcome straight to loginCallback and never retries.
	 */
	public class GetLoginAccessTokenTask extends AsyncTask<Void, Void, Void> {

		WeChatLoginResult loginResult = null;
		ProgressDialog progressDialog;
		public GetLoginAccessTokenTask(WeChatLoginResult result) {
			loginResult = result;
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(activity, "提示", "正在登录中...");
		}

		@Override
		protected void onPostExecute(Void result) {
			onAccessTokenFetched(result);
		}

		protected void onAccessTokenFetched(Void result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			loginCallback.onLoginResult(loginResult);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			return fetchAccessToken(params);
		}
		
		protected Void fetchAccessToken(Void... params) {
			// auth.code stays unset if the auth reply carried an empty code. The request still
			// goes out, and parseAccessToken's localRetCode then decides the result.
			WeChatLoginAuthResult auth = loginResult.getAuthResult();
			WeChatLoginAccessTokenResult access_token = loginResult.getAccessTokenResult();
			String get_access_token_url = String.format(
					"https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
					appId, appSecret, auth.code);

			Log.d(TAG, "get access token");

			String result = HttpUtil.httpGet(get_access_token_url);
			if (result == null || result.length() == 0) {
				access_token.localRetCode = WeChatLoginAccessTokenResult.LocalRetCode.ERR_HTTP;
				access_token.setRetCode(0);
				loginResult.setRetCode(0);
				loginResult.setMsg("登录微信失败，获取授权信息错误");
			} else {
				access_token.parseAccessToken(result);
				if (access_token.localRetCode == WeChatLoginAccessTokenResult.LocalRetCode.ERR_OK) {
					Log.d(TAG, "onPostExecute, accessToken received");
					access_token.setRetCode(1);
					loginResult.setRetCode(1);
					loginResult.setMsg("登录微信成功");
					WeChatApi.this.loginResult = loginResult;
				} else {
					access_token.setRetCode(0);
					loginResult.setRetCode(0);
					loginResult.setMsg("登录微信失败，原因" + access_token.localRetCode.name());
				}
			}
			
			return null;
		}
		
	}

	/**
	 * Replaces the stored activity and creates a new IWXAPI on every call. The asset scan runs
	 * only until registerApp succeeds.
	 */
	public void initInternal(final Activity activity,
			final InitCallback initCallback,
			final boolean result) {
		
		this.activity = activity;
		
		// create api instance
		wxApi = WXAPIFactory.createWXAPI(this.activity, null);
		
		boolean file_ok = false;
		
		if ( ! apiRegistered ) {
			// 从assets/wxids下与包名匹配的配置中读取appid和appkey
			try {
				String pkg_name = Utils.get_package_name();
				AssetManager mgr = activity.getAssets();
				String[] files = mgr.list("wxids");
				if (files != null && files.length > 0) {
					for (String file : files) {
						if (file.endsWith(".xml")) {
			
							InputStream in = mgr.open("wxids/" + file);
							Document doc;
							try {
								doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
							} finally {
								in.close();
							}
							
							Element root = doc.getDocumentElement();
							if (root != null) {
								Element pkg = (Element)(root.getElementsByTagName("package").item(0));
								if (pkg != null && pkg.getTextContent().equalsIgnoreCase(pkg_name)) {
									Element appid = (Element)(root.getElementsByTagName("appid").item(0));
									
									if (appid != null) {
										appId = appid.getTextContent();
										
										Element appkey = (Element)(root.getElementsByTagName("appkey").item(0));
										if (appkey != null) {
											appSecret = appkey.getTextContent();
										}
										
										file_ok = true;
									}
								}
							}
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
		}
		
		// With asset config, registration and onInitDone(true) happen at once. The remote request
		// starts anyway. Its success always sets initialized, but registers and reports only when
		// no asset config was found, so onInitDone never gets false.
		if ( ! initialized ) {
			
			if (file_ok) {
				if (registerApp()) {
					initialized = true;
					
					if (initCallback != null) {
						initCallback.onInitDone(true);
					}
				}
			}
			
			final boolean super_file_ok = file_ok;
			requestAppId(new AppIdCallback() {
				@Override
				public void onAppIdReady(boolean success) {
					if (success) {
						initialized = true;
						
						if (!super_file_ok) {
							if (registerApp()) {
								if (initCallback != null) {
									initCallback.onInitDone(true);
								}
							}
						}
					}
				}
			});
		} else {
			// Already initialized, so it reports success at once without another config request.
			if (initCallback != null) {
				initCallback.onInitDone(true);
			}
		}
	}
	
	private boolean initialized = false;
	public boolean isInitialized() {
		return initialized;
	}
	
	/**
	 * Checks in order: initialized, WeChat installed, API supported. The first failure is reported
	 * synchronously to the callback with retCode 0 and its message, and later steps are skipped.
	 */
	private boolean checkShareAvailable(ShareCallback callback) {
		boolean available = true;
		WeChatShareResult result = new WeChatShareResult();
		result.setRetCode(0);
		if ( ! isInitialized() ) {
			result.setMsg("微信分享失败，尚未初始化完成，请稍后再试！");
			available = false;
		} else if (!WeChatApi.getInstance().isWxAppInstalled()) {
			result.setMsg("微信尚未安装，无法分享！");
			available = false;
		} else if (!WeChatApi.getInstance().isApiSupported()) {
			result.setMsg("微信版本过低，无法分享，请升级微信版本！");
			available = false;
		}
		
		if (!available && callback != null) {
			callback.onShareResult(result);
		}
		
		return available;
	}
	
	/**
	 * Readiness is checked on the caller's thread. The send runs on the UI thread after a 100 ms
	 * delay on a helper thread, and an interrupt during the delay drops the share.
	 */
	public void shareText(final String title, final String description,
			final int scene, final ShareCallback callback) {
		
		if (!checkShareAvailable(callback)) {
			return;
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(100);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Each share overwrites shareCallback, so onShareResp reports to
							// whichever share was sent last.
							shareCallback = callback;
							
							String text = description;
				            // An empty description falls back to the title as the text body; the
				            // message description stays as passed.
				            if (text.length() <= 0) {
				                text = title;
				            }

				            WXTextObject textObj = new WXTextObject(text);
				            sendMediaMessage(title, description, scene, null, textObj);
						}
					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	public void shareWebpage(final String url, final String title, final String description, final int scene,
			final Bitmap bitmap, final ShareCallback callback) {
		
		if (!checkShareAvailable(callback)) {
			return;
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(100);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							shareCallback = callback;
							WXWebpageObject webpageObj = new WXWebpageObject(url);
							sendMediaMessage(title, description, scene, bitmap, webpageObj);
						}
					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
		
	}


	public void shareImage(final String title, final String description, final int scene,
			final Bitmap bitmap, final ShareCallback callback) {
		
		if (!checkShareAvailable(callback)) {
			return;
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(100);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							shareCallback = callback;
							WXImageObject imageObj = new WXImageObject(bitmap);
							sendMediaMessage(title, description, scene, bitmap, imageObj);
						}
					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	public void shareMiniProgram(final String webpageUrl, final String userName, final String path,
			final String title, final String description, final int scene, final Bitmap bitmap, final ShareCallback callback) {
		
		if (!checkShareAvailable(callback)) {
			return;
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(100);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							shareCallback = callback;
							WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
				            miniProgramObj.webpageUrl = webpageUrl;
				            miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;// 正式版:0，测试版:1，体验版:2
				            miniProgramObj.userName = userName;     // 小程序原始id
				            miniProgramObj.path = path;
				            sendMediaMessage(title, description, scene, bitmap, miniProgramObj);
						}
					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
		
	}
	
	/**
	 * The thumbnail is shrunk by BitmapUtil.compressToLimit and then turned into bytes. The
	 * transaction is "<media type>_<millis>", or just the millis when there is no media object.
	 * appId is registered again before each send.
	 */
	private void sendMediaMessage(String title, String description, int scene, Bitmap thumbbmp, WXMediaMessage.IMediaObject mediaObj) {
		
		WXMediaMessage msg = new WXMediaMessage(mediaObj);
        msg.title = title;
        msg.description = description;
        if (thumbbmp != null) {
        	msg.thumbData = Util.bitmapToByteArray(BitmapUtil.compressToLimit(thumbbmp), true);
        	Log.d(TAG, "msg.thumbData.length = " + msg.thumbData.length);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = msg;
        req.scene = scene;
        req.transaction = mediaObj == null ? String.valueOf(System.currentTimeMillis()) : mediaObj.type() + "_" + System.currentTimeMillis();
        
        wxApi.registerApp(appId);
        wxApi.sendReq(req);

	}
	
	/**
	 * Opens the release build of the given mini program. It skips the readiness checks the share
	 * methods use.
	 */
	protected void launchMiniProgram(final String userName, final String path) {
		WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
		req.userName = userName; // 填小程序原始id
		req.path = path;
		req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
		
		wxApi.registerApp(appId);
		wxApi.sendReq(req);
	}
	
	// ===== 接口
	/** 微信是否安装 */
	public boolean isWxAppInstalled() {
		// Reports false until registerApp has run, whatever the device actually has installed.
		if ( ! apiRegistered ) {
			return false;
		}
		return wxApi.isWXAppInstalled();
	}

	/** 微信是否支持 */
	public boolean isApiSupported() {
		// Depends only on registration; the WeChat version on the device is not checked.
		if ( ! apiRegistered ) {
			return false;
		}
		return true;
	}

	private boolean apiRegistered = false;
	/**
	 * Calls the SDK registration once, then always marks it done and returns true.
	 */
	public boolean registerApp() {
		if ( ! apiRegistered ) {
			wxApi.registerApp(appId);
		}
		apiRegistered = true;
		return true;
	}

	/** 微信登录接口 */
	public void login(LoginCallback callback) {
		loginInternal(false, callback);
	}

	/**
	 * Clears the static WeChatActivityHandler.callback and records the new login callback. The
	 * stored loginResult is reused, so failure messages are written onto it. launch = true always
	 * forces a fresh authorization.
	 */
	public void loginInternal(boolean launch, LoginCallback callback) {
		
		WeChatActivityHandler.callback = null;
		// 记录本次登录回调
		loginCallback = callback;
		
		// 创建登录结果，在之后的各个步骤中初始化结果状态
		WeChatLoginResult loginResult = this.loginResult;
		if (loginResult == null) {
			loginResult = new WeChatLoginResult();
		}

		boolean ok = true;
		
		if ( ! apiRegistered ) {
			ok = false;
			loginResult.setRetCode(0);
			loginResult.setMsg("登录微信失败，尚未初始化完成，请稍后再试！");
		} else if (!WeChatApi.getInstance().isWxAppInstalled()) {
			ok = false;
			loginResult.setRetCode(0);
			loginResult.setMsg("微信登录授权失败，尚未安装微信！");
		} else if (!WeChatApi.getInstance().isApiSupported()) {
			ok = false;
			loginResult.setRetCode(0);
			loginResult.setMsg("微信登录授权失败，版本过低，请升级微信版本！");
		}

		// 不满足登录条件
		if (!ok) {
			if (callback != null) {
				callback.onLoginResult(loginResult);
			}

			return;
		}

		if (launch) {
			requestLoginAuth();
		}
		// 当前有效的AccessToken
		else if (loginResult.getAccessTokenResult().getRetCode() == 1
				&& (System.currentTimeMillis() - loginResult.getAccessTokenResult().obtainTime) < (loginResult
						.getAccessTokenResult().expiresIn * 1000)) {
			callback.onLoginResult(loginResult);
		}
		// 刷新AccessToken
		else if (loginResult.getAccessTokenResult().getRetCode() == 1
				&& (System.currentTimeMillis() - loginResult.getAccessTokenResult().obtainTime) < 2592000000L) {
			loginResult.setRetCode(0);
			loginResult.setMsg("正在更新微信登录信息...");
			new UpdateLoginAccessTokenTask(loginResult).execute();
		} else {
			requestLoginAuth();
		}
	}
	
	/**
	 * Asks WeChat for snsapi_userinfo authorization with a fixed state string. The reply comes
	 * back through onLoginResp. The 100 ms delay and UI-thread post match the share methods.
	 */
	private void requestLoginAuth() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(100);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							SendAuth.Req req = new SendAuth.Req();
							req.scope = "snsapi_userinfo";
							req.state = "wechat_sdk_demo_test";
							
							wxApi.registerApp(appId);
							wxApi.sendReq(req);
						}
					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	// ===== 响应
	public void onLoginResp(BaseResp resp) {
		final LoginCallback callback = loginCallback;
		if (callback == null) {
			return;
		}
		
		// 创建登录结果
		WeChatLoginResult loginResult = new WeChatLoginResult();
		// 获取授权结果
		WeChatLoginAuthResult authResult = loginResult.getAuthResult();
		try {
            // A reply that is not a SendAuth.Resp fails this cast and is reported as an auth error
            // with retCode 0.
            SendAuth.Resp wxResp = (SendAuth.Resp)resp;
            if (!TextUtils.isEmpty(wxResp.code)) {
                Log.d(TAG, "resp token received");
                authResult.code = wxResp.code;
            }
            authResult.state = wxResp.state;
            authResult.url = wxResp.url;
            authResult.lang = wxResp.lang;
            authResult.country = wxResp.country;
        } catch (Exception e) {
        	authResult.setRetCode(0);
        	loginResult.setRetCode(0);
        	loginResult.setMsg("授权登录发生错误");
            callback.onLoginResult(loginResult);
            return;
        }
		
		// On ERR_OK the code is swapped for a token and the callback waits for that task. A cancel
		// gives retCode 2. Any other error code reports "授权登录失败".
		switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				authResult.setRetCode(1);
				loginResult.setRetCode(0);
				loginResult.setMsg("授权登录成功，加载微信用户参数");
				new GetLoginAccessTokenTask(loginResult).execute();
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				authResult.setRetCode(2);
				loginResult.setRetCode(2);
				loginResult.setMsg("授权登录取消");
				callback.onLoginResult(loginResult);
				break;
			default:
				authResult.setRetCode(0);
				authResult.setRetCode(0);
				loginResult.setMsg("授权登录失败");
				callback.onLoginResult(loginResult);
				break;
		}
	}
	
	/**
	 * retCode 1 means success, 2 means cancelled, and 0 means denied or any other error. The
	 * result goes only to the callback stored by the latest share, if there is one.
	 */
	public void onShareResp(BaseResp resp) {
		String result = "";
		
		WeChatShareResult shareResult = new WeChatShareResult();
		shareResult.setRetCode(0);
		switch (resp.errCode) {
    		case BaseResp.ErrCode.ERR_OK:
    			shareResult.setRetCode(1);
    			result = "分享成功";
    			break;
    		case BaseResp.ErrCode.ERR_USER_CANCEL:
    			shareResult.setRetCode(2);
                result = "分享取消";
                break;
    		case BaseResp.ErrCode.ERR_AUTH_DENIED:
    			shareResult.setRetCode(0);
                result = "分享被拒绝";
                break;
    		default:
    			shareResult.setRetCode(0);
                result = "分享失败";
                break;
        }
		shareResult.setMsg(result);

        if (shareCallback != null) {
        	shareCallback.onShareResult(shareResult);
        }
	}
	
}
