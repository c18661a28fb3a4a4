// Stand-in for MSAL (com.microsoft.identity.client, not served here), written for this project's
// build and Robolectric runs: no Microsoft sign-in can run on this machine.
package com.microsoft.identity.client;

import android.app.Activity;

import com.microsoft.identity.client.exception.MsalException;

/**
 * A public client application built from the app's MSAL configuration file.
 */
public interface IPublicClientApplication {

    /** Asks the user to sign in (interactive) and answers with a token for the scopes. */
    void acquireToken(Activity activity, String[] scopes, AuthenticationCallback callback);

    interface IMultipleAccountApplicationCreatedListener {

        void onCreated(IMultipleAccountPublicClientApplication application);

        void onError(MsalException exception);
    }
}
