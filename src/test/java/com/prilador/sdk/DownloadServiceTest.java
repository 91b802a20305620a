/*
 * Tests DownloadService downloading an APK named in a database Record. A matching MD5 saves the
 * file, reports downsucc, hands the APK to the installer through the app's content provider, and
 * reports installsucc when the package-added broadcast arrives. A wrong MD5 is retried and neither
 * saved nor reported, and without the isdown flag on a mobile network, NetworkChangeActivity asks
 * the user first. setUp fetches the APK bytes directly so the tests can compare them and compute
 * their MD5.
 */
package com.prilador.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.brilavan.host.StubServer;
import com.prilador.sdk.utils.DatabaseUtils;
import com.prilador.sdk.utils.MD5;
import com.prilador.sdk.utils.NetworkHelper;
import com.prilador.sdk.utils.Record;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    private Application app;
    private String apkUrl;
    private byte[] apkBytes;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // The nanoTime query makes the URL unique to each test, and with it the saved file's name,
        // which is derived from the URL.
        apkUrl = StubServer.baseUrl() + "/creative/app.apk?ad=" + System.nanoTime();
        HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
        try (InputStream in = conn.getInputStream()) {
            apkBytes = in.readAllBytes();
        }
        // The log is cleared after the direct fetch so that only the service's own requests are
        // counted.
        StubServer.clearRequests();
    }

    /**
     * Inserts a record for the test APK with the given expected MD5 and report URLs; the returned
     * row id is what the service's id extra names.
     */
    private long record(String md5) {
        Record record = new Record();
        record.setUrl(apkUrl);
        record.setMd5(md5);
        record.setPackageName("com.example.adapp");
        record.setDownloadSuccUrls(StubServer.baseUrl() + "/track?e=downsucc&ad=d1");
        record.setInstallSuccUrls(StubServer.baseUrl() + "/track?e=installsucc&ad=d1");
        return DatabaseUtils.insertRecord(app, record);
    }

    private static Intent download(long id) {
        return new Intent(RuntimeEnvironment.getApplication(), DownloadService.class).putExtra("action", "b").putExtra("id", id);
    }

    private static long served(String event) {
        return StubServer.requests().stream().filter(r -> event.equals(r.query.get("e"))).count();
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Each digest byte is masked with 0xff and written as two lowercase hex digits, so a byte
        // of -1 becomes "ff" and the result is 32 characters.
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    @Test
    public void downloadsChecksReportsAndHandsTheApkToTheInstaller() throws Exception {
        long id = record(md5(apkBytes));
        // The isdown flag makes the service download at once; the third test shows that without
        // it, on a mobile network, the user is asked first.
        Robolectric.buildService(DownloadService.class, download(id).putExtra("isdown", true)).create().startCommand(0, 1);

        Await.until("the installer", () -> shadowOf(app).peekNextStartedActivity() != null);
        // The saved file is named by the MD5 of the URL plus ".apk" under DL_PATH, and its bytes
        // must equal the direct fetch.
        File apk = new File(DownloadService.DL_PATH + MD5.getMD5(apkUrl) + ".apk");
        assertArrayEquals(apkBytes, Files.readAllBytes(apk.toPath()));
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer needs the read-grant flag to open the content URI it is given.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // the installer finds the file through the app's provider
        try (Cursor c = app.getContentResolver().query(installer.getData(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(apk.getName(), c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(apkBytes.length, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        Await.until("the download report", () -> served("downsucc") == 1);

        // the system announces the installed package
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.adapp")));
        Await.until("the install report", () -> served("installsucc") == 1);
    }

    @Test
    public void aWrongMd5IsRetriedAndNeitherInstalledNorReported() throws Exception {
        long id = record("0123456789abcdef0123456789abcdef");
        // With dtimes 1, two fetches of the APK are expected: the first attempt and one retry.
        Robolectric.buildService(DownloadService.class, download(id).putExtra("isdown", true).putExtra("dtimes", 1))
                .create().startCommand(0, 1);

        Await.until("the failure", () -> ShadowLog.getLogsForTag("DownloadService").stream()
                .anyMatch(l -> l.msg.startsWith("下载失败")));
        // The path excludes the query string, so both fetches of this test's URL are counted
        // together.
        assertEquals(2, StubServer.requests().stream().filter(r -> r.path.equals("/creative/app.apk")).count());
        assertFalse(new File(DownloadService.DL_PATH + MD5.getMD5(apkUrl) + ".apk").exists());
        assertEquals(0, served("downsucc"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void onAMobileNetworkTheUserIsAskedFirst() throws Exception {
        long id = record(md5(apkBytes));
        // Robolectric's device is on a mobile network
        assertTrue(NetworkHelper.getInstance(app).isMobileNetwork());
        Robolectric.buildService(DownloadService.class, download(id)).create().startCommand(0, 1);

        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(NetworkChangeActivity.class.getName(), ask.getComponent().getClassName());
        assertArrayEquals(new long[]{id}, ask.getLongArrayExtra("ids"));
        // No requests at all means nothing is fetched before the user answers.
        assertEquals(0, StubServer.requests().size());

        Robolectric.buildActivity(NetworkChangeActivity.class, ask).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The positive button must start the service again for the same id with isdown true, so
        // that the download proceeds.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent go = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), go.getComponent().getClassName());
        assertEquals(id, go.getLongExtra("id", 0));
        assertTrue(go.getBooleanExtra("isdown", false));
    }
}
