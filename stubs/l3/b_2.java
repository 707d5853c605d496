/*
 * Stand-in for Firebase's Component: a named factory with its interfaces, dependencies and events, as
 * app/components/ComponentRegistrarAdapter reads and builds it.
 */
package l3;

import java.util.Set;

public final class b_2<T> {
    /** Makes the component's instance from a container of the other components. */
    public interface Factory {
        Object create(Object container);
    }

    public final String a;
    public final Set b;
    public final Set c;
    public final int d;
    public final int e;
    public final Factory f;
    public final Set g;

    public b_2(String name, Set providedInterfaces, Set dependencies, int instantiation, int type,
            Factory factory, Set publishedEvents) {
        a = name;
        b = providedInterfaces;
        c = dependencies;
        d = instantiation;
        e = type;
        f = factory;
        g = publishedEvents;
    }
}
