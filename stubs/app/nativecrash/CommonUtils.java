/*
 * Stand-in for Crashlytics' common utilities: the resource lookup app/nativecrash/AppFrameworkDetector uses.
 */
package app.nativecrash;

import android.content.Context;

public final class CommonUtils {
    /** Id of the app's resource with this name and type, 0 if there is none. */
    public static int getResourcesIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
