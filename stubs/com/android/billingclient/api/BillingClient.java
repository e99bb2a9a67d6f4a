// Stand-in for Google Play Billing Library 4.0.0's com.android.billingclient.api.BillingClient (the Play store can't run
// here): a store where nothing is paid. It connects at once, gives details for every requested product id (price from
// the id's trailing digits in cents, period from "weekly"/"monthly"/"annual" in the id) and holds no purchases; a
// launched purchase flow ends as USER_CANCELED. Only a test's own call to setTestPurchase changes that. Answers come
// on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONException;
import org.json.JSONObject;

public final class BillingClient {
    private static volatile Purchase testPurchase;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * Test hook, not part of the real API: from this call on the account holds this purchase (null: none), and a
     * launched purchase flow ends OK with it (pending when its JSON has "purchaseState": 4).
     */
    public static void setTestPurchase(Purchase purchase) {
        testPurchase = purchase;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        // isReady turns true before the setup callback runs, and this stub never disconnects,
        // unlike Play Billing, which binds to the Play Store service asynchronously.
        ready = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public boolean isReady() {
        return ready;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            long cents = trailingNumber(sku);
            try {
                details.add(new SkuDetails(new JSONObject()
                        .put("productId", sku)
                        .put("type", params.getSkuType())
                        .put("price", String.format(Locale.US, "$%d.%02d", cents / 100, cents % 100))
                        .put("price_amount_micros", cents * 10_000)
                        .put("price_currency_code", "USD")
                        .put("subscriptionPeriod", period(sku))
                        .put("title", sku)
                        .toString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK), details));
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        List<Purchase> purchases = owned(skuType);
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases));
    }

    /** Opens no screen: the flow ends at once, reported to the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase purchase = testPurchase;
        mainHandler.post(() -> {
            if (purchase == null) {
                purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
            } else {
                purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK),
                        new ArrayList<>(Collections.singletonList(purchase)));
            }
        });
        // The activity is ignored and no purchase screen opens; Play Billing shows its purchase UI
        // on that activity and reports the result later.
        return result(BillingResponseCode.OK);
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    /** The test purchase when it is of this type (a product with a period is a subscription). */
    private static List<Purchase> owned(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        Purchase purchase = testPurchase;
        if (purchase != null && !purchase.getSkus().isEmpty()
                && period(purchase.getSkus().get(0)).isEmpty() != SkuType.SUBS.equals(skuType)) {
            purchases.add(purchase);
        }
        return purchases;
    }

    private static long trailingNumber(String sku) {
        Matcher matcher = Pattern.compile("(\\d+)$").matcher(sku);
        return matcher.find() ? Long.parseLong(matcher.group(1)) : 0;
    }

    private static String period(String sku) {
        if (sku.contains("weekly")) return "P1W";
        if (sku.contains("monthly")) return "P1M";
        if (sku.contains("annual")) return "P1Y";
        return "";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Nothing is checked here: a null listener or a builder without enablePendingPurchases is
         * accepted and the context from newBuilder is dropped, whereas Play Billing's builder
         * throws IllegalArgumentException for a missing context, listener or pending-purchase
         * support.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }
}
