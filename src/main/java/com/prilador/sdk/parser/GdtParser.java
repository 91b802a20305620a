/*
 * Parses a two-step click reply into a GdtEntity and swallows parse errors, so a body that is not
 * JSON returns an entity whose ret is still "-1".
 */
package com.prilador.sdk.parser;

import com.prilador.sdk.JsonParser;
import com.prilador.sdk.ParserTags;
import com.prilador.sdk.entity.GdtEntity;

import org.json.JSONObject;

public class GdtParser extends JsonParser<GdtEntity> {

	@Override
	public Object parse(Object data) {
		GdtEntity entity = new GdtEntity();
		try {
			JSONObject json = new JSONObject(String.valueOf(data));
			entity.ret = readString(json, "ret");
			// clickId and dstlink come only from the nested data object; without it, both stay
			// empty.
			JSONObject dataJson = json.optJSONObject(ParserTags.data);
			if (dataJson != null) {
				entity.clickId = readString(dataJson, ParserTags.clickId);
				entity.dstlink = readString(dataJson, ParserTags.dstLink);
			}
		} catch (Exception e) {
		}
		return entity;
	}
}
