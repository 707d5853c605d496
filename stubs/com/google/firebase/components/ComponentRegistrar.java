/*
 * Stand-in for Firebase's ComponentRegistrar (Firebase is not used by this app): a source of components,
 * in the form app/components/ComponentRegistrarAdapter calls it.
 */
package com.google.firebase.components;

import java.util.List;

public interface ComponentRegistrar {
    List<Component<?>> getComponents();
}
