package onedrive;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

import java.util.concurrent.CompletableFuture;

import okhttp3.Request;

/**
 * Signs in to OneDrive with MSAL and keeps one Microsoft Graph client for the process. The client
 * asks MSAL for a token before every request, so an expired token is refreshed silently.
 */
public class OneDriveAuth {

    private static final String[] SCOPES = {"Files.ReadWrite"};

    /**
     * Setting in the default preferences that points the Graph client at another service root, for
     * example a local test server. Read when signing in.
     */
    public static final String KEY_SERVICE_ROOT = "pref_graph_service_root";

    private static final String DEFAULT_SERVICE_ROOT = "https://graph.microsoft.com/v1.0";

    private static GraphServiceClient<Request> client;

    private static OneDriveSession session;

    /**
     * The client of the last sign-in in this process, or null when there was none or the session's
     * account has been cleared since.
     */
    public static synchronized GraphServiceClient<Request> getClient() {
        if (session == null || session.getAccount() == null)
            return null;
        return client;
    }

    /**
     * An account remembered in the session signs in silently; otherwise, or when its token can no
     * longer be had silently, MSAL asks the user. The callback gets the new client or the error.
     */
    public static void signIn(final Activity activity, int configResId, final AuthCallback callback,
            final OneDriveSession session) {
        final String serviceRoot = PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(KEY_SERVICE_ROOT, DEFAULT_SERVICE_ROOT);
        PublicClientApplication.createMultipleAccountPublicClientApplication(activity.getApplicationContext(),
                configResId, new IPublicClientApplication.IMultipleAccountApplicationCreatedListener() {
                    @Override
                    public void onCreated(final IMultipleAccountPublicClientApplication application) {
                        // MSAL's account and silent token calls block, so they run on their own thread.
                        new Thread(() -> {
                            String accountId = session.getAccount();
                            if (accountId != null) {
                                try {
                                    IAccount account = application.getAccount(accountId);
                                    if (account != null) {
                                        application.acquireTokenSilent(SCOPES, account, account.getAuthority());
                                        connect(application, account, serviceRoot, session, callback);
                                        return;
                                    }
                                } catch (MsalException | InterruptedException e) {
                                    // falls through to the interactive sign-in
                                }
                            }
                            activity.runOnUiThread(() -> application.acquireToken(activity, SCOPES,
                                    new AuthenticationCallback() {
                                        @Override
                                        public void onSuccess(IAuthenticationResult result) {
                                            session.setAccount(result.getAccount().getId());
                                            connect(application, result.getAccount(), serviceRoot, session, callback);
                                        }

                                        @Override
                                        public void onError(MsalException e) {
                                            callback.onError(e);
                                        }

                                        @Override
                                        public void onCancel() {
                                            callback.onError(new Exception("Sign-in cancelled."));
                                        }
                                    }));
                        }).start();
                    }

                    @Override
                    public void onError(MsalException e) {
                        callback.onError(e);
                    }
                });
    }

    private static void connect(final IMultipleAccountPublicClientApplication application, final IAccount account,
            String serviceRoot, OneDriveSession session, AuthCallback callback) {
        GraphServiceClient<Request> graphClient = GraphServiceClient.builder()
                .authenticationProvider(url -> getToken(application, account))
                .buildClient();
        graphClient.setServiceRoot(serviceRoot);
        synchronized (OneDriveAuth.class) {
            client = graphClient;
            OneDriveAuth.session = session;
        }
        callback.onSuccess(graphClient);
    }

    private static CompletableFuture<String> getToken(IMultipleAccountPublicClientApplication application,
            IAccount account) {
        CompletableFuture<String> token = new CompletableFuture<>();
        try {
            token.complete(application.acquireTokenSilent(SCOPES, account, account.getAuthority()).getAccessToken());
        } catch (MsalException | InterruptedException e) {
            token.completeExceptionally(e);
        }
        return token;
    }
}
