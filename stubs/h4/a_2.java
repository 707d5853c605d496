/*
 * Stand-in for Firebase's Deferred: a value that may become available later (only used as a type).
 */
package h4;

public interface a_2<T> {
}
