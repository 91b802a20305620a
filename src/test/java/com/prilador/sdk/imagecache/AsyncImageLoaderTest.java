/*
 * Tests AsyncImageLoader with images served by the stub server. A finished download fills both the
 * memory cache and a file named by the MD5 of the URL, a later load of the same URL is answered
 * without a new fetch, and two requests in a row for one URL share a single download. The stub
 * server's request log counts the network fetches.
 */
package com.prilador.sdk.imagecache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.brilavan.host.StubServer;
import com.prilador.sdk.Await;
import com.prilador.sdk.utils.MD5;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AsyncImageLoaderTest {

	@Test
	public void downloadFillsMemoryAndFileCaches() throws Exception {
		// start returns the base URL, so the image URL is built on it.
		String url = StubServer.start() + "/creative/image.png?w=120&h=40";
		StubServer.clearRequests();
		Context context = RuntimeEnvironment.getApplication();
		File dir = new File(context.getCacheDir(), "images");
		List<Bitmap> loaded = new ArrayList<Bitmap>();
		// The loader is a shared instance; init and the setters return it, so the calls chain.
		AsyncImageLoader loader = AsyncImageLoader.getInstance().init(context).setCache2File(true)
				.setCachedDir(dir.getAbsolutePath());

		loader.downloadImage(url, (image, imageUrl) -> loaded.add(image));

		Await.until("the image", () -> loaded.size() == 1);
		assertNotNull(loaded.get(0));
		// The cached file's name is the MD5 of the full URL, query included, and the file is not
		// empty.
		assertTrue(new File(dir, MD5.getMD5(url)).length() > 0);
		assertNotNull(loader.getBitmapFromMemory(url));
		// a second load comes from the cache
		loader.downloadImage(url, (image, imageUrl) -> loaded.add(image));
		Await.until("the cached image", () -> loaded.size() == 2);
		// The request log still holds one request after two loads, so the second load made no
		// fetch.
		assertEquals(1, StubServer.requests().size());
	}

	@Test
	public void aSecondRequestWhileDownloadingStartsNoSecondDownload() throws Exception {
		String url = StubServer.start() + "/creative/image.png?w=80&h=20";
		StubServer.clearRequests();
		List<Bitmap> loaded = new ArrayList<Bitmap>();
		AsyncImageLoader loader = AsyncImageLoader.getInstance().init(RuntimeEnvironment.getApplication());

		loader.downloadImage(url, (image, imageUrl) -> loaded.add(image));
		// The second call follows the first at once with the same URL.
		loader.downloadImage(url, (image, imageUrl) -> loaded.add(image));

		// Waits only for the first callback; the check that matters is the request count, not how
		// many callbacks arrive.
		Await.until("the image", () -> !loaded.isEmpty());
		assertEquals(1, StubServer.requests().size());
	}
}
