/*
 * Merges two app sources into one list: installed packages read from the OS, and rows stored in a
 * local SQLite database. loadAllApps runs the OS pass and then the database pass on the same list.
 * It then loads icons from the OS and falls back to the database for any app still without one.
 * Callbacks from both sources go to the single handler given to setOnAppLoadListener, which must
 * be set before loading because forwarding has no null check. Afterwards postLoading lets the
 * database collection write the merged list back.
 */
package com.wellenor.shareapps.appmanager;

import android.content.Context;

import com.wellenor.shareapps.appmanager.collection.AppCollection;
import com.wellenor.shareapps.appmanager.collection.DBAppCollection;
import com.wellenor.shareapps.appmanager.collection.OSAppCollection;
import com.wellenor.shareapps.appmanager.model.App;

import java.util.ArrayList;
import java.util.List;

public class AppManager implements AppCollection {

    /**
     * Order matters: postLoading visits the OS collection first and the database collection
     * second.
     */
    final ArrayList<AppCollection> mAppCollections;
    private final AppCollection mOsAppList;
    private final AppCollection mDbAppList;

    /**
     * Filled in place by both collections, so getLoadedApps returns the same object the
     * collections hold.
     */
    List<App> mAppList;
    private AppCollection.OnAppLoadHandler mAppLoadHandler;

    public AppManager(Context context){
        mOsAppList = new OSAppCollection(context);
        mDbAppList = new DBAppCollection(context);
        mAppCollections = new ArrayList<>();
        mAppCollections.add(mOsAppList);
        mAppCollections.add(mDbAppList);
        mAppList = new ArrayList<>();
    }

    @Override
    public void postLoading() {
        for(AppCollection collection : mAppCollections){
            collection.postLoading();
        }
    }

    @Override
    public App getAppText(String str) {
        return null;
    }

    @Override
    public List<App> getLoadedApps() {
        return mAppList;
    }

    @Override
    public void loadAllApps(List<App> currentList) {
        // A given list becomes the internal list; a null argument keeps it. Either is cleared first.
        if(currentList != null){
            mAppList = currentList;
        }
        mAppList.clear();
        // Each collection reports its own list-done event, so onListLoaded reaches the outer
        // handler twice per load, first from the OS pass and then from the database pass.
        OnAppLoadHandler onAppLoadHandler = new OnAppLoadHandler() {
            @Override
            public void onAppLoaded(App app) {
                mAppLoadHandler.onAppLoaded(app);
            }

            @Override
            public void onListLoaded(List<App> appList) {
                mAppLoadHandler.onListLoaded(appList);
            }
        };
        mOsAppList.setOnAppLoadListener(onAppLoadHandler);
        mDbAppList.setOnAppLoadListener(onAppLoadHandler);
        // The OS list fills mAppList first, so the database pass can skip packages already listed.
        mOsAppList.loadAllApps(mAppList);
        for(App app : mAppList){
            mOsAppList.loadAppIcon(app);
        }
        mDbAppList.loadAllApps(mAppList);
        // This covers entries added by the database pass, which missed the OS icon loop, and any
        // other app whose getIconBitmap is still null.
        for(App app : mAppList){
            if(app.getIconBitmap() == null){
                mDbAppList.loadAppIcon(app);
            }
        }
    }

    @Override
    public void loadAppIcon(App app) {
    }

    @Override
    public void setOnAppLoadListener(OnAppLoadHandler onAppLoadHandler) {
        mAppLoadHandler = onAppLoadHandler;
    }

    public static interface AppLoadedListener {

        public void onUpdate(App app);

        public void onLoaded(App app);

    }
}
