/*
 * The host's part of the start command: Android is played by Robolectric. It starts the local
 * stand-in server, resolves the launcher activity from the manifest, launches it, lets its main
 * looper run for a few seconds of game time and prints the app's log to stdout as it goes.
 * Run it with: mvn -q test -Dtest=GameHost
 */
package com.brilavan.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GameHost {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        System.out.println("GameHost: stand-in server at " + StubServer.start());
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        System.out.println("GameHost: launching " + launcher.getName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        for (int i = 0; i < 10; i++) {
            Thread.sleep(300);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        System.out.println("GameHost: game activity is " + controller.get().getClass().getName() + ", finishing: " + controller.get().isFinishing());
    }
}
