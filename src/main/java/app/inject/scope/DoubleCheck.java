package app.inject.scope;

import app.inject.scope.d_2;

/**
 * Memoizes a delegate provider: the delegate is asked at most once and its result, even null, is
 * cached.
 */
public final class DoubleCheck<T> implements t7.a_2<T> {
    /**
     * Sentinel meaning "not computed yet", so a null result can still be cached.
     */
    private static final Object c = new Object();

    private volatile t7.a_2<T> a;
    private volatile Object b = c;

    private DoubleCheck(final t7.a_2<T> delegate) {
        this.a = delegate;
    }

    @SuppressWarnings("unchecked")
    @Override public T get() {
        Object result = b;
        // Once set, reads skip the lock; the volatile field makes the stored value visible to
        // every thread.
        if (result == c) {
            synchronized (this) {
                result = b;
                if (result == c) {
                    // The delegate may call get() again on this thread (the lock is reentrant);
                    // b() then checks that both results match.
                    result = a.get();
                    b = b(b, result);

            /* Null out the reference to the provider. We are never going to need it again, so we
             * can make it eligible for GC. */
                    a = null;
                }
            }
        }
        return (T) result;
    }

    /**
     * Returns a {@link DoubleCheck} wrapping the given delegate provider, or the delegate itself
     * if it already is one.
     */
    public static <P extends t7.a_2<T>, T> t7.a_2<T> a(final P delegate) {
        d_2.b(delegate);
        // Avoids wrapping a provider twice.
        if (delegate instanceof DoubleCheck) {
            return delegate;
        }
        return new DoubleCheck<>(delegate);
    }

    // Fails when a re-entrant call already stored a value different from the new one.
    public static Object b(final Object currentInstance, final Object newInstance) {
        if (currentInstance != c && currentInstance != newInstance) {
            throw new IllegalStateException("Scoped provider was invoked recursively returning " +
                    "different results: " + currentInstance + " & " + newInstance + ". This is likely " +
                    "due to a circular dependency.");
        }
        return newInstance;
    }
}
