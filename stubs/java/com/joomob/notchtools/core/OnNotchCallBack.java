/*
 * Stand-in for the joomob notch tools' callback: told the notch's place once the window is laid out.
 */
package com.joomob.notchtools.core;

public interface OnNotchCallBack {
    void onNotchPropertyCallback(NotchProperty notchProperty);
}
