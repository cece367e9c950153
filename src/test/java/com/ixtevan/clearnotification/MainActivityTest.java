/*
 * Launches MainActivity through Page and checks what the launch shows from stored settings: the
 * Action plugin reads values stored beforehand, the splash screen and ad layout are visible by
 * default, and a stored purchase hides the ads.
 */
package com.ixtevan.clearnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchHandsOutActionAndShowsSplashAndAd() throws Exception {
        // Stored before launch, so the plugin's answer shows it reads stored settings.
        new SettingsManager(RuntimeEnvironment.getApplication()).setMToggle(false);
        Page page = new Page();

        assertFalse(((JSONObject) page.call("getMasterSettings")).getBoolean("mToggle"));
        assertEquals(View.VISIBLE, page.activity.findViewById(R.id.splashScreen).getVisibility());
        assertEquals(View.VISIBLE, page.activity.findViewById(R.id.adLayout).getVisibility());
    }

    @Test
    public void storedPurchaseKeepsAdsHidden() throws Exception {
        // Set before launch, because onCreate decides whether ads load.
        new SettingsManager(RuntimeEnvironment.getApplication()).setPurchased(true);
        Page page = new Page();

        assertEquals(View.GONE, page.activity.findViewById(R.id.adLayout).getVisibility());
    }
}
