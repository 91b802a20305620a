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
			JSONObject d = json.optJSONObject(ParserTags.data);
			if (d != null) {
				entity.clickId = readString(d, ParserTags.clickId);
				entity.dstlink = readString(d, ParserTags.dstLink);
			}
		} catch (Exception e) {
		}
		return entity;
	}
}
