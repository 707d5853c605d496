/*
 * Touch listener that hands each event to a single GestureDetector, which is fixed when the
 * listener is built.
 */
package org.mivinia.multitimer;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Forwards every touch event to a GestureDetector.
 */
public final class GestureTouchDispatcher implements View.OnTouchListener {
    public final GestureDetector detector;

    public GestureTouchDispatcher(GestureDetector detector) {
        this.detector=detector;
    }

    /**
     * Returning the detector's answer means events it does not consume still reach the view's own
     * onTouchEvent.
     */
    @Override
    public final boolean onTouch(View v, MotionEvent ev) { return detector.onTouchEvent(ev); }
}
