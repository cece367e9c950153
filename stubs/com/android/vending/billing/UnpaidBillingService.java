/*
 * Stand-in for Google Play's billing service, which can't be had here: the binder of an account that has
 * paid nothing. It offers a buy intent for any product and holds no purchase until a test's own call to
 * addPurchase gives it one; it gives the details of the products that addProduct gave it.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UnpaidBillingService extends IInAppBillingService.Stub {
    private final Context context;
    private final ArrayList<String> purchases = new ArrayList<>();
    private final Map<String, String> products = new HashMap<>();

    public UnpaidBillingService(Context context) {
        this.context = context;
    }

    public void addPurchase(String purchaseData) {
        purchases.add(purchaseData);
    }

    public void addProduct(String skuDetails) throws JSONException {
        products.put(new JSONObject(skuDetails).getString("productId"), skuDetails);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (products.containsKey(sku)) {
                details.add(products.get(sku));
            }
        }
        Bundle answer = answer();
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent purchase = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("productId", sku).putExtra("developerPayload", developerPayload);
        Bundle answer = answer();
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = answer();
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchases));
        return answer;
    }

    private static Bundle answer() {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        return answer;
    }
}
