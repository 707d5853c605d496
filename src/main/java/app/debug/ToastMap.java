/*
 * A map from string keys to Toast objects that also holds a context. cancelAll cancels every
 * stored toast but keeps the entries in the map.
 */
package app.debug;

import android.content.Context;
import android.widget.Toast;

import java.util.HashMap;

public final class ToastMap extends HashMap<String, Toast> {
    public Context context = null;

    public ToastMap(Context context) {
        this.context = context;
    }

    public final void cancelAll() {
        // An empty map returns at once.
        if (size() <= 0) {
            return;
        }

        for (Toast toast : values()) {
            toast.cancel();
        }
    }
}
