/*
 * Answers the billing library's binder calls from an in-memory list of recorded purchases, and
 * answers every sku query with fixed details.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.internal.play_billing.zzd;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the store's in-app billing service, which isn't on this machine. The billing
 * library (4.0.0) binds to it and calls it through the library's service interface (zzd, the
 * library's own obfuscated name). It connects, gives details for the skus asked, holds no
 * purchase and ends every billing flow as cancelled by the user. Only recordPurchase, which only
 * tests call, adds a purchase.
 */
public class InAppBillingService extends Binder implements zzd {
    public static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final int OK = 0, USER_CANCELED = 1, ITEM_NOT_OWNED = 8;

    /** Purchases as the store writes them (JSON), with their sku type. */
    private final List<String[]> purchases = new ArrayList<>();

    public InAppBillingService() {
        attachInterface(this, "com.android.vending.billing.IInAppBillingService");
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /** Records a purchase of [sku]; returns its token. For tests only. */
    public synchronized String recordPurchase(String packageName, String sku, String type) throws JSONException {
        String token = "token-" + sku + "-" + purchases.size();
        JSONObject json = new JSONObject().put("orderId", "GPA.0000-" + purchases.size())
                .put("packageName", packageName).put("productId", sku).put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0).put("purchaseToken", token).put("acknowledged", true)
                .put("autoRenewing", type.equals("subs"));
        purchases.add(new String[] {type, json.toString()});
        return token;
    }

    /** Whether a purchase held has exactly [token] as its purchaseToken. */
    public synchronized boolean holds(String token) {
        try {
            for (String[] purchase : purchases) if (new JSONObject(purchase[1]).getString("purchaseToken").equals(token)) return true;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return false;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private synchronized Bundle purchases(String type) {
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (String[] purchase : purchases) {
            if (!purchase[0].equals(type)) continue;
            data.add(purchase[1]);
            skus.add(purchase[1].replaceAll(".*\"productId\":\"([^\"]*)\".*", "$1"));
            // Each signature is empty, whereas the store signs each purchase's data.
            signatures.add("");
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    private static Bundle skuDetails(String type, Bundle skus) {
        ArrayList<String> details = new ArrayList<>();
        boolean subs = type.equals("subs");
        for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
            try {
                // Any sku gets the same title and a fixed euro price for its type, whereas the
                // store returns details only for skus defined for the app.
                JSONObject json = new JSONObject().put("productId", sku).put("type", type)
                        .put("price", subs ? "€1.99" : "€9.99").put("price_amount_micros", subs ? 1990000 : 9990000)
                        .put("price_currency_code", "EUR").put("title", "Pro").put("description", "Pro")
                        .put("skuDetailsToken", "details-" + sku);
                if (subs) json.put("subscriptionPeriod", "P1M").put("freeTrialPeriod", "P1W");
                details.add(json.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    // isBillingSupported
    @Override public int zzb(int apiVersion, String packageName, String type) { return OK; }
    // isBillingSupportedExtraParams
    @Override public int zzc(int apiVersion, String packageName, String type, Bundle extra) { return OK; }
    // consumePurchase, consumePurchaseExtraParams
    @Override public int zza(int apiVersion, String packageName, String token) { return ITEM_NOT_OWNED; }
    /**
     * Both consume calls answer ITEM_NOT_OWNED for any token, even one recordPurchase holds,
     * whereas the store consumes a purchase the user owns.
     */
    @Override public Bundle zze(int apiVersion, String packageName, String token, Bundle extra) { return response(ITEM_NOT_OWNED); }
    // acknowledgePurchase
    @Override public Bundle zzd(int apiVersion, String packageName, String token, Bundle extra) {
        return response(holds(token) ? OK : ITEM_NOT_OWNED);
    }
    // getSkuDetails, getSkuDetailsExtraParams
    @Override public Bundle zzk(int apiVersion, String packageName, String type, Bundle skus) { return skuDetails(type, skus); }
    @Override public Bundle zzl(int apiVersion, String packageName, String type, Bundle skus, Bundle extra) { return skuDetails(type, skus); }
    // getPurchases, getPurchasesExtraParams, getPurchaseHistory
    @Override public Bundle zzi(int apiVersion, String packageName, String type, String continuation) { return purchases(type); }
    @Override public Bundle zzj(int apiVersion, String packageName, String type, String continuation, Bundle extra) { return purchases(type); }
    @Override public Bundle zzh(int apiVersion, String packageName, String type, String continuation, Bundle extra) { return purchases(type); }
    // getBuyIntent, getBuyIntentExtraParams, the other flows: the user cancels
    @Override public Bundle zzf(int apiVersion, String packageName, String sku, String type, String payload) { return response(USER_CANCELED); }
    @Override public Bundle zzg(int apiVersion, String packageName, String sku, String type, String payload, Bundle extra) { return response(USER_CANCELED); }
    @Override public Bundle zzm(int apiVersion, String packageName, String sku, String type, Bundle extra) { return response(USER_CANCELED); }
}
