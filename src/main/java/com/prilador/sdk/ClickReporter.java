package com.prilador.sdk;

/**
 * 点击上报(同 ShowUrlListener)
 */
public interface ClickReporter extends ShowUrlListener {
}
