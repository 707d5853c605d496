/*
 * Stand-in for Firebase's Component: a named factory with its interfaces, dependencies and events, as
 * app/components/ComponentRegistrarAdapter reads and builds it.
 */
package com.google.firebase.components;

import java.util.Set;

public final class Component<T> {
    /** Makes the component's instance from a container of the other components. */
    public interface Factory {
        Object create(Object container);
    }

    public final String name;
    public final Set providedInterfaces;
    public final Set dependencies;
    public final int instantiation;
    public final int type;
    public final Factory factory;
    public final Set publishedEvents;

    public Component(String name, Set providedInterfaces, Set dependencies, int instantiation, int type,
            Factory factory, Set publishedEvents) {
        this.name = name;
        this.providedInterfaces = providedInterfaces;
        this.dependencies = dependencies;
        this.instantiation = instantiation;
        this.type = type;
        this.factory = factory;
        this.publishedEvents = publishedEvents;
    }
}
