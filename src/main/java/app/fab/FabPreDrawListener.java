package app.fab;

import android.view.ViewTreeObserver;

import com.google.android.material.floatingactionbutton.FloatingActionButtonImpl;

public final class FabPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final FloatingActionButtonImpl impl;

    public FabPreDrawListener(FloatingActionButtonImpl impl) {
        this.impl = impl;
    }

    @Override
    public final boolean onPreDraw() {
        float rotation = impl.view.getRotation();
        // Only a changed rotation is stored and passed on to updateFromViewRotation(), so frames
        // with the same rotation do no extra work.
        if (impl.rotation != rotation) {
            impl.rotation = rotation;
            impl.updateFromViewRotation();
        }
        // Returning true lets the pending draw go ahead.
        return true;
    }
}
