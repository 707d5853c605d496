/*
 * Stand-in for Firebase's component registrar processor: turns a registrar's components into the list to
 * register (implemented by app/components/ComponentRegistrarAdapter).
 */
package com.google.firebase.components;

import java.util.List;

public interface ComponentRegistrarProcessor {
    List<Component<?>> processRegistrar(ComponentRegistrar registrar);
}
