package com.prilador.sdk.entity;

import java.io.Serializable;

/**
 * 视频字幕（弹幕）：s 开始秒数，w 文字，c 颜色 "#rrggbb"
 */
public class WordsEntity implements Serializable {
	private final int s;
	private final String w;
	private final String c;

	public WordsEntity(int s, String w, String c) {
		this.s = s;
		this.w = w;
		this.c = c;
	}

	public String getText() {
		return w;
	}

	public String getColor() {
		return c;
	}

	@Override
	public String toString() {
		return "{s=" + s + ", w='" + w + "', c='" + c + "'}";
	}
}
