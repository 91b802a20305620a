/*
 * Checks that AdManager.init creates the Uniplay/Data and Uniplay/Download directories under
 * external storage only on its first call. It also checks that a later interstitial request to
 * /phone/get.php carries the package name and a positive screen width. The singleton's private
 * initialized flag is reset through reflection first, so the outcome does not depend on tests run
 * earlier in the same process.
 */
package com.prilador.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.brilavan.host.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

	@Test
	public void initMakesTheDirsOnceAndAdRequestsCarryWhatItCollects() throws Exception {
		// the SDK is a process-wide singleton: start from a process where nothing has called init yet
		java.lang.reflect.Field initialized = AdManager.class.getDeclaredField("initialized");
		initialized.setAccessible(true);
		initialized.set(AdManager.getInstance(), false);
		StubServer.start();
		StubServer.clearRequests();
		// Zeroing the last request time keeps the interstitial request below from being refused as
		// too soon after an earlier one.
		AdManager.lastRequestTime = 0;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File data = new File(Environment.getExternalStorageDirectory(), "Uniplay/Data");
		File download = new File(Environment.getExternalStorageDirectory(), "Uniplay/Download");

		AdManager.getInstance().init(activity, "APPKEY-1");

		assertTrue(data.isDirectory());
		assertTrue(download.isDirectory());
		new InterstitialAd(activity, "APPKEY-1").requestAd();
		Await.until("the ad request", () -> StubServer.requests().stream().anyMatch(r -> r.path.equals("/phone/get.php")));
		// The body of the first /phone/get.php request is parsed as JSON; its app.pkg and
		// device.sw fields must hold the collected values.
		JSONObject request = new JSONObject(StubServer.requests().stream()
				.filter(r -> r.path.equals("/phone/get.php")).findFirst().get().bodyText());
		assertEquals(activity.getPackageName(), request.getJSONObject("app").getString("pkg"));
		assertTrue(request.getJSONObject("device").getInt("sw") > 0);

		// a second call does nothing: the removed directories stay away
		data.delete();
		download.delete();
		AdManager.getInstance().init(activity, "APPKEY-2");
		assertFalse(data.exists());
		assertFalse(download.exists());
	}
}
