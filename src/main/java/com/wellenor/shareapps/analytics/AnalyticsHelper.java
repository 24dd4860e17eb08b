/*
 * Sends analytics through one Firebase Analytics instance held in static state: screen views,
 * button events and a single count of installed apps per process. startTracking is the entry
 * point. It gets the instance from the application context, starts the background count once, and
 * then records the screen. trackEvent, trackButton, trackApps and trackPageView call the static
 * instance with no null check, so isSetUp or startTracking must have run first. The count thread
 * scans the installed packages and reports its two totals through trackApps.
 */
package com.wellenor.shareapps.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

public class AnalyticsHelper {
    private final static String tag = "ShareApps-AnalyticsTrackerHelper";
    /**
     * Created lazily by the first isSetUp or setup call and shared by every static method
     * afterwards.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;
    private static boolean firstDispatchRan = false;
    private static String currentPage = "";

    /**
     * Runs at most once per process while it succeeds: the flag is set as the counting thread
     * starts, and cleared again if analytics is no longer set up at the end.
     */
    private static void firstRunDispatch(final Context context){
        if(!firstDispatchRan && isSetUp(context)){
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    int sqApps = 0;
                    int totalApps = 0;
                    PackageManager pm = context.getPackageManager();
                    // Flags 0 asks for the plain list of every installed package, system ones
                    // included, so filtering happens below.
                    List<ApplicationInfo> appList = pm.getInstalledApplications(0);
                    for (ApplicationInfo info : appList) {
                        try {
                            // Packages with either prefix are counted only in the first total and
                            // skipped for the second, so no package is counted twice.
                            if(info.packageName.startsWith("com.squidtooth.")||info.packageName.startsWith("com.wellenor.")){
                                sqApps++;
                                continue;
                            }
                            // Only apps carrying neither system flag count; a preinstalled app
                            // that has been updated carries FLAG_UPDATED_SYSTEM_APP and is left
                            // out.
                            if((info.flags & (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP | ApplicationInfo.FLAG_SYSTEM)) == 0){
                                totalApps++;
                            }
                        } catch(Exception e) {}
                    }
                    // trackApps uses the static instance directly, so setup is checked again
                    // before it is called.
                    if(isSetUp(context)) {
                        AnalyticsHelper.trackApps(sqApps, totalApps);
                    }
                    else {
                        firstDispatchRan = false;
                    }
                }
            });
            // The flag is set on the calling thread before the new thread starts, so a second call
            // made while counting is still running does not start another scan.
            firstDispatchRan = true;
            t.start();
        }
    }
    /**
     * Not a pure check: it also creates the instance on first use. It returns true only when both
     * the context and the instance are non-null.
     */
    public static boolean isSetUp(Context context) {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }
        return (context != null && mFirebaseAnalytics != null);
    }
    private static void setup(Context context){
        if(mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }
        if(isSetUp(context)){
            firstRunDispatch(context);
        }
    }
    /**
     * Only the application context reaches setup and the count thread; the Activity itself is used
     * just for the screen view.
     */
    public static void startTracking(Activity activity, String screenName){
        Context context = activity.getApplicationContext();
        setup(context);
        trackPageView(screenName, activity);
    }
    /**
     * Puts the three standard item fields in a bundle and logs it under the event's string form.
     */
    public static void trackEvent(String itemId, String itemName, String contentType, Event event) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        mFirebaseAnalytics.logEvent(event.toString(), bundle);
    }
    /**
     * Logs the two totals as custom integer parameters, keyed by the Param strings, on the
     * app-open event.
     */
    public static void trackApps(int squidToothApps, int totalApps) {
        Bundle bundle = new Bundle();
        bundle.putInt(Param.SQUID_TOOTH_APPS.toString(), squidToothApps);
        bundle.putInt(Param.TOTAL_APPS.toString(), totalApps);
        mFirebaseAnalytics.logEvent(EventKt.APP_OPEN.toString(), bundle);
    }
    /**
     * The button name becomes the item id and the action becomes the item name, with the content
     * type fixed to "button".
     */
    public static void trackButton(String buttonName, String action) {
        trackEvent(buttonName, action, "button", EventKt.SELECT_CONTENT);
    }

    /**
     * Passing null as the class override leaves the screen class for Firebase to fill from the
     * activity.
     */
    public static void trackPageView(String pageName, Activity activity) {
        mFirebaseAnalytics.setCurrentScreen(activity, pageName, null);
    }
    /**
     * Shared string constants, grouped by prefix into action names and event names.
     */
    public static final class Actions {
        public static final String ACTION_PRESS = "press";
        public static final String ACTION_DOUBLE_TAP = "double_tap";
        public static final String ACTION_LONG_PRESS = "long_press";
        public static final String ACTION_KEY_PRESS = "key_press";

        public static final String EVENT_LOADING = "loading";
        public static final String EVENT_NONDRAWABLEICON = "non-drawable_icon";
        public static final String EVENT_BAD_PACKAGE_NAME = "bad_package_name";
    }

}
