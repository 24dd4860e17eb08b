/*
 * Key names for entries in shared preferences.
 */
package com.wellenor.shareapps.util;

public interface PreferencesLabels {
	String PREFERENCES_SHOW_INSTRUCTIONS = "show_instructions";
	String INTERSTITIAL_SHOW_TIME = "interstitial_show_time";
}
