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
    public final void g(int []stateSet) {
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP) {
            // Other API levels use the StateListAnimator set in h()
            return;
        }
        // Pressed wins over focused or hovered. A disabled view is flattened to zero elevation and
        // translationZ, whatever its other states.
        if (r.isEnabled()) {
            r.setElevation(d_3);
            if (r.isPressed()) {
                r.setTranslationZ(f);
            } else if (!r.isFocused() && !r.isHovered()) {
                r.setTranslationZ(0);
            } else {
                r.setTranslationZ(e);
            }
        } else {
            r.setElevation(0f);
            r.setTranslationZ(0f);
        }
    }

    @Override
    public final void f() {
        l();
    }

    @Override
    public final void h(float elevation, float hoveredFocusedTranslationZ, float pressedTranslationZ) {
        final int sdk = Build.VERSION.SDK_INT;
        // API 21 gets no StateListAnimator. Its per-state values are set directly in g() instead.
        if (sdk == Build.VERSION_CODES.LOLLIPOP) {
            r.refreshDrawableState();
        } else {
            StateListAnimator stateListAnimator = new StateListAnimator();

            // Animate translationZ to the pressed value
            AnimatorSet set = createAnimator(elevation, pressedTranslationZ);
            // A StateListAnimator plays the first entry whose state set matches, so insertion
            // order decides which entry wins when several states apply. Keep the final entries
            // last.
            stateListAnimator.addState(FloatingActionButtonImpl.x, set);

            // Animate translationZ to the hovered/focused value
            set = createAnimator(elevation, hoveredFocusedTranslationZ);
            stateListAnimator.addState(FloatingActionButtonImpl.y, set);

            // Animate translationZ to the hovered/focused value
            set = createAnimator(elevation, hoveredFocusedTranslationZ);
            stateListAnimator.addState(FloatingActionButtonImpl.z, set);

            // Animate translationZ to the hovered/focused value
            set = createAnimator(elevation, hoveredFocusedTranslationZ);
            stateListAnimator.addState(FloatingActionButtonImpl.A, set);

            // Set the elevation, then animate translationZ to 0
            set = new AnimatorSet();
            List<Animator> animators = new ArrayList<>();
            animators.add(ObjectAnimator.ofFloat(r, "elevation", elevation).setDuration(0));
            if (sdk >= Build.VERSION_CODES.LOLLIPOP_MR1 && sdk <= Build.VERSION_CODES.N) {
                // On API 22 to 24, start from the current translationZ
                animators.add(ObjectAnimator.ofFloat(r, View.TRANSLATION_Z,
                        r.getTranslationZ()).setDuration(100));
            }
            animators.add(ObjectAnimator.ofFloat(r, View.TRANSLATION_Z,
                    0).setDuration(100));
            // Played in order: elevation jumps at once (duration 0), then translationZ animates
            // over 100 ms. On API 22 to 24 the extra step makes it 200 ms.
            set.playSequentially(animators.toArray(new Animator[0]));
            set.setInterpolator(FloatingActionButtonImpl.w);
            stateListAnimator.addState(FloatingActionButtonImpl.B, set);

            // Animate everything to 0
            set = createAnimator(0, 0);
            stateListAnimator.addState(FloatingActionButtonImpl.C, set);

            // This replaces any state list animator already on the view.
            r.setStateListAnimator(stateListAnimator);
        }

        if (needsPaddingFix()) {
            l();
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
    public final void k() {
        // no-op
    }

    @Override
    public final void d(Rect rect) {
        // If b is set and the size dimension is negative, every side gets half the shortfall. For
        // example, size -10 gives (0 - -10) / 2 = 5.
        if (((FloatingActionButton.ShadowDelegateImpl) s).this$0.s) {
            super.d(rect);
        }
        else if (b && r.getSizeDimension() < 0) {
            final int padding = (0 - r.getSizeDimension()) / 2;
            rect.set(padding, padding, padding, padding);
        }
        else {
            rect.set(0, 0, 0, 0);
        }
    }

    @Override
    public final float c() {
        return r.getElevation();
    }

    /**
     * Must match the first two branches of d(Rect). Change both together.
     */
    public final boolean needsPaddingFix() {
        return ((FloatingActionButton.ShadowDelegateImpl) s).this$0.s
                || (b && r.getSizeDimension() < 0);
    }

    /**
     * Elevation is set instantly while translationZ animates over 100 ms, both started together.
     */
    public final AnimatorSet createAnimator(float elevation, float translationZ) {
        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(r, "elevation", elevation).setDuration(0))
                .with(ObjectAnimator.ofFloat(r, View.TRANSLATION_Z, translationZ)
                        .setDuration(100));
        set.setInterpolator(FloatingActionButtonImpl.w);
        return set;
    }
}
