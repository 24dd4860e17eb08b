/*
 * Contract shared by the OS and database sources: loading into a list that may belong to the
 * caller, per-app icon loading, lookup by package name, progress callbacks, and a step that runs
 * after loading.
 */
package com.wellenor.shareapps.appmanager.collection;

import com.wellenor.shareapps.appmanager.model.App;

import java.util.List;

public interface AppCollection {
    public App getAppText(String str);
    public List<App> getLoadedApps();
    public void loadAllApps(List<App> apps);
    public void loadAppIcon(App app);
    public void setOnAppLoadListener(OnAppLoadHandler onAppLoadListener);
    public interface OnAppLoadHandler{
        public void onAppLoaded(App app);
        public void onListLoaded(List<App> apps);
    }
    public void postLoading();
}
