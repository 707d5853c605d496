/*
 * Stand-in for Crashlytics' common utilities: the resource lookup app/nativecrash/AppFrameworkDetector uses.
 */
package r3;

import android.content.Context;

public final class f_2 {
    /** Id of the app's resource with this name and type, 0 if there is none. */
    public static int f(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
