/*
 * Checks for and buys the no-ads in-app product through the store's bound billing service, and
 * reports each verdict to NoAdsPurchaseCallbacks through a handler created in start. start binds
 * the service and registers a broadcast receiver. A new connection or a purchases-updated
 * broadcast posts a getPurchases query to a private background HandlerThread. The owned-items
 * query and the buy flow's result, which the activity must forward to handleNoAdsPurchase, both
 * end in checkPurchases, which checks product id, state, package and signature. start must run
 * before every other method because it creates the handlers and the activity reference, and stop
 * clears the callbacks so queued verdicts do nothing.
 */
package com.wellenor.shareapps.inapps;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.wellenor.shareapps.R;
import com.wellenor.shareapps.util.Config;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class InAppsHandler {

	private static final String BUY_INTENT_KEY = "BUY_INTENT";
	private static final String IN_APP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String IN_APP_DATA_SIGNATURE_LIST = IN_APP_DATA_SIGNATURE + "_LIST";
	private static final String IN_APP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String IN_APP_PURCHASE_DATA_LIST = IN_APP_PURCHASE_DATA + "_LIST";
	private static final int IN_APP_PURCHASE_REQUEST_CODE = 100;
	private static final String IN_APP_PURCHASE_RESPONSE_CODE = "RESPONSE_CODE";
	/**
	 * Each purchases-updated broadcast from the store starts a fresh check of owned items.
	 */
	private static final IntentFilter PROMO_FILTER =
		new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
	/**
	 * The package is set because bindService needs an explicit intent since Android 5.0, and it
	 * limits the bind to the store's billing service.
	 */
	private static final Intent BILLING_INTENT =
		new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
	/**
	 * Owning any one of these product ids counts as no ads; Config.SKY_ID is the one
	 * initiateNoAdsPurchase buys.
	 */
	private static final List<String> NO_ADS_ITEMS =
		Arrays.asList(Config.SKY_ID, "no_ads_2", "no_ads_3", "no_ads_4", "no_ads_5");
	/**
	 * Weak so this handler does not keep a finished activity alive; each use checks for null and
	 * skips its work.
	 */
	private WeakReference<Activity> mActivity;
	private NoAdsPurchaseCallbacks mCallbacks;
	/**
	 * Non-null only while connected; the connection callbacks write it and the background thread
	 * reads it.
	 */
	@Nullable
	private IInAppBillingService mBillingService;

	private Handler mMainThreadHandler;
	private Handler mHandler;
	private HandlerThread mThread;

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBillingService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBillingService = IInAppBillingService.Stub.asInterface(service);
			// Checking right after the connection lets ownership be reported as soon as the
			// service can answer.
			checkNoAdsPurchase();
		}
	};

	private final BroadcastReceiver mPurchaseUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			checkNoAdsPurchase();
		}
	};

	private final Runnable mGetPurchasesRunnable = new Runnable() {
		@Override
		public void run() {
			if (mBillingService != null) {
				try {
					// API version 3, "inapp" items only, with a null continuation token.
					Bundle inAppPurchases = mBillingService.getPurchases(3, "com.example.shareapps", "inapp", null);
					int responseCode = inAppPurchases.getInt(IN_APP_PURCHASE_RESPONSE_CODE);
					ArrayList<String> purchaseData = inAppPurchases.getStringArrayList(IN_APP_PURCHASE_DATA_LIST);
					ArrayList<String> signatures = inAppPurchases.getStringArrayList(IN_APP_DATA_SIGNATURE_LIST);

					// Runs on the background thread; checkPurchases posts its verdicts to
					// mMainThreadHandler.
					checkPurchases(responseCode, purchaseData, signatures);
				} catch (RemoteException e) {
					Log.e(getClass().getName(), e.toString());
				}
			}
		}
	};

	/**
	 * mMainThreadHandler takes the Looper of the calling thread, so callbacks reach the main
	 * thread only when start is called there.
	 */
	public void start(@NonNull Activity activity, @NonNull NoAdsPurchaseCallbacks callbacks) {
		mActivity = new WeakReference<>(activity);
		activity.bindService(BILLING_INTENT, mServiceConnection, Context.BIND_AUTO_CREATE);
		activity.registerReceiver(mPurchaseUpdateReceiver, PROMO_FILTER);
		mCallbacks = callbacks;
		mThread = new HandlerThread("Background Thread");
		mThread.start();
		mHandler = new Handler(mThread.getLooper());
		mMainThreadHandler = new Handler();
	}

	public void stop() {
		// If the activity was already collected, stop returns without unbinding or unregistering.
		Activity activity = mActivity.get();
		if (activity == null) {
			return;
		}

		// Cleared first, so verdict runnables already posted find null and report nothing.
		mCallbacks = null;

		// Unbinds only while a connection is live.
		if (mBillingService != null) {
			activity.unbindService(mServiceConnection);
		}

		activity.unregisterReceiver(mPurchaseUpdateReceiver);
		mThread.quit();
		// Drops any queued purchase queries on the background thread.
		mHandler.removeCallbacksAndMessages(null);
	}

	public void checkNoAdsPurchase() {
		// Each call queues one full getPurchases query; the call needs start to have created
		// mHandler.
		mHandler.post(mGetPurchasesRunnable);
	}

	public void initiateNoAdsPurchase() {
		Activity activity = mActivity.get();
		// Returns silently before the service has connected.
		if (activity == null || mBillingService == null) {
			return;
		}

		try {
			// A fresh random UUID string is passed as the developer payload.
			Bundle bundle = mBillingService.getBuyIntent(3, "com.example.shareapps", Config.SKY_ID, Config.PURCHASE_TYPE, UUID.randomUUID().toString());
			PendingIntent pendingIntent = bundle.getParcelable(BUY_INTENT_KEY);
			if (pendingIntent == null) {
				// A missing buy intent is thrown so it shares the catch below: log, then an error
				// toast.
				throw new NullPointerException();
			}

			// The result arrives in the activity's onActivityResult with request code 100, and the
			// activity must pass it on to handleNoAdsPurchase.
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
			                                    IN_APP_PURCHASE_REQUEST_CODE,
			                                    new Intent(),
			                                    0,
			                                    0,
			                                    0);
		} catch (RemoteException | NullPointerException | IntentSender.SendIntentException e) {
			Log.e(getClass().getName(), e.toString());
			handlePurchaseError();
		}
	}

	public void handleNoAdsPurchase(int requestCode, int resultCode, Intent data) {
		// Other request codes and cancelled or non-OK results are ignored without any callback or
		// toast.
		if (requestCode != IN_APP_PURCHASE_REQUEST_CODE || resultCode != Activity.RESULT_OK) {
			return;
		}

		if (data == null) {
			handlePurchaseError();
			return;
		}

		// A missing response code reads as 0, which checkPurchases treats as success.
		int responseCode = data.getIntExtra(IN_APP_PURCHASE_RESPONSE_CODE, 0);
		String purchaseData = data.getStringExtra(IN_APP_PURCHASE_DATA);
		String signature = data.getStringExtra(IN_APP_DATA_SIGNATURE);

		// One result is wrapped as one-element lists so the owned-items check can be reused; here
		// it runs on the calling thread.
		checkPurchases(responseCode,
		               Collections.singletonList(purchaseData),
		               Collections.singletonList(signature));
	}

	/**
	 * A non-zero code, or null or empty lists, gives one failure verdict. Otherwise each entry at
	 * index i pairs with signature i.
	 */
	private void checkPurchases(int responseCode, @Nullable List<String> purchaseData, @Nullable List<String> signatures) {
		if (responseCode != 0 || purchaseData == null || signatures == null
		    || purchaseData.isEmpty() || signatures.isEmpty()) {
			mMainThreadHandler.post(mPurchaseInvalidRunnable);
			return;
		}

		for (int i = 0; i < purchaseData.size(); i++) {
			try {
				String purchaseJson = purchaseData.get(i);
				String signature = signatures.get(i);
				JSONObject jsonObject = new JSONObject(purchaseJson);

				// Entries with other product ids are skipped. Each matching entry posts its own
				// verdict, so one valid "no_ads_1" plus one unrelated item gives one success
				// callback.
				if (NO_ADS_ITEMS.contains(jsonObject.getString(InAppFields.PRODUCT_ID))) {
					if (noAdsPurchaseValid(purchaseJson, signature)) {
						mMainThreadHandler.post(mPurchaseValidRunnable);
					} else {
						mMainThreadHandler.post(mPurchaseInvalidRunnable);
					}
				}
			} catch (JSONException e) {
				// A malformed entry or a missing field posts a failure, and the loop moves on to
				// the next entry.
				mMainThreadHandler.post(mPurchaseInvalidRunnable);
			}
		}
	}

	/**
	 * All three must hold: purchase state 0, the package name matches ignoring case, and the
	 * signature verifies. The signature is checked only when the first two pass, and a missing
	 * field throws to the caller's catch.
	 */
	private boolean noAdsPurchaseValid(String purchaseData, String signature) throws JSONException {
		JSONObject jsonObject = new JSONObject(purchaseData);
		return jsonObject.getInt(InAppFields.PURCHASE_STATE) == 0
		       && "com.example.shareapps".equalsIgnoreCase(jsonObject.getString(InAppFields.PACKAGE_NAME))
		       && Security.verifyPurchase(getBase64PublicKey(), purchaseData, signature);
	}

	private String getBase64PublicKey() {
		Activity activity = mActivity.get();
		if (activity == null) {
			// With the activity gone there are no resources to read the key parts from.
			return "";
		}

		//The key is stored in four parts, the third one reversed
		return activity.getString(R.string.key_part_1) + "/"
		       + activity.getString(R.string.key_part_2) + "/"
		       + new StringBuilder(activity.getString(R.string.key_part_3)).reverse().toString()
		       + activity.getString(R.string.key_part_4);
	}

	/**
	 * Shows a toast only; no callback runs.
	 */
	private void handlePurchaseError() {
		Activity activity = mActivity.get();
		if (activity == null) {
			return;
		}

		Toast.makeText(activity, R.string.error_during_in_app_purchase_occurred, Toast.LENGTH_SHORT).show();
	}

	private final Runnable mPurchaseValidRunnable = new Runnable() {
		@Override
		public void run() {
			// The null check lets stop cancel reports that are already posted.
			if (mCallbacks != null) {
				mCallbacks.onNoAdsPurchaseSuccess();
			}
		}
	};

	private final Runnable mPurchaseInvalidRunnable = new Runnable() {
		@Override
		public void run() {
			if (mCallbacks != null) {
				mCallbacks.onNoAdsPurchaseFailure();
			}
		}
	};

	public interface NoAdsPurchaseCallbacks {
		void onNoAdsPurchaseSuccess();

		void onNoAdsPurchaseFailure();
	}
}
