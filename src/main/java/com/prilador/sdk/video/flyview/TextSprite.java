/*
 * Holds the state of one scrolling text item. The text and colour are fixed when it is built;
 * position, speed, measured width, text size, row and visibility are set later through setters by
 * the code that animates it.
 */
package com.prilador.sdk.video.flyview;

/**
 * One flying line of text in a {@link NewsFlyView}: its text, colour, place, speed and row.
 */
public class TextSprite {
	private final String text;
	private final int color;
	private float x, y, speed;
	private int width, textSize, row;
	private boolean showing;

	/**
	 * Only text and colour are assigned here. Position, speed, width, text size and row start at
	 * zero, and showing starts false, until their setters run.
	 */
	public TextSprite(String tag, String text, int color) {
		this.text = text;
		this.color = color;
	}

	public String getText() { return text; }
	public int getColor() { return color; }
	public float getX() { return x; }
	public void setX(float x) { this.x = x; }
	public float getY() { return y; }
	public void setY(float y) { this.y = y; }
	public float getSpeed() { return speed; }
	public void setSpeed(float speed) { this.speed = speed; }
	public int getWidth() { return width; }
	public void setWidth(int width) { this.width = width; }
	public int getTextSize() { return textSize; }
	public void setTextSize(int textSize) { this.textSize = textSize; }
	public void setRow(int row) { this.row = row; }
	public boolean isShowing() { return showing; }
	public void setShowing(boolean showing) { this.showing = showing; }
}
