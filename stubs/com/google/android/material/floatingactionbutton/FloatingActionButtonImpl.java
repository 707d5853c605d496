/*
 * Stand-in for Material Components' floating action button impl (the base of app/fab/FabLollipopImpl):
 * the elevation values, state sets and hooks the subclass overrides and calls. The base hooks do
 * nothing except apply the padding from d(Rect).
 */
package com.google.android.material.floatingactionbutton;

import android.animation.TimeInterpolator;
import android.graphics.Rect;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;

public class FloatingActionButtonImpl {
    public static final TimeInterpolator w = new FastOutLinearInInterpolator();

    // State sets for the elevation animations: pressed, hovered+focused, focused, hovered, enabled, none.
    public static final int[] x = {android.R.attr.state_pressed, android.R.attr.state_enabled};
    public static final int[] y = {android.R.attr.state_hovered, android.R.attr.state_focused, android.R.attr.state_enabled};
    public static final int[] z = {android.R.attr.state_focused, android.R.attr.state_enabled};
    public static final int[] A = {android.R.attr.state_hovered, android.R.attr.state_enabled};
    public static final int[] B = {android.R.attr.state_enabled};
    public static final int[] C = {};

    public final FloatingActionButton r;
    public final FloatingActionButton.ShadowDelegateImpl s;
    /** Resting elevation. */
    public float d_3;
    /** Extra translationZ when hovered or focused. */
    public float e;
    /** Extra translationZ when pressed. */
    public float f;
    /** Pads small buttons up to the minimum touch target. */
    public boolean b;
    /** Last rotation seen by the pre-draw listener. */
    public float l;

    public FloatingActionButtonImpl(FloatingActionButton view, FloatingActionButton.ShadowDelegateImpl shadowViewDelegate) {
        r = view;
        s = shadowViewDelegate;
    }

    /** Drawable state changed. */
    public void g(int[] stateSet) {
    }

    /** Compat-padding setting changed. */
    public void f() {
        l();
    }

    /** Elevation values changed. */
    public void h(float elevation, float hoveredFocusedTranslationZ, float pressedTranslationZ) {
    }

    public void e() {
    }

    public void j() {
    }

    /** View rotation changed. */
    public void k() {
    }

    /** Padding kept for the shadow: room for the highest (pressed) elevation on every side. */
    public void d(Rect rect) {
        int padding = (int) Math.ceil(d_3 + f);
        rect.set(padding, padding, padding, padding);
    }

    public float c() {
        return d_3;
    }

    /** Applies the padding from d(Rect) to the button. */
    public final void l() {
        Rect rect = new Rect();
        d(rect);
        r.setPadding(rect.left, rect.top, rect.right, rect.bottom);
    }
}
