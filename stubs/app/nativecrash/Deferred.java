/*
 * Stand-in for Firebase's Deferred: a value that may become available later (only used as a type).
 */
package app.nativecrash;

/**
 * Declares no methods, unlike Firebase's Deferred, which declares whenAvailable.
 */
public interface Deferred<T> {
}
