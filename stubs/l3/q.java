/*
 * Stand-in for Firebase's optional provider, as app/nativecrash/DeferredNativeCrashSession uses it: hands
 * its native crash session to a handler when it has one. This app has no native crash component, so a
 * provider made with null never calls the handler.
 */
package l3;

import app.nativecrash.NativeCrashSession;

public final class q implements h4.a_2<NativeCrashSession> {
    public interface Handler {
        void handle(NativeCrashSession session);
    }

    public final NativeCrashSession value;

    public q(NativeCrashSession value) {
        this.value = value;
    }

    /** Runs the handler with the session if there is one. */
    public void a(Handler handler) {
        if (value != null) {
            handler.handle(value);
        }
    }
}
