// Stand-in for Google Play services sign-in (play-services-auth, not served here), written for this
// project's build and Robolectric runs: google-api-client-android's GoogleAccountCredential calls it.
package com.google.android.gms.auth;

/**
 * A token request that failed for a reason other than I/O.
 */
public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
