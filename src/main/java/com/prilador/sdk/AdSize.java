/*
 * Maps ad size type codes to pixel widths and heights, and picks a code from the screen width.
 * DeviceInfo.screenWidth is read at each call, so it must be set before the pickers are used.
 * getWidth and getHeight return 0 for any code not listed, TYPE_UNKNOWN included.
 */
package com.prilador.sdk;

public final class AdSize {
	static final int TYPE_UNKNOWN = -1;
	public static final int TYPE_320X50 = 2;
	public static final int TYPE_480X75 = 3;
	public static final int TYPE_640X100 = 4;
	public static final int TYPE_728X90 = 5;
	public static final int TYPE_960X150 = 6;
	public static final int TYPE_300X300 = 7;
	public static final int TYPE_300X250 = 8;
	public static final int TYPE_600X600 = 9;
	public static final int TYPE_600X500 = 10;
	public static final int TYPE_960X640 = 11;
	public static final int TYPE_1024X768 = 12;

	/**
	 * Because width − 300 always exceeds width − 600, the result depends only on whether the width
	 * reaches 600. A width of 720 gives 600x600, and 480 gives 300x300.
	 */
	public static int getPhoneType() {
		int width = DeviceInfo.screenWidth;
		int leftover = width - 600;
		if (leftover >= 0 && width - 300 > leftover) {
			return TYPE_600X600;
		}
		return TYPE_300X300;
	}

	/**
	 * Same scheme: a width of 1024 or more gives 1024x768, and anything narrower gives 960x640.
	 */
	public static int getTabletType() {
		int width = DeviceInfo.screenWidth;
		int leftover = width - 1024;
		if (leftover >= 0 && width - 960 > leftover) {
			return TYPE_1024X768;
		}
		return TYPE_960X640;
	}

	/**
	 * 获取最适合屏幕宽度的类型
	 * 
	 * @return
	 */
	public static int getAutoType() {
		// Keeps the widest banner that fits: each step accepts a size only if it fits (its
		// leftover is non-negative) and leaves less space. For width 720 the leftovers go 400,
		// 240, 80, and 728 does not fit, so 640x100 is returned. Below 320 the result stays
		// 320x50.
		int type = TYPE_320X50;
		int width = DeviceInfo.screenWidth;
		int leftover = width - 320;

		int nextLeftover = width - 480;
		if (nextLeftover >= 0 && leftover > nextLeftover) {
			leftover = nextLeftover;
			type = TYPE_480X75;
		}

		nextLeftover = width - 640;
		if (nextLeftover >= 0 && leftover > nextLeftover) {
			leftover = nextLeftover;
			type = TYPE_640X100;
		}

		nextLeftover = width - 728;
		if (nextLeftover >= 0 && leftover > nextLeftover) {
			leftover = nextLeftover;
			type = TYPE_728X90;
		}

		nextLeftover = width - 960;
		if (nextLeftover >= 0 && leftover > nextLeftover) {
			leftover = nextLeftover;
			type = TYPE_960X150;
		}

		return type;
	}

	public static final int getHeight(int type) {
		switch (type) {
		case TYPE_320X50:
			return 50;
		case TYPE_480X75:
			return 75;
		case TYPE_640X100:
			return 100;
		case TYPE_728X90:
			return 90;
		case TYPE_960X150:
			return 150;
		case TYPE_300X300:
			return 300;
		case TYPE_300X250:
			return 250;
		case TYPE_600X600:
			return 600;
		case TYPE_600X500:
			return 500;
		case TYPE_960X640:
			return 640;
		case TYPE_1024X768:
			return 768;
		}
		return 0;
	}

	public static final int getWidth(int type) {
		switch (type) {
		case TYPE_320X50:
			return 320;
		case TYPE_480X75:
			return 480;
		case TYPE_640X100:
			return 640;
		case TYPE_728X90:
			return 728;
		case TYPE_960X150:
			return 960;
		case TYPE_300X300:
			return 300;
		case TYPE_300X250:
			return 300;
		case TYPE_600X600:
			return 600;
		case TYPE_600X500:
			return 600;
		case TYPE_960X640:
			return 960;
		case TYPE_1024X768:
			return 1024;
		}
		return 0;
	}
}
