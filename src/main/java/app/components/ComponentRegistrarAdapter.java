/*
 * Rebuilds a registrar's component list so that each named component gets a TracingFactory in
 * place of its own factory. The TracingFactory is constructed from the original component and its
 * name. Every other field is copied over unchanged, components without a name pass through as they
 * are, and the returned list keeps the registrar's order.
 */
package app.components;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;

import java.util.ArrayList;
import java.util.List;

/** Replaces the factory of every named component of a registrar with a wrapping one. */
public final class ComponentRegistrarAdapter implements ComponentRegistrarProcessor {
    @Override
    public List<Component<?>> processRegistrar(ComponentRegistrar delegate) {
        final List<Component<?>> components = new ArrayList<>();
        for (Component<?> component : delegate.getComponents()) {
            final String name = component.name;
            // Components with a null name keep their original factory.
            if (name != null) {
                final TracingFactory wrappedFactory =
                        new TracingFactory(1, component, name);
                Component<?> replacement =
                        new Component<>(
                                name,
                                component.providedInterfaces,
                                component.dependencies,
                                component.instantiation,
                                component.type,
                                wrappedFactory,
                                component.publishedEvents);
                component = replacement;
            }
            components.add(component);
        }
        return components;
    }
}
