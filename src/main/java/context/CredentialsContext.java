/*
 * Context wrapper that holds its own credentials while delegating every other service to the
 * wrapped ContextBase. When renewal is requested, it can swap those credentials for renewed ones.
 */
package context;

import core.Credentials;

import impl.BaseCredentials;
import impl.DrawableIds;
import impl.FileFactory;

public final class CredentialsContext extends DelegatingContext {
    private Credentials credentials;

    public CredentialsContext(ContextBase context, Credentials credentials) {
        super(context);
        this.credentials = credentials;
    }

    @Override
    public Credentials getCredentials() {
        return this.credentials;
    }

    // replaces the credentials with renewed ones when they can be renewed
    @Override
    public boolean renewCredentials(String s, Throwable e) {
        if (getCredentials() instanceof DrawableIds) {
            // A null result from renew means the renewal failed; control then falls through to the
            // failure handling below.
            final BaseCredentials renewed = ((DrawableIds) getCredentials()).renew();
            if (renewed != null) {
                this.credentials = renewed;
                return true;
            }
        }

        // Reached both when the credentials cannot be renewed and when renew returned null.
        FileFactory.onRenewFailed();
        return false;
    }

}
