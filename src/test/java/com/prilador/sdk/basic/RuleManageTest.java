/*
 * Tests two RuleManage checks. One is the request frequency limit, read from the counts and times
 * that SettingsStore holds for the banner type; the other is the package rules, checked against
 * installed apps, where the test's own package counts as installed.
 */
package com.prilador.sdk.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.prilador.sdk.utils.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class RuleManageTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Formats the time the given number of hours ago as yyyy-M-d HH:mm:ss; for example,
	 * hoursAgo(3) at 14:30 gives 11:30 on the same day.
	 */
	private static String hoursAgo(int hours) {
		return new SimpleDateFormat("yyyy-M-d HH:mm:ss").format(new Date(System.currentTimeMillis() - hours * 3600000L));
	}

	@Test
	public void overTheHourlyLimitIsRefusedUntilTheWindowEnds() {
		SettingsStore store = SettingsStore.getInstance(context);
		// The limit is 3 requests per 2-hour period; a fail count of 2 with no fail time is below
		// the limit and passes.
		store.setRequestLimit("banner", 3);
		store.setRequestPeriod("banner", 2);
		store.setBannerFailCount(2);
		store.setBannerFailTime("");
		assertTrue(RuleManage.getInstance().checkFrequency(context, "banner"));

		store.setBannerFailCount(3);
		// At a count of 3 the limit is reached, and a fail time of one hour ago is still inside
		// the 2-hour period, so both checks refuse.
		assertFalse(RuleManage.getInstance().checkFrequency(context, "banner"));
		store.setBannerFailTime(hoursAgo(1));
		assertFalse(RuleManage.getInstance().checkFrequency(context, "banner"));

		store.setBannerFailTime(hoursAgo(3));
		// Three hours ago is past the 2-hour period, so the check passes and also resets the count
		// to 0 and the time to empty.
		assertTrue(RuleManage.getInstance().checkFrequency(context, "banner"));
		assertEquals(0, store.getBannerFailCount());
		assertEquals("", store.getBannerFailTime());
	}

	@Test
	public void packageRulesFollowTheInstalledApps() {
		String installed = context.getPackageName();
		RuleManage rules = RuleManage.getInstance();
		// Empty rules pass. The first argument refuses when any listed package, separated by
		// semicolons, is installed; the second, separated by commas, passes only when at least one
		// listed package is installed.
		assertTrue(rules.isValid(context, "", "", null));
		assertFalse(rules.isValid(context, "com.example.absent;" + installed, "", null));
		assertTrue(rules.isValid(context, "com.example.absent", "", null));
		assertTrue(rules.isValid(context, "", "com.example.absent," + installed, null));
		assertFalse(rules.isValid(context, "", "com.example.absent", null));
	}
}
