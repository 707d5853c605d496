package app.nativecrash;

import app.nativecrash.d;


/**
 * Component that {@link DeferredNativeCrashSession} forwards to once it has been resolved.
 */
public interface NativeCrashSession {

    d getSession(String name);

    /**
     * DeferredNativeCrashSession answers false here until the resolved session has been stored.
     */
    boolean isSessionActive();

    void enqueueEvent(
            String name, String stack, long eventTime, StaticSessionData onDemandCounter);

    boolean hasSessionFor(String name);
}
