/*
 * Runs a rule-driven event reporter. It loads a JSON array of event rules, either from values
 * stored through MMKVUtils or from a remote endpoint, and groups them by event type in
 * eventGroups. Ad impressions, custom and level events, and a timer of online time are checked
 * against the matching group, and each rule that is met goes to checkLoop. checkLoop applies the
 * loop mode and the sampling rate, and in some modes asks the server, before report2 passes the
 * event to every ReportDelegate. Counters and first-launch data are stored under "reyun_" keys, so
 * thresholds carry across sessions. init creates the group vectors that parseCfg adds into, so it
 * must run before any configuration is parsed.
 */
package com.brilavan.track;

import android.text.TextUtils;

import com.brilavan.core.common.net.HttpClient;
import com.brilavan.core.common.net.HttpResponse;
import com.brilavan.core.common.pattern.SingletonParent;
import com.brilavan.core.common.utils.Base64Util;
import com.brilavan.core.common.utils.DeviceUtil;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.MMKVUtils;
import com.brilavan.core.kinetic.api.CoreManager;
import com.brilavan.core.kinetic.common.param.Utils;
import com.brilavan.core.kinetic.config.ConfigVigame;
import com.brilavan.core.kinetic.jni.UmengNative;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackUtils extends SingletonParent {
    /**
     * Log tag shared by every LogUtil call in this class.
     */
    private final String TAG = "track-manager";
    /**
     * Rules keyed by event type: 1 online time, 2 ecpm, 3 ad count, 4 custom action, 5 level, 6
     * accumulated ecpm total; init also creates 7, which no check method reads. The map itself is
     * the lock object for every pass over the rule lists.
     */
    public final HashMap<Integer, Vector<EventElement>> eventGroups = new HashMap<>();
    /**
     * Cleared by onDestroy; the online-time thread exits at its next loop check once this is
     * false.
     */
    public boolean alive = true;
    /**
     * The online-time thread only adds time while this is true; onPause clears it and
     * onCreate/onResume set it.
     */
    public boolean resumed = false;
    /**
     * Guards startOnlineTimeLoop so that at most one timer thread runs; the thread resets it when
     * it exits.
     */
    public boolean onlineTimerRunning = false;
    /**
     * Seconds in the current process; init resets it, while the three totals below are loaded from
     * storage and persisted on every update.
     */
    public long sessionOnlineTime = 0; //s
    public long totalOnlineTime = 0; //s
    public long dayTotalOnlineTime = 0; //s
    public long d24HoursTotalOnlineTime = 0; //s
    /**
     * Elapsed-realtime baseline in milliseconds from which updateOnlineTime measures the next
     * interval.
     */
    public long lastElapsedRealtime = 0; //ms
    public Vector<ReportDelegate> delegates = new Vector<>();

    /**
     * Builds today's local date as yyyyMMdd, the format stored under "launch_date" and compared by
     * isLaunchToday.
     */
    private String getDateString() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        Date date = new Date(System.currentTimeMillis());
        return sdf.format(date);
    }


    /**
     * Returns the one shared instance held by SingletonParent, so every caller sees the same rules
     * and counters.
     */
    public static TrackUtils getInstance() {
        return SingletonParent.getInstance(TrackUtils.class);
    }

    //检查在线时间事件
    public void checkOnlineTimeEvents() {
        // Group 1 holds the online-time rules; the timer thread calls this method every five
        // seconds.
        Vector<EventElement> timeEvents = eventGroups.get(1);
        LogUtil.e(TAG, "checkOnlineTimeEvents     timeEvents.size =  " + timeEvents.size());
        synchronized (eventGroups) {
            if (timeEvents != null && timeEvents.size() > 0) {
                for (EventElement eventElement : timeEvents) {
                    int times = eventElement.getTimes();
                    int timeType = eventElement.getTimeType();
                    LogUtil.i(TAG, "checkOnlineTimeEvents   times = " + times + "  , timeType = " + timeType);
                    LogUtil.i(TAG, "checkOnlineTimeEvents   onLineTime = " + sessionOnlineTime + "  , dayTotalOnlineTime = " + dayTotalOnlineTime
                            + "  , totalOnlineTime24H = " + d24HoursTotalOnlineTime
                            + "  , totalOnlineTime = " + totalOnlineTime);
                    // timeType 1 checks lifetime total, 2 the day total but only on the
                    // first-launch date, 3 the current session, and 4 the first-24-hours total
                    // with a strict greater-than. A rule keeps matching on every tick once met,
                    // e.g. times 300 with session 305 on one tick and 310 on the next; loop modes
                    // 1, 2 and 5 let only the first through, while 3, 4 and 6 report again on each
                    // tick.
                    if (timeType == 1 && totalOnlineTime >= times
                            || timeType == 2 && isLaunchToday() && dayTotalOnlineTime >= times
                            || timeType == 3 && sessionOnlineTime >= times
                            || timeType == 4 && d24HoursTotalOnlineTime > times)
                        checkLoop(eventElement.getEvent(), eventElement.getLoop(), eventElement.getRate(), null);
                }
            }
        }
        // Pruning after each pass drops once-only rules that have fired; when group 1 becomes
        // empty the timer thread stops.
        removeExpiredEvents();
    }

    /**
     * totalAdCount is the stored count for this ad type that checkAd has just incremented, so with
     * times 3 the third and every later impression of that type reach checkLoop.
     */
    public void checkAdEvent(int adType, int totalAdCount, Map<String, String> map) {
        LogUtil.i(TAG, "checkADEvent    ");
        Vector<EventElement> adElements = eventGroups.get(3);
        synchronized (eventGroups) {
            if (adElements != null && adElements.size() > 0) {
                for (EventElement eventElement : adElements) {
                    if (adType == eventElement.getAdType() && totalAdCount >= eventElement.getTimes())
                        checkLoop(eventElement.getEvent(), eventElement.getLoop(), eventElement.getRate(), map);
                }
            }
        }
    }

    /**
     * Takes the level from the event name: "sdk_finish_level_12" gives level "12" and type 2, fail
     * gives 3, start gives 1.
     */
    public void checkLevelEvent(String event) {
        int level_type = 0;
        String s_lv = "";
        if (event.contains("sdk_finish_level_")) {
            s_lv = event.replace("sdk_finish_level_", "");
            level_type = 2;
        } else if (event.contains("sdk_fail_level_")) {
            s_lv = event.replace("sdk_fail_level_", "");
            level_type = 3;
        } else if (event.contains("sdk_start_level_")) {
            s_lv = event.replace("sdk_start_level_", "");
            level_type = 1;
        }
        LogUtil.i(TAG, "checkLevel     s_lv = " + s_lv + " , level_type = " + level_type);
        // Events without one of the three prefixes leave s_lv empty and are ignored here.
        if (!TextUtils.isEmpty(s_lv)) {
            try {
                // Any exception while scanning group 5 is caught and printed below, so one bad
                // rule stops this pass without reaching the caller.
                Vector<EventElement> levelElements = eventGroups.get(5);
                synchronized (eventGroups) {
                    for (EventElement eventElement : levelElements) {
                        // level type 4 matches both finished and failed levels
                        if ((level_type == eventElement.getLevelType()) || (eventElement.getLevelType() == 4 && (level_type == 2 || level_type == 3))) {
                            // The level is compared as text, ignoring case, so the rule's level
                            // must match the event suffix exactly.
                            if (s_lv.equalsIgnoreCase(eventElement.getLevel())) {
                                checkLoop(eventElement.getEvent(), eventElement.getLoop(), eventElement.getRate(), null);
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decides whether a rule's event is reported. Loop modes: 4 any time; 3 only on the
     * first-launch date; 1 once and only on that date; 2 once ever; 5 once and only within 24
     * hours of first launch; 6 any time within that window. The stored count under "reyun_" plus
     * the event name marks modes 1, 2 and 5 as used.
     */
    public void checkLoop(String event, int loop, int rate, Map<String, String> map) {
        LogUtil.i(TAG, "checkLoop     event =  " + event);
        String key = "reyun_" + event;
        int loopTimes = MMKVUtils.getInt(key, 0);
        boolean eventEnable = false;
        if (loop == 4) {
            // A rate of 0 or less, or 100 or more, always passes; otherwise rate 30 passes when
            // Math.random()*100 is at most 30, about three times in ten.
            eventEnable = rate <= 0 || rate >= 100 || (Math.random() * 100 <= rate);
        } else if (loop == 3 && isLaunchToday()) {
            eventEnable = rate <= 0 || rate >= 100 || (Math.random() * 100 <= rate);
        } else if (loop == 1 && loopTimes == 0 && isLaunchToday()) {
            eventEnable = rate <= 0 || rate >= 100 || (Math.random() * 100 <= rate);
            // The count is written whether or not the rate draw passed, so a once-only event that
            // loses the draw is not tried again; removeExpiredEvents also reads this key to drop
            // the rule.
            MMKVUtils.putInt(key, loopTimes + 1);
        } else if (loop == 2 && loopTimes == 0) {
            eventEnable = (rate <= 0 || rate >= 100 || (Math.random() * 100 <= rate));
            MMKVUtils.putInt(key, loopTimes + 1);
        } else if (loop == 5 && isWithin24HoursOfLaunch() && loopTimes == 0) {
            eventEnable = (rate <= 0 || rate >= 100 || (Math.random() * 100 <= rate));
            MMKVUtils.putInt(key, loopTimes + 1);
        } else if (loop == 6 && isWithin24HoursOfLaunch()) {
            eventEnable = (rate <= 0 || rate >= 100 || (Math.random() * 100 <= rate));
        }
        if (eventEnable) {
            // one-time events are confirmed with the server before reporting
            if (loop == 2 || loop == 1 || loop == 5) {
                final String eventf = event;
                final Map<String, String> mapf = map;
                checkReportEnable(event, new NetResultCallback() {
                    @Override
                    public void onResult(boolean enable) {
                        if (enable)
                            report2(eventf, mapf);
                    }
                });
            } else {
                report2(event, map);
            }
        }
    }

    /**
     * Receives the server's verdict from checkReportEnable on its worker thread.
     */
    public interface NetResultCallback {
        void onResult(boolean enable);
    }

    /**
     * Asks the server on a new thread whether an event may be reported. The device and app ids
     * plus the event go as Base64-encoded JSON in the query. It gives up at once when offline,
     * retries up to three times on a non-200 status with no delay, and stops at the first 200.
     * Only a body whose "code" is 200 yields true; a missing code or unreadable JSON yields false.
     */
    public void checkReportEnable(final String event, final NetResultCallback callback) {
        new Thread() {
            @Override
            public void run() {
                LogUtil.i(TAG, " checkReportEnable  get_net_state = " + Utils.get_net_state());
                boolean enable = false;
                if (Utils.get_net_state() != 0) {
                    int reTime = 3;
                    String url = "";
                    JSONObject jobj = new JSONObject();
                    try {
                        jobj.put("appid", Utils.get_appid());
                        jobj.put("prjid", Utils.get_prjid());
                        jobj.put("android_id", Utils.get_androidid());
                        jobj.put("imei", Utils.get_imei());
                        jobj.put("oaid", Utils.get_oaid());
                        jobj.put("event", event);
                        LogUtil.i(TAG, " jobj  toString  : " + jobj.toString());
                        url = "https://settings.example/v1/checkReyunEvent?value=" + Base64Util.encode(jobj.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (!TextUtils.isEmpty(url)) {
                        while (reTime > 0) {
                            HttpClient httpClient = new HttpClient();
                            HttpResponse response = httpClient.get(url);
                            if (response.getCode() == 200) {
                                try {
                                    LogUtil.i(TAG, " body  = " + response.getBody());
                                    JSONObject res_obj = new JSONObject(response.getBody());
                                    if (res_obj.has("code")) {
                                        int code = res_obj.getInt("code");
                                        if (code == 200) {
                                            enable = true;
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;
                            } else {
                                --reTime;
                            }
                        }
                    }
                }
                // The verdict is delivered after the attempts end, including false when offline or
                // when every attempt failed.
                if (callback != null) {
                    callback.onResult(enable);
                }
            }
        }.start();
    }

    /**
     * Counts every call of a custom event, stored per event name, before looking at rules, so
     * calls with no matching rule still raise the count.
     */
    public void checkCustomerEvent(String event, Map<String, String> map) {
        LogUtil.i(TAG, "checkCustomer     event = " + event);
        String key = "reyun_customer__" + event;
        int totalCount = MMKVUtils.getInt(key, 0) + 1;
        MMKVUtils.putInt(key, totalCount);
        Vector<EventElement> customerElements = eventGroups.get(4);
        synchronized (eventGroups) {
            if (customerElements != null && customerElements.size() > 0) {
                for (EventElement eventElement : customerElements) {
                    // The action matches the event name ignoring case; with times 5 the fifth and
                    // every later call reach checkLoop.
                    if (eventElement.getAction().equalsIgnoreCase(event) && totalCount >= eventElement.getTimes()) {
                        checkLoop(eventElement.getEvent(), eventElement.getLoop(), eventElement.getRate(), map);
                    }
                }
            }
        }
    }

    /**
     * Handles one ad impression: works out the ad type code, increments that type's stored count,
     * then runs the total-ecpm, ad-count and ecpm rule checks with the same map.
     */
    public void checkAd(Map<String, String> map) {

        if (map == null) return;


        String sAdType = map.get("ad_type").toLowerCase();
        int adType = -1;

        // Order matters: "minivideo" contains "video", so the video branch excludes it and it
        // falls to code 6 with "icon".
        if (sAdType.contains("plaque")) {
            adType = 2;
        } else if (sAdType.contains("splash")) {
            adType = 3;
        } else if (sAdType.contains("banner")) {
            adType = 4;
        } else if (sAdType.contains("video") && !sAdType.contains("minivideo")) {
            adType = 1;
        } else if (sAdType.contains("msg") || sAdType.contains("yuans")) {
            adType = 5;
        } else if (sAdType.contains("icon") || sAdType.contains("minivideo")) {
            adType = 6;
        }

        // An ad_type matching none of the names is logged and not counted.
        if (adType == -1) {
            LogUtil.e(TAG, "adType is error ,type is " + sAdType);
            return;
        }


        LogUtil.i(TAG, "checkAD   ");
        String key = "reyun_wb_ad_type_" + adType;
        // The per-type count is stored before the checks, e.g. the third banner impression gives 3
        // for code 4.
        int totalAdCount = MMKVUtils.getInt(key, 0) + 1;
        MMKVUtils.putInt(key, totalAdCount);

        checkArpu(map);
        checkAdEvent(adType, totalAdCount, map);
        checkEcpm(adType, totalAdCount, map);


    }

    public void addDelegate(ReportDelegate delegate) {
        delegates.add(delegate);
    }

    /**
     * Checks ecpm rules of group 2 for this ad type when the map has an "ecpm" value. A value that
     * does not parse as an int throws before any counter changes and is only printed. Otherwise a
     * per-rule impression count (totalCounts) is raised first, and the rule's ecpm type picks the
     * test.
     */
    public void checkEcpm(int adType, int totalAdCount, Map<String, String> map) {
        LogUtil.i(TAG, "checkEcpm      ");
        Vector<EventElement> ecpmElements = eventGroups.get(2);
        synchronized (eventGroups) {
            if (ecpmElements != null && ecpmElements.size() > 0) {
                for (EventElement eventElement : ecpmElements) {
                    if (adType == eventElement.getAdType() && map.containsKey("ecpm")){
                        try {
                            int ecpm = Integer.parseInt(map.get("ecpm"));
                            int totalCounts = MMKVUtils.getInt("reyun_" + eventElement.getEvent() + "_counts", 0) + 1;
                            MMKVUtils.putInt("reyun_" + eventElement.getEvent() + "_counts", totalCounts);
                            // Type 2 counts impressions at or above ecpmValue in any order and
                            // fires once that count reaches times.
                            switch (eventElement.getEcpmType()) {
                                case 2:
                                    if (ecpm >= eventElement.getEcpmValue()) {
                                        int any_counts = MMKVUtils.getInt("reyun_" + eventElement.getEvent() + "_any_counts", 0) + 1;
                                        MMKVUtils.putInt("reyun_" + eventElement.getEvent() + "_any_counts", any_counts);
                                        if (any_counts >= eventElement.getTimes()) {
                                            checkLoop(eventElement.getEvent(), eventElement.getLoop(), eventElement.getRate(), map);
                                        }
                                    }
                                    break;
                                // Type 1 needs consecutive impressions at or above ecpmValue: with
                                // times 3, values 500, 600, 700 against 400 fire on the third. One
                                // impression below writes -1, after which the count is never
                                // raised again, and sets the rule's "reyun_" key to 1, which
                                // checkLoop and removeExpiredEvents treat as already fired for
                                // modes 1, 2 and 5.
                                case 1:
                                    if (ecpm >= eventElement.getEcpmValue()) {
                                        int ecmp_counts = MMKVUtils.getInt("reyun_" + eventElement.getEvent() + "_ecpm_counts", 0);
                                        if (ecmp_counts >= 0) {
                                            ecmp_counts = ecmp_counts + 1;
                                            MMKVUtils.putInt("reyun_" + eventElement.getEvent() + "_ecpm_counts", ecmp_counts);
                                            if (ecmp_counts >= eventElement.getTimes()) {
                                                checkLoop(eventElement.getEvent(), eventElement.getLoop(), eventElement.getRate(), map);
                                            }
                                        }
                                    } else {
                                        MMKVUtils.putInt("reyun_" + eventElement.getEvent() + "_ecpm_counts", -1);
                                        MMKVUtils.putInt("reyun_" + eventElement.getEvent(), 1);
                                    }
                                    break;
                                // Type 11 is type 1 plus a minimum of checkTimes impressions; once
                                // the run has reached times, a low impression no longer resets it
                                // and still checks, while a low impression before that writes -1
                                // without touching the "reyun_" key.
                                case 11: {
                                    int ecmp_counts = MMKVUtils.getInt("reyun_" + eventElement.getEvent() + "_ecpm_counts", 0);
                                    if (ecpm >= eventElement.getEcpmValue()) {
                                        if (ecmp_counts >= 0) {
                                            ecmp_counts = ecmp_counts + 1;
                                            MMKVUtils.putInt("reyun_" + eventElement.getEvent() + "_ecpm_counts", ecmp_counts);
                                            LogUtil.i(TAG, "checkEcpm     any_counts = " + ecmp_counts + " ,times " + eventElement.getTimes());
                                            if (ecmp_counts >= eventElement.getTimes()) {
                                                if (totalCounts >= eventElement.getCheckTimes()) {
                                                    checkLoop(eventElement.getEvent(), eventElement.getLoop(), eventElement.getRate(), map);
                                                }
                                            }
                                        }
                                    } else if (ecmp_counts >= eventElement.getTimes()) {
                                        if (totalCounts >= eventElement.getCheckTimes()) {
                                            checkLoop(eventElement.getEvent(), eventElement.getLoop(), eventElement.getRate(), map);
                                        }
                                    } else {
                                        MMKVUtils.putInt("reyun_" + eventElement.getEvent() + "_ecpm_counts", -1);
                                    }
                                    break;
                                }
                                // Type 4 adds every ecpm to a stored sum and fires whenever the
                                // sum is at least ecpmValue, e.g. 300 + 450 + 300 = 1050 against
                                // 1000 on the third.
                                case 4:
                                    int totalEcpm = MMKVUtils.getInt("reyun_" + eventElement.getEvent() + "_ecpm", 0);
                                    totalEcpm += ecpm;
                                    MMKVUtils.putInt("reyun_" + eventElement.getEvent() + "_ecpm", totalEcpm);
                                    if (totalEcpm >= eventElement.getEcpmValue())
                                        checkLoop(eventElement.getEvent(), eventElement.getLoop(), eventElement.getRate(), map);
                                    break;
                                // Type 3 uses only the first times impressions; later ones break
                                // out. The sum is divided by times rather than by impressions
                                // seen, so with times 4 and value 100, three impressions of 150
                                // give 450 / 4 = 112.5 and fire on the third.
                                case 3:
                                    LogUtil.i(TAG, "checkEcpm     totalCounts = " + totalCounts + " ,getTimes = " + eventElement.getTimes());
                                    if (totalCounts > eventElement.getTimes()) break;
                                    int totalEcpm0 = MMKVUtils.getInt("reyun_" + eventElement.getEvent() + "_ecpm", 0);
                                    totalEcpm0 += ecpm;
                                    LogUtil.i(TAG, "checkEcpm   AVGRAGE   totalEcpm = " + totalEcpm0 + " totalCounts = " + totalCounts + " times = " + eventElement.getTimes() + " ,getEcpmValue = " + eventElement.getEcpmValue());
                                    MMKVUtils.putInt("reyun_" + eventElement.getEvent() + "_ecpm", totalEcpm0);
                                    float average = totalEcpm0 * 1.0F / eventElement.getTimes();
                                    if (average >= eventElement.getEcpmValue())
                                        checkLoop(eventElement.getEvent(), eventElement.getLoop(), eventElement.getRate(), map);
                                    break;
                                // Type 12 is type 2 plus the checkTimes minimum of impressions.
                                case 12:
                                    if (ecpm >= eventElement.getEcpmValue()) {
                                        int any_counts = MMKVUtils.getInt("reyun_" + eventElement.getEvent() + "_any_counts", 0) + 1;
                                        MMKVUtils.putInt("reyun_" + eventElement.getEvent() + "_any_counts", any_counts);
                                        if (any_counts >= eventElement.getTimes() && totalCounts >= eventElement.getCheckTimes()) {
                                            checkLoop(eventElement.getEvent(), eventElement.getLoop(), eventElement.getRate(), map);
                                        }
                                    }
                                    break;
                                // Type 14 is type 4 plus the checkTimes minimum; the sum grows
                                // even before that minimum is reached.
                                case 14:
                                    totalEcpm = MMKVUtils.getInt("reyun_" + eventElement.getEvent() + "_ecpm", 0);
                                    totalEcpm += ecpm;
                                    MMKVUtils.putInt("reyun_" + eventElement.getEvent() + "_ecpm", totalEcpm);
                                    if (totalCounts >= eventElement.getCheckTimes() && totalEcpm >= eventElement.getEcpmValue()) {
                                        checkLoop(eventElement.getEvent(), eventElement.getLoop(), eventElement.getRate(), map);
                                    }
                                    break;
                                // Type 13 sums only the first times impressions but checks from
                                // impression checkTimes on, dividing the frozen sum by times on
                                // each later impression.
                                case 13:
                                    totalEcpm = MMKVUtils.getInt("reyun_" + eventElement.getEvent() + "_ecpm", 0);
                                    if (totalCounts <= eventElement.getTimes()) {
                                        totalEcpm += ecpm;
                                        LogUtil.i(TAG, "checkECPM   _COUNTS_AVGRAGE  totalEcpm = " + totalEcpm + " totalCounts = " + totalCounts + " times = " + eventElement.getTimes());
                                        MMKVUtils.putInt("reyun_" + eventElement.getEvent() + "_ecpm", totalEcpm);
                                    }
                                    if (totalCounts >= eventElement.getCheckTimes()) {
                                        average = totalEcpm * 1.0F / eventElement.getTimes();
                                        if (average >= eventElement.getEcpmValue())
                                            checkLoop(eventElement.getEvent(), eventElement.getLoop(), eventElement.getRate(), map);
                                    }
                                    break;

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        }
    }

    /**
     * Replaces the rule set: it clears groups 1 to 6, then adds each parsed rule to the group of
     * its event type. Group 7 is not cleared. An empty string changes nothing. Unreadable JSON
     * leaves the groups cleared, or holding only the rules read before the error. Because groups
     * are cleared first, whichever configuration is parsed last replaces the rules of any other.
     */
    public void parseCfg(String cfg) {
        if (!TextUtils.isEmpty(cfg)) {
            JSONArray jsonArray = null;
            synchronized (eventGroups) {
                try {
                    for (int type = 1; type <= 6; ++type) {
                        Vector<EventElement> elements = eventGroups.get(type);

                        if (elements != null && elements.size() != 0)
                            elements.clear();
                    }
                    jsonArray = new JSONArray(cfg);
                    if (jsonArray.length() > 0) {
                        LogUtil.i(TAG, "parseCfg     jsonArray = " + jsonArray.length());
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            JSONObject jobj = (JSONObject) jsonArray.get(i);
                            if (jobj != null) {
                                EventElement eventElement = new EventElement();
                                eventElement.parse(jobj);
                                // The group must exist for the rule's type, which init sets up for
                                // types 1 to 7.
                                eventGroups.get(eventElement.getEventType()).add(eventElement);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Pruning runs outside the lock and after parsing, so rules already fired or out of
            // their date window never become active.
            removeExpiredEvents();
            // The timer only starts when online-time rules exist; startOnlineTimeLoop ignores the
            // call if a timer is already running.
            if (eventGroups.size() > 0 && eventGroups.get(1) != null && eventGroups.get(1).size() > 0) {
                startOnlineTimeLoop();
            }
        }
    }

    /**
     * Sends the event to each registered delegate in turn; with no delegates nothing is reported.
     */
    public void report2(String event, Map<String, String> map) {
        LogUtil.d(TAG, " report  event = " + event + "  , map = " + (map != null ? map.toString() : "null"));
        for (ReportDelegate delegate : delegates) {
            // For "launch", reportPersona runs once per delegate, but its stored flags let only
            // the first call start a request.
            if (event.equals("launch"))
                reportPersona();
            delegate.report(event, map);
        }
    }

    // Called before a newly downloaded configuration is parsed
    public void onConfigReset() {

    }

    /**
     * Adds every ecpm value to one stored total shared by all ad types; group 6 rules fire
     * whenever that total reaches their ecpmValue, e.g. 900 + 150 = 1050 against 1000.
     */
    public void checkArpu(Map<String, String> map) {
        if (map == null) return;
        if (!map.containsKey("ecpm")) return;
        LogUtil.i(TAG, "checkArpu ");
        int ecpmCost = Integer.parseInt(map.get("ecpm"));
        int totalCost = MMKVUtils.getInt("reyun_total_arpu", 0) + ecpmCost;
        MMKVUtils.putInt("reyun_total_arpu", totalCost);
        Vector<EventElement> elements = eventGroups.get(6);
        synchronized (eventGroups) {
            if (elements != null && elements.size() > 0) {
                for (EventElement eventElement : elements) {
                    if (totalCost >= eventElement.getEcpmValue()) {
                        checkLoop(eventElement.getEvent(), eventElement.getLoop(), eventElement.getRate(), map);
                    }
                }
            }
        }
    }

    /**
     * Drops rules that can no longer fire: mode 1 once used or after the first-launch date, mode 2
     * once used, mode 3 and time type 2 after that date. Mode 5 rules stay and are held back by
     * checkLoop instead. Removal goes through the iterator so the Vector is not modified behind
     * the loop.
     */
    public void removeExpiredEvents() {
        synchronized (eventGroups) {
            for (int type = 1; type <= 6; ++type) {
                Vector<EventElement> elements = eventGroups.get(type);
                if (elements != null && elements.size() != 0) {

                    for (Iterator<EventElement> i = elements.iterator(); i.hasNext(); ) {
                        EventElement element = i.next();
                        int count = MMKVUtils.getInt("reyun_" + element.getEvent(), 0);
                        if ((element.getLoop() == 1 && (count > 0 || !isLaunchToday()))
                                || (element.getLoop() == 2 && count > 0)
                                || (element.getLoop() == 3 && !isLaunchToday())
                                || (element.getTimeType() == 2 && !isLaunchToday())
                        )
                            i.remove();
                    }
                }
            }
        }
    }

    /**
     * If the launch configuration yields no rules at all, launch is reported at once. Otherwise
     * "sdk_track_person_flag" is set, which is what lets reportPersona run when "launch" is later
     * reported.
     */
    public void applyCfg(String cfg) {
        parseCfg(cfg);
        if (this.isEventTableEmpty()) {
            reportLaunch();
        } else {
            MMKVUtils.putInt("sdk_track_person_flag", 1);
        }
    }

    /**
     * Fetches the launch configuration on a new thread. It falls back to reportLaunch when
     * offline, when the URL cannot be built, after three non-200 attempts with no delay, or when a
     * 200 response lacks a non-empty "data" array. Usable data is stored as "reyun_launch_cfg" for
     * later starts and applied; the method then returns without reporting launch itself.
     */
    public void getLaunchCfg() {
        new Thread() {
            @Override
            public void run() {
                LogUtil.i(TAG, " getLaunchCfg  run  " + Utils.get_net_state());
                if (Utils.get_net_state() == 0) {
                    reportLaunch();
                    return;
                }
                String url = "";
                JSONObject jobj = new JSONObject();
                try {
                    jobj.put("appid", Utils.get_appid());
                    jobj.put("pid", Utils.get_prjid());
                    jobj.put("cha", Utils.getSubChannel());
                    url = "https://settings.example/v1/reyunLaunch?value=" + Base64Util.encode(jobj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (TextUtils.isEmpty(url)) {
                    reportLaunch();
                    return;
                }

                int reTime = 3;
                while (reTime > 0) {
                    LogUtil.i(TAG, " getLaunchCfg  times  " + reTime);
                    HttpClient httpClient = new HttpClient();
                    HttpResponse response = httpClient.get(url);
                    if (response.getCode() == 200) {
                        try {
                            LogUtil.i(TAG, " body  = " + response.getBody());
                            JSONObject res_obj = new JSONObject(response.getBody());
                            if (res_obj.has("data")) {
                                JSONArray jsonArray = res_obj.getJSONArray("data");
                                if (jsonArray.length() > 0) {
                                    MMKVUtils.putString("reyun_launch_cfg", jsonArray.toString());
                                    applyCfg(jsonArray.toString());
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // A 200 response that could not be used ends the retries rather than
                        // asking again.
                        break;
                    }
                    --reTime;
                }
                reportLaunch();
            }
        }.start();
    }

    /**
     * Only "dnwx_ad" events with a map are handled; every other event id is ignored here.
     */
    public void event(String eventId, HashMap<String, String> map) {
        if (eventId.equals("dnwx_ad")) {
            if (map != null) {
                LogUtil.i(TAG, "event     eventId = " + eventId);
                checkAd(map);
            }
        }
    }

    /**
     * A stored launch configuration is applied directly; only when none is stored is it fetched.
     */
    public void loadLaunchCfg() {
        String cfg = MMKVUtils.getString("reyun_launch_cfg", "");
        if (!TextUtils.isEmpty(cfg))
            applyCfg(cfg);
        else
            getLaunchCfg();
    }

    /**
     * Activates the last downloaded rules before any new fetch; this clears groups 1 to 6, so it
     * replaces any launch rules init has just parsed.
     */
    public void loadDnCfg() {
        String cfg = MMKVUtils.getString("reyun_dn_cfg", "");
        if (!TextUtils.isEmpty(cfg))
            parseCfg(cfg);
    }

    /**
     * Fetches the main rule configuration on a new thread. When offline it sleeps 30 seconds and
     * calls itself, which starts a new thread, so it keeps polling until a network appears. It
     * makes up to three attempts three seconds apart and stops at the first 200 or on unreadable
     * JSON. The UmengNative events count requests, responses, failures and successful parses.
     */
    public void getNetCfg() {
        new Thread() {
            @Override
            public void run() {
                LogUtil.i(TAG, " initCfg  run  " + Utils.get_net_state());
                if (Utils.get_net_state() == 0) {
                    try {
                        Thread.sleep(30000);
                        getNetCfg();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                int reTime = 3;
                String url = "";
                JSONObject jobj = new JSONObject();
                try {
                    jobj.put("appid", Utils.get_appid());
                    jobj.put("pid", Utils.get_prjid());
                    jobj.put("cha", Utils.getSubChannel());
                    jobj.put("buy_id", Utils.getBuyID());
                    jobj.put("buy_act", Utils.getBuyAct());

                    LogUtil.i(TAG, " jobj  toString  : " + jobj.toString());
                    url = "https://settings.example/v3/reyunCfg?value=" + Base64Util.encode(jobj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(url)) {
                    while (reTime > 0) {
                        UmengNative.event("sdk_track_cfg_req");
                        HttpClient httpClient = new HttpClient();
                        HttpResponse response = httpClient.get(url);
                        if (response.getCode() == 200) {
                            UmengNative.event("sdk_track_cfg_resp");
                            try {
                                LogUtil.i(TAG, " body  = " + response.getBody());
                                JSONObject jsonObj = new JSONObject(response.getBody());
                                if (jsonObj.has("data")) {
                                    JSONArray jsonArray = jsonObj.getJSONArray("data");
                                    if (jsonArray != null && jsonArray.length() > 0) {
                                        UmengNative.event("sdk_track_cfg_parse_succ");
                                        // The data is parsed only when it differs from the stored
                                        // copy, so an unchanged configuration keeps the current
                                        // rule lists.
                                        if (!jsonArray.toString().equals(MMKVUtils.getString("reyun_dn_cfg", ""))) {
                                            MMKVUtils.putString("reyun_dn_cfg", jsonArray.toString());
                                            onConfigReset();
                                            parseCfg(jsonArray.toString());
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                break;
                            }
                            break;
                        } else {
                            UmengNative.event("sdk_track_cfg_resp_fail");
                            --reTime;
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

            }
        }.start();
    }

    /**
     * Delays the first fetch until "wb_channel_got" is 1, polling every 1.5 seconds, unless it
     * already is or this is a sub pack. The request carries the buy id and action.
     */
    public void initCfg() {
        if (MMKVUtils.getInt("wb_channel_got", 0) != 1 && !Utils.isSubPack()) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    do {
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } while (MMKVUtils.getInt("wb_channel_got", 0) != 1);
                    getNetCfg();
                }
            }.start();
        } else {
            getNetCfg();
        }

        // Without a usable buy id, a listener refetches whenever a later channel result brings one
        // that is non-empty and not "notMatch".
        if (TextUtils.isEmpty(Utils.getNormalBuyID()) || TextUtils.equals(Utils.getNormalBuyID(), "notMatch")) {
            CoreManager.getInstance().addAlwaysChResultListener(new CoreManager.ChannelResultListener() {
                @Override
                public void onResult(String buyID, String buyAct) {
                    LogUtil.i(TAG, " addAlwaysChResultListener  onResult , channel1 = " + buyID);
                    if (!TextUtils.isEmpty(buyID) && !TextUtils.equals(buyID, "notMatch")) {
                        getNetCfg();
                    }
                }
            });
        }
    }

    /**
     * True only when now is after the stored first-launch time and at most 86,400,000 ms later. A
     * missing time of 0 makes the difference huge, and a clock set back before launch makes it
     * negative, so both give false.
     */
    public boolean isWithin24HoursOfLaunch() {
        long startTime = MMKVUtils.getLong("reyun_launch_time", 0);
        long nowTime = System.currentTimeMillis();
        long diff = nowTime - startTime;
        return diff > 0 && diff <= 24 * 3600 * 1000;
    }

    /**
     * Order matters here. First-launch date and time are stored only when absent. Counters are
     * restored, and the 24-hour total is zeroed once past its window. The timing baseline is set
     * and the rule groups are created before any configuration is parsed.
     */
    public void init() {
        if (MMKVUtils.getString("launch_date", "").equals(""))
            MMKVUtils.putString("launch_date", getDateString());
        if (MMKVUtils.getLong("reyun_launch_time", 0) == 0)
            MMKVUtils.putLong("reyun_launch_time", System.currentTimeMillis());
        this.sessionOnlineTime = 0;
        this.totalOnlineTime = MMKVUtils.getLong("reyun_totalOnlineTime", 0);
        this.dayTotalOnlineTime = MMKVUtils.getLong("reyun_dayTotalOnlineTime", 0);
        this.d24HoursTotalOnlineTime = MMKVUtils.getLong("reyun_d24HoursTotalOnlineTime", 0);
        if (!isWithin24HoursOfLaunch()) {
            d24HoursTotalOnlineTime = 0;
            MMKVUtils.putLong("reyun_d24HoursTotalOnlineTime", 0);
        }
        this.lastElapsedRealtime = Utils.getElapsedRealtime();
        resumed = true;
        for (int i = 1; i <= 7; ++i) {
            eventGroups.put(i, new Vector<EventElement>());
        }
        // The launch configuration is used only until launch has been reported once or when isBC
        // is true; after that, launch is reported directly on every init.
        if (!ConfigVigame.getInstance().isBC() && MMKVUtils.getInt("track_active_flag", 0) != 1)
            loadLaunchCfg();
        else
            reportLaunch();
        loadDnCfg();
        initCfg();
    }

    /**
     * Also true before init, when the map has no groups; any non-empty group, including 7, makes
     * it false.
     */
    public boolean isEventTableEmpty() {
        boolean empty = true;
        for (Vector<EventElement> elements : eventGroups.values()) {
            if (elements.size() > 0) {
                empty = false;
                break;
            }
        }
        return empty;
    }

    /**
     * True only on the local calendar day of first launch, since "launch_date" is written once by
     * init.
     */
    public boolean isLaunchToday() {
        return MMKVUtils.getString("launch_date", "").equals(getDateString());
    }

    public void reportLaunch() {
        // The flag is set before reporting so later inits skip the launch configuration.
        MMKVUtils.putInt("track_active_flag", 1);
        report2("launch", null);
    }

    /**
     * Adds whole seconds since the baseline, then resets the baseline to now, so the fraction is
     * dropped: 7,800 ms adds 7 s and the 800 ms is lost. It does nothing before a baseline exists.
     * The day total grows only on the launch date and the 24-hour total only within its window.
     */
    public void updateOnlineTime() {
        if (lastElapsedRealtime <= 0) return;
        long dt = (Utils.getElapsedRealtime() - lastElapsedRealtime) / 1000;
        if (dt > 0) {
            sessionOnlineTime += dt;
            totalOnlineTime += dt;
            MMKVUtils.putLong("reyun_totalOnlineTime", totalOnlineTime);
            if (isLaunchToday()) {
                dayTotalOnlineTime += dt;
                MMKVUtils.putLong("reyun_dayTotalOnlineTime", dayTotalOnlineTime);
            }
            if (isWithin24HoursOfLaunch()) {
                d24HoursTotalOnlineTime += dt;
                MMKVUtils.putLong("reyun_d24HoursTotalOnlineTime", d24HoursTotalOnlineTime);
            }
        }
        lastElapsedRealtime = Utils.getElapsedRealtime();
    }

    /**
     * Starts one timer thread that updates time and checks group 1 every five seconds while alive
     * and group 1 has rules, skipping updates while paused. Clearing the flag on exit lets a later
     * parseCfg start a new timer.
     */
    public synchronized void startOnlineTimeLoop() {
        if (onlineTimerRunning) return;
        onlineTimerRunning = true;
        new Thread() {
            @Override
            public void run() {
                while (alive && eventGroups.get(1) != null && eventGroups.get(1).size() > 0) {
                    if (resumed) {
                        updateOnlineTime();
                        checkOnlineTimeEvents();
                    }
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                onlineTimerRunning = false;
            }
        }.start();
    }


    /**
     * Sends one device activity request per install, and only after a launch configuration with
     * rules set "sdk_track_person_flag". "sdk_track_person_enable" is set before the thread
     * starts, so being offline or a failed request still uses up the single try.
     */
    public void reportPersona() {
        if (MMKVUtils.getInt("sdk_track_person_flag", 0) != 1)
            return;
        if (MMKVUtils.getInt("sdk_track_person_enable", 0) != 0)
            return;
        MMKVUtils.putInt("sdk_track_person_enable", 1);
        new Thread() {
            @Override
            public void run() {
                super.run();
                if (Utils.get_net_state() == 0) {
                    return;
                }
                String url = "";
                JSONObject jobj = new JSONObject();
                try {
                    ArrayList<String> imeis = DeviceUtil.getImeis(CoreManager.getInstance().getContext());
                    String imei = Utils.get_imei();
                    String imei2 = Utils.get_imei();
                    // With two or more IMEIs the first two are sent; otherwise both fields carry
                    // Utils.get_imei().
                    if (imeis.size() > 1){
                        imei = imeis.get(0);
                        imei2 = imeis.get(1);
                    }
                    jobj.put("appid", Utils.get_appid());
                    jobj.put("pid", Utils.get_prjid());
                    jobj.put("os", "Android");
                    jobj.put("imei", imei);
                    jobj.put("imei2", imei2);
                    jobj.put("oaid", Utils.get_oaid());
                    jobj.put("androidid", Utils.get_androidid());
                    url = "https://stats.example/activetime/update/v1?value=" + Base64Util.encode(jobj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                LogUtil.i(TAG, " updatePersona  ");
                HttpClient httpClient = new HttpClient();
                // The response is not read.
                httpClient.get(url);
            }
        }.start();
    }

    public void onCreate() {
        // Marks the app active for the timer.
        resumed = true;
    }

    public void onDestroy() {
        // Only stops the timer thread; reported state and rule lists stay as they are.
        alive = false;
    }

    public void onPause() {
        // Time is counted before the pause so the foreground interval is not lost.
        updateOnlineTime();
        resumed = false;
    }

    public void onResume() {
        // The baseline moves to now, so time spent paused is never counted.
        lastElapsedRealtime = Utils.getElapsedRealtime();
        resumed = true;
    }

    /**
     * Every custom event is checked both as a counted custom action and as a possible level event.
     */
    public void trackEvent(String event, HashMap<String, String> map) {
        LogUtil.i(TAG, "trackEvent = " + event);
        checkCustomerEvent(event, map);
        checkLevelEvent(event);
    }

    /**
     * Receives each reported event; the map is null for "launch" and for rules checked without a
     * map.
     */
    public interface ReportDelegate {
        void report(String event, Map<String, String> map);
    }
}
