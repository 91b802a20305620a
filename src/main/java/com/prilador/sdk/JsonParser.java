/*
 * Base class for response parsers, with static readers that never throw on a missing key or a
 * wrong type. In either case they return false, "", -1, the given default, or -1L, as the method's
 * type requires. readString also trims the value it reads.
 */
package com.prilador.sdk;

import com.prilador.sdk.net.ResponseParser;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonParser<T> implements ResponseParser {

	public static final String TAG = "JsonParser";

	public static boolean readBoolean(JSONObject jsonObj, String name) {
		boolean value = false;
		try {
			if (jsonObj.has(name)) {
				value = jsonObj.getBoolean(name);
			}
		} catch (JSONException e) {
		}
		return value;
	}

	public static String readString(JSONObject jsonObj, String name) {
		String value = "";
		try {
			if (jsonObj.has(name)) {
				value = jsonObj.getString(name).trim();
			}
		} catch (JSONException e) {
		}
		return value;
	}

	public static int readInt(JSONObject jsonObj, String name) {
		// The fallback of -1 cannot be told apart from a stored -1. Use readIntOr when -1 is a
		// meaningful value.
		int value = -1;
		try {
			if (jsonObj.has(name)) {
				value = jsonObj.getInt(name);
			}
		} catch (JSONException e) {
		}
		return value;
	}

	public static int readIntOr(JSONObject jsonObj, String name, int defaultValue) {

		int value = defaultValue;
		try {
			if (jsonObj.has(name)) {
				value = jsonObj.getInt(name);
			}
		} catch (JSONException e) {
		}
		return value;
	}

	public static long readLong(JSONObject jsonObj, String name) {
		long value = -1;
		try {
			if (jsonObj.has(name)) {
				value = jsonObj.getLong(name);
			}
		} catch (JSONException e) {
		}
		return value;
	}

}
