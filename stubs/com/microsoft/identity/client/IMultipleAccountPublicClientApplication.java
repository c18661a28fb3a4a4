// Stand-in for MSAL (com.microsoft.identity.client, not served here), written for this project's
// build and Robolectric runs: no Microsoft sign-in can run on this machine.
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

/**
 * An application that keeps several accounts; both calls block and must not run on the main
 * thread.
 */
public interface IMultipleAccountPublicClientApplication extends IPublicClientApplication {

    /** The cached account with this id, or null. */
    IAccount getAccount(String identifier) throws InterruptedException, MsalException;

    /** A token for the scopes from the cache, refreshed without a prompt when needed. */
    IAuthenticationResult acquireTokenSilent(String[] scopes, IAccount account, String authority)
            throws MsalException, InterruptedException;
}
