/*
 * Stand-in for Play services' package manager wrapper: holds the context app/ops/PackageOpsChecker asks
 * for system services.
 */
package wrappers;

import android.content.Context;

public final class PackageContext {
    public final Context context;

    public PackageContext(Context context) {
        this.context = context;
    }
}
