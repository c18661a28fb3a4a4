// Stand-in for MSAL (com.microsoft.identity.client, not served here), written for this project's
// build and Robolectric runs: no Microsoft sign-in can run on this machine.
package com.microsoft.identity.client;

/**
 * A signed-in account as MSAL keeps it in its cache.
 */
public interface IAccount {

    /** The account's id, stable across runs; the app may store it to find the account again. */
    String getId();

    /** The authority (token issuer URL) the account signed in with. */
    String getAuthority();
}
