/*
 * Contract for deciding whether an ad may be requested: a per-slot frequency check and a check
 * over package names and rule URLs.
 */
package com.prilador.sdk.rule;

import android.content.Context;

import java.util.ArrayList;

/**
 * 频控与包名规则
 */
public interface AdFrequencyLimiter {
	boolean checkFrequency(Context context, String slot);

	boolean isValid(Context context, String denyPkg, String havePkg, ArrayList<String> ruleUrls);
}
