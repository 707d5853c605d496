/*
 * Identifies whether the app is built with Unity or Flutter. FrameworkInfo, an inner class that
 * reads the enclosing detector's context, settles its name and version once in its constructor.
 */
package app.nativecrash;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/** Metadata about the framework an App is written with. */
public final class AppFrameworkDetector {

    public final Context context;
    public FrameworkInfo frameworkInfo = null;

    public AppFrameworkDetector(Context context) {
        this.context = context;
    }

    /** Name and version of the framework the app is built with. */
    public final class FrameworkInfo {
        public final String name;
        public final String version;

        public FrameworkInfo() {
            final int resourceId =
                    CommonUtils.getResourcesIdentifier(
                            context,
                            "com.google.firebase.crashlytics.unity_version",
                            "string");

            // A string resource under the Unity version key means Unity, with that string as the
            // version.
            if (resourceId != 0) {
                name = "Unity";
                version = context.getResources().getString(resourceId);
            } else {
                boolean isFlutter = false;
                if (context.getAssets() != null) {
                    try {
                        // The asset is opened only to test that it exists and is closed at once;
                        // an IOException leaves isFlutter false, so name and version both stay
                        // null.
                        InputStream fp = context.getAssets().open("flutter_assets/NOTICES.Z");
                        if (fp != null) {
                            fp.close();
                        }
                        isFlutter = true;
                    } catch (IOException ignored) {
                        // all good, not flutter
                    }
                }
                name = isFlutter ? "Flutter" : null;
                version = null;
            }
        }
    }
}
