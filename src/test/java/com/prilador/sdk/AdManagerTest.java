package com.prilador.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

	@Test
	public void initCollectsInfoSyncsConfigAndMakesDirsOnce() throws Exception {
		// the SDK is a process-wide singleton: start from a process where nothing has called init yet
		java.lang.reflect.Field initialized = AdManager.class.getDeclaredField("initialized");
		initialized.setAccessible(true);
		initialized.set(AdManager.getInstance(), false);
		Context context = RuntimeEnvironment.getApplication();
		File data = new File(Environment.getExternalStorageDirectory(), "Uniplay/Data");
		File download = new File(Environment.getExternalStorageDirectory(), "Uniplay/Download");

		AdManager.getInstance().init(context, "APPKEY-1");

		assertTrue(data.isDirectory());
		assertTrue(download.isDirectory());
		assertNotNull(DeviceInfo.infoJson);
		assertEquals(DeviceInfo.screenWidth, DeviceInfo.infoJson.optInt("sw"));
		assertTrue(DeviceInfo.screenWidth > 0);
		assertNotNull(GeoInfo.infoJson);
		assertEquals(context.getPackageName(), AppInfo.infoJson.optString("pkg"));
		assertEquals(1, AppInfo.infoJson.optInt(Constants.appFlagKey));
		assertEquals("", ConfigureModule.getConfigValue("", "c").toString());
		assertEquals(Boolean.TRUE, ConfigureModule.getConfigValue("banner", "adswitch"));
		assertTrue((Integer) ConfigureModule.getConfigValue("banner", "intervaltime") > 0);

		// a second call does nothing: the removed directories stay away
		data.delete();
		download.delete();
		AdManager.getInstance().init(context, "APPKEY-2");
		assertFalse(data.exists());
		assertFalse(download.exists());
	}
}
