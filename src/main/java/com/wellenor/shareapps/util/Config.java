/*
 * App-wide constants: the product id and purchase type used for in-app billing, plus analytics
 * account and switches.
 */
package com.wellenor.shareapps.util;

public class Config {

	public static final String SKY_ID = "no_ads_1";
	public static final String PURCHASE_TYPE = "inapp";
	public static final String GOOGLE_ANALYTICS_ACCOUNT = "UA-00000000-0";
	public static final boolean GOOGLE_ANALYTICS_DRY_RUN = true;
	public static final int GOOGLE_ANALYTICS_DISPATCH_TIME = 600;
	public static final boolean GOOGLE_ANALYTICS_LOGGING = true;
}
