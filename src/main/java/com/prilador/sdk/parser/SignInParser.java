/*
 * Parses a sign-in reply into a SignInEntity and collects the apps array as strings. Any failure
 * gives an entity with code -1, empty strings and an empty list instead of null.
 */
package com.prilador.sdk.parser;

import com.prilador.sdk.JsonParser;
import com.prilador.sdk.ParserTags;
import com.prilador.sdk.entity.SignInEntity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class SignInParser extends JsonParser<SignInEntity> {

	@Override
	public Object parse(Object data) {
		try {
			JSONObject json = new JSONObject(String.valueOf(data));
			ArrayList<String> apps = new ArrayList<String>();
			JSONArray array = json.optJSONArray("apps");
			// The null check in the loop condition means a missing apps key gives an empty list.
			for (int i = 0; array != null && i < array.length(); i++) {
				apps.add(array.getString(i));
			}
			return new SignInEntity(readInt(json, "code"), readString(json, ParserTags.adId),
					readString(json, "url"), readString(json, ParserTags.requestId),
					readString(json, "slf"), apps);
		} catch (Exception e) {
			return new SignInEntity(-1, "", "", "", "", new ArrayList<String>());
		}
	}
}
