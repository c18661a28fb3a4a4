// Stand-in for Google Play services sign-in (play-services-auth, not served here), written for this
// project's build and Robolectric runs: google-api-client-android's GoogleAccountCredential calls it.
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * A token request the user can fix by starting the intent (consent or account screen).
 */
public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
