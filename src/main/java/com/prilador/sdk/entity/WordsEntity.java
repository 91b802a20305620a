/*
 * Holds one timed caption line: the second it starts at, its text and a color string; toString
 * prints them under the short keys s, w and c.
 */
package com.prilador.sdk.entity;

import java.io.Serializable;

/**
 * 视频字幕（弹幕）：s 开始秒数，w 文字，c 颜色 "#rrggbb"
 */
public class WordsEntity implements Serializable {
	private final int startSecond;
	private final String text;
	private final String color;

	public WordsEntity(int startSecond, String text, String color) {
		this.startSecond = startSecond;
		this.text = text;
		this.color = color;
	}

	public String getText() {
		return text;
	}

	public String getColor() {
		return color;
	}

	@Override
	public String toString() {
		return "{s=" + startSecond + ", w='" + text + "', c='" + color + "'}";
	}
}
