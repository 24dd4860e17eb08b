/*
 * Stores app names, package names and PNG icons in a local SQLite table and reads them back as App
 * objects. Reads open a writable handle in mDb. loadAllApps and getAppText close it when they
 * finish, while loadAppIcon closes it only if it opened it, so deleteApp and insertOrUpdateApp
 * need open to be called first. loadAllApps merges the rows into a list given by the caller and
 * keeps a reference to it, and postLoading later writes every app in that list back, matched by
 * package name. The nested helper builds the table from a fixed array of column keys.
 */
package com.wellenor.shareapps.appmanager.collection;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.wellenor.shareapps.appmanager.model.App;
import com.wellenor.shareapps.appmanager.util.Key;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class DBAppCollection implements AppCollection {
    private final Context mContext;
    private final OpenHelper mHelper;
    /**
     * The list from the last loadAllApps call, shared with the caller, so postLoading also saves
     * apps the caller added to it.
     */
    List<App> mAllApps;
    AppCollection.OnAppLoadHandler mOnAppLoadedHandler;
    AppCollection nextCollection;
    public DBAppCollection(Context context){
        mContext = context;
        mHelper = new OpenHelper(mContext);
    }
    private static final Object dbLock = new Object();
    /**
     * Null after close; loadAppIcon relies on this to tell whether it must close the handle
     * itself.
     */
    private SQLiteDatabase mDb;

    public void close(){
        mHelper.close();
        mDb = null;
    }
    /**
     * Needs an open handle; returns true when at least one row was removed.
     */
    public boolean deleteApp(long rowId){
        return mDb.delete(OpenHelper.DATABASE_TABLE, OpenHelper.KEY_ROWID + "=" + rowId, null) > 0;
    }
    protected void dropTable(String table){
        mDb.execSQL("drop table if exists " + table + ";");
    }
    /**
     * Returns every column of every row; the caller must close the cursor.
     */
    public Cursor getAllApps(){
        open();
        return mDb.query(mHelper.DATABASE_TABLE, mHelper.getNames(), null, null, null, null, null);
    }
    public Cursor getApp (long rowId) throws SQLException {
        open();
        Cursor cur = mDb.query(true, mHelper.DATABASE_TABLE, mHelper.getNames(), mHelper.KEY_ROWID + "=" + "\"" + rowId + "\"", null, null, null, null, null);
        if (cur != null) {
            cur.moveToFirst();
        }
        return cur;
    }
    /**
     * The package name is bound as a parameter. A SQLiteException is swallowed and gives null, so
     * null here means the query failed, not that no row matched.
     */
    public Cursor getAppCursor(String packageName) throws SQLException {
        open();
        Cursor cur = null;
        try {
            cur = mDb.query(true, mHelper.DATABASE_TABLE, mHelper.getNames(), mHelper.KEY_PACKAGE_NAME + "=?", new String[]{packageName}, null, null, null, null);
            if (cur != null) {
                cur.moveToFirst();
            }
        } catch(SQLiteException e){

        }
        return cur;
    }
    /**
     * Closes the cursor and the database on a hit and on a miss.
     */
    public App getAppText(String packageName){
        open();
        Cursor cur = getAppCursor(packageName);
        if(cur != null) {
            if (cur.moveToFirst()) {
                String appName = cur.getString(cur.getColumnIndex(mHelper.KEY_NAME.name));
                String pkgName = cur.getString(cur.getColumnIndex(mHelper.KEY_PACKAGE_NAME.name));
                App a = new App(appName, pkgName, null);
                cur.close();
                close();
                // The App returned here carries no icon; it is reported to the handler before it
                // is returned.
                mOnAppLoadedHandler.onAppLoaded(a);
                return a;
            } else {
                cur.close();
                close();
                return null;
            }
        }
        return null;
    }
    @Override
    public List<App> getLoadedApps(){
        return this.mAllApps;
    }
    /**
     * Tries an update by package name first and inserts only when no row matched. The result is
     * the updated row count, or the insert's new row id, which SQLiteDatabase.insert gives as -1
     * on failure. Needs an open handle.
     */
    public float insertOrUpdateApp(App app){
        ContentValues map = new ContentValues();
        map.put(mHelper.KEY_NAME.name, app.getAppName());
        map.put(mHelper.KEY_PACKAGE_NAME.name, app.getPackageName());
        // The icon column is written only when there is a bitmap, so an update for an app without
        // one keeps the icon already stored.
        if(app.getIconBitmap() != null){
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            app.getIconBitmap().compress(Bitmap.CompressFormat.PNG, 100, byteOut);
            map.put(mHelper.KEY_ICON.name, byteOut.toByteArray());
        }
        int updated = mDb.update(mHelper.DATABASE_TABLE, map, mHelper.KEY_PACKAGE_NAME + "=?", new String[]{app.getPackageName()});
        if(updated == 0) {
            return mDb.insert(mHelper.DATABASE_TABLE, null, map);
        } else {
            return updated;
        }

    }

    @Override
    public void loadAllApps(List<App> mergeTarget) {
        if(mergeTarget != null){
            mAllApps = mergeTarget;
        } else {
            mAllApps = new ArrayList<App>();
        }
        open();
        Cursor appsCursor = getAllApps();

        if (appsCursor == null) {
            return;
        }
        App app;
        if (appsCursor.moveToFirst()) {
            do {
                String appName = appsCursor.getString(appsCursor.getColumnIndex(mHelper.KEY_NAME.name));
                String pkgName = appsCursor.getString(appsCursor.getColumnIndex(mHelper.KEY_PACKAGE_NAME.name));
                app = new App(appName, pkgName, null);
               // contains relies on App.equals, so a row already in the list is not added again.
               // The handler is still notified, though, and with the newly built App rather than
               // the one already listed.
               if(!this.mAllApps.contains(app)) {
                   this.mAllApps.add(app);
               }
                if(mOnAppLoadedHandler != null){
                    mOnAppLoadedHandler.onAppLoaded(app);
                }
            } while (appsCursor.moveToNext());
        }
        // Closing here means later calls must reopen, as postLoading does before it writes.
        appsCursor.close();
        close();
        if(mOnAppLoadedHandler != null){
            // Receives the whole merged list, including entries that came from the caller.
            mOnAppLoadedHandler.onListLoaded(this.mAllApps);
        }
    }
    @Override
    public void setOnAppLoadListener(OnAppLoadHandler onAppLoadHandler) {
        this.mOnAppLoadedHandler = onAppLoadHandler;
    }

    @Override
    public void loadAppIcon(App app) {
        // Remembered before open so that the handle is closed at the end only if this call opened
        // it. AppManager calls this after loadAllApps has closed the handle, so each app then
        // opens and closes the database once.
        boolean dbWasClosed = this.mDb == null;
        open();
        Cursor cur = getAppCursor(app.getPackageName());
        if(cur == null){
            return;
        }
        if (cur.moveToFirst()) {
            byte[] bytes = cur.getBlob(cur.getColumnIndex(OpenHelper.KEY_ICON.name));
            // An empty icon is skipped, and the cursor and database are closed below as on a hit.
            if(bytes != null && bytes.length > 0){
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                Drawable dbDrawable = new BitmapDrawable(mContext.getResources(), bitmap);
                app.setDrawable(dbDrawable);
                // The handler is notified only when the drawable set above gives a non-null icon.
                if(app.getIcon() != null){
                    mOnAppLoadedHandler.onAppLoaded(app);
                }
            }
        }
        cur.close();
        if(dbWasClosed) {
            close();
        }
    }

    /**
     * getWritableDatabase creates the database file on first use, which runs onCreate; each call
     * replaces mDb.
     */
    public DBAppCollection open() throws SQLException {
        mDb = mHelper.getWritableDatabase();
        return this;
    }
    private static class OpenHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "appsdb.db";
        private static final int DATABASE_VERSION = 1;
        private static final String DATABASE_TABLE = "apps";

        public static final Key KEY_ROWID = new Key("_id", "INTEGER", Key.flag_canBeNull | Key.flag_isPrimary | Key.flag_autoincrement);
        public static final Key KEY_NAME = new Key("name", "TEXT");
        public static final Key KEY_PACKAGE_NAME = new Key("package", "TEXT");
        public static final Key KEY_ICON = new Key("icon", "BLOB");
        public static final Key KEY_RATING = new Key("rating", "REAL", Key.flag_canBeNull);
        public static final Key KEY_VERSION = new Key("versionnum", "TEXT", Key.flag_canBeNull);
        public static final Key KEY_MARKET_CATEGORY = new Key("marketcategory", "TEXT", Key.flag_canBeNull);
        public static final Key KEY_TAGS = new Key("tags", "TEXT", Key.flag_canBeNull);
        public static final Key KEY_PRICE = new Key("price", "INTEGER", Key.flag_canBeNull);
        public static final Key KEY_SIMILAR_APPS = new Key("similarapps", "TEXT", Key.flag_canBeNull);
        public static final Key KEY_CURRENTLY_INSTALLED = new Key("currentlyinstalled", "INTEGER", Key.flag_canBeNull);

        private Key [] columnKeys;
        private String [] columnNames;
        public Key[] getKeys() {
            return getKeys(1);
        }
        /**
         * The array is built once and then returned as the same array every time, so callers must
         * not modify it.
         */
        public Key[] getKeys(int flags) {
            if(columnKeys == null) {
                columnKeys = new Key[]{
                        KEY_ROWID,
                        KEY_NAME,
                        KEY_PACKAGE_NAME,
                        KEY_ICON,
                        KEY_RATING,
                        KEY_VERSION,
                        KEY_MARKET_CATEGORY,
                        KEY_TAGS,
                        KEY_PRICE,
                        KEY_SIMILAR_APPS,
                        KEY_CURRENTLY_INSTALLED
                };
            }
            return columnKeys;
        }
        OpenHelper (Context context){
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        /**
         * Parallel to getKeys and in the same order, so index 1 is "name" and index 2 is
         * "package"; it is built once and cached.
         */
        public String[] getNames(){
            Key[] keys = getKeys();
            if(columnNames == null) {
                columnNames = new String[getKeys().length];
                for (int i = 0; i < keys.length; i++) {
                    columnNames[i] = keys[i].name;
                }
            }
            return columnNames;
        }
        @Override
        public void onCreate(SQLiteDatabase database) {
            // Joins each key's schema text with ", " and ends with ");". The 11 keys give 10
            // separators, and the table name matches DATABASE_TABLE.
            StringBuilder createQuery = new StringBuilder("create " + "table " + "apps (");
            for(int i = 0; i < getKeys().length; i++){
                createQuery.append(getKeys()[i].getSchema());
                // columnKeys is non-null here because the getKeys call in the loop condition has
                // already filled it.
                if(i < columnKeys.length-1){
                    createQuery.append(", ");
                } else {
                    createQuery.append(");");
                }
            }
            database.execSQL(createQuery.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            onCreate(database);
        }

    }

    @Override
    public void postLoading() {
        open();
        if(mAllApps != null) {
            for (App app : mAllApps) {
                insertOrUpdateApp(app);
            }
        }
        close();
    }
}
