/*
 * Keypad of twelve buttons in four rows of three, built from the parallel KEY_CODES and KEY_LABELS
 * arrays. A click goes to keyListener.onKey when one is set and to sendKey otherwise; the
 * interface's default onKey forwards to sendKey as well, so a listener can intercept a key and
 * still pass it on. sendKey edits the value of a focused NumberPicker and then calls notifyPicker,
 * which copies the new value into the enclosing TimerPicker2 and calls its notifyTimeChanged.
 */
package org.mivinia.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * Digit keys 1-9, clear, 0 and delete. A key goes to the focused view of the window: a focused
 * NumberPicker column takes the digit as its new last digit, any other focused view gets the key
 * as a key event.
 */
public class NumberKeyPad extends LinearLayout {

    public interface KeyListener {
        /**
         * Called for every key with its KeyEvent key code; by default the key goes to the focused
         * view.
         */
        default void onKey(NumberKeyPad pad, int keyCode) {
            pad.sendKey(keyCode);
        }
    }

    /**
     * Index i of KEY_CODES and of KEY_LABELS describes the same key; keys fill rows left to right,
     * so indices 9 to 11 form the bottom row of clear, 0 and delete.
     */
    private static final int[] KEY_CODES = {
            KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3,
            KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6,
            KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9,
            KeyEvent.KEYCODE_CLEAR, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_DEL};
    private static final String[] KEY_LABELS = {
            "1", "2", "3", "4", "5", "6", "7", "8", "9", "C", "0", "\u232B"};

    public KeyListener keyListener = null;
    /**
     * Indexed like KEY_CODES and filled by the constructor.
     */
    public final Button[] keys = new Button[KEY_CODES.length];

    public NumberKeyPad(Context context) {
        this(context, null);
    }

    public NumberKeyPad(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LinearLayout row = null;
        for (int i = 0; i < KEY_CODES.length; i++) {
            // A new row starts at every third key, so i = 0 creates the first row before it is
            // used and the twelve keys make four rows.
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                row.setOrientation(HORIZONTAL);
                addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Captured by the click listener so each button reports its own key code.
            final int keyCode = KEY_CODES[i];
            Button key = new Button(context);
            key.setText(KEY_LABELS[i]);
            // Keys must not take the focus away from the view they type into.
            key.setFocusable(false);
            key.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (keyListener != null) {
                        keyListener.onKey(NumberKeyPad.this, keyCode);
                    } else {
                        sendKey(keyCode);
                    }
                }
            });
            // Zero width with weight 1 splits each row evenly among its three keys.
            row.addView(key, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            keys[i] = key;
        }
    }

    public void setKeyListener(KeyListener listener) {
        keyListener = listener;
    }

    public void setFontSize(int size) {
        for (Button key : keys) {
            // Sizes are in dp, applied to all twelve keys.
            key.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        }
    }

    /**
     * Hands one key to the focused view. For a NumberPicker column, a digit shifts in from the
     * right (the value keeps its last two digits, limited to the column's maximum), delete drops
     * the last digit and clear sets the column to its minimum.
     */
    public void sendKey(int keyCode) {
        // The search starts at the root, so the focused view can be anywhere in the window, not
        // only inside the pad.
        View focus = getRootView().findFocus();
        if (focus == null) {
            return;
        }
        NumberPicker picker = null;
        // Walks up through the parents so that a focused child inside a NumberPicker still counts;
        // the walk stops at the first parent that is not a View.
        for (View v = focus; v != null; ) {
            if (v instanceof NumberPicker) {
                picker = (NumberPicker) v;
                break;
            }
            ViewParent parent = v.getParent();
            v = parent instanceof View ? (View) parent : null;
        }

        if (picker != null) {
            int value = picker.getValue();
            if (keyCode == KeyEvent.KEYCODE_CLEAR) {
                value = picker.getMinValue();
            } else if (keyCode == KeyEvent.KEYCODE_DEL) {
                value = value / 10;
            } else {
                // Digit codes run in order from KEYCODE_0, so KEYCODE_5 gives 5; from 7 this gives
                // 75, and another 3 gives 753 % 100 = 53.
                value = (value * 10 + (keyCode - KeyEvent.KEYCODE_0)) % 100;
            }
            // Clamping also covers clear and delete: with a range of 1 to 23, typing 5 after 7
            // gives 75, which becomes 23, and delete from 5 gives 0, which becomes 1.
            value = Math.max(picker.getMinValue(), Math.min(picker.getMaxValue(), value));
            if (value != picker.getValue()) {
                // Read before setValue, because the listener needs the value the column had before
                // the key.
                int old = picker.getValue();
                picker.setValue(value);
                notifyPicker(picker, old, value);
            }
            return;
        }

        // Clear is never sent as a key event: a focused TextView is emptied and any other view
        // ignores it.
        if (keyCode == KeyEvent.KEYCODE_CLEAR) {
            if (focus instanceof android.widget.TextView) {
                ((android.widget.TextView) focus).setText("");
            }
            return;
        }
        // A down event followed by an up event, so the view sees one complete key press.
        focus.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        focus.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /**
     * NumberPicker.setValue does not call the value listener, so the pickers that follow their
     * columns (TimerPicker2) are told here.
     */
    private void notifyPicker(NumberPicker picker, int oldValue, int newValue) {
        // Only the nearest TimerPicker2 ancestor is told; a picker with no such ancestor gets no
        // notification.
        for (ViewParent p = picker.getParent(); p != null; p = p.getParent()) {
            if (p instanceof TimerPicker2) {
                TimerPicker2 tp = (TimerPicker2) p;
                // Columns are matched by identity, and any column that is neither picker1 nor
                // picker2 is taken as the seconds column.
                if (picker == tp.picker1) {
                    tp.hourValue = newValue;
                } else if (picker == tp.picker2) {
                    tp.minuteValue = newValue;
                } else {
                    tp.secondValue = newValue;
                }
                tp.notifyTimeChanged();
                return;
            }
        }
    }
}
