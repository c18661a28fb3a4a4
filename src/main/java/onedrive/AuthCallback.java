package onedrive;

import com.microsoft.graph.requests.GraphServiceClient;

/**
 * Receives the end of a OneDrive sign-in started with OneDriveAuth.signIn. Either method may be
 * called off the main thread.
 */
public interface AuthCallback {

    void onSuccess(GraphServiceClient clientHandle);

    void onError(Exception e);
}
