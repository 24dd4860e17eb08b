/*
 * Key names read from the JSON of a store purchase record.
 */
package com.wellenor.shareapps.inapps;

public interface InAppFields {
	String PACKAGE_NAME = "packageName";
	String PRODUCT_ID = "productId";
	String PURCHASE_STATE = "purchaseState";
}
