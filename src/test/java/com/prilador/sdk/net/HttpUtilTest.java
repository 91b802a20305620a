package com.prilador.sdk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Looper;

import com.brilavan.host.StubServer;
import com.prilador.sdk.AdEntity;
import com.prilador.sdk.AdParser;
import com.prilador.sdk.Await;
import com.prilador.sdk.ClickParser;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {

	@Test
	public void answersAndErrorsArriveOnTheMainThread() throws Exception {
		StubServer.start();
		StubServer.clearRequests();
		List<TaskEntity> results = new ArrayList<TaskEntity>();
		List<TaskEntity> errors = new ArrayList<TaskEntity>();
		TaskEntity.TaskCallback callback = new TaskEntity.TaskCallback() {
			@Override
			public void onResult(Object result) {
				assertSame(Looper.getMainLooper(), Looper.myLooper());
				results.add((TaskEntity) result);
			}

			@Override
			public void onError(Object error) {
				assertSame(Looper.getMainLooper(), Looper.myLooper());
				errors.add((TaskEntity) error);
			}
		};

		HttpUtil.post("https://api.adserver.example/phone/get.php", new StringEntity(
				"{\"slotid\":\"feed\",\"adt\":1,\"adw\":600,\"adh\":300}", "utf-8"), 259, new AdParser(), callback);
		HttpUtil.sendRequest("http://api.adserver.example/missing", 257, new ClickParser(), callback);

		Await.until("both answers", () -> results.size() + errors.size() == 2);
		AdEntity ad = (AdEntity) results.get(0).result;
		assertEquals(259, results.get(0).requestCode);
		assertNull(results.get(0).error);
		assertEquals(0, ad.resCode);
		assertEquals(600, ad.adWidth);
		assertEquals("feed", new JSONObject(StubServer.requests().stream()
				.filter(r -> r.path.equals("/phone/get.php")).findFirst().get().bodyText()).getString("slotid"));
		assertEquals(257, errors.get(0).requestCode);
		assertEquals("HTTP 404", errors.get(0).error.message);
	}
}
