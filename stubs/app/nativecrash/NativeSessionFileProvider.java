/*
 * Stand-in for Crashlytics' native session file provider: the type of a native crash session
 * (app/nativecrash/NativeCrashSession.getSession); nothing reads its files here.
 */
package app.nativecrash;

public interface NativeSessionFileProvider {
}
