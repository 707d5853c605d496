/*
 * Asks AppOpsManager whether a package name belongs to a uid, using the context inside the
 * PackageContext that PackageContexts.get returns for the given context. A missing AppOpsManager
 * raises a NullPointerException, which leaves the method, unlike the SecurityException case.
 */
package app.ops;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;

import wrappers.PackageContext;
import wrappers.PackageContexts;

public final class PackageOpsChecker {
    /**
     * Checks that the package belongs to the uid. Returns false when checkPackage()
     * throws a SecurityException.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean checkPackageAppOp(int uid, Context context, String packageName) {
        PackageContext packageContext = PackageContexts.get(context);

        try {
            AppOpsManager manager = (AppOpsManager) packageContext.context.getSystemService(Context.APP_OPS_SERVICE);
            if (manager == null) {
                throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");
            }
            // checkPackage returns normally when the package belongs to the uid, which is the only
            // path to true.
            manager.checkPackage(uid, packageName);
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }
}
