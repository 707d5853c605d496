/*
 * Shows one tooltip balloon at a time next to an anchor view, using the Balloon library. Every
 * public show method ends in showBalloonWithOffsets, which first dismisses the current balloon. It
 * then builds a new one in a fixed style that closes on tap or after five seconds. All methods are
 * synchronized on the instance, so the balloon field is replaced under one lock.
 */
package app.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;

import com.skydoves.balloon.ArrowOrientation;
import com.skydoves.balloon.ArrowPositionRules;
import com.skydoves.balloon.Balloon;
import com.skydoves.balloon.BalloonAnimation;
import com.skydoves.balloon.BalloonSizeSpec;

import java.lang.reflect.Method;

import org.mivinia.multitimer.R;

public final class BalloonTooltip {

    public Context context = null;
    public Balloon balloon = null;

    public BalloonTooltip(Context context) {
        this.context = context;
    }

    /**
     * Tries both a zero-delay dismissal and a direct one and ignores any exception. The field is
     * cleared either way, so the next show starts from nothing.
     */
    public final synchronized void dismissBalloon() {
        Balloon current = balloon;
        if (current == null) {
            return;
        }

        try {
            current.dismissWithDelay(0L);
            balloon.dismiss();
        } catch (Exception ignore) {
        }

        balloon = null;
    }

    /**
     * Uses an arrow size of 15 and margins of 10 above and below.
     */
    public final synchronized void showFirstInfo(ImageButton anchor) {
        showBalloonWithOffsets(anchor, R.string.first_information, 15, 10, 10);
    }

    public final synchronized void showInfo(View anchor, int textId) {
        // Uses fixed offsets of 10 and 40 dp and an arrow size of 0.
        showBalloonAt(anchor, textId, 10, 40);
    }

    public final synchronized void showBalloonAt(View anchor, int textId, int marginTop, int marginBottom) {
        showBalloonWithOffsets(anchor, textId, 0, marginTop, marginBottom);
    }

    /**
     * Dimension arguments are in dp and are converted with the system display metrics, not the
     * context's. At density 2.0, 10 dp becomes 20 px. An arrowSize of Integer.MIN_VALUE is passed
     * through unconverted.
     */
    public final synchronized void showBalloonWithOffsets(View anchor, int textId, int arrowSize, int marginTop, int marginBottom) {
        // Keeps at most one balloon open per tooltip object.
        dismissBalloon();
        Balloon.Builder builder = new Balloon.Builder(context);
        builder.setTextIsHtml(false);
        // The setter converts dp and passes BalloonSizeSpec.WRAP through.
        builder.setArrowSize(arrowSize);
        builder.setArrowOrientation(ArrowOrientation.TOP);
        builder.setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR);
        builder.setArrowPosition(0.7F);
        builder.setMaxWidthRatio(0.9F);
        builder.setPadding(10);
        builder.setMarginTop(marginTop);
        builder.setMarginBottom(marginBottom);
        builder.setMarginRight(10);
        builder.setMarginLeft(10);
        builder.setWidth(BalloonSizeSpec.WRAP);
        builder.setTextSize(15.0F);
        builder.setCornerRadius(10F);
        builder.setText(context.getText(textId));
        builder.setTextGravity(Gravity.START);
        builder.setBackgroundColor(ContextCompat.getColor(context, R.color.balloon_background));
        builder.setTextColor(ContextCompat.getColor(context, R.color.balloon_textcolor));
        builder.setBalloonAnimation(BalloonAnimation.FADE);
        // Whichever comes first closes the balloon: a tap on it or the 5000 ms timeout set next.
        builder.setDismissWhenClicked(true);
        builder.setAutoDismissDuration(5000L);
        balloon = builder.build();

        // setTouchModal is hidden on PopupWindow, so it is called via reflection
        try {
            Method method = PopupWindow.class.getDeclaredMethod("setTouchModal", boolean.class);
            method.setAccessible(true);
            method.invoke(balloon.getBodyWindow(), Boolean.FALSE);
        } catch (Exception ignore) {
        }

        // The alignment comes from EnumHelpers.ordinal(2). Only results 0, 1, 4 and 5 show the
        // balloon; any other value builds it but never shows it.
        switch (androidx.recyclerview.widget.EnumHelpers.ordinal(2)) {
            case 0: {
                balloon.showAlignTop(anchor, 0, 0);
                break;
            }
            case 1: {
                balloon.showAlignBottom(anchor, 0, 0);
                break;
            }
            case 4: {
                balloon.showAlignLeft(anchor, 0, 0);
                break;
            }
            case 5: {
                balloon.showAlignRight(anchor, 0, 0);
                break;
            }
        }
    }
}
