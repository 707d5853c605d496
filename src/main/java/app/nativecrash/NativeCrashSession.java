package app.nativecrash;

/**
 * Component that {@link DeferredNativeCrashSession} forwards to once it has been resolved.
 */
public interface NativeCrashSession {

    NativeSessionFileProvider getSession(String name);

    /**
     * DeferredNativeCrashSession answers false here until the resolved session has been stored.
     */
    boolean isSessionActive();

    void enqueueEvent(
            String name, String stack, long eventTime, StaticSessionData sessionData);

    boolean hasSessionFor(String name);
}
