/*
 * Attaches a GestureDetector to a view as its touch listener and passes each event on unchanged.
 */
package org.mivinia.multitimer;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Forwards every touch event to a GestureDetector.
 */
public final class GestureTouchDelegate implements View.OnTouchListener {
    public final GestureDetector detector;

    public GestureTouchDelegate(GestureDetector detector) {
        this.detector=detector;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent ev) {
        // A false result lets the view run its own handling of that event.
        return detector.onTouchEvent(ev);
    }
}
