/*
 * Callback that PurchaseManager calls with the names of entitlements that have just been granted.
 */
package billing;

import java.util.List;

public interface EntitlementListener {
    void onEntitlementsChanged(List<String> changed);
}
