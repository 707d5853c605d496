/*
 * Lazily creates and caches one result per component class: each component is built through its
 * no-argument constructor, its dependencies are initialized first, depth-first, and then its
 * create method is called with the application context. One shared instance is built by
 * getInstance using double-checked locking. doInitialize runs entirely under the static lock, and
 * it recurses for dependencies. Re-entry works because Java monitors are reentrant. The inProgress
 * set passed down the recursion holds the classes on the current dependency path, and it is used
 * to detect cycles.
 */
package app.init;

import android.content.Context;
import android.os.Trace;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class AppInitializer {
    /**
     * Volatile is required for the double-checked locking in getInstance, so that a thread
     * skipping the synchronized block never sees a partly constructed object.
     */
    public static volatile AppInitializer instance;
    public static final Object lock = new Object();
    public final Context appContext;
    public final HashSet initializing;
    /**
     * Maps each component class to the value its create returned, so later requests get the cached
     * object instead of a new one.
     */
    public final HashMap initialized;

    public AppInitializer(Context context) {
        appContext = context.getApplicationContext();
        initializing = new HashSet();
        initialized = new HashMap();
    }

    /**
     * Only the first caller's context is used; contexts passed on later calls are ignored once the
     * instance exists.
     */
    public static AppInitializer getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AppInitializer(context);
                }
            }
        }
        return instance;
    }

    public final Object doInitialize(Class component, HashSet inProgress) {
        synchronized (lock) {
            boolean tracing = androidx.tracing.Trace.isEnabled();
            try {
                if (tracing) {
                    Trace.beginSection(component.getSimpleName());
                }
                // For a cycle where A depends on B and B depends on A, inProgress holds {A, B}
                // when A is requested again. The IllegalStateException thrown there is caught by
                // B's catch, which wraps it in InitializationException, and A's catch wraps it
                // once more.
                if (inProgress.contains(component)) {
                    throw new IllegalStateException(String.format(
                        "Cannot initialize %s. Cycle detected.",
                        component.getName()));
                }
                if (!initialized.containsKey(component)) {
                    inProgress.add(component);
                    try {
                        ComponentInitializer componentInitializer = (ComponentInitializer) (component
                            .getDeclaredConstructor())
                            .newInstance();
                        List<Class> list = componentInitializer.dependencies();
                        if (!list.isEmpty())
                            for (Class clazz : list) {
                                // The check skips dependencies that are already cached.
                                // doInitialize would return the cached value for them anyway.
                                if (!initialized.containsKey(clazz))
                                    doInitialize(clazz, inProgress);
                            }
                        Object result = componentInitializer.create(appContext);
                        inProgress.remove(component);
                        initialized.put(component, result);
                        return result;
                    } catch (Throwable throwable) {
                        throw new InitializationException(throwable);
                    }
                } else {
                    return initialized.get(component);
                }
            } finally {
                Trace.endSection();
            }
        }
    }
}
