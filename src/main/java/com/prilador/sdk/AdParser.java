/*
 * Turns an ad-server reply into one AdEntity: the reply text is parsed as a JSON object, the
 * top-level status fields are read first, and then, when an "ad" object is present, its display
 * fields and the nested "ctrl", "adext" and "videoext" objects fill the entity's scalar fields and
 * URL lists. Most optional sub-sections sit in their own try blocks, so a bad value there drops
 * only that section. A JSONException anywhere else ends parsing and marks the entity with resCode
 * -1. One "ctrl" value is written into the static Constants.videoInterstitialFull rather than the
 * entity, so parsing also changes state shared across the SDK.
 */
package com.prilador.sdk;

import com.prilador.sdk.entity.WordsEntity;
import com.prilador.sdk.utils.SDKLog;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Supplies the AdEntity parse step for JsonParser, pulling values out of JSONObjects with the
 * readInt, readIntOr and readString helpers.
 */
public class AdParser extends JsonParser<AdEntity> {

    @Override
    public Object parse(Object json) {
        SDKLog.debug("AdParser", json.toString());
        AdEntity adEntity = new AdEntity();
        JSONObject adJsonObject;
        JSONObject jsonObject;
        try {
            // Input whose string form is not a JSON object throws here and falls through to the
            // catch that sets resCode -1, so callers should check resCode before trusting other
            // fields.
            adJsonObject = new JSONObject(String.valueOf(json));
            adEntity.resCode = readInt(adJsonObject, "res");
            if (adEntity.resCode == 4) {
                adEntity.message = readString(adJsonObject, "msg");
            }
            adEntity.message = readString(adJsonObject, "msg");
            // gotomi is read with getInt only when the key exists, so a missing key leaves the
            // entity's initial value.
            if (adJsonObject.has("gotomi")) {
                adEntity.gotoMi = adJsonObject.getInt("gotomi");
            }
            // Without an "ad" object the entity carries only resCode, message and gotoMi.
            if (adJsonObject.has("ad")) {
                jsonObject = adJsonObject.getJSONObject("ad");
                adEntity.adType = readInt(jsonObject, "adt");
                adEntity.imageUrl = readString(jsonObject, "img");
                adEntity.title = readString(jsonObject, "title");
                adEntity.description = readString(jsonObject, "desc");
                adEntity.text = readString(jsonObject, "txt");
                // 控制字段
                try {
                    // A failure anywhere in "ctrl" abandons the remaining ctrl keys but keeps
                    // those already assigned, and parsing goes on with the click list. For
                    // example, if the rule-URL entry is not an array, noXy, noAdNum, noAdWait and
                    // the interstitial flag are all skipped.
                    if (jsonObject.has("ctrl")) {
                        JSONObject ctrlObject = jsonObject.getJSONObject("ctrl");

                        // Each ctrl key is read only when present, so missing keys keep the
                        // entity's initial values.
                        if (ctrlObject.has("isbtn")) {
                            adEntity.isButton = readInt(ctrlObject, "isbtn");
                        }

                        if (ctrlObject.has("btnid")) {
                            adEntity.buttonId = readInt(ctrlObject, "btnid");
                        }

                        if (ctrlObject.has("logoid")) {
                            adEntity.logoId = readInt(ctrlObject, "logoid");
                        }

                        if (ctrlObject.has("btnsz")) {
                            adEntity.buttonSize = readInt(ctrlObject, "btnsz");
                        }

                        if (ctrlObject.has("dtimes")) {
                            adEntity.dTimes = readInt(ctrlObject, "dtimes");
                        }

                        if (ctrlObject.has("waitsec")) {
                            adEntity.waitSeconds = readInt(ctrlObject, "waitsec");
                        }

                        if (ctrlObject.has("hidedtip")) {
                            adEntity.hideDownloadTip = readInt(ctrlObject, "hidedtip");
                        }

                        if (ctrlObject.has("denypkg")) {
                            adEntity.denyPackages = readString(ctrlObject,"denypkg");
                        }

                        if (ctrlObject.has("havepkg")) {
                            adEntity.havePackages = readString(ctrlObject,"havepkg");
                        }

                        // Rule URLs are appended to ruleUrls in array order, and duplicates are
                        // kept.
                        if (ctrlObject.has(ParserTags.ruleUrl)) {
                            JSONArray ruleArray = ctrlObject.getJSONArray(ParserTags.ruleUrl);
                            for (int i = 0; i < ruleArray.length(); i++) {
                                adEntity.ruleUrls.add(ruleArray.getString(i));
                            }
                        }

                        if (ctrlObject.has("noxy")) {
                            adEntity.noXy = readInt(ctrlObject, "noxy");
                        }

                        if (ctrlObject.has("noadnum")) {
                            // readIntOr runs only when the key exists, so an absent key leaves
                            // noAdNum at the entity's initial value rather than the 5 passed here;
                            // the same holds for noAdWait and its 1.
                            adEntity.noAdNum = readIntOr(ctrlObject, "noadnum",5);
                        }
                        
                        if (ctrlObject.has("noadwait")) {
                            adEntity.noAdWait = readIntOr(ctrlObject, "noadwait",1);
                        }
                        
                        if (ctrlObject.has("video_interstitia_full")) {
                            // Goes to a static field instead of the entity, so the most recently
                            // parsed ad decides this value for every later reader.
                            Constants.videoInterstitialFull = readInt(ctrlObject, "video_interstitia_full");
                        }
                    }
                } catch (Exception e) {

                }

                // Unlike the ctrl block, the click and impression lists have no inner try. A value
                // that is not an array throws to the outer catch and turns the whole result into
                // resCode -1.
                if (jsonObject.has("click")) {
                    JSONArray clickArray = jsonObject.getJSONArray("click");
                    for (int i = 0; i < clickArray.length(); i++) {
                        adEntity.clickUrls.add(clickArray.getString(i));
                    }
                }
                // Impression URLs are appended in array order, after any already in the list.
                if (jsonObject.has("imp")) {
                    JSONArray impressionArray = jsonObject.getJSONArray("imp");
                    for (int i = 0; i < impressionArray.length(); i++) {
                        adEntity.impressionUrls.add(impressionArray.getString(i));
                    }
                }

                // 广告LOGO
                if (jsonObject.has("adlogo")) {
                    adEntity.adLogo = readString(jsonObject, "adlogo");
                }

                // act and lpg are read whether or not the keys exist, unlike clickType just below,
                // which is assigned only when present.
                adEntity.action = readInt(jsonObject, "act");
                adEntity.landingPage = readString(jsonObject, "lpg");
               
                if (jsonObject.has(ParserTags.clickType)) {
                    adEntity.clickType = readInt(jsonObject, ParserTags.clickType);
                }
                
                SDKLog.debug("info", "AdParser------clktype:"+adEntity.clickType);
                // Width and height are read unconditionally, the same way as act and lpg.
                adEntity.adWidth = readInt(jsonObject, "adw");
                adEntity.adHeight = readInt(jsonObject, "adh");

                adEntity.logoUrl = readString(jsonObject, "logo");
                adEntity.html = readString(jsonObject, "html");
                adEntity.iconUrl = readString(jsonObject, "icon");

                adEntity.deepLinkUrl = readString(jsonObject, "dplink");

                // Each "adext" list sits in its own try, so one malformed list leaves the other
                // lists and the scalar fields after it intact. A value of "adext" that is not an
                // object, however, throws to the outer catch.
                if (jsonObject.has("adext")) {
                    JSONObject extObject = jsonObject.getJSONObject("adext");
                    adEntity.showSeconds = readInt(extObject, "st");
                    adEntity.packageName = readString(extObject, "pkg");

                    try {
                        if (extObject.has("downsucc")) {
                            JSONArray downloadUrls = extObject
                                    .getJSONArray("downsucc");
                            for (int i = 0; i < downloadUrls.length(); i++) {
                                adEntity.downloadSuccUrls
                                        .add(downloadUrls.getString(i));
                            }
                        }
                    } catch (JSONException e) {

                    }

                    if (extObject.has("installsucc")) {
                        try {
                            JSONArray insUrls = extObject
                                    .getJSONArray("installsucc");
                            for (int i = 0; i < insUrls.length(); i++) {
                                adEntity.installSuccUrls
                                        .add(insUrls.getString(i));
                            }
                        } catch (JSONException e) {

                        }
                    }

                    if (extObject.has("kt")) {
                        try {
                            JSONArray trackUrls = extObject
                                    .getJSONArray("kt");
                            for (int i = 0; i < trackUrls.length(); i++) {
                                adEntity.trackUrls.add(trackUrls.getString(i));
                            }
                        } catch (JSONException e) {

                        }
                    }

                    if (extObject.has("appactive")) {
                        try {
                            JSONArray appActiveUrls = extObject
                                    .getJSONArray("appactive");
                            for (int i = 0; i < appActiveUrls.length(); i++) {
                                adEntity.appActiveUrls.add(appActiveUrls
                                        .getString(i));
                            }
                        } catch (JSONException e) {

                        }
                    }

                    adEntity.sinFlag = readInt(extObject, "sin");
                    adEntity.md5 = readString(extObject, "md5");
                    adEntity.reportType = readInt(extObject,
                            "rpt");

                    if (extObject.has("cname")) {
                        try {
                            JSONArray cnameJsonArray = extObject
                                    .getJSONArray("cname");
                            for (int i = 0; i < cnameJsonArray.length(); i++) {
                                adEntity.callbackNames.add(cnameJsonArray
                                        .getString(i));
                            }
                        } catch (JSONException e) {

                        }
                    }

                    adEntity.installAction = readString(extObject,
                            "iaction");

                    adEntity.appName = readString(extObject, "appname");
                    adEntity.appIcon = readString(extObject, "appicon");
                }

                // videoext
                if (jsonObject.has("videoext")) {
                    // The value of "videoext" is fetched outside any inner try, so a non-object
                    // here also ends parsing with resCode -1.
                    JSONObject videoObject = jsonObject.getJSONObject("videoext");
                    if (videoObject.has("vurl")) {
                        adEntity.videoUrl = readString(videoObject, "vurl");
                    }

                    if (videoObject.has("vmd5")) {
                        adEntity.videoMd5 = readString(videoObject, "vmd5");
                    }

                    if (videoObject.has("duation")) {
                        adEntity.duration = readInt(videoObject, "duation");
                    }

                    if (videoObject.has("keep")) {
                        adEntity.keepSeconds = readInt(videoObject, "keep");
                    }

                    adEntity.linkUrl = readString(videoObject, "lurl");

                    adEntity.landingPic = readString(videoObject, "lpic");

                    // pt：键为类型编号，值为链接列表
                    if (videoObject.has("pt")) {
                        // Each key must be an integer string: for key "3" with ["a","b"],
                        // paramsByType gets 3 → [a, b]. A value that is not an array still stores
                        // an empty list under its key, or a partial list if an element fails. A
                        // non-numeric key throws NumberFormatException, which ends the loop, so
                        // keys visited after it are dropped; visiting order follows keys().
                        try {
                            JSONObject ptJSONObject = videoObject
                                    .getJSONObject("pt");
                            Iterator<String> keys = ptJSONObject
                                    .keys();
                            while (keys.hasNext()) {
                                String key = String.valueOf(keys.next());
                                ArrayList<String> purls = new ArrayList<String>();
                                try {
                                    JSONArray pUrls = ptJSONObject
                                            .getJSONArray(key);
                                    for (int i = 0; i < pUrls.length(); i++) {
                                        purls.add(pUrls.getString(i));
                                    }
                                } catch (JSONException e) {

                                }
                                adEntity.paramsByType.put(
                                        Integer.parseInt(key), purls);
                            }
                        } catch (Exception e) {

                        }
                    }

                    if (videoObject.has("vhtml")) {
                        adEntity.videoHtml = readString(videoObject,
                                "vhtml");
                    }

                    if (videoObject.has("hidelogo")) {
                        adEntity.hideLogo = readInt(videoObject,
                                "hidelogo");
                    }

                    if (videoObject.has("istouch")) {
                        adEntity.isTouch = readInt(videoObject,
                                "istouch");
                    }
                    
                    if (videoObject.has(ParserTags.ishn)) {
                        // Only the value 1 yields true; 0, 2 or any other number yields false.
                        adEntity.ishn = readInt(videoObject,
                        		ParserTags.ishn) == 1;
                    }

                    if (videoObject.has(ParserTags.isblur)) {
                        adEntity.isblur = readInt(videoObject,
                        		ParserTags.isblur);
                    }

                    // These three are read whether or not the key exists, with 0 passed to
                    // readIntOr as the default.
                    adEntity.issuona = readIntOr(videoObject, ParserTags.isSuonaAd, 0);
                    adEntity.isMute = readIntOr(videoObject, ParserTags.isMute, 0);
                    adEntity.vdeltm = readIntOr(videoObject, ParserTags.vdeltm, 0);
                    
                    // 追踪链接
                    if(videoObject.has("vt")){
                    	// This getJSONObject is outside any inner try, so a "vt" that is not an
                    	// object reaches the outer catch and sets resCode -1. Each of the five
                    	// lists below is guarded on its own.
                    	JSONObject trackObject = videoObject.getJSONObject("vt");
                    	
                    	if (trackObject.has("vs")) {
                            try {
                                JSONArray startUrls = trackObject
                                        .getJSONArray("vs");
                                for (int i = 0; i < startUrls.length(); i++) {
                                    adEntity.videoStartUrls
                                            .add(startUrls.getString(i));
                                }
                            } catch (JSONException e) {

                            }
                        }
                        
                        if (trackObject.has("vc")) {
                            try {
                                JSONArray completeUrls = trackObject
                                        .getJSONArray("vc");
                                for (int i = 0; i < completeUrls.length(); i++) {
                                    adEntity.videoCompleteUrls
                                            .add(completeUrls.getString(i));
                                }
                            } catch (JSONException e) {

                            }
                        }
                        
                        if (trackObject.has("vi")) {
                            try {
                                JSONArray impressionUrls = trackObject
                                        .getJSONArray("vi");
                                for (int i = 0; i < impressionUrls.length(); i++) {
                                    adEntity.videoImpressionUrls
                                            .add(impressionUrls.getString(i));
                                }
                            } catch (JSONException e) {

                            }
                        }
                        
                        if (trackObject.has("lpgclick")) {
                            try {
                                JSONArray clickUrls = trackObject
                                        .getJSONArray("lpgclick");
                                for (int i = 0; i < clickUrls.length(); i++) {
                                    adEntity.landingClickUrls
                                            .add(clickUrls.getString(i));
                                }
                            } catch (JSONException e) {

                            }
                        }
                        
                        if (trackObject.has("lpgclose")) {
                            try {
                                JSONArray closeUrls = trackObject
                                        .getJSONArray("lpgclose");
                                for (int i = 0; i < closeUrls.length(); i++) {
                                    adEntity.landingCloseUrls
                                            .add(closeUrls.getString(i));
                                }
                            } catch (JSONException e) {

                            }
                        }
                    }
                    
                    // 字幕内容为json字符串的格式
                    if (videoObject.has(ParserTags.words)) {
                    	
						// Each array element is itself a JSON string that is parsed again. An
						// element lacking any of "s", "w" or "c" is skipped. A non-array value, or
						// an element that is not valid JSON text, throws to the outer catch and
						// sets resCode -1. Entries keep array order.
						JSONArray remindArray = videoObject
								.getJSONArray(ParserTags.words);

						for (int i = 0; i < remindArray.length(); i++) {
							
							String string = remindArray.getString(i);
							JSONObject jsonObj = new JSONObject(string);
							if (jsonObj.has("s") && jsonObj.has("w")
									&& jsonObj.has("c")) {
								
								// s must be readable as an int; a non-numeric s throws
								// JSONException to the outer catch.
								WordsEntity wordsEntity = new WordsEntity(
										jsonObj.getInt("s"),
										jsonObj.getString("w"), jsonObj.getString("c"));
								adEntity.words.add(wordsEntity);
							}
						}
					}
                    
                }
            }
        } catch (JSONException e) {
            // Overwrites any res already read. Fields filled before the failure stay on the
            // returned entity, so only resCode marks it as unusable.
            adEntity.resCode = -1;
        }
        return adEntity;
    }

}
