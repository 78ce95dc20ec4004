/*
 * Collects the product IDs of all owned in-app purchases on a background thread, following
 * continuation tokens page by page. Callers poll isOver() and then read getResult() and
 * getPurchases(); both fields are set in onPostExecute on the main thread.
 */
package com.tallelia.tele7solitaire.inapp;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// Async request check for purchases
public class RetrievePurchases extends AsyncTask<Void, Void, Boolean> {
    private final Context context;
    private final IInAppBillingService service;
    /**
     * Never cleared, so after a failure it can still hold IDs from pages read before the error.
     */
    private List<String> purchases = new ArrayList<>();

    private boolean over;
    private boolean result;

    public RetrievePurchases(Context context, IInAppBillingService service) {
        this.context = context;
        this.service = service;
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {
        if (service == null || context == null) {
            return false;
        }
        String continuationToken = null;
        String packageName = context.getPackageName();
        try {
            do {
                // A null token requests the first page; later pages pass the token returned by the
                // previous one.
                Bundle ownedItems = service.getPurchases(3, packageName, "inapp", continuationToken);

                int response = ownedItems.getInt("RESPONSE_CODE");
                if (response != 0) {
                    return false;
                }
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                // The loop ends when a page carries no continuation token.
                continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    try {
                        JSONObject jo = new JSONObject(purchaseData);
                        String id = jo.getString("productId");
                        purchases.add(id);
                    } catch (JSONException e) {
                        // Malformed purchase data is skipped
                    }
                }
            }
            while (continuationToken != null);
        } catch (RemoteException | NullPointerException e) {
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Set only after doInBackground returns, so getResult means nothing until isOver is true.
        over = true;
        this.result = result;
    }

    public List<String> getPurchases() {
        return purchases;
    }

    public boolean isOver() {
        return over;
    }

    public boolean getResult() {
        return result;
    }
}
