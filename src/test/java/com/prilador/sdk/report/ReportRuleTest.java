/*
 * Checks that ReportRule fills each track URL's macros from the click points, the play position
 * and the current time before sending it, and that it passes each URL, unchanged, to the request
 * listener.
 */
package com.prilador.sdk.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brilavan.host.StubServer;
import com.prilador.sdk.Await;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ReportRuleTest {

	@Test
	public void trackUrlsAreSentWithTheirMacrosReplaced() throws Exception {
		String base = StubServer.start();
		StubServer.clearRequests();
		ArrayList<String> urls = new ArrayList<String>();
		// Each URL uses different macro spellings for the same kinds of value, so both spellings
		// are checked in one send.
		urls.add(base + "/track?e=click&dx=IT_CLK_PNT_DOWN_X&dy=IT_CLK_PNT_DOWN_Y&ux=IT_CLK_PNT_UP_X&uy=IT_CLK_PNT_UP_Y&t=__TMS__");
		urls.add(base + "/track?e=vc&d=__DWXY__&u=__UPXY__&ms={_PLAYMSEC_}&s=__TMMS__");
		List<String> sent = new ArrayList<String>();
		long before = System.currentTimeMillis();

		// ClickXY(10, 20, 30, 40) gives a down point of (10, 20) and an up point of (30, 40),
		// written as floats such as 10.0; currentPosition fills the play milliseconds.
		new ReportRule.Builder().sendTypeId(524).arrayList(urls).ClickXY(10, 20, 30, 40)
				.currentPosition(1500).setRequestListener(sent::add).build().sendReportTrack();

		Await.until("both reports", () -> sent.size() == 2);
		// The listener receives the URLs as given, with the macros still in them.
		assertTrue(sent.containsAll(urls));
		List<Map<String, String>> queries = StubServer.requests().stream().filter(r -> r.path.equals("/track"))
				.map(r -> r.query).collect(Collectors.toList());
		Map<String, String> click = queries.stream().filter(q -> q.get("e").equals("click")).findFirst().get();
		assertEquals("10.0", click.get("dx"));
		assertEquals("20.0", click.get("dy"));
		assertEquals("30.0", click.get("ux"));
		assertEquals("40.0", click.get("uy"));
		// __TMS__ becomes milliseconds, no earlier than the time taken before the send.
		assertTrue(Long.parseLong(click.get("t")) >= before);
		Map<String, String> complete = queries.stream().filter(q -> q.get("e").equals("vc")).findFirst().get();
		assertEquals("10.0x20.0", complete.get("d"));
		assertEquals("30.0x40.0", complete.get("u"));
		assertEquals("1500", complete.get("ms"));
		// __TMMS__ becomes seconds, within 5 of before / 1000; for example, 12345678 ms gives
		// 12345.
		assertEquals(before / 1000, Long.parseLong(complete.get("s")), 5);
	}
}
