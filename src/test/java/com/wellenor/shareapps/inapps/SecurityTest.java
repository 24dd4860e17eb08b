/*
 * Checks that Security.verifyPurchase returns false when the key or data is empty, the signature
 * is null, the key is not a usable key, or the key text is not base64.
 */
package com.wellenor.shareapps.inapps;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    private static final String DATA = "{\"productId\":\"no_ads_1\"}";

    @Test
    public void refusesAnEmptyKeyDataOrSignature() {
        assertFalse(Security.verifyPurchase("", DATA, "c2lnbmF0dXJl"));
        assertFalse(Security.verifyPurchase("a2V5", "", "c2lnbmF0dXJl"));
        assertFalse(Security.verifyPurchase("a2V5", DATA, null));
    }

    @Test
    public void refusesAKeyOrSignatureThatIsNotValid() {
        assertFalse(Security.verifyPurchase("placeholder/placeholder/redlohecalpplaceholder", DATA, "c2lnbmF0dXJl"));
        // Spaces and "!" lie outside the base64 alphabet.
        assertFalse(Security.verifyPurchase("not base64 !", DATA, "c2lnbmF0dXJl"));
    }
}
