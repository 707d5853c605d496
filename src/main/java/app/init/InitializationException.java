/*
 * Unchecked exception that AppInitializer uses to wrap any failure while constructing or creating
 * a component.
 */
package app.init;

public class InitializationException extends RuntimeException {

    public InitializationException() {
    }

    public InitializationException(String message) {
        super(message);
    }

    public InitializationException(Throwable cause) {
        super(cause);
    }

    /**
     * The int argument is not used; this constructor always sets the same fixed message.
     */
    public InitializationException(int ignored) {
        super("Message was missing required fields."
            + "  (Lite runtime could not determine which fields were missing).");
    }
}
