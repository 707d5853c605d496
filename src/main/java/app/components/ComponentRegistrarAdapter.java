package app.components;

import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.List;

import l3.b_2;
import l3.f_2;

import n4.e_2;

/** Replaces the factory of every named component of a registrar with a wrapping one. */
public final class ComponentRegistrarAdapter implements f_2 {
    @Override
    public List<b_2<?>> a(ComponentRegistrar delegate) {
        final List<b_2<?>> components = new ArrayList<>();
        for (b_2<?> component : delegate.getComponents()) {
            final String name = component.a;
            if (name != null) {
                // The wrapper receives the original component and its name.
                final e_2 wrappedFactory =
                        new e_2(1, component, name);
                b_2<?> replacement =
                        new b_2<>(
                                name,
                                component.b,
                                component.c,
                                component.d,
                                component.e,
                                wrappedFactory,
                                component.g);
                component = replacement;
            }
            components.add(component);
        }
        return components;
    }
}
