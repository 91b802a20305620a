/*
 * Downloads an ad's install package, hands it to the system installer, and sends report URLs at
 * each step. onStartCommand takes a record id. On a mobile network without the isdown flag, it
 * parks the id and opens NetworkChangeActivity to ask the user. Otherwise it downloads on one
 * worker thread, sends the record's download-success URLs, and posts the install to the main
 * thread. A package-added receiver, registered once, matches new packages against the installing
 * map. It then reports the install, launches the app and reports activation.
 */
package com.prilador.sdk;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.prilador.sdk.report.ReportRule;
import com.prilador.sdk.utils.DatabaseUtils;
import com.prilador.sdk.utils.DownLoadUtil;
import com.prilador.sdk.utils.MD5;
import com.prilador.sdk.utils.NetworkHelper;
import com.prilador.sdk.utils.Record;
import com.prilador.sdk.utils.SDKLog;
import com.prilador.sdk.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 安装包下载服务: 下载、校验md5、安装，并上报下载完成/安装完成/激活
 */
public class DownloadService extends Service {

    /**
     * This external-storage folder is shared with ApkFileProvider, which resolves URIs against it;
     * it ends with a separator so a file name can be appended directly.
     */
    public static String DL_PATH = Environment.getExternalStorageDirectory().toString() + File.separator + "Uniplay/" + "Download/";

    public class DownloadBinder extends Binder {
    }

    private final DownloadBinder binder = new DownloadBinder();
    /**
     * A single worker thread runs downloads one after another, in the order they were requested.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** 等待安装的包名与其下载记录 */
    private final HashMap<String, Record> installing = new HashMap<String, Record>();
    /**
     * These ids wait for the user's consent; the whole list goes to the confirm screen on each
     * request.
     */
    private final ArrayList<Long> waitingIds = new ArrayList<Long>();
    private BroadcastReceiver packageReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only intents with action b are handled; a null intent or any other action is ignored.
        if (intent != null && "b".equals(intent.getStringExtra("action"))) {
            long id = intent.getLongExtra("id", 0);
            int dtimes = intent.getIntExtra("dtimes", 0);
            // The download starts at once when isdown is set or the network is not mobile;
            // otherwise it waits for the user.
            if (!intent.getBooleanExtra("isdown", false) && NetworkHelper.getInstance(this).isMobileNetwork()) {
                // 移动网络下先征得用户同意
                waitingIds.add(id);
                long[] ids = new long[waitingIds.size()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = waitingIds.get(i);
                }
                Intent confirm = new Intent(this, NetworkChangeActivity.class);
                confirm.putExtra("ids", ids);
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(confirm);
            } else {
                // The long boxes to Long, so this removes the id by value, not by index.
                waitingIds.remove(id);
                download(id, dtimes);
            }
        }
        // A killed process does not restart the service, so queued or running downloads are not
        // resumed.
        return START_NOT_STICKY;
    }

    private void download(final long id, final int dtimes) {
        // A missing record or URL ends the request here with only a log entry.
        final Record record = DatabaseUtils.getRecord(this, id);
        if (record == null || record.url == null) {
            SDKLog.e("DownloadService", "下载记录不存在:" + id);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The file is named by the MD5 of the URL, so the same URL always maps to the same
                // file.
                String fileName = MD5.getMD5(record.url) + ".apk";
                boolean ok = false;
                // dtimes counts retries: with dtimes 2 there are up to three attempts, stopping at
                // the first success.
                for (int i = 0; i <= dtimes && !ok; i++) {
                    SDKLog.debug("DownloadService", "开始下载(" + i + "):" + record.url);
                    ok = DownLoadUtil.downloadAd(fileName, record.md5, record.url);
                }
                final File apk = new File(DL_PATH + fileName);
                if (!ok) {
                    SDKLog.e("DownloadService", "下载失败:" + record.url);
                    return;
                }
                SDKLog.debug("DownloadService", "下载完成:" + apk);
                report(530, record.downloadSuccUrls);
                // Installing runs on the main thread, which is also where the receiver reads and
                // removes installing entries.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        install(record, apk);
                    }
                });
            }
        });
    }

    private void install(Record record, File apk) {
        // Without a package name no broadcast can match, so the install and activation reports are
        // skipped for this package.
        if (record.packageName != null && !record.packageName.isEmpty()) {
            installing.put(record.packageName, record);
            listenPackageAdded();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(ApkFileProvider.getUri(this, apk), "application/vnd.android.package-archive");
        // NEW_TASK is required to start an activity from a service, and the read grant lets the
        // installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (Exception e) {
            SDKLog.e("DownloadService", "无法打开安装界面:" + e.getMessage());
        }
    }

    private void listenPackageAdded() {
        // The receiver is registered once for the service's life and shared by all later installs.
        if (packageReceiver != null) {
            return;
        }
        packageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String pkg = intent.getData() == null ? null : intent.getData().getSchemeSpecificPart();
                // Removing the entry makes each package report only once; packages not started
                // here are ignored.
                Record record = installing.remove(pkg);
                if (record == null) {
                    return;
                }
                SDKLog.debug("DownloadService", "安装完成:" + pkg);
                report(532, record.installSuccUrls);
                // Activation is reported only when the package has a launch activity and it was
                // started.
                Intent launch = getPackageManager().getLaunchIntentForPackage(pkg);
                if (launch != null) {
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launch);
                    report(531, record.appActiveUrls);
                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        // The flag argument exists only from API 33, so older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(packageReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(packageReceiver, filter);
        }
    }

    private void report(int type, String joinedUrls) {
        if (!Utils.stringIsEmpty(joinedUrls)) {
            // URLs are stored as one string joined by Utils.LIST_SEPARATOR; a null or empty string
            // sends nothing.
            ArrayList<String> urls = new ArrayList<String>(Arrays.asList(joinedUrls.split(Utils.LIST_SEPARATOR)));
            new ReportRule.Builder().sendTypeId(type).arrayList(urls).build().sendReportTrack();
        }
    }

    @Override
    public void onDestroy() {
        if (packageReceiver != null) {
            // After this, installs still pending are no longer reported.
            unregisterReceiver(packageReceiver);
        }
        // Tasks already queued still run, but new ones are refused.
        executor.shutdown();
        super.onDestroy();
    }
}
