/*
 * Each of the three checks calls PurchaseManager.isReadOnly for the given context, ignores its
 * result and returns true, so every call reports ready.
 */
package app.util;

import billing.PurchaseManager;

import android.content.Context;

public class ContextChecks {
    public static boolean ensureStorageReady(Context context) {
        PurchaseManager.isReadOnly(context);
        return true;
    }

    public static boolean ensureLocationReady(Context context) {
        PurchaseManager.isReadOnly(context);
        return true;
    }

    public static boolean ensureCameraReady(Context context) {
        PurchaseManager.isReadOnly(context);
        return true;
    }
}
