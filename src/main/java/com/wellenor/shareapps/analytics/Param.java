/*
 * Wraps a string so that analytics parameter keys can be typed constants; toString gives back the
 * wrapped key, which is how trackApps uses them.
 */
package com.wellenor.shareapps.analytics;

import android.support.annotation.NonNull;

import java.io.Serializable;

public class Param implements Serializable {
    private final String val;

    public static final Param TOTAL_APPS = new Param("total_installed_apps");
    public static final Param SQUID_TOOTH_APPS = new Param("squid_tooth_apps");

    public Param(@NonNull String val){
        this.val = val;
    }
    @Override
    public String toString() {
        return this.val;
    }
}
