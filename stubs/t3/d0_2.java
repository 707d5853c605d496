/*
 * Stand-in for Crashlytics' static session data, only passed through by app/nativecrash.
 */
package t3;

public class d0_2 {
}
