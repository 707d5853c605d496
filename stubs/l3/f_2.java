/*
 * Stand-in for Firebase's component registrar processor: turns a registrar's components into the list to
 * register (implemented by app/components/ComponentRegistrarAdapter).
 */
package l3;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;

import java.util.List;

public interface f_2 {
    List<Component<?>> a(ComponentRegistrar registrar);
}
