/*
 * Lists installed non-system apps from the PackageManager and loads their icons from it.
 * loadAllApps appends to a list from the caller, or to a new list that it keeps as totalAppList
 * when given null. getAppText and getLoadedApps read only totalAppList. The handler hears about
 * each app as it is added and once more when the list is done.
 */
package com.wellenor.shareapps.appmanager.collection;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

import com.wellenor.shareapps.appmanager.model.App;

import java.util.ArrayList;
import java.util.List;

public class OSAppCollection implements AppCollection {
    final PackageManager packageManager;
    Context mContext;
    List<App> totalAppList;
    public OSAppCollection(Context context){
        mContext = context;
        packageManager = mContext.getPackageManager();
        // Static, so every new instance overwrites it with the same platform default icon.
        defaultIcon = packageManager.getDefaultActivityIcon();
    }
    AppCollection nextCollection;
    OnAppLoadHandler mAppLoadHandler;
    public static Drawable defaultIcon;
    @Nullable
    public App getAppText(String packageName){
        for(App app : totalAppList){
            if(app.getPackageName().equals(packageName)){
                return app;
            }
        }
        return null;
    }
    public List<App> getLoadedApps(){
        return this.totalAppList;
    }
    @Override
    public void loadAllApps(List<App> mergeTarget) {
        List<ApplicationInfo> packages = packageManager.getInstalledApplications(0);
        if(mergeTarget == null) {
            mergeTarget = new ArrayList<App>();
            // Only the null case updates totalAppList; when a caller's list is given, totalAppList
            // keeps its earlier value.
            totalAppList = mergeTarget;
        }
        for(ApplicationInfo info : packages){
            // Same filter as the analytics count: any app carrying either system flag is skipped.
            if((info.flags &(ApplicationInfo.FLAG_UPDATED_SYSTEM_APP | ApplicationInfo.FLAG_SYSTEM)) == 0){
                // The label comes from the PackageManager; the icon stays null until loadAppIcon
                // runs.
                App osApp = new App(info.loadLabel(packageManager).toString(), info.packageName, null);
                osApp.setCurrentlyInstalled(true);
                osApp.setSourceDir(info.sourceDir);
                // Appends with no duplicate check, so the target list should be empty first, as
                // AppManager ensures by clearing it.
                mergeTarget.add(osApp);
                if(mAppLoadHandler != null){
                    mAppLoadHandler.onAppLoaded(osApp);
                }
            }
        }
        if(mAppLoadHandler != null){
            mAppLoadHandler.onListLoaded(mergeTarget);
        }
    }

    @Override
    public void loadAppIcon(App app) {
        Drawable appIcon;
        try {
            appIcon = packageManager.getApplicationIcon(app.getPackageName());
            app.setDrawable(appIcon);
            if(mAppLoadHandler != null){
                mAppLoadHandler.onAppLoaded(app);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A package that can't be found gets the shared default icon, and the handler is not
            // notified in that case.
            app.setDrawable(defaultIcon);
        }
    }

    @Override
    public void setOnAppLoadListener(OnAppLoadHandler onAppLoadHandler) {
        this.mAppLoadHandler = onAppLoadHandler;
    }

    @Override
    public void postLoading() {

    }
}
