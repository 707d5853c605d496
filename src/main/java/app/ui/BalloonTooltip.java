package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.skydoves.balloon.Balloon;

import compat.PermissionChecker;

import java.lang.reflect.Method;

import org.mivinia.multitimer.R;

import tooltip.ShowAlignBottomRunnable;
import tooltip.ShowAlignLeftRunnable;
import tooltip.ShowAlignRightRunnable;
import tooltip.ShowAlignTopRunnable;

import util.Styleables;

/**
 * Holds at most one balloon at a time, and every show first dismisses the previous one. All
 * methods lock on this instance.
 */
public final class BalloonTooltip {

    public Context context = null;
    public Balloon balloon = null;

    public BalloonTooltip(Context context) {
        this.context = context;
    }

    public final synchronized void dismissBalloon() {
        Balloon current = balloon;
        if (current == null) {
            return;
        }

        // Errors while dismissing are swallowed so the reference is always cleared.
        try {
            current.o((long)0);
            balloon.n();
        } catch (Exception ignore) {
        }

        balloon = null;
    }

    public final synchronized void showFirstInfo(ImageButton anchor) {
        showBalloonWithOffsets(anchor, R.string.first_information, 15, 10, 10);
    }

    public final synchronized void showInfo(View anchor, int textId) {
        // Uses fixed offsets of 10 and 40 dp and no minimum width.
        showBalloonAt(anchor, textId, 10, 40);
    }

    public final synchronized void showBalloonAt(View anchor, int textId, int dp, int y) {
        showBalloonWithOffsets(anchor, textId, 0, dp, y);
    }

    /**
     * Dimension arguments are in dp and are converted with the system display metrics, not the
     * context's. At density 2.0, 10 dp becomes 20 px. A minWidth of Integer.MIN_VALUE is passed
     * through unconverted.
     */
    public final synchronized void showBalloonWithOffsets(View anchor, int textId, int minWidth, int dp, int y) {
        dismissBalloon();
        Balloon.Builder builder = new Balloon.Builder(context);
        builder.z = false;
        builder.p = minWidth == Integer.MIN_VALUE ? Integer.MIN_VALUE
                : Styleables.roundToInt(TypedValue.applyDimension(1, (float)minWidth, Resources.getSystem().getDisplayMetrics()));
        builder.t = 2;
        builder.r = 2;
        builder.q = 0.7F;
        builder.d = 0.9F;
        builder.a();
        builder.l = Styleables.roundToInt(TypedValue.applyDimension(1, (float)dp, Resources.getSystem().getDisplayMetrics()));
        builder.m = Styleables.roundToInt(TypedValue.applyDimension(1, (float)y, Resources.getSystem().getDisplayMetrics()));
        builder.j = Styleables.roundToInt(TypedValue.applyDimension(1, (float)10, Resources.getSystem().getDisplayMetrics()));
        builder.k = Styleables.roundToInt(TypedValue.applyDimension(1, (float)10, Resources.getSystem().getDisplayMetrics()));
        builder.b = Styleables.roundToInt(TypedValue.applyDimension(1, (float)Integer.MIN_VALUE, Resources.getSystem().getDisplayMetrics()));
        builder.A = 15.0F;
        builder.w = TypedValue.applyDimension(1, (float)10, Resources.getSystem().getDisplayMetrics());
        CharSequence text = context.getText(textId);
        builder.x = text;
        builder.B = 8388611;
        Context builderContext = builder.a;
        builder.v = PermissionChecker.getColor(builderContext, R.color.balloon_background);
        builderContext = builder.a;
        builder.y = PermissionChecker.getColor(builderContext, R.color.balloon_textcolor);
        builder.Q = 3;
        builder.K = true;
        builder.M = 5000L;
        balloon = new Balloon(builder.a, builder);

        // setTouchModal is hidden on PopupWindow, so it is called via reflection
        try {
            Method method = PopupWindow.class.getDeclaredMethod("setTouchModal", boolean.class);
            method.setAccessible(true);
            method.invoke(balloon.d, Boolean.FALSE);
        } catch (Exception ignore) {
        }

        // Showing is posted to the anchor, so it runs later rather than inside this call. A switch
        // result other than 0, 1, 4 or 5 creates the balloon but never shows it.
        switch (androidx.recyclerview.widget.x_2.f(2)) {
            case 0: {
                Balloon tempBalloon = balloon;
                View[] anchors = new View[]{anchor};
                if (tempBalloon.m(anchor)) {
                    anchor.post(new ShowAlignTopRunnable(tempBalloon, anchor, anchors, tempBalloon, anchor, 0, 0));
                }
                break;
            }
            case 1: {
                Balloon tempBalloon = balloon;
                View[] anchors = new View[]{anchor};
                if (tempBalloon.m(anchor)) {
                    anchor.post(new ShowAlignBottomRunnable(tempBalloon, anchor, anchors, tempBalloon, anchor, 0, 0));
                }
                break;
            }
            case 4: {
                Balloon tempBalloon = balloon;
                View[] anchors = new View[]{anchor};
                if (tempBalloon.m(anchor)) {
                    anchor.post(new ShowAlignLeftRunnable(tempBalloon, anchor, anchors, tempBalloon, anchor, 0, 0));
                }
                break;
            }
            case 5: {
                Balloon tempBalloon = balloon;
                View[] anchors = new View[]{anchor};
                if (tempBalloon.m(anchor)) {
                    anchor.post(new ShowAlignRightRunnable(tempBalloon, anchor, anchors, tempBalloon, anchor, 0, 0));
                }
                break;
            }
        }
    }
}
