/*
 * Runs the in-app purchase flow for the pro item. onCreate binds to the Play billing service. Once
 * it is connected, performBilling either records an existing purchase in settings or starts the
 * buy flow. onActivityResult checks the returned purchase against BillingUtil's product id and
 * payload before recording it, and each handled outcome shows a toast and finishes the activity.
 */
package com.ixtevan.clearnotification;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingActivity extends Activity {
    private SettingsManager settings;
    private BillingUtil billUtil;
    IInAppBillingService mService;
    /**
     * Billing calls need the connected binder, so the purchase starts from onServiceConnected
     * rather than from onCreate.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            performBilling();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new SettingsManager(this);
        billUtil = new BillingUtil(this);
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package limits the binding to the Play Store app's billing service.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        settings = new SettingsManager(this);
    }

    /**
     * Uses billing API version 3. The buy intent is requested before ownership is checked, so both
     * calls need the service to answer. Any exception, including a missing buy intent, ends in the
     * failure toast.
     */
    private void performBilling() {
        try {
            if (mService != null) {
                Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), billUtil.getProductId(), "inapp", billUtil.getDevPayload());
                if (!billUtil.isPurchased(mService)) {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    startIntentSenderForResult(pendingIntent.getIntentSender(), billUtil.getReqCode(), new Intent(), 0, 0, 0);
                } else {
                    settings.setPurchased(true);
                    Toast.makeText(this, "Hooray!! You have already purchased our app..", Toast.LENGTH_LONG).show();
                    finish();
                }
            } else {
                Toast.makeText(this, "Unable to connect with Google Play. Check your data connection and try again.", Toast.LENGTH_LONG).show();
                finish();
            }
        } catch (Exception e) {
            Toast.makeText(this, "Purchase Failed. There was some problem with Google Play.", Toast.LENGTH_LONG).show();
            finish();
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean status = false;
        // Results without data or with another request code are ignored and leave the activity
        // open.
        if (data != null && requestCode == billUtil.getReqCode()) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            if ((purchaseData != null) && (resultCode == Activity.RESULT_OK)){
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    String devPayload = jo.getString("developerPayload");
                    // The purchase counts only when both the product id and the developer payload
                    // match. A missing field throws JSONException and ends as a failure.
                    if (billUtil.getProductId().equals(sku) && billUtil.getDevPayload().equals(devPayload)) {
                        settings.setPurchased(true);
                        Toast.makeText(this, "Hooray!! You have successfully purchased our app :)", Toast.LENGTH_LONG).show();
                        status = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (!status) {
                Toast.makeText(this, "Purchase Failed. There was some problem with Google Play.", Toast.LENGTH_LONG).show();
            }
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only while a binder is held; onServiceDisconnected clears it.
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }
}
