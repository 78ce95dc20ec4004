/*
 * Binds to the Google Play in-app billing service (API version 3), loads localized prices for the
 * configured product IDs, launches the purchase flow and stores a premium flag in shared
 * preferences once a purchase is accepted. The constructor posts the bind to a Handler. When the
 * service connects, mService is set, then either the pending connection listener runs or prices
 * load with no listener, and owned purchases are checked. launchInapp keeps a random seed and
 * sends its hash as developer payload; onActivityResult must then reach this same instance so
 * checkPayload can recompute that hash. Accepted SKUs go to unlockPremium and are posted to a
 * server.
 */
package com.tallelia.tele7solitaire.inapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.tallelia.tele7solitaire.R;
import com.tallelia.tele7solitaire.SolitaireApplication;
import com.tallelia.tele7solitaire.analytics.MyAnalytics;
import com.tallelia.tele7solitaire.utils.CustomRequest;
import com.tallelia.tele7solitaire.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InappManager {

    private Context ctx;
    /**
     * Null until onServiceConnected and again after a disconnect; loadPrices relies on its catch
     * block when it is still null.
     */
    private IInAppBillingService mService;
    private ServiceConnection mConnection;
    /**
     * An index into this list is the ID taken by launchInapp and the slot used in the three price
     * arrays.
     */
    private List<String> inappIDs;
    /**
     * Replaced on every launch, so only the payload of the latest purchase flow on this instance
     * can pass checkPayload.
     */
    private String payloadSeed;
    private String signingKey;
    /**
     * prices, currencyPrices and rawPrices are parallel arrays holding the formatted price, the
     * amount in currency units and the amount in micros.
     */
    private String[] prices;
    private double[] currencyPrices;
    private long[] rawPrices;
    private String currency;
    /**
     * Return value of bindService; false when the bind could not be started.
     */
    private boolean isBound;
    /**
     * Run once the service connects; while null, the connection instead triggers loadPrices(null).
     */
    private Runnable connectionListener;
    private Runnable pricesListener;

    // Request code of the purchase flow
    private final int iap = 9331;

    // Name of file and key where premium access is stored
    private static final String premiumFileName = "APP_PREFERENCES";
    private static final String premiumKey = "PREMIUM_KEY";

    /**
     * new Handler() uses the calling thread's Looper, so this constructor must run on a thread
     * that has one, such as the main thread.
     */
    public InappManager(Context context, Runnable connectionCallback) {
        ctx = context;

        inappIDs = new ArrayList<>();
        inappIDs.add("com.tallelia.tele7solitaire.adfree");

        // Key mixed into the developer payload hash
        signingKey = Tools.Reverse("5dygIdp0") + Tools.GetMiddle() + Tools.Decrement("xUB38aM");

        connectionListener = connectionCallback;
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Mark service as disconnected
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder service) {

                // Mark service as connected
                mService = IInAppBillingService.Stub.asInterface(service);

                // Runs a callback to indicate loading is complete - immediate or at end of prices' load
                if (connectionListener != null) {
                    connectionListener.run();
                } else {
                    loadPrices(null);
                }

                // Unlock premium if necessary
                checkOldPurchases();
            }
        };

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // The action together with setPackage makes the service intent explicit for the
                // Play Store package, which Android 5.0 and later require when binding to a
                // service.
                Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                serviceIntent.setPackage("com.android.vending");
                isBound = ctx.bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
            }
        });
    }

    /**
     * Acts as a cache: once the arrays match the ID count, later calls only run the listener. The
     * arrays are sized from the returned details, so if Play returns fewer entries than there are
     * IDs, every call queries again.
     */
    public void loadPrices(Runnable listener) {
        // Prices already loaded, just re-fire listener and return
        if (prices != null && prices.length == inappIDs.size()) {
            if (listener != null) {
                listener.run();
            }
            return;
        }

        try {
            ArrayList<String> skuList = new ArrayList<>(inappIDs);

            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

            // Synchronous binder call; a null mService throws here and is logged by the catch
            // below.
            Bundle skuDetails = mService.getSkuDetails(3, ctx.getPackageName(), "inapp", querySkus);
            int response = skuDetails.getInt("RESPONSE_CODE");

            if (response == 0) {
                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                prices = new String[responseList.size()];
                currencyPrices = new double[responseList.size()];
                rawPrices = new long[responseList.size()];

                for (String thisResponse : responseList) {
                    JSONObject object = new JSONObject(thisResponse);
                    // Overwritten for each entry, so the currency of the last entry is kept.
                    currency = object.getString("price_currency_code");
                    String sku = object.getString("productId");
                    String price = object.getString("price");
                    long price_amount_micros = object.getLong("price_amount_micros");

                    // Entries are placed by matching productId to the slot of the ID; an unmatched
                    // entry is dropped and its slot stays null or zero.
                    for (int i = 0; i < inappIDs.size(); i++) {
                        if (sku.equals(inappIDs.get(i))) {
                            prices[i] = price;
                            // Micros are divided as a float, so 1990000 micros becomes about 1.99
                            // and is then widened to double.
                            currencyPrices[i] = price_amount_micros / 1000000f;
                            rawPrices[i] = price_amount_micros;
                            break;
                        }
                    }
                }

                // The listener runs only on success; after a failure code or an exception it is
                // never called.
                if (listener != null) {
                    listener.run();
                }
            } else {
                Log.d("important","Prices' loading failed...");
            }
        } catch (Exception e) {
            Log.e("important", "Could not get inapp prices", e);
        }
    }

    public void launchInapp(Activity currentActivity, int ID) {
        // Returns without logging. With the single configured ID, only ID 0 passes this check.
        if (mService == null || inappIDs == null || !isBound || ID < 0 || ID >= inappIDs.size()) {
            return;
        }

        String sku = inappIDs.get(ID);
        // A new 26-character seed per launch means a flow started earlier on this instance can no
        // longer verify.
        payloadSeed = Tools.getRandString(26);
        String developerPayload = generatePayload();

        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, ctx.getPackageName(),
                    sku, "inapp", developerPayload);
            buyIntentBundle.getInt("RESPONSE_CODE", 0);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent != null) {
                // Started with request code iap, so the hosting activity must forward its
                // onActivityResult to this class.
                currentActivity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                        iap, new Intent(), 0, 0, 0);
            } else {
                Log.e("important","Could not find inapp intent");
            }
        } catch (Exception e) {
            Log.e("important","Could not launch inapp " + sku,e);
        }
    }

    /**
     * Returns true only for the iap request code, a zero response, present purchase data and a
     * matching payload. A missing RESPONSE_CODE extra reads as 0, the success code.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean purchased = false;
        if (requestCode == iap && data != null) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (responseCode == 0 && purchaseData != null) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    // Must also check that order number is unused if permitting multiple items purchase
                    if (checkPayload(jo.getString("developerPayload"))) {
                        unlockPremium(sku);
                        MyAnalytics.trackDetailedEvent("premium","purchased", null);
                        // The premium flag is already stored at this point; the server reply does
                        // not change it.
                        onlineCheck(purchaseData, dataSignature);
                        purchased = true;
                    }
                } catch (JSONException e) {
                    Log.e("important","Failed to parse purchase data",e);
                }
            } else {
                Log.e("important","Purchase failed : " + responseCode);
            }
        }

        return purchased;
    }

    private String generatePayload() {
        return hash(payloadSeed, signingKey);
    }

    /**
     * Reads only the first page of owned items (null continuation token). It unlocks on the first
     * purchase that has an SKU list and stops. Malformed purchase JSON throws, and the outer catch
     * ends the scan.
     */
    private void checkOldPurchases() {
        if (mService == null || inappIDs == null || !isBound) {
            return;
        }

        try {
            Bundle ownedItems = mService.getPurchases(3, ctx.getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> ownedSkus =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    // Throws if the purchase data is malformed
                    new JSONObject(purchaseData);
                    if (ownedSkus != null) {
                        // Must also check that order number is unused if permitting multiple items purchase
                        String sku = ownedSkus.get(i);
                        unlockPremium(sku);
                        return;
                    }
                    Log.e("important","No sku for purchase " + purchaseData);
                }
            }
        } catch (Exception e) {
            Log.e("important", "Could not consume old purchases", e);
        }
    }

    // Unlock premium if at least a premium related inapp was purchased
    private void unlockPremium(String sku) {
        for (int i=0;i<inappIDs.size();i++) {
            if (sku.equals(inappIDs.get(i))) {
                SharedPreferences saveFile = ctx.getSharedPreferences(premiumFileName, Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = saveFile.edit();
                ed.putBoolean(premiumKey,true);
                ed.commit();
                ((SolitaireApplication)ctx.getApplicationContext()).refreshFlags();
                break;
            }
        }
    }

    /**
     * Posts the receipt and signature to the URL in R.string.coins_url through a new Volley queue
     * per call. The reply is only used to log SKUs that are not in inappIDs.
     */
    public void onlineCheck(String receipt, String signature) {
        HashMap<String, String> postParams = new HashMap<>();
        try {
            postParams.put("receipt", receipt);
            postParams.put("signature", signature);

            CustomRequest request1 = new CustomRequest(Request.Method.POST,
                    ctx.getResources().getString(R.string.coins_url),postParams, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    // Matches the text anywhere in the serialized reply, not a specific field.
                    if (response.toString().contains("valid_receipt")) {
                        try {
                            String sku = response.getString("product_id");
                            if (inappIDs.contains(sku)) {
                                inappIDs.indexOf(sku);
                            } else {
                                Log.e("inappTrack", "Unknown inapp returned from server");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
                    ,
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("inappTrack", "Error : " + error.toString());
                        }
                    }
            );

            RequestQueue queue = Volley.newRequestQueue(ctx);
            queue.add(request1);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds the expected value from the stored seed and key, so it succeeds only for a payload
     * produced by this instance's latest launchInapp.
     */
    private boolean checkPayload(String payload) {
        if (payload == null) {
            Log.e("important","No payload to be checked");
            return false;
        } else {
            String expected = hash(payloadSeed, signingKey);
            if (!payload.equals(expected)) {
                Log.e("important","Fake inapp detected " + payload);
                return false;
            }
        }

        return true;
    }

    // Not used yet
    private int consumeItem(String tk) {
        int consumed;
        try {
            consumed = mService.consumePurchase(3, ctx.getPackageName(), tk);
        } catch (Exception e) {
            Log.e("important","Failed to consume purchased item", e);
            consumed = -1;
        }

        return consumed;
    }

    public String[] getPrices() {
        return prices;
    }

    public int getRcode() {
        return iap;
    }

    /**
     * Uses int arithmetic that wraps on overflow and gives the same result for the same strings.
     * For "a" (97) and "b" (98): 97*29 + 98*41 = 2813 + 4018 = 6831.
     */
    private String hash(String left, String right) {
        String hashCombi = "";
        if (left != null && right != null) {
            hashCombi = String.valueOf(left.hashCode() * 29 + right.hashCode() * 41);
        } else {
            Log.e("important", "Can't hash " + left + " and " + right);
        }
        return hashCombi;
    }

    /**
     * Unbinds only while connected; mService is left set afterwards.
     */
    public void destroy() {
        if (mService != null && ctx != null && mConnection != null && isBound) {
            ctx.unbindService(mConnection);
        }
    }

    /**
     * Runs the listener at once if already connected, otherwise stores it for onServiceConnected.
     * Storing null restores the automatic loadPrices(null) on connection.
     */
    public void setConnectionListener(Runnable newListener) {
        if (mService != null) {
            if (newListener != null) {
                newListener.run();
            }
        } else {
            connectionListener = newListener;
        }
    }
}
