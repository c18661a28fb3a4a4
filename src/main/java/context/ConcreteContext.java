/*
 * Concrete context that builds one instance of each service at construction and returns that same
 * instance from every getter. The session store, resolver, URL handler and pool receive this
 * context. The cache store receives only the configuration. ContextBase's constructor runs first,
 * so the context is registered as a shutdown hook before these fields are assigned. Credentials
 * obtained through createCredentials, and therefore withDefaultCredentials, all share the single
 * SimpleCredentials created here.
 */
package context;

import java.net.URLStreamHandler;

import core.CacheStore;
import core.Configuration;
import core.ContextException;
import core.Credentials;
import core.Pool;
import core.ResourceManager;
import core.Resolver;
import core.SessionStore;

import impl.BaseCredentials;
import impl.ContextStreamHandler;
import impl.DefaultCacheStore;
import impl.DefaultSessionStore;
import impl.FolderGraph;
import impl.PathSegment;
import impl.SimpleCredentials;

import pool.DefaultPool;

public class ConcreteContext extends ContextBase {
    private final Configuration config;
    private final SessionStore sessionStore;
    private final Resolver resolver;
    private final ContextStreamHandler urlStreamHandler;
    private final Pool pool;
    private final CacheStore cacheStore;
    private final ResourceManager resources;
    private final BaseCredentials credentials;

    public ConcreteContext(Configuration config) {
        this.config = config;
        this.sessionStore = new DefaultSessionStore(this);
        this.resolver = new FolderGraph(this);
        this.urlStreamHandler = new ContextStreamHandler(this);
        this.pool = new DefaultPool(this);
        this.cacheStore = new DefaultCacheStore(config);
        this.resources = new PathSegment();
        this.credentials = new SimpleCredentials();
    }

    @Override
    public boolean close() throws ContextException {
        // The non-short-circuit | makes resources.close() run even when super.close() returns
        // true.
        return super.close() | resources.close();
    }

    @Override
    protected Credentials createCredentials() {
        return credentials;
    }

    @Override
    public Configuration getConfig() {
        return config;
    }

    @Override
    public ResourceManager getResources() {
        return resources;
    }

    @Override
    public Resolver getResolver() {
        return resolver;
    }

    @Override
    public URLStreamHandler getUrlHandler() {
        return urlStreamHandler;
    }

    @Override
    public CacheStore getCacheStore() {
        return cacheStore;
    }

    @Override
    public Pool getPool() {
        return pool;
    }

    @Override
    public SessionStore getSessionStore() {
        return sessionStore;
    }

}
