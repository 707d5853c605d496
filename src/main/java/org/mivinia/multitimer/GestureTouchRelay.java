/*
 * Touch listener that relays events to a GestureDetector set at construction and keeps no other
 * state.
 */
package org.mivinia.multitimer;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Forwards every touch event to a GestureDetector.
 */
public final class GestureTouchRelay implements View.OnTouchListener {
    public final GestureDetector detector;

    public GestureTouchRelay(GestureDetector detector) {
        this.detector=detector;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent ev) {
        // Events the detector does not consume return false, so the view still handles them
        // itself.
        return detector.onTouchEvent(ev);
    }
}
