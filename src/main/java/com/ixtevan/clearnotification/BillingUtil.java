/*
 * Holds the in-app product's id, developer payload and request code, and queries the billing
 * service for ownership and price. Callers pass in a connected IInAppBillingService. Each query
 * uses billing API version 3 with the "inapp" type, and returns false or null when the service is
 * null, reports a non-zero response code, or throws a RemoteException.
 */
package com.ixtevan.clearnotification;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingUtil {
    private Context context;
    IInAppBillingService mService;
    private String devPayload = "bvFRgseer09/weWWeeredfsdfok";
    private String productId = "clearplus_pro_key";
    private int reqCode = 4563;
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    public BillingUtil(Context ctx) {
        context = ctx;
    }

    public int getReqCode() {
        return reqCode;
    }

    public void setReqCode(int reqCode) {
        this.reqCode = reqCode;
    }

    public String getDevPayload() {
        return devPayload;
    }

    public void setDevPayload(String devPayload) {
        this.devPayload = devPayload;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * Binding is asynchronous: this returns the field as it stands at call time, and
     * onServiceConnected fills it in later. Until the connection completes, the result is null.
     */
    public IInAppBillingService bindBillingService() {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        return mService;
    }

    public boolean isPurchased(IInAppBillingService mService) {
        boolean status = false;
        if (mService != null) {
            try {
                // A null continuation token asks for the first page of owned items only.
                Bundle ownedItems = mService.getPurchases(3, context.getPackageName(), "inapp", null);
                int response = ownedItems.getInt("RESPONSE_CODE");
                // Zero is the billing API's success code.
                if(response == 0) {
                    ArrayList<String> purchaseDataList =
                            ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    // Every entry is scanned, and a productId match sets the result. An entry that
                    // fails to parse is skipped.
                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                        try {
                            String purchaseData = purchaseDataList.get(i);
                            String sku = new JSONObject(purchaseData).getString("productId");
                            if (getProductId().equals(sku)) {
                                status = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return status;
    }

    /**
     * Queries the details of productId alone and returns the store's formatted price string.
     */
    public String getPrice(IInAppBillingService mService) {
        String price = null;
        if (mService != null) {
            try {
                ArrayList<String> skuList = new ArrayList<>();
                skuList.add(productId);
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                Bundle ownedItems = mService.getSkuDetails(3, context.getPackageName(), "inapp", querySkus);
                int response = ownedItems.getInt("RESPONSE_CODE");
                if(response == 0) {
                    ArrayList<String> purchaseDataList =
                            ownedItems.getStringArrayList("DETAILS_LIST");
                    if (!CommonUtil.isNullOrEmpty(purchaseDataList)) {
                        // Each parsed entry overwrites price, so with several entries the last one
                        // that parses wins.
                        for (int i = 0; i < purchaseDataList.size(); ++i) {
                            try {
                                String purchaseData = purchaseDataList.get(i);
                                price = new JSONObject(purchaseData).getString("price");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return price;
    }

    /**
     * Exposes the connection so a caller of bindBillingService can unbind it.
     */
    public ServiceConnection getServiceConnection() {
        return mServiceConn;
    }
}
