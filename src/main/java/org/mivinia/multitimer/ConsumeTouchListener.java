package org.mivinia.multitimer;

import android.view.MotionEvent;
import android.view.View;

/**
 * A touch listener that consumes every event.
 */
public final class ConsumeTouchListener implements View.OnTouchListener {
    @Override
    public final boolean onTouch(View v, MotionEvent ev) { return true; }
}
