/*
 * Stand-in for Firebase's ComponentRegistrar (Firebase is not used by this app): a source of components,
 * in the form app/components/ComponentRegistrarAdapter calls it.
 */
package com.google.firebase.components;

import java.util.List;

import l3.b_2;

public interface ComponentRegistrar {
    List<b_2<?>> getComponents();
}
