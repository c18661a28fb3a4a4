/*
 * Robolectric tests of in-app purchasing against a Play billing service reached only through a
 * dynamic proxy. installPlayStore finds the billing client's service interface by reflection and
 * answers its calls with Bundles. Each answer is recorded in storeCalls, which worker threads fill
 * and the tests read after await. It then registers a binder so that binding the store's intent
 * reaches that proxy. The first test drives the purchase dialog through connection and the buy
 * flow. The second feeds purchase updates straight to PurchaseManager and checks which ones grant
 * all inclusive.
 */
package billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.view.View;
import android.widget.TextView;

import app.backup.InAppProductsDialogFragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;

import eu.brisario.photomap.pro.R;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * The application whose package manager and service bindings installPlayStore changes;
     * PurchaseManager reads and stores its grants through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /** What the billing client asked the store, in order. */
    private final List<String> storeCalls = Collections.synchronizedList(new ArrayList<>());

    /** Waits for the worker threads, running what they post to the main thread. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms, about ten seconds, before the final assertion fails; idling
        // the main looper each round runs the callbacks the billing client posts from its threads.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * A Play store on this device, reached by the billing client through its service interface:
     * it offers "ultimate.deal" for sale and holds no purchase of this user.
     */
    private void installPlayStore() {
        Class<?> service = null;
        // A client is built only for its concrete class; the field whose type is a subinterface of
        // IInterface gives the service interface the client calls.
        Class<?> client = BillingClient.newBuilder(app).enablePendingPurchases().setListener((r, l) -> { }).build().getClass();
        for (Field field : client.getDeclaredFields()) {
            if (field.getType().isInterface() && IInterface.class.isAssignableFrom(field.getType()))
                service = field.getType();
        }
        Binder binder = new Binder();
        // The handler decides each answer from the method and its arguments. asBinder must return
        // the binder that holds the proxy, calls returning int get 0, and other non-Bundle calls
        // get null.
        Object store = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service}, (proxy, method, args) -> {
            if (method.getName().equals("asBinder"))
                return binder;
            if (method.getReturnType() != Bundle.class)
                return method.getReturnType() == int.class ? 0 : null;
            Bundle reply = new Bundle();
            reply.putInt("RESPONSE_CODE", BillingResponseCode.OK);
            // A Bundle holding ITEM_ID_LIST marks a product details query, and the string
            // "ultimate.deal" marks a buy request. A call with neither is taken as a purchases
            // query and gets three empty lists.
            for (Object arg : args) {
                if (arg instanceof Bundle && ((Bundle) arg).containsKey("ITEM_ID_LIST")) {
                    storeCalls.add("details " + ((Bundle) arg).getStringArrayList("ITEM_ID_LIST"));
                    reply.putStringArrayList("DETAILS_LIST", new ArrayList<>(Collections.singletonList(
                            "{\"productId\":\"ultimate.deal\",\"type\":\"inapp\",\"price\":\"4.99\",\"skuDetailsToken\":\"t\"}")));
                    return reply;
                }
                if ("ultimate.deal".equals(arg)) {
                    storeCalls.add("buy");
                    // The client passes this PendingIntent on to ProxyBillingActivity as the
                    // BUY_INTENT extra, which the first test checks.
                    reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
                    return reply;
                }
            }
            storeCalls.add("purchases");
            for (String list : new String[] {"INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST"})
                reply.putStringArrayList(list, new ArrayList<>());
            return reply;
        });
        // With the interface attached under this descriptor, queryLocalInterface on the binder
        // returns the proxy, so the client calls it directly without parcelling.
        binder.attachInterface((IInterface) store, "com.android.vending.billing.IInAppBillingService");
        ComponentName play = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // The service component and an intent filter for the bind action let the bind intent
        // resolve. The shadow application then hands this binder to whoever binds it.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(play);
        shadowOf(app.getPackageManager()).addIntentFilterForService(play, new IntentFilter(bind.getAction()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind.setComponent(play), play, binder);
    }

    private static InAppProductsDialogFragment showPurchaseDialog(Activity activity) {
        InAppProductsDialogFragment purchase = InAppProductsDialogFragment.newInstance();
        purchase.setCancelable(false);
        purchase.show(activity.getFragmentManager(), "Purchase Dialog");
        // Idling runs the fragment transaction, so getDialog returns the shown dialog.
        ShadowLooper.idleMainLooper();
        return purchase;
    }

    @Test
    public void purchaseDialogShowsUnpaidAndItsButtonStartsTheBillingFlow() throws Exception {
        installPlayStore();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog dialog = (AlertDialog) showPurchaseDialog(activity).getDialog();
        assertEquals("All inclusive: Pro features \ufe60 No ads",
                ((TextView) dialog.findViewById(R.id.allInclusiveDescription)).getText().toString());
        View buy = dialog.findViewById(R.id.allInclusive);
        assertTrue(buy.isEnabled());
        // Connected, the dialog asks the store for the in-app and subscription purchases, without
        // holding the main thread while it waits for the answers.
        long start = System.currentTimeMillis();
        // Two purchase queries are expected on connection before the button is pressed.
        await(() -> storeCalls.size() == 2);
        assertTrue(System.currentTimeMillis() - start < 10000);
        buy.performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent flow = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProxyBillingActivity.class.getName(), flow.getComponent().getClassName());
        assertTrue(flow.hasExtra("BUY_INTENT"));
        // The order shows that connecting queried purchases twice, and only the click asked for
        // product details and then the buy intent.
        assertEquals(Arrays.asList("purchases", "purchases", "details [ultimate.deal]", "buy"), storeCalls);
        // Starting the flow alone grants nothing; a grant waits for a purchase update.
        assertFalse(PurchaseManager.isAllInclusive(app));
    }

    private static Purchase purchase(String sku, int state) throws Exception {
        // Builds a purchase from JSON with the given product and state; per the test below, state
        // 0 counts as purchased and 4 as pending.
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseState\":" + state
                + ",\"purchaseToken\":\"token\",\"acknowledged\":true}", "signature");
    }

    @Test
    public void onlyAPurchasedProductOfTheAppGrantsAllInclusive() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PurchaseManager manager = new PurchaseManager(activity);
        List<List<String>> gained = new ArrayList<>();
        // Each call of the listener adds the list of names it was given.
        manager.connect(gained::add);
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
        BillingResult cancelled = BillingResult.newBuilder().setResponseCode(BillingResponseCode.USER_CANCELED).build();
        // Pending (state 4), another app's product, or a cancelled flow grant nothing.
        manager.onPurchasesUpdated(ok, Arrays.asList(purchase("ultimate.deal", 4), purchase("other.product", 0)));
        manager.onPurchasesUpdated(cancelled, Collections.singletonList(purchase("ultimate.deal", 0)));
        // An OK result with a null list must grant nothing and must not throw.
        manager.onPurchasesUpdated(ok, null);
        assertFalse(PurchaseManager.isAllInclusive(app));
        assertTrue(PurchaseManager.isReadOnly(app));
        assertTrue(gained.isEmpty());

        // A purchased pro.version grants all inclusive and lifts read-only mode. The listener is
        // then called once with the single name "All Inclusive".
        manager.onPurchasesUpdated(ok, Collections.singletonList(purchase("pro.version", 0)));
        assertTrue(PurchaseManager.isAllInclusive(app));
        assertFalse(PurchaseManager.isReadOnly(app));
        assertEquals(Collections.singletonList(Collections.singletonList("All Inclusive")), gained);
        // A new dialog reads the granted state, so its buy button is disabled.
        assertFalse(showPurchaseDialog(activity).getDialog().findViewById(R.id.allInclusive).isEnabled());
    }
}
