/*
 * A FloatingActionButton implementation that draws the shadow with platform elevation and
 * translationZ. On API 21 it sets these values directly whenever the drawable state changes. On
 * other levels onElevationsChanged builds a StateListAnimator with one animator per state, so
 * onDrawableStateChanged does nothing there. getPadding gives the padding, and needsPaddingFix
 * decides when onElevationsChanged asks for a padding update, so the two must agree. Three
 * overridden hooks are empty.
 */
package app.fab;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButtonImpl;

import java.util.ArrayList;
import java.util.List;

public final class FabLollipopImpl extends FloatingActionButtonImpl {

    public FabLollipopImpl(FloatingActionButton view, FloatingActionButton.ShadowDelegateImpl shadowViewDelegate) {
        super(view, shadowViewDelegate);
    }

    @Override
    public final void onDrawableStateChanged(int []stateSet) {
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP) {
            // Other API levels use the StateListAnimator set in onElevationsChanged()
            return;
        }
        // A disabled button gets no elevation and no translationZ, so it shows no shadow.
        if (view.isEnabled()) {
            view.setElevation(elevation);
            // Pressed wins over hovered or focused. With none of these states, translationZ is 0.
            if (view.isPressed()) {
                view.setTranslationZ(pressedTranslationZ);
            } else if (!view.isFocused() && !view.isHovered()) {
                view.setTranslationZ(0);
            } else {
                view.setTranslationZ(hoveredFocusedTranslationZ);
            }
        } else {
            view.setElevation(0f);
            view.setTranslationZ(0f);
        }
    }

    @Override
    public final void onCompatShadowChanged() {
        updatePadding();
    }

    @Override
    public final void onElevationsChanged(float elevation, float hoveredFocusedTranslationZ, float pressedTranslationZ) {
        final int sdk = Build.VERSION.SDK_INT;
        // API 21 gets no StateListAnimator. Its per-state values are set directly in
        // onDrawableStateChanged() instead.
        if (sdk == Build.VERSION_CODES.LOLLIPOP) {
            // Refreshing the state runs onDrawableStateChanged, which reads the impl's elevation
            // fields rather than these parameters.
            view.refreshDrawableState();
        } else {
            StateListAnimator stateListAnimator = new StateListAnimator();

            // Animate translationZ to the pressed value
            AnimatorSet set = createAnimator(elevation, pressedTranslationZ);
            // A StateListAnimator uses the first state set that matches. More specific sets are
            // added first, with ENABLED and then EMPTY last as fallbacks.
            stateListAnimator.addState(FloatingActionButtonImpl.PRESSED_ENABLED_STATE_SET, set);

            // Animate translationZ to the hovered/focused value
            set = createAnimator(elevation, hoveredFocusedTranslationZ);
            stateListAnimator.addState(FloatingActionButtonImpl.HOVERED_FOCUSED_ENABLED_STATE_SET, set);

            // Animate translationZ to the hovered/focused value
            set = createAnimator(elevation, hoveredFocusedTranslationZ);
            stateListAnimator.addState(FloatingActionButtonImpl.FOCUSED_ENABLED_STATE_SET, set);

            // Animate translationZ to the hovered/focused value
            set = createAnimator(elevation, hoveredFocusedTranslationZ);
            stateListAnimator.addState(FloatingActionButtonImpl.HOVERED_ENABLED_STATE_SET, set);

            // Set the elevation, then animate translationZ to 0
            set = new AnimatorSet();
            List<Animator> animators = new ArrayList<>();
            // A duration of 0 applies the elevation at once, before translationZ animates.
            animators.add(ObjectAnimator.ofFloat(view, "elevation", elevation).setDuration(0));
            // This covers API 22 through 24.
            if (sdk >= Build.VERSION_CODES.LOLLIPOP_MR1 && sdk <= Build.VERSION_CODES.N) {
                // On API 22 to 24, start from the current translationZ
                animators.add(ObjectAnimator.ofFloat(view, View.TRANSLATION_Z,
                        view.getTranslationZ()).setDuration(100));
            }
            animators.add(ObjectAnimator.ofFloat(view, View.TRANSLATION_Z,
                    0).setDuration(100));
            // The animators run one after another: first the elevation jump, then on API 22 to 24
            // a 100 ms step to the current translationZ, then 100 ms down to 0.
            set.playSequentially(animators.toArray(new Animator[0]));
            set.setInterpolator(FloatingActionButtonImpl.ELEVATION_ANIM_INTERPOLATOR);
            stateListAnimator.addState(FloatingActionButtonImpl.ENABLED_STATE_SET, set);

            // Animate everything to 0
            set = createAnimator(0, 0);
            // The empty set matches any state, including disabled, so a disabled button animates
            // to no shadow.
            stateListAnimator.addState(FloatingActionButtonImpl.EMPTY_STATE_SET, set);

            view.setStateListAnimator(stateListAnimator);
        }

        // Padding is only recomputed in the cases where getPadding can return a non-zero padding.
        if (needsPaddingFix()) {
            updatePadding();
        }
    }

    @Override
    public final void e() {
        // no-op
    }

    @Override
    public final void j() {
        // no-op
    }

    @Override
    public final void updateFromViewRotation() {
        // no-op
    }

    @Override
    public final void getPadding(Rect rect) {
        // If ensureMinTouchTargetSize is set and the size dimension is negative, every side gets
        // half the shortfall. For example, size -10 gives (0 - -10) / 2 = 5.
        if (shadowViewDelegate.button.compatPadding) {
            super.getPadding(rect);
        }
        else if (ensureMinTouchTargetSize && view.getSizeDimension() < 0) {
            final int padding = (0 - view.getSizeDimension()) / 2;
            rect.set(padding, padding, padding, padding);
        }
        else {
            // All other cases give zero padding.
            rect.set(0, 0, 0, 0);
        }
    }

    @Override
    public final float getElevation() {
        // Reads the view's current elevation, which includes any value an animator has applied.
        return view.getElevation();
    }

    /**
     * Must match the first two branches of getPadding(Rect). Change both together.
     */
    public final boolean needsPaddingFix() {
        return shadowViewDelegate.button.compatPadding
                || (ensureMinTouchTargetSize && view.getSizeDimension() < 0);
    }

    public final AnimatorSet createAnimator(float elevation, float translationZ) {
        AnimatorSet set = new AnimatorSet();
        // Both animators start together: elevation jumps at once, while translationZ moves over
        // 100 ms with the shared interpolator.
        set.play(ObjectAnimator.ofFloat(view, "elevation", elevation).setDuration(0))
                .with(ObjectAnimator.ofFloat(view, View.TRANSLATION_Z, translationZ)
                        .setDuration(100));
        set.setInterpolator(FloatingActionButtonImpl.ELEVATION_ANIM_INTERPOLATOR);
        return set;
    }
}
