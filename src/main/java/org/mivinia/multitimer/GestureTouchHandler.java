/*
 * Wraps a GestureDetector as a view touch listener and relays each event to it without changing
 * it.
 */
package org.mivinia.multitimer;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Forwards every touch event to a GestureDetector.
 */
public final class GestureTouchHandler implements View.OnTouchListener {
    public final GestureDetector detector;

    public GestureTouchHandler(GestureDetector detector) {
        this.detector=detector;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent ev) {
        // The detector's true or false result becomes the listener's answer about whether the
        // event was consumed.
        return detector.onTouchEvent(ev);
    }
}
