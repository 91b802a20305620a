/*
 * Maps an integer type to a SwitchAnimation; 68 and any unknown value give DefaultAnimation.
 */
package com.prilador.sdk.animation;

public class SwitchAnimeFactory {

	static final int DURATION_MS = 500;

	public static SwitchAnimation create(int animeType) {
		switch (animeType) {
		case 65:
			return new ZoomAnimation();
		case 66:
			return new FadeAnimation();
		case 67:
			return new SlideAnimation();
		case 69:
			return new RotateAnimation();
		case 68:
		default:
			return new DefaultAnimation();
		}
	}

	/**
	 * Random animation type from 66 to 70.
	 */
	public static int randomAnimationType() {
		// Math.random()*5 truncates to 0..4, so results run 66..70; 65 is never picked, and 68 or
		// 70 yield the default.
		return (int) (Math.random() * 5) + 66;
	}
}
