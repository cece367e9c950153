/*
 * Runs BillingActivity against the UnpaidBillingService that Page binds for Play's billing intent,
 * and plays Play's purchase screen by calling onActivityResult with a crafted result. Each test
 * checks the toast, that the activity finishes, and whether the purchase flag was stored. The last
 * test checks that the ad layout MainActivity adds stays hidden when ads are paused or there is no
 * network.
 */
package com.ixtevan.clearnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.UnpaidBillingService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {
    private static final String FAILED = "Purchase Failed. There was some problem with Google Play.";
    private Page page;

    /** BillingActivity as openBilling starts it. */
    private BillingActivity openBilling() throws Exception {
        // A fresh Page binds the unpaid account and launches MainActivity.
        page = new Page();
        page.call("openBilling");
        // The start made by the plugin is taken off the queue and used to build the activity, so
        // the activity sees the same intent.
        BillingActivity activity = Robolectric.buildActivity(BillingActivity.class,
                shadowOf(page.app).getNextStartedActivity()).setup().get();
        // Lets the service connection and the buy flow run; afterwards the buy intent is next in
        // the application's start queue.
        Page.idle();
        return activity;
    }

    /** What Play's purchase screen answers: the product and payload that the buy intent asked for. */
    private Intent purchase(String developerPayload) throws Exception {
        // The intent that the unpaid service wrapped in the buy PendingIntent, carrying the
        // requested product and payload.
        Intent buy = shadowOf(page.app).getNextStartedActivity();
        // A null payload echoes the one the app sent; any other string replaces it.
        return new Intent().putExtra("INAPP_PURCHASE_DATA", new JSONObject()
                .put("productId", buy.getStringExtra("productId"))
                .put("developerPayload", developerPayload == null ? buy.getStringExtra("developerPayload") : developerPayload)
                .toString());
    }

    private boolean purchased() {
        // Read straight from settings, apart from the activity.
        return new SettingsManager(RuntimeEnvironment.getApplication()).isPurchased();
    }

    @Test
    public void unpaidAccountBuysAndThePurchaseIsStored() throws Exception {
        BillingActivity activity = openBilling();
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // The sender request carries BillingUtil's request code, and onActivityResult is later
        // called with the same code.
        assertEquals(new BillingUtil(activity).getReqCode(), request.requestCode);
        assertFalse(purchased());

        // Matching product and echoed payload take the success path.
        activity.onActivityResult(request.requestCode, Activity.RESULT_OK, purchase(null));
        assertEquals("Hooray!! You have successfully purchased our app :)", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // The plugin reports the stored purchase as well.
        assertTrue(((JSONObject) page.call("getMasterSettings")).getBoolean("isPurchased"));
    }

    @Test
    public void cancelledOrWronglySignedPurchaseFails() throws Exception {
        BillingActivity activity = openBilling();
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        // A payload that differs from the one sent is refused.
        activity.onActivityResult(requestCode, Activity.RESULT_OK, purchase("forged"));
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // A second, fresh launch for the cancelled case.
        activity = openBilling();
        requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        // RESULT_CANCELED with a nonzero response code.
        activity.onActivityResult(requestCode, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // Neither failure stored a purchase.
        assertFalse(purchased());
    }

    @Test
    public void heldPurchaseIsStoredWithoutBuying() throws Exception {
        page = new Page();
        // A purchase row holding only the product id, with no payload.
        final String held = new JSONObject().put("productId", new BillingUtil(page.app).getProductId()).toString();
        // An account that holds the Pro product, made here alone, served in place of the unpaid one.
        Page.serveBilling(new UnpaidBillingService(page.app) {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                // Starts from the unpaid answer, code 0 and an empty list, and appends the held
                // product.
                Bundle answer = super.getPurchases(apiVersion, packageName, type, continuationToken);
                answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(held);
                return answer;
            }
        });
        // Built with no plugin intent, because an already held product needs no buy flow.
        BillingActivity activity = Robolectric.buildActivity(BillingActivity.class).setup().get();
        Page.idle();

        assertEquals("Hooray!! You have already purchased our app..", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // The held purchase is stored without any onActivityResult call.
        assertTrue(purchased());
    }

    @Test
    public void noBillingServiceCannotConnect() {
        // No Page is built here, so serveBilling never registers a service for the bind intent.
        BillingActivity activity = Robolectric.buildActivity(BillingActivity.class).setup().get();
        Page.idle();

        assertEquals("Unable to connect with Google Play. Check your data connection and try again.",
                ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adsStayHiddenWhenPausedOrOffline() {
        Page page = new Page();
        ViewGroup adLayout = page.activity.findViewById(R.id.adLayout);
        // The second child of the ad layout is the close view.
        View adCloseView = adLayout.getChildAt(1);
        long now = SystemClock.uptimeMillis();
        // The touch is not consumed, yet the next launch hides the ads, so the touch stores the
        // pause.
        assertFalse(adCloseView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        assertEquals(View.GONE, new Page().activity.findViewById(R.id.adLayout).getVisibility());

        // Unpausing alone does not bring the ads back when there is no network.
        new SettingsManager(page.app).setAdPaused(false);
        ConnectivityManager network = (ConnectivityManager) page.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With both mobile and Wi-Fi network info cleared, the layout stays hidden.
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        assertEquals(View.GONE, new Page().activity.findViewById(R.id.adLayout).getVisibility());
    }
}
