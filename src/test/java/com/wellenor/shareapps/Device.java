package com.wellenor.shareapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.android.vending.billing.StandInBillingService;
import com.wellenor.shareapps.appmanager.model.App;
import com.wellenor.shareapps.fragments.AllAppsFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The simulated device of the tests and of the start: installed apps, the billing stand-in, and
 * Main run on it until its background work is done.
 */
public final class Device {

    private Device() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs an app whose APK holds its name and whose icon is a square of the given colour. */
    public static void install(String name, String packageName, int color, boolean system) throws IOException {
        File apk = new File(app().getCacheDir(), packageName + ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(("APK of " + name).getBytes("UTF-8"));
        }
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = packageName;
        info.nonLocalizedLabel = name;
        info.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        info.sourceDir = apk.getPath();
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = info;
        shadowOf(app().getPackageManager()).installPackage(packageInfo);

        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(color);
        shadowOf(app().getPackageManager()).setApplicationIcon(packageName, new BitmapDrawable(app().getResources(), icon));
    }

    public static void uninstall(String packageName) {
        shadowOf(app().getPackageManager()).removePackage(packageName);
    }

    /** Registers the stand-in as the billing service that InAppsHandler binds to. */
    public static StandInBillingService billing() {
        StandInBillingService service = new StandInBillingService();
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "StandInBillingService"), service);
        return service;
    }

    public static ActivityController<Main> launch() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        settle(controller.get());
        return controller;
    }

    /** Waits for the app list loader, the filter and the billing thread, and runs what they post. */
    public static void settle(Main main) {
        ThreadPoolExecutor loader = loader(main);
        boolean posted;
        do {
            while (loader.getCompletedTaskCount() < loader.getTaskCount()) {
                Thread.yield();
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            posted = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
        } while (posted || loader.getCompletedTaskCount() < loader.getTaskCount());
    }

    public static AllAppsFragment fragment(Main main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AllAppsFragment) {
                return (AllAppsFragment) fragment;
            }
        }
        throw new IllegalStateException("Main shows no AllAppsFragment");
    }

    private static ThreadPoolExecutor loader(Main main) {
        try {
            Field threads = AllAppsFragment.class.getDeclaredField("mThreads");
            threads.setAccessible(true);
            return (ThreadPoolExecutor) threads.get(fragment(main));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static ListView list(Main main) {
        return main.findViewById(R.id.list);
    }

    public static List<App> rows(Main main) {
        ListView list = list(main);
        List<App> apps = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            apps.add((App) list.getAdapter().getItem(i));
        }
        return apps;
    }

    public static List<String> names(Main main) {
        List<String> names = new ArrayList<>();
        for (App app : rows(main)) {
            names.add(app.getAppName());
        }
        return names;
    }
}
