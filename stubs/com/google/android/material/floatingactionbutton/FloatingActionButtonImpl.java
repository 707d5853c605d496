/*
 * Stand-in for Material Components' floating action button impl (the base of app/fab/FabLollipopImpl):
 * the elevation values, state sets and hooks the subclass overrides and calls. The base hooks do
 * nothing except apply the padding from getPadding(Rect).
 */
package com.google.android.material.floatingactionbutton;

import android.animation.TimeInterpolator;
import android.graphics.Rect;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;

public class FloatingActionButtonImpl {
    public static final TimeInterpolator ELEVATION_ANIM_INTERPOLATOR = new FastOutLinearInInterpolator();

    // State sets for the elevation animations: pressed, hovered+focused, focused, hovered, enabled, none.
    public static final int[] PRESSED_ENABLED_STATE_SET = {android.R.attr.state_pressed, android.R.attr.state_enabled};
    public static final int[] HOVERED_FOCUSED_ENABLED_STATE_SET = {android.R.attr.state_hovered, android.R.attr.state_focused, android.R.attr.state_enabled};
    public static final int[] FOCUSED_ENABLED_STATE_SET = {android.R.attr.state_focused, android.R.attr.state_enabled};
    public static final int[] HOVERED_ENABLED_STATE_SET = {android.R.attr.state_hovered, android.R.attr.state_enabled};
    public static final int[] ENABLED_STATE_SET = {android.R.attr.state_enabled};
    public static final int[] EMPTY_STATE_SET = {};

    public final FloatingActionButton view;
    public final FloatingActionButton.ShadowDelegateImpl shadowViewDelegate;
    /** Resting elevation. */
    public float elevation;
    /** Extra translationZ when hovered or focused. */
    public float hoveredFocusedTranslationZ;
    /** Extra translationZ when pressed. */
    public float pressedTranslationZ;
    /** Pads small buttons up to the minimum touch target. */
    public boolean ensureMinTouchTargetSize;
    /** Last rotation seen by the pre-draw listener. */
    public float rotation;

    public FloatingActionButtonImpl(FloatingActionButton view, FloatingActionButton.ShadowDelegateImpl shadowViewDelegate) {
        this.view = view;
        this.shadowViewDelegate = shadowViewDelegate;
    }

    /** Drawable state changed. */
    public void onDrawableStateChanged(int[] stateSet) {
    }

    /** Compat-padding setting changed. */
    public void onCompatShadowChanged() {
        updatePadding();
    }

    /** Elevation values changed. */
    public void onElevationsChanged(float elevation, float hoveredFocusedTranslationZ, float pressedTranslationZ) {
    }

    public void e() {
    }

    public void j() {
    }

    /** View rotation changed. */
    public void updateFromViewRotation() {
    }

    /** Padding kept for the shadow: room for the highest (pressed) elevation on every side. */
    public void getPadding(Rect rect) {
        // This pads every side equally and ignores ensureMinTouchTargetSize, while Material's impl
        // pads vertically more than horizontally and widens small buttons to the minimum touch
        // target.
        int padding = (int) Math.ceil(elevation + pressedTranslationZ);
        rect.set(padding, padding, padding, padding);
    }

    public float getElevation() {
        return elevation;
    }

    /** Applies the padding from getPadding(Rect) to the button. */
    public final void updatePadding() {
        Rect rect = new Rect();
        getPadding(rect);
        // This sets the view's padding directly, whereas Material's impl passes it through the
        // shadow delegate, which adds the image padding too.
        view.setPadding(rect.left, rect.top, rect.right, rect.bottom);
    }
}
