/*
 * Stand-in for Material Components' FloatingActionButton (not a dependency of this build), with only
 * what the copied button internals in app/fab use: the compat-padding flag, the size and the shadow
 * delegate type the impl is handed.
 */
package com.google.android.material.floatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {
    /** True when the button keeps padding around itself for its shadow (compat padding). */
    public boolean compatPadding;

    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Diameter of the button in pixels (56dp). */
    public int getSizeDimension() {
        // This is always 56dp here, whereas Material's button gives 40dp for the mini size and
        // honours a custom size.
        return Math.round(56 * getResources().getDisplayMetrics().density);
    }

    /** Shadow delegate handed to the impl; it only ties the impl to its button. */
    public static final class ShadowDelegateImpl {
        public final FloatingActionButton button;

        public ShadowDelegateImpl(FloatingActionButton button) {
            this.button = button;
        }
    }
}
