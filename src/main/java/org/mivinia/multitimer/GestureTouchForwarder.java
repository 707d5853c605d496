/*
 * Connects a view's touch stream to a GestureDetector and reports back whatever the detector
 * decides.
 */
package org.mivinia.multitimer;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Forwards every touch event to a GestureDetector.
 */
public final class GestureTouchForwarder implements View.OnTouchListener {
    public final GestureDetector detector;

    public GestureTouchForwarder(GestureDetector detector) {
        this.detector=detector;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent ev) {
        // When the detector returns false, the view goes on to process the event itself.
        return detector.onTouchEvent(ev);
    }
}
