// Stand-in for Google Play services sign-in (play-services-auth, not served here), written for this
// project's build and Robolectric runs: google-api-client-android's GoogleAccountCredential calls it.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

/**
 * Hands out OAuth tokens for the device's Google accounts. Here no Google server is reachable:
 * every account gets one fixed token, which only a local test server accepts.
 */
public final class GoogleAuthUtil {

    private static final String TOKEN = "stand-in-google-token";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        if (accountName == null)
            throw new GoogleAuthException("No account.");
        return TOKEN;
    }

    /** Drops a cached token; the stand-in keeps none. */
    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
    }
}
