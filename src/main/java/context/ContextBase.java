/*
 * Abstract context that is also a Thread, registered as a JVM shutdown hook when constructed. When
 * the JVM exits, run marks the context as shutting down and then calls close. Each with* method
 * wraps this context in a CredentialsContext.
 */
package context;

import core.Context;
import core.ContextException;
import core.Credentials;

import impl.SimpleCredentials;

import log.Log;
import log.LogFactory;

/**
 * Base abstract context implementation.
 */
public abstract class ContextBase extends Thread implements Context {
    private static final Log LOG = LogFactory.getLog(ContextBase.class);

    /**
     * Set only by run, so that close skips removing the hook while the JVM is already shutting
     * down.
     */
    private boolean shuttingDown;

    // registered as a shutdown hook so the context gets closed on exit
    public ContextBase() {
        Runtime.getRuntime().addShutdownHook(this);
    }

    public boolean close() throws ContextException {
        if (!shuttingDown)
            Runtime.getRuntime().removeShutdownHook(this);

        return false;
    }

    @Override
    public Context withNewCredentials() {
        return withCredentials(new SimpleCredentials());
    }

    @Override
    public Context withDefaultCredentials() {
        return withCredentials(createCredentials());
    }

    @Override
    public Credentials getCredentials() {
        // Delegates on each call, so subclasses decide whether a fresh or a shared instance is
        // returned.
        return createCredentials();
    }

    @Override
    public Context withCredentials(Credentials credentials) {
        return new CredentialsContext(this, credentials);
    }

    @Override
    public void run() {
        try {
            shuttingDown = true;
            close();
        } catch (ContextException e) {
            LOG.log("Failed to close context on shutdown", e);
        }
    }

    @Override
    public boolean renewCredentials(String s, Throwable e) {
        return false;
    }

    protected abstract Credentials createCredentials();

}
