package com.wellenor.shareapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.MenuItem;

import com.android.vending.billing.StandInBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RemoveAdsTest {

    private static final String NO_ADS_PURCHASE =
            "{\"productId\":\"no_ads_1\",\"packageName\":\"com.example.shareapps\",\"purchaseState\":0}";

    private StandInBillingService billing;
    private Main main;

    @Before
    public void launchOnTheStandInService() {
        billing = Device.billing();
        main = Device.launch().get();
    }

    @Test
    public void purchaseChecksOnConnectAndOnBroadcastFindNoVerifiedPurchase() {
        assertEquals(1, shadowOf(Device.app()).getBoundServiceConnections().size());
        assertTrue(removeAds().isVisible());

        main.onNoAdsPurchaseSuccess();
        assertFalse(removeAds().isVisible());
        shadowOf(Device.app()).getBoundServiceConnections().get(0)
                .onServiceConnected(new ComponentName("com.android.vending", "StandInBillingService"), billing);
        Device.settle(main);
        assertTrue("connecting with no purchase gives the failure callback", removeAds().isVisible());

        main.onNoAdsPurchaseSuccess();
        billing.addPurchase(NO_ADS_PURCHASE, "c2lnbmVkIGJ5IG5vYm9keQ==");
        main.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        Device.settle(main);
        assertTrue("the broadcast's check finds the purchase unverified", removeAds().isVisible());
    }

    @Test
    public void removeAdsRefusedOrWithABadResultShowsTheErrorAndCancelledResultsAreIgnored() {
        String error = main.getString(R.string.error_during_in_app_purchase_occurred);
        shadowOf(main).clickMenuItem(R.id.remove_ads);
        assertEquals(error, ShadowToast.getTextOfLatestToast());

        main.onActivityResult(7, Activity.RESULT_OK, null);
        main.onActivityResult(100, Activity.RESULT_CANCELED, null);
        assertEquals(1, ShadowToast.shownToastCount());
        main.onActivityResult(100, Activity.RESULT_OK, null);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(error, ShadowToast.getTextOfLatestToast());
    }

    private MenuItem removeAds() {
        main.onPrepareOptionsMenu(shadowOf(main).getOptionsMenu());
        return shadowOf(main).getOptionsMenu().findItem(R.id.remove_ads);
    }
}
