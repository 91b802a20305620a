/*
 * Callback that takes a list of click-tracking URLs to report.
 */
package com.prilador.sdk;

import java.util.ArrayList;

/**
 * 点击上报
 */
public interface ShowUrlListener {

    void reportClick(ArrayList<String> urls);
}
