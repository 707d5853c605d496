package app.nativecrash;

import java.util.concurrent.atomic.AtomicReference;

import l3.q;



/**
 * A NativeCrashSession that is resolved asynchronously via a {@link h4.a_2}.
 */
public final class DeferredNativeCrashSession implements NativeCrashSession {

    /** Returned by {@link #getSession} while the real component is not yet available. */
    public static final NoOpSession noOpSession = new NoOpSession();

    /**
     * Null until the lambda passed to the provider stores the resolved session. The getters read
     * it and fall back to noOpSession or false while it is still null.
     */
    public final AtomicReference<NativeCrashSession> delegate = new AtomicReference<>(null);
    public final h4.a_2<NativeCrashSession> sessionProvider;

    public DeferredNativeCrashSession(h4.a_2<NativeCrashSession> sessionProvider) {
        this.sessionProvider = sessionProvider;
        ((q) sessionProvider).a(session -> delegate.set(session));
    }

    @Override
    public NativeSessionFileProvider getSession(String name) {
        NativeCrashSession session = delegate.get();
        return session == null ? noOpSession : session.getSession(name);
    }

    @Override
    public boolean isSessionActive() {
        NativeCrashSession session = delegate.get();
        return session != null && session.isSessionActive();
    }

    /**
     * Unlike the getters, this does not read delegate, so it has no fallback for the time before
     * the session is stored.
     */
    @Override
    public void enqueueEvent(
            String name, String stack, long eventTime, StaticSessionData sessionData) {
        ((q) sessionProvider).a(session -> session.enqueueEvent(name, stack, eventTime, sessionData));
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
