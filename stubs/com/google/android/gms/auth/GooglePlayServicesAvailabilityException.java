// Stand-in for Google Play services sign-in (play-services-auth, not served here), written for this
// project's build and Robolectric runs: google-api-client-android's GoogleAccountCredential calls it.
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Google Play services is missing or out of date; the status code says which.
 */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
