/*
 * Stands in for a NativeCrashSession that becomes available later. The constructor registers a
 * whenAvailable callback that stores the resolved session in delegate. The query methods read
 * delegate and return neutral answers while it is still null, whereas enqueueEvent hands each
 * event to its own whenAvailable callback instead of reading delegate.
 */
package app.nativecrash;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A NativeCrashSession that is resolved asynchronously via a {@link Deferred}.
 */
public final class DeferredNativeCrashSession implements NativeCrashSession {

    /** Returned by {@link #getSession} while the real component is not yet available. */
    public static final NoOpSession noOpSession = new NoOpSession();

    /**
     * Null until the whenAvailable callback sets it; AtomicReference makes the stored session
     * visible to reads on other threads.
     */
    public final AtomicReference<NativeCrashSession> delegate = new AtomicReference<>(null);
    public final Deferred<NativeCrashSession> sessionProvider;

    public DeferredNativeCrashSession(Deferred<NativeCrashSession> sessionProvider) {
        this.sessionProvider = sessionProvider;
        ((OptionalProvider) sessionProvider).whenAvailable(session -> delegate.set(session));
    }

    @Override
    public NativeSessionFileProvider getSession(String name) {
        NativeCrashSession session = delegate.get();
        // Before resolution every name gets the shared noOpSession instead of null.
        return session == null ? noOpSession : session.getSession(name);
    }

    @Override
    public boolean isSessionActive() {
        NativeCrashSession session = delegate.get();
        return session != null && session.isSessionActive();
    }

    @Override
    public void enqueueEvent(
            String name, String stack, long eventTime, StaticSessionData sessionData) {
        ((OptionalProvider) sessionProvider).whenAvailable(session -> session.enqueueEvent(name, stack, eventTime, sessionData));
    }

    @Override
    public boolean hasSessionFor(String name) {
        NativeCrashSession session = delegate.get();
        return session != null && session.hasSessionFor(name);
    }

    /** Does nothing. */
    public static final class NoOpSession implements NativeSessionFileProvider {
    }
}
