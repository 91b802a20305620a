/*
 * The host's part of the start command: Android is played by Robolectric. It starts the local
 * stand-in server, resolves the launcher activity from the manifest, launches it as a user who grants
 * the app's permissions, launches each activity the app starts in turn (the splash ad, and the game
 * activity again when it is brought back), lets the main looper run for some seconds of game time and
 * prints the app's log to stdout as it goes.
 * Run it with: mvn -q test -Dtest=GameHost
 */
package com.brilavan.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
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
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        System.out.println("GameHost: launching " + launcher.getName());
        ActivityController<? extends Activity> game = Robolectric.buildActivity(launcher, launch).setup();
        for (int i = 0; i < 12; i++) {
            Thread.sleep(300);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                continue;
            }
            System.out.println("GameHost: the app starts " + next.getComponent().getClassName());
            if (next.getComponent().getClassName().equals(launcher.getName())) {
                game.newIntent(next).restart().resume();
            } else {
                game.pause().stop();
                Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            }
        }
        System.out.println("GameHost: game activity is " + game.get().getClass().getName() + ", finishing: " + game.get().isFinishing());
    }
}
