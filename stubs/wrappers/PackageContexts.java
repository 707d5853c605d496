/*
 * Stand-in for Play services' Wrappers: gives the package manager wrapper for a context.
 */
package wrappers;

import android.content.Context;

public final class PackageContexts {
    public static PackageContext get(Context context) {
        // Makes a new wrapper around the given context on every call, unlike Play services'
        // Wrappers, which caches one.
        return new PackageContext(context);
    }
}
