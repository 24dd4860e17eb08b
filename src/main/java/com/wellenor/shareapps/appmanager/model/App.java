/*
 * Holds one installed app's display name, package name, icon, install flag and source directory.
 * Identity is the package name compared without regard to case, so two App objects for the same
 * package are equal whatever their names or icons.
 */
package com.wellenor.shareapps.appmanager.model;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.Locale;

public class App {

    private final String mPackageName;
    private Drawable mAppIcon;
    private final String mAppName;
    private float mInstalledOn;
    private boolean mCurrentlyInstalled;
    private String mSourceDir;

    public App(String appName,String packageName,Drawable appIcon){
        this.mAppIcon = appIcon;
        this.mAppName = appName;
        this.mPackageName = packageName;
    }

    /**
     * Only the package name counts, ignoring case: "com.Example" equals "com.example", even when
     * names, icons or flags differ.
     */
    @Override
    public boolean equals(Object o){
        return o instanceof App &&
                ((App) o).getPackageName().equalsIgnoreCase(getPackageName());
    }

    /**
     * Lowercases with Locale.ROOT so the hash does not depend on the device locale and agrees with
     * the case-insensitive equals for ordinary package names.
     */
    @Override
    public int hashCode(){
        return getPackageName().toLowerCase(Locale.ROOT).hashCode();
    }

    public String getAppName() {
        return mAppName;
    }

    public Drawable getIcon() {
        return mAppIcon;
    }

    /**
     * Gives a bitmap only when the icon is a BitmapDrawable; any other drawable type, or no icon,
     * returns null.
     */
    public Bitmap getIconBitmap() {
        if (mAppIcon != null && mAppIcon instanceof BitmapDrawable) {
            return ((BitmapDrawable) mAppIcon).getBitmap();
        }
        return null;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public boolean isCurrentlyInstalled() {
        return mCurrentlyInstalled;
    }

    public void setCurrentlyInstalled(boolean b) {
        mCurrentlyInstalled = b;
    }

    public void setDrawable(Drawable d) {
        mAppIcon = d;
    }

    public String getSourceDir(){
        return mSourceDir;
    }

    public void setSourceDir(String s){
        this.mSourceDir = s;
    }


    /**
     * The app name is the text an ArrayAdapter puts in a row when it renders this object.
     */
    @Override
    public String toString(){
        return mAppName;
    }
}
