// Stand-in for MSAL (com.microsoft.identity.client, not served here), written for this project's
// build and Robolectric runs: no Microsoft sign-in can run on this machine.
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;

import com.microsoft.identity.client.exception.MsalException;

/**
 * Builds the application object. Here it is a stand-in: it reads no configuration file and talks
 * to no server. An interactive request signs in one fixed local account at once (no prompt can be
 * shown), and its token is a fixed text that only a local test server accepts. A silent request
 * answers for that account only.
 */
public class PublicClientApplication {

    private static final String ACCOUNT_ID = "stand-in-account";
    private static final String AUTHORITY = "https://login.microsoftonline.com/common";
    private static final String ACCESS_TOKEN = "stand-in-access-token";

    public static void createMultipleAccountPublicClientApplication(Context context, int configFileResourceId,
            IPublicClientApplication.IMultipleAccountApplicationCreatedListener listener) {
        listener.onCreated(new StandInApplication());
    }

    private static final class StandInAccount implements IAccount {

        @Override
        public String getId() {
            return ACCOUNT_ID;
        }

        @Override
        public String getAuthority() {
            return AUTHORITY;
        }
    }

    private static final class StandInResult implements IAuthenticationResult {

        private final IAccount account;

        StandInResult(IAccount account) {
            this.account = account;
        }

        @Override
        public String getAccessToken() {
            return ACCESS_TOKEN;
        }

        @Override
        public IAccount getAccount() {
            return account;
        }
    }

    private static final class StandInApplication implements IMultipleAccountPublicClientApplication {

        @Override
        public void acquireToken(Activity activity, String[] scopes, AuthenticationCallback callback) {
            callback.onSuccess(new StandInResult(new StandInAccount()));
        }

        @Override
        public IAccount getAccount(String identifier) {
            return ACCOUNT_ID.equals(identifier) ? new StandInAccount() : null;
        }

        @Override
        public IAuthenticationResult acquireTokenSilent(String[] scopes, IAccount account, String authority)
                throws MsalException {
            if (account == null || !ACCOUNT_ID.equals(account.getId()))
                throw new MsalException("No such account.");
            return new StandInResult(account);
        }
    }
}
