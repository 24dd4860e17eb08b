package com.wellenor.shareapps;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void firstRunCountsInstalledAppsAndAShareTapLogsTheButton() throws Exception {
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        shadowOf(Device.app()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK);
        Device.install("Tooth Timer", "com.squidtooth.timer", Color.WHITE, false);
        Device.install("Wellenor Notes", "com.wellenor.notes", Color.YELLOW, false);
        Device.install("Alpha Camera", "com.alpha.camera", Color.GREEN, false);
        Device.install("System UI", "com.android.systemui", Color.GRAY, true);
        Main main = Robolectric.buildActivity(WatchedMain.class).setup().get();
        Device.settle(main);

        String appOpen = awaitEvent("app_open");
        assertTrue(appOpen, appOpen.contains("squid_tooth_apps=2"));
        assertTrue(appOpen, appOpen.contains("total_installed_apps=2"));
        assertNotSame("the count runs off the main thread", Looper.getMainLooper().getThread(), WatchedMain.scanThread);

        shadowOf(Device.list(main)).performItemClick(0);
        String button = awaitEvent("select_content");
        assertTrue(button, button.contains("item_id=Share"));
        assertTrue(button, button.contains("content_type=button"));
    }

    /** Main whose application context notes the thread that asks it for the package manager. */
    public static class WatchedMain extends Main {
        static volatile Thread scanThread;

        @Override
        public Context getApplicationContext() {
            return new ContextWrapper(super.getApplicationContext()) {
                @Override
                public PackageManager getPackageManager() {
                    scanThread = Thread.currentThread();
                    return super.getPackageManager();
                }
            };
        }
    }

    /** Firebase logs on its own worker thread: waits for the line that logs the event. */
    private static String awaitEvent(String event) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FA")) {
                if (item.msg.startsWith("Logging event (FE): " + event + ",")) {
                    return item.msg;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FA")) {
            System.out.println(item.msg);
        }
        throw new AssertionError("Firebase logged no " + event);
    }
}
