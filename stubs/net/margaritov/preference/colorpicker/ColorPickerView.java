/*
 * Stand-in for the colour view of the net.margaritov colour picker library (not served; see
 * ColorPickerDialog): built in code, with hue, saturation, value and alpha sliders over gradients and
 * the old colour beside the new one.
 */
package net.margaritov.preference.colorpicker;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Holds the colour as HSV in hsv plus a separate alpha. setColor fills these fields and moves the
 * sliders, while a user's slider move changes one field. Both paths end in update(), which
 * repaints the new-colour preview and the saturation, value and alpha gradients. Unlike the
 * library's view, which draws its own saturation-value panel and hue and alpha strips and takes
 * touches on them, this stub lays out four SeekBars.
 */
public class ColorPickerView extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
    public final View oldColorView;
    public final View newColorView;
    public final SeekBar hueBar;
    public final SeekBar saturationBar;
    public final SeekBar valueBar;
    public final SeekBar alphaBar;
    public final float[] hsv = new float[3];
    public int alpha = 0xff;
    public boolean alphaSliderVisible;
    /** Run when the user moves a slider. */
    public Runnable changeListener;

    public ColorPickerView(Context context, int initialColor) {
        super(context);
        setOrientation(VERTICAL);
        setPadding(dp(16), dp(16), dp(16), 0);

        LinearLayout previews = new LinearLayout(context);
        oldColorView = new View(context);
        newColorView = new View(context);
        previews.addView(oldColorView, new LayoutParams(0, dp(40), 1));
        previews.addView(newColorView, new LayoutParams(0, dp(40), 1));
        addView(previews, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        hueBar = addBar(360, new int[] {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED});
        saturationBar = addBar(100, new int[2]);
        valueBar = addBar(100, new int[2]);
        alphaBar = addBar(255, new int[2]);

        oldColorView.setBackgroundColor(initialColor);
        setColor(initialColor);
        setAlphaSliderVisible(false);
    }

    private SeekBar addBar(int max, int[] colors) {
        SeekBar bar = new SeekBar(getContext());
        bar.setMax(max);
        GradientDrawable track = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        track.setCornerRadius(dp(4));
        bar.setBackground(track);
        bar.setProgressDrawable(new ColorDrawable(Color.TRANSPARENT));
        bar.setOnSeekBarChangeListener(this);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, dp(32));
        params.topMargin = dp(12);
        addView(bar, params);
        return bar;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** The chosen colour. With the alpha slider hidden, the alpha of the initial colour is kept. */
    public int getColor() {
        return Color.HSVToColor(alpha, hsv);
    }

    public void setColor(int color) {
        Color.colorToHSV(color, hsv);
        alpha = Color.alpha(color);
        hueBar.setProgress(Math.round(hsv[0]));
        saturationBar.setProgress(Math.round(hsv[1] * 100));
        valueBar.setProgress(Math.round(hsv[2] * 100));
        alphaBar.setProgress(alpha);
        update();
    }

    public void setAlphaSliderVisible(boolean visible) {
        alphaSliderVisible = visible;
        alphaBar.setVisibility(visible ? VISIBLE : GONE);
    }

    /** Keeps this much space (px) free below the sliders in landscape. */
    public void setBottomSpaceForLandScape(int space) {
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), landscape ? space : 0);
    }

    /** Shows the colour and redraws the slider gradients for it. */
    private void update() {
        int color = getColor();
        newColorView.setBackgroundColor(color);
        float[] from = {hsv[0], 0f, hsv[2]};
        float[] to = {hsv[0], 1f, hsv[2]};
        ((GradientDrawable) saturationBar.getBackground()).setColors(new int[] {Color.HSVToColor(from), Color.HSVToColor(to)});
        to = new float[] {hsv[0], hsv[1], 1f};
        ((GradientDrawable) valueBar.getBackground()).setColors(new int[] {Color.BLACK, Color.HSVToColor(to)});
        ((GradientDrawable) alphaBar.getBackground()).setColors(new int[] {color & 0xffffff, color | 0xff000000});
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        if (!fromUser) {
            return;
        }
        if (bar == hueBar) {
            hsv[0] = Math.min(progress, 359.99f);
        } else if (bar == saturationBar) {
            hsv[1] = progress / 100f;
        } else if (bar == valueBar) {
            hsv[2] = progress / 100f;
        } else {
            alpha = progress;
        }
        update();
        if (changeListener != null) {
            changeListener.run();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }
}
