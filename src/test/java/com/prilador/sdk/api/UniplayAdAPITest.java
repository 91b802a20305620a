/*
 * Checks that each signIn call reaches the sign-in endpoint, while the report carrying the
 * encrypted list of installed apps is sent only once per day. The day is tracked through the
 * sign-in date that SettingsStore keeps under the key 1001. Requests are filtered by path and by
 * this test's appkey, so traffic from other tests is ignored.
 */
package com.prilador.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brilavan.host.StubServer;
import com.prilador.sdk.Await;
import com.prilador.sdk.utils.SettingsStore;
import com.prilador.sdk.utils.Utils;
import com.prilador.sdk.utils.rsa.Base64Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class UniplayAdAPITest {
	private static final String APPKEY = "APPKEY-SIGNIN";

	/**
	 * Keeps only the stub server requests with the given path and this test's appkey in the query,
	 * in the order they were received.
	 */
	private static List<StubServer.Request> requests(String path) {
		return StubServer.requests().stream().filter(r -> r.path.equals(path) && APPKEY.equals(r.query.get("appkey")))
				.collect(Collectors.toList());
	}

	@Test
	public void signInSendsTheEncryptedAppListOncePerDay() throws Exception {
		StubServer.start();
		StubServer.clearRequests();
		Context context = RuntimeEnvironment.getApplication();
		// An empty stored date makes the first call count as a new day, so the report is sent.
		SettingsStore.getInstance(context).setSignInDate("1001", "");

		UniplayAdAPI.getInstance().signIn(context, APPKEY, "banner");
		Await.until("the daily report", () -> requests("/sdk/report.php").size() == 1);
		StubServer.Request signIn = requests("/sdk/signin.php").get(0);
		assertEquals("api.sdkhost.example", signIn.host);
		StubServer.Request report = requests("/sdk/report.php").get(0);
		assertEquals("S-" + APPKEY, report.query.get("slf"));
		assertTrue(report.query.get("rid").startsWith("R"));
		// "pkg:Y;other:N" under the 2048-bit key: one RSA block
		assertEquals(256, Base64Utils.decode(report.query.get("apps")).length);
		// The date is stored asynchronously, so the test polls until it equals today's date from
		// Utils.getToday.
		Await.until("the sign-in date", () -> Utils.getToday().equals(
				SettingsStore.getInstance(context).getSignInDate("1001")));

		// the same day: sign-in only
		UniplayAdAPI.getInstance().signIn(context, APPKEY, "banner");
		Await.until("the second sign-in", () -> requests("/sdk/signin.php").size() == 2);
		// The pause gives a second report, if one were wrongly sent, time to arrive before the
		// count is checked.
		Thread.sleep(300);
		Await.until("the queue", () -> true);
		assertEquals(1, requests("/sdk/report.php").size());

		// another day: the report again
		SettingsStore.getInstance(context).setSignInDate("1001", "2000-01-01");
		// With a past date stored, the next sign-in sends the report again, bringing the count to
		// 2.
		UniplayAdAPI.getInstance().signIn(context, APPKEY, "banner");
		Await.until("the next day's report", () -> requests("/sdk/report.php").size() == 2);
	}
}
