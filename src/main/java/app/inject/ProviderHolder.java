/*
 * Holder whose constructor takes an AccountSource but ignores it and stores nothing.
 */
package app.inject;

import account.AccountSource;

public class ProviderHolder {
    public ProviderHolder(final AccountSource accountSource) {
    }
}
