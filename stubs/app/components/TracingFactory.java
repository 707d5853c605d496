/*
 * Stand-in for the Firebase factory that wraps another component's factory: it creates the instance with
 * the wrapped component's own factory inside a trace section named after the component.
 */
package app.components;

import androidx.tracing.Trace;

import com.google.firebase.components.Component;

public final class TracingFactory implements Component.Factory {
    public final int kind;
    public final Object component;
    public final String name;

    public TracingFactory(int kind, Object component, String name) {
        this.kind = kind;
        this.component = component;
        this.name = name;
    }

    @Override
    public Object create(Object container) {
        Trace.beginSection(name);
        try {
            return ((Component<?>) component).factory.create(container);
        } finally {
            Trace.endSection();
        }
    }
}
