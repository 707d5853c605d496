/*
 * Stand-in for Firebase's optional provider, as app/nativecrash/DeferredNativeCrashSession uses it: hands
 * its native crash session to a handler when it has one. This app has no native crash component, so a
 * provider made with null never calls the handler.
 */
package app.nativecrash;

public final class OptionalProvider implements Deferred<NativeCrashSession> {
    public interface Handler {
        void handle(NativeCrashSession session);
    }

    public final NativeCrashSession value;

    public OptionalProvider(NativeCrashSession value) {
        this.value = value;
    }

    /** Runs the handler with the session if there is one. */
    public void whenAvailable(Handler handler) {
        if (value != null) {
            handler.handle(value);
        }
    }
}
