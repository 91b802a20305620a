/*
 * Runs the ad flow between the game and the ad agents. init loads the config into a map of sources
 * by agent name and a map of positions by name in file order. It then instantiates each listed
 * agent class that can be loaded and, on the first init for an Application, opens every splash
 * position. When an agent reports its init finished, it receives its source and every position it
 * owns is loaded by type. The game opens and closes ads by position name, and agents report
 * statuses by numeric position id. Those statuses are broadcast, and closed interstitials and
 * videos are reloaded.
 */
package com.norneVio;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.brilavan.cocos2dxbridge.Cocos2dxWbActivity;
import com.brilavan.game.AdLiveData;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The ad framework. init reads the ad config (assets/ADConfig.json), creates the agents by class
 * name and inits them with the game activity; an agent that finishes its init gets its ad source
 * and loads its positions. The game opens and closes a position by name. Every status that an agent
 * reports on an ADParam comes back here by the position id and goes on to the game activity: an
 * AdLiveData on EventBus, AdResultCall on an open result, AdClickedCall on a click.
 */
public class ADManager {
	private static final String TAG = "ADManager";
	private static final String CONFIG_FILE = "ADConfig.json";
	private static final String[] AGENT_CLASSES = {"com.norneVio.ADAgents.MiAgent", "com.norneVio.ADAgents.MiNativeAgent"};

	public static final String TYPE_SPLASH = "splash";
	public static final String TYPE_BANNER = "banner";
	public static final String TYPE_PLAQUE = "plaque";
	public static final String TYPE_VIDEO = "video";

	private static ADManager mInstance;

	/**
	 * The activity from the latest init is used for assets, class loading, splash and status
	 * callbacks.
	 */
	private Activity mActivity;
	/**
	 * Remembers which Application last ran init, to tell a first launch from a recreated activity.
	 */
	private Application mStartedApp;
	private HashMap<String, BaseADAgent> mAgentMap = new HashMap<String, BaseADAgent>();
	private HashMap<String, ADSourceParam> mSourceMap = new HashMap<String, ADSourceParam>();
	private LinkedHashMap<String, ADParam> mParamMap = new LinkedHashMap<String, ADParam>();
	/**
	 * Counters for onADTJ, keyed by type and result; init does not clear them.
	 */
	private HashMap<String, Integer> mTJMap = new HashMap<String, Integer>();
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public static synchronized ADManager getInstance() {
		if (mInstance == null) {
			mInstance = new ADManager();
		}
		return mInstance;
	}

	public void init(Activity activity) {
		mActivity = activity;
		// Clearing first lets a recreated activity run init again without stale agents, sources or
		// positions.
		mAgentMap.clear();
		mSourceMap.clear();
		mParamMap.clear();
		// A config that fails to parse stops init before any agent is created. Positions read
		// before the failure stay in mParamMap, so opening a non-splash one ends in openFail for
		// lack of an agent.
		if (!loadConfig()) {
			return;
		}
		for (String className : AGENT_CLASSES) {
			BaseADAgent agent = createAgent(className);
			if (agent != null) {
				// Agents are keyed by their own getAgentName, which must equal the agent field in
				// the config for sources, loading and opening to reach them. Loading starts only
				// when the agent calls onAgentInitFinish.
				mAgentMap.put(agent.getAgentName(), agent);
				agent.init(activity);
			}
		}
		// 游戏首次启动时打开开屏广告; 游戏 Activity 再次创建时不再打开
		boolean firstStart = mStartedApp != activity.getApplication();
		// mStartedApp starts null, so the first init opens splash positions. A later init with the
		// same Application, such as a recreated activity, does not.
		mStartedApp = activity.getApplication();
		for (ADParam adParam : mParamMap.values()) {
			if (firstStart && TYPE_SPLASH.equals(adParam.getType())) {
				openAd(adParam.getName());
			}
		}
	}

	private boolean loadConfig() {
		try {
			// Lines are joined without separators, which JSON parsing tolerates. Any missing
			// required key or wrong type throws and is caught below.
			BufferedReader reader = new BufferedReader(new InputStreamReader(mActivity.getAssets().open(CONFIG_FILE), "UTF-8"));
			StringBuilder text = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				text.append(line);
			}
			reader.close();
			JSONObject config = new JSONObject(text.toString());
			JSONArray sources = config.getJSONArray("sources");
			for (int i = 0; i < sources.length(); i++) {
				JSONObject source = sources.getJSONObject(i);
				// Each source maps an agent name to its appid, and a later entry for the same
				// agent replaces the earlier one.
				mSourceMap.put(source.getString("agent"), new ADSourceParam(source.getString("appid")));
			}
			JSONArray positions = config.getJSONArray("positions");
			for (int i = 0; i < positions.length(); i++) {
				JSONObject position = positions.getJSONObject(i);
				// A duplicate position name replaces the earlier entry but keeps its original slot
				// in iteration order. code is optional and defaults to an empty string.
				String name = position.getString("name");
				mParamMap.put(name, new ADParam(position.getInt("id"), name, position.getString("type"),
						position.getString("agent"), position.optString("code")));
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, "读取广告配置失败: " + e);
			return false;
		}
	}

	private BaseADAgent createAgent(String className) {
		try {
			// A class that cannot be loaded or instantiated is logged and skipped, so an absent
			// agent leaves the others working.
			Class<?> agentClass = mActivity.getClass().getClassLoader().loadClass(className);
			if (BaseADAgent.class.isAssignableFrom(agentClass)) {
				// newInstance needs an accessible no-argument constructor, and a failure there is
				// caught below like a missing class.
				return (BaseADAgent) agentClass.newInstance();
			}
		} catch (Exception e) {
			Log.e(TAG, "创建广告代理失败: " + className + " " + e);
		}
		return null;
	}

	void onAgentInitFinish(BaseADAgent agent) {
		Log.i(TAG, "广告代理初始化完成: " + agent.getAgentName());
		// An agent without a source entry still loads its positions, only without loadAdSource
		// being called first.
		ADSourceParam adSourceParam = mSourceMap.get(agent.getAgentName());
		if (adSourceParam != null) {
			agent.loadAdSource(adSourceParam);
		}
		for (ADParam adParam : mParamMap.values()) {
			if (agent.getAgentName().equals(adParam.getAgent())) {
				loadAd(adParam);
			}
		}
	}

	private void loadAd(ADParam adParam) {
		BaseADAgent agent = mAgentMap.get(adParam.getAgent());
		if (agent == null) {
			return;
		}
		// Types other than the four known ones are neither loaded nor opened.
		if (TYPE_BANNER.equals(adParam.getType())) {
			agent.loadBanner(adParam);
		} else if (TYPE_PLAQUE.equals(adParam.getType())) {
			agent.loadIntersitial(adParam);
		} else if (TYPE_VIDEO.equals(adParam.getType())) {
			agent.loadVideo(adParam);
		} else if (TYPE_SPLASH.equals(adParam.getType())) {
			agent.loadSplash(adParam);
		}
	}

	public void openAd(String name) {
		ADParam adParam = mParamMap.get(name);
		if (adParam == null) {
			Log.e(TAG, "没有这个广告位: " + name);
			return;
		}
		Log.i(TAG, "打开广告: " + name);
		if (TYPE_SPLASH.equals(adParam.getType())) {
			// Splash positions bypass the agent map and go to SplashManager with the source's
			// appid, or null when the agent has no source entry. They are handed over even if the
			// agent was never created.
			ADSourceParam adSourceParam = mSourceMap.get(adParam.getAgent());
			SplashManager.getInstance().openSplash(mActivity, adSourceParam == null ? null : adSourceParam.getAppId(), adParam);
			return;
		}
		BaseADAgent agent = mAgentMap.get(adParam.getAgent());
		if (agent == null) {
			Log.e(TAG, "没有广告代理: " + adParam.getAgent());
			adParam.openFail();
		} else if (TYPE_BANNER.equals(adParam.getType())) {
			agent.openBanner(adParam);
		} else if (TYPE_PLAQUE.equals(adParam.getType())) {
			agent.openIntersitial(adParam);
		} else if (TYPE_VIDEO.equals(adParam.getType())) {
			agent.openVideo(adParam);
		}
	}

	public void closeAd(String name) {
		ADParam adParam = mParamMap.get(name);
		// Unknown names and positions whose agent was not created are ignored silently. Splash
		// positions have no close branch.
		BaseADAgent agent = adParam == null ? null : mAgentMap.get(adParam.getAgent());
		if (agent == null) {
			return;
		}
		Log.i(TAG, "关闭广告: " + name);
		if (TYPE_BANNER.equals(adParam.getType())) {
			agent.closeBanner(adParam);
		} else if (TYPE_PLAQUE.equals(adParam.getType())) {
			agent.closeIntersitial(adParam);
		} else if (TYPE_VIDEO.equals(adParam.getType())) {
			agent.closeVideo(adParam);
		}
	}

	/** 广告统计: type 0 加载, 1 展示, 2 点击; result 1 成功, 0 失败. adParam may be null. */
	public void onADTJ(ADParam adParam, int type, int result) {
		// Counts are keyed by type and result across all positions; for example, a failed show
		// gives key 1_0, and the third such call logs 次数=3.
		String key = type + "_" + result;
		Integer count = mTJMap.get(key);
		count = count == null ? 1 : count + 1;
		mTJMap.put(key, count);
		Log.i(TAG, "广告统计: " + (adParam == null ? "" : adParam.getName()) + " type=" + type + " result=" + result + " 次数=" + count);
	}

	void onStatus(int id, int status) {
		ADParam adParam = null;
		// Linear search over positions in config order, so with duplicate ids the first one listed
		// receives the status.
		for (ADParam param : mParamMap.values()) {
			if (param.getId() == id) {
				adParam = param;
				break;
			}
		}
		if (adParam == null) {
			Log.e(TAG, "没有这个广告位 id: " + id);
			return;
		}
		Log.i(TAG, "广告状态: " + adParam.getName() + " status=" + status);
		AdLiveData data = new AdLiveData(adParam.getName(), adParam.getType(), status);
		EventBus.getDefault().post(data);
		// Only open success or failure reach AdResultCall, and only clicks reach AdClickedCall.
		// Every status, these included, is also posted on EventBus.
		if (mActivity instanceof Cocos2dxWbActivity) {
			Cocos2dxWbActivity game = (Cocos2dxWbActivity) mActivity;
			if (status == ADParam.STATUS_OPEN_SUCCESS || status == ADParam.STATUS_OPEN_FAIL) {
				game.AdResultCall(status == ADParam.STATUS_OPEN_SUCCESS, data);
			} else if (status == ADParam.STATUS_CLICKED) {
				game.AdClickedCall(adParam.getName());
			}
		}
		// 插屏和视频关闭后重新加载, 下次才能再打开; 在代理的关闭处理之后进行
		if (status == ADParam.STATUS_CLOSED && (TYPE_PLAQUE.equals(adParam.getType()) || TYPE_VIDEO.equals(adParam.getType()))) {
			final ADParam reloadParam = adParam;
			// The reload is posted to the main looper, so loadAd runs on the main thread after
			// onStatus returns, even when onStatus was called from another thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					loadAd(reloadParam);
				}
			});
		}
	}
}
