/*
 * Stand-in for Crashlytics' static session data, only passed through by app/nativecrash.
 */
package app.nativecrash;

public class StaticSessionData {
}
