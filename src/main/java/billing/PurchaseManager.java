/*
 * Tracks whether the user owns the "All Inclusive" entitlement through the billing client and
 * stores it as a boolean in the private "purchases" preferences file. The static readers use that
 * file without needing an instance. connect must run first: it stores the listener and starts the
 * connection, and a successful setup triggers refreshEntitlements. refreshEntitlements queries
 * in-app and subscription purchases in parallel and syncs the stored flag in both directions.
 * onPurchasesUpdated handles new purchases, and queryUltimateDeal starts a purchase whose result
 * comes back there. Both paths report only a change from not entitled to entitled.
 */
package billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.BillingClientStateListener;

public class PurchaseManager implements PurchasesUpdatedListener {
    private final Activity activity;
    private final BillingClient billingClient;
    private final SharedPreferences prefs;
    /**
     * Set only by connect, and both notification paths call it directly, so connect has to come
     * before any refresh or purchase result.
     */
    private EntitlementListener listener;

    public PurchaseManager(Activity activity) {
        this.activity = activity;
        billingClient = BillingClient.newBuilder(activity)
            .enablePendingPurchases()
            .setListener(this)
            .build();
        prefs = getPreferences(activity);
    }

    /**
     * Instance and static reads share this one file, so isAllInclusive sees whatever
     * refreshEntitlements or onPurchasesUpdated last applied.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("purchases", Context.MODE_PRIVATE);
    }

    public static boolean isAllInclusive(Context context) {
        return getPreferences(context).getBoolean("All Inclusive", false);
    }

    /**
     * True while the "All Inclusive" entitlement is missing, so the features it unlocks stay
     * locked.
     */
    public static boolean isReadOnly(Context context) {
        return !isAllInclusive(context);
    }

    /**
     * The acknowledgement outcome is not inspected. A purchase that is still unacknowledged is
     * sent again the next time collectEntitlements sees it.
     */
    private static void ignoreResult(BillingResult result) {

    }

    /**
     * Callback for the INAPP query that fills slot 0. The list is synchronized because both
     * callbacks may add to it concurrently, and each callback counts the latch down once.
     */
    private static void storeInappResult(BillingResult[] results, List purchases, CountDownLatch latch, BillingResult billingResult, List list) {
        results[0] = billingResult;
        purchases.addAll(list);
        latch.countDown();
    }

    /**
     * Callback for the SUBS query that fills slot 1. Together with storeInappResult it brings the
     * latch from 2 to 0.
     */
    private static void storeSubsResult(BillingResult[] results, List purchases, CountDownLatch latch, BillingResult billingResult, List list) {
        results[1] = billingResult;
        purchases.addAll(list);
        latch.countDown();
    }

    /**
     * Opens one purchase screen per returned product. A non-OK response or a null list does
     * nothing, and the user's choice arrives later in onPurchasesUpdated.
     */
    private void launchBillingFlows(BillingResult result, List<SkuDetails> skuDetails) {
        if (result.getResponseCode() == BillingResponseCode.OK && skuDetails != null) {
            for (SkuDetails skuDetail: skuDetails) {
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetail)
                    .build();
                billingClient.launchBillingFlow(activity, flowParams);
            }
        }
    }

    /**
     * Acknowledges every purchased but unacknowledged item as a side effect. Purchases not in the
     * PURCHASED state, such as pending ones, are neither counted nor acknowledged. The result is
     * either empty or the single entry "All Inclusive", added once after the loop even when
     * several qualifying SKUs are owned.
     */
    private List<String> collectEntitlements(List<Purchase> purchaseList) {
        List<String> entitlements = new ArrayList<>();
        boolean hasUltimateSubscription = false;
        for (Purchase purchase : purchaseList) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
            // Any of these products unlocks the all-inclusive entitlement.
            for (String sku : purchase.getSkus()) {
                switch (sku) {
                    case "ultimate.deal":
                    case "ultimate.deal.subscription":
                    case "ad.free":
                    case "ad.free.subscription":
                    case "ad.free.subscription.monthly":
                    case "ad.free.subscription.half.yearly":
                    case "ad.free.subscription.2":
                    case "collage.templates":
                    case "collage.templates.subscription":
                    case "pro.features":
                    case "pro.version":
                    case "pro.version.subscription":
                        hasUltimateSubscription = true;
                        break;
                    default:
                        break;
                }
            }
            // Acknowledgement runs asynchronously, and the entitlement is granted without waiting
            // for it.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams ackParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.acknowledgePurchase(ackParams, PurchaseManager::ignoreResult);
            }
        }
        if (hasUltimateSubscription) {
            entitlements.add("All Inclusive");
        }
        return entitlements;
    }

    private void querySkuDetails(String skuType, String sku) {
        List<String> skuList = Collections.singletonList(sku);
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
            .setSkusList(skuList)
            .setType(skuType)
            .build();
        billingClient.querySkuDetailsAsync(params, this::launchBillingFlows);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // Only a false-to-true change is acted on here, so a purchase update never clears the
        // flag; clearing happens only in refreshEntitlements. A non-OK code, such as a cancelled
        // purchase, changes nothing.
        if (billingResult.getResponseCode() == BillingResponseCode.OK && list != null) {
            List<String> entitlements = collectEntitlements(list);
            boolean wasAllInclusive = prefs.getBoolean("All Inclusive", false);
            boolean nowAllInclusive = entitlements.contains("All Inclusive");

            if (!wasAllInclusive && nowAllInclusive) {
                prefs.edit().putBoolean("All Inclusive", true).apply();
                listener.onEntitlementsChanged(Collections.singletonList("All Inclusive"));
            }
        }
    }

    /**
     * Re-reads everything the user owns, so the stored flag can also go back to false, for example
     * when a subscription is no longer returned. From the main thread it re-runs itself on a new
     * thread named Entitlements and returns at once.
     */
    public void refreshEntitlements() {
        // The query results arrive on the main thread, so the wait below must not block it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(this::refreshEntitlements, "Entitlements").start();
            return;
        }
        // Index 0 holds the INAPP result and index 1 the SUBS result. Both are written on callback
        // threads and read only after the latch await, which makes those writes visible here.
        BillingResult[] results = {null, null};
        List purchases = Collections.synchronizedList(new ArrayList<>());
        // Counts down once for the in-app query and once for the subscription query.
        CountDownLatch latch = new CountDownLatch(2);

        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (result, list) -> storeInappResult(results, purchases, latch, result, list));
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (result, list) -> storeSubsResult(results, purchases, latch, result, list));

        try {
            // On a 30-second timeout or an interrupt nothing is written or reported, so the
            // previously stored flag stays.
            if (!latch.await(30, TimeUnit.SECONDS)) return;
        } catch (InterruptedException e) {
            Thread.currentThread()
                .interrupt();
            return;
        }

        // Both queries must succeed. If, say, INAPP is OK but SUBS fails, the flag is left
        // unchanged, so a temporary failure cannot revoke access based on half the purchases.
        if (results[0].getResponseCode() == BillingResponseCode.OK && results[1].getResponseCode() == BillingResponseCode.OK) {
            List<String> entitlements = collectEntitlements(purchases);
            boolean wasAllInclusive = prefs.getBoolean("All Inclusive", false);
            boolean nowAllInclusive = entitlements.contains("All Inclusive");

            // The flag is written in either direction. Example: it was true and no qualifying
            // purchase comes back, so it is set to false, and the listener is not told because
            // only gains are reported.
            if (nowAllInclusive != wasAllInclusive) {
                prefs.edit().putBoolean("All Inclusive", nowAllInclusive).apply();
            }

            if (!wasAllInclusive && nowAllInclusive) {
                // This runs on the worker thread, so the listener call is posted to the UI thread.
                activity.runOnUiThread(() -> listener.onEntitlementsChanged(Collections.singletonList("All Inclusive")));
            }
        }
    }

    /**
     * The listener is stored before connecting because refreshEntitlements may call it as soon as
     * setup succeeds.
     */
    public void connect(EntitlementListener listener) {
        this.listener = listener;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingResponseCode.OK) {
                    refreshEntitlements();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {}
        });
    }

    /**
     * Looks up the single in-app product "ultimate.deal"; launchBillingFlows opens its purchase
     * screen once the details arrive.
     */
    public void queryUltimateDeal() {
        querySkuDetails(BillingClient.SkuType.INAPP, "ultimate.deal");
    }
}
