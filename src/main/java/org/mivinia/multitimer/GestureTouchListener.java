/*
 * Lets a view feed its touch events into a GestureDetector, with the detector deciding which
 * events are consumed.
 */
package org.mivinia.multitimer;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Forwards every touch event to a GestureDetector.
 */
public final class GestureTouchListener implements View.OnTouchListener {
    public final GestureDetector detector;

    public GestureTouchListener(GestureDetector detector) {
        this.detector=detector;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent ev) {
        // A false result from the detector leaves the event to the view's default touch handling.
        return detector.onTouchEvent(ev);
    }
}
