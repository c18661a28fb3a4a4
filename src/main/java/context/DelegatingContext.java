/*
 * Abstract Context that forwards configuration, resources, resolver, cache store, pool and session
 * store to the wrapped context. The with* methods also forward, but their result passes through
 * wrap, which by default returns it unchanged and which subclasses can override. The URL handler
 * is not forwarded: it is built on first use around this wrapper.
 */
package context;

import java.net.URLStreamHandler;

import core.CacheStore;
import core.Configuration;
import core.Context;
import core.Credentials;
import core.Pool;
import core.ResourceManager;
import core.Resolver;
import core.SessionStore;

import impl.ContextStreamHandler;

public abstract class DelegatingContext implements Context {
    private final Context context;
    /**
     * Stays null until getUrlHandler is first called.
     */
    private ContextStreamHandler streamHandler;

    public DelegatingContext(Context context) {
        this.context = context;
    }

    @Override
    public Configuration getConfig() {
        return context.getConfig();
    }

    @Override
    public ResourceManager getResources() {
        return context.getResources();
    }

    @Override
    public Context withNewCredentials() {
        return wrap(context.withNewCredentials());
    }

    @Override
    public Context withDefaultCredentials() {
        return wrap(context.withDefaultCredentials());
    }

    @Override
    public Context withCredentials(Credentials credentials) {
        return wrap(context.withCredentials(credentials));
    }

    @Override
    public Resolver getResolver() {
        return context.getResolver();
    }

    // created lazily and bound to this wrapper rather than the wrapped context
    @Override
    public URLStreamHandler getUrlHandler() {
        if (streamHandler == null)
            streamHandler = new ContextStreamHandler(this);
        return streamHandler;
    }

    @Override
    public CacheStore getCacheStore() {
        return context.getCacheStore();
    }

    @Override
    public Pool getPool() {
        return context.getPool();
    }

    @Override
    public SessionStore getSessionStore() {
        return context.getSessionStore();
    }

    /**
     * Hook for subclasses to decorate contexts returned by the with* methods; the base version is
     * the identity.
     */
    protected Context wrap(Context context) {
        return context;
    }

}
