package org.mivinia.multitimer;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Forwards every touch event to a GestureDetector.
 */
public final class GestureTouchMonitor implements View.OnTouchListener {
    public final GestureDetector detector;

    public GestureTouchMonitor(GestureDetector detector) {
        this.detector=detector;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent ev) {
        return detector.onTouchEvent(ev);
    }
}
