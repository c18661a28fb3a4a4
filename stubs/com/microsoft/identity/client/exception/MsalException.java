// Stand-in for MSAL (com.microsoft.identity.client, not served here), written for this project's
// build and Robolectric runs: no Microsoft sign-in can run on this machine.
package com.microsoft.identity.client.exception;

/**
 * The error that MSAL hands to its callbacks and throws from its blocking calls.
 */
public class MsalException extends Exception {

    public MsalException(String message) {
        super(message);
    }
}
