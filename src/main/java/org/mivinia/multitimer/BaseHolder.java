/*
 * Pairs a MultiTimerBase with the application object read from its app field at construction time.
 */
package org.mivinia.multitimer;

public final class BaseHolder {

    public final MultiTimerBase base;
    public final MultiTimerApplication app;

    public BaseHolder(MultiTimerBase context) {
        base = context;
        app = base.app;
    }
}
