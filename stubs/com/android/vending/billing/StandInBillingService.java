/*
 * Stand-in for Google Play's billing service, which does not exist here. It answers unpaid: it owns
 * no purchase unless a test's own call adds one, and it refuses every buy request.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class StandInBillingService extends IInAppBillingService.Stub {

	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;

	private final ArrayList<String> mPurchaseData = new ArrayList<>();
	private final ArrayList<String> mSignatures = new ArrayList<>();

	/**
	 * For tests only: from then on the purchase is listed as owned.
	 */
	public synchronized void addPurchase(String purchaseData, String signature) {
		mPurchaseData.add(purchaseData);
		mSignatures.add(signature);
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle purchases = new Bundle();
		purchases.putInt("RESPONSE_CODE", RESULT_OK);
		purchases.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(mPurchaseData));
		purchases.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(mSignatures));
		return purchases;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle refusal = new Bundle();
		refusal.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
		return refusal;
	}
}
