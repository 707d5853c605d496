/*
 * Stand-in for androidx.startup's Initializer, in the form app/init/AppInitializer calls it: creates one
 * component after the components it depends on.
 */
package app.init;

import android.content.Context;

import java.util.List;

public interface ComponentInitializer {
    Object create(Context context);

    List<Class> dependencies();
}
