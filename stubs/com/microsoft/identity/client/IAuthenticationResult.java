// Stand-in for MSAL (com.microsoft.identity.client, not served here), written for this project's
// build and Robolectric runs: no Microsoft sign-in can run on this machine.
package com.microsoft.identity.client;

/**
 * The outcome of a successful token request.
 */
public interface IAuthenticationResult {

    String getAccessToken();

    IAccount getAccount();
}
