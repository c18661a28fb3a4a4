/*
 * Marker subtype of t7.a_2 that adds no members of its own.
 */
package app.inject.scope;

public interface ScopedProvider<T> extends t7.a_2<T> {
}
