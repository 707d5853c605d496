package app.ui;

import android.content.Context;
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
            current.dismissWithDelay((long)0);
            balloon.dismiss();
        } catch (Exception ignore) {
        }

        balloon = null;
    }

    public final synchronized void showFirstInfo(ImageButton anchor) {
        showBalloonWithOffsets(anchor, R.string.first_information, 15, 10, 10);
    }

    public final synchronized void showInfo(View anchor, int textId) {
        // Uses fixed offsets of 10 and 40 dp and an arrow size (minWidth) of 0.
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
        builder.setTextIsHtml(false);
        // minWidth is the arrow size; the setter converts dp and passes BalloonSizeSpec.WRAP through.
        builder.setArrowSize(minWidth);
        builder.setArrowOrientation(ArrowOrientation.TOP);
        builder.setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR);
        builder.setArrowPosition(0.7F);
        builder.setMaxWidthRatio(0.9F);
        builder.setPadding(10);
        builder.setMarginTop(dp);
        builder.setMarginBottom(y);
        builder.setMarginRight(10);
        builder.setMarginLeft(10);
        builder.setWidth(BalloonSizeSpec.WRAP);
        builder.setTextSize(15.0F);
        builder.setCornerRadius(10F);
        CharSequence text = context.getText(textId);
        builder.setText(text);
        builder.setTextGravity(8388611);
        Context builderContext = context;
        builder.setBackgroundColor(ContextCompat.getColor(builderContext, R.color.balloon_background));
        builder.setTextColor(ContextCompat.getColor(builderContext, R.color.balloon_textcolor));
        builder.setBalloonAnimation(BalloonAnimation.FADE);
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

        // Showing is posted to the anchor, so it runs later rather than inside this call. A switch
        // result other than 0, 1, 4 or 5 creates the balloon but never shows it.
        switch (androidx.recyclerview.widget.EnumHelpers.ordinal(2)) {
            case 0: {
                Balloon tempBalloon = balloon;
                tempBalloon.showAlignTop(anchor, 0, 0);
                break;
            }
            case 1: {
                Balloon tempBalloon = balloon;
                tempBalloon.showAlignBottom(anchor, 0, 0);
                break;
            }
            case 4: {
                Balloon tempBalloon = balloon;
                tempBalloon.showAlignLeft(anchor, 0, 0);
                break;
            }
            case 5: {
                Balloon tempBalloon = balloon;
                tempBalloon.showAlignRight(anchor, 0, 0);
                break;
            }
        }
    }
}
