/*
 * Stand-in for the joomob notch tools' value object: the top inset (px) that a notch takes, 0 without one.
 */
package com.joomob.notchtools.core;

public class NotchProperty {
    private int marginTop;

    public int getMarginTop() {
        return marginTop;
    }

    public void setMarginTop(int marginTop) {
        this.marginTop = marginTop;
    }
}
