/*
 * A compound view of two-digit hour, minute and second boxes plus an optional hundredths box; it
 * holds the time only as the text of those boxes. getTime parses the boxes into milliseconds, and
 * setTime splits milliseconds back into fields. Each setter checks its range and skips values
 * equal to what is shown. The showMillis attribute, read once at construction, decides whether the
 * hundredths box and its separator exist; when it is off, msecBox is null and the other methods
 * check for that.
 */
package org.mivinia.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import org.mivinia.multitimer.R;

public class DigitalClockView extends LinearLayout {

	public boolean showMillis = false;
	public TextView hourBox,minBox,secBox,msecBox;
	public TextView sep1,sep2,sep3;
	public int textSize = 0;

	public DigitalClockView(Context context, AttributeSet attrs) {
		super(context, attrs);
        // Read from an attribute named showMillis with no namespace, defaulting to false.
        showMillis = attrs.getAttributeBooleanValue(null, "showMillis", false);

		setOrientation(HORIZONTAL);

		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.digital_clock, this);

		hourBox = findViewById(R.id.hourBox);
		minBox = findViewById(R.id.minBox);
		secBox = findViewById(R.id.secBox);
        msecBox = findViewById(R.id.msecBox);

        // Hides the hundredths box and the third separator, then drops the reference so later null
        // checks skip it.
        if (showMillis == false && msecBox != null) {
            findViewById(R.id.sep3).setVisibility(GONE);
            msecBox.setVisibility(GONE);
            msecBox = null;
        }

		sep1 = findViewById(R.id.sep1);
		sep2 = findViewById(R.id.sep2);
        sep3 = findViewById(R.id.sep3);
	}


    public TextView getHourBox() {
		return hourBox;
	}

	public TextView getMinBox() {
		return minBox;
	}

	public TextView getSecBox() {
		return secBox;
	}

	/**
	 * Parses the box text, so the box must hold digits or this throws NumberFormatException.
	 */
	public int getHour() {
		return Integer.parseInt(hourBox.getText().toString());
	}
	
	public int getMinute() {
		return Integer.parseInt(minBox.getText().toString());
	}
	
	public int getSecond() {
		return Integer.parseInt(secBox.getText().toString());
	}


    public int getMilliSecond() {
        // The box holds hundredths, so a box showing "45" gives 450 ms.
        if (showMillis == true)
            return ((Integer.parseInt(msecBox.getText().toString())) * 10);
        else
            return 0;
    }


	public long getTime() {
        long    time;
        
        // For 1 h 2 m 3 s with showMillis off: 1*60 = 60, (60+2)*60 = 3720, (3720+3)*1000 =
        // 3723000 ms.
        time = getHour()         * 60;
        time = (time + getMinute()) * 60;
        time = (time + getSecond()) * 1000;
        if (showMillis)
            time = (time + getMilliSecond());
        return time;
	}


    public void setTime(long time) {
        int     hours,minutes,seconds,milliseconds;
        long    remainder;

        remainder = time;
        // Example 3723450 ms: hours 1, leaving 123450; minutes 2, leaving 3450; seconds 3, leaving
        // 450; the hundredths value is 45.
        hours = (int)remainder/1000/60/60;
        remainder -= hours*1000*60*60;
        minutes = (int)remainder/1000/60;
        remainder -= minutes*1000*60;
        seconds = (int)remainder / 1000;
        remainder -=  seconds*1000;
        milliseconds = (int)remainder / 10;

        setHour(hours);
        setMinute(minutes);
        setSecond(seconds);
        if (showMillis)
            setMilliSecond(milliseconds);
    }


    public String getTimeString() {
        String  retString;

        // Gives "hh:mm:ss" from the box texts, with the hundredths text appended directly when
        // showMillis is on.
        retString = hourBox.getText() + ":" + minBox.getText() + ":" + secBox.getText();
        if (showMillis)
            retString += msecBox.getText();
        return retString;
    }


	public void setClockBackground(Drawable background) {
		// Each box gets its own Drawable from the shared constant state, since one Drawable
		// instance holds only one set of bounds and one callback.
		hourBox.setBackgroundDrawable(background.getConstantState().newDrawable());
		minBox.setBackgroundDrawable(background.getConstantState().newDrawable());
		secBox.setBackgroundDrawable(background.getConstantState().newDrawable());
		if (msecBox != null)
			msecBox.setBackgroundDrawable(background.getConstantState().newDrawable());
	}

	public void setClockTimeColor(int color) {
        TextView    view;

        // Indexes 0 to 6 map to the four digit boxes and then the three separators; null entries,
        // such as msecBox when hidden, are skipped, and the default branch can't be reached.
        for (int i = 0; i < 7; ++i) {
			switch (i) {
				case 0:
					view = hourBox;
					break;
				case 1:
					view = minBox;
					break;
				case 2:
					view = secBox;
					break;
                case 3:
                    view = msecBox;
                    break;
                case 4:
                    view = sep1;
                    break;
                case 5:
                    view = sep2;
                    break;
                case 6:
                    view = sep3;
                    break;
                default:
                    return;
			}
            if (view == null) continue;
			view.setTextColor(color);
		}
	}

	public void setHour(int hour) {
		// Accepts 0 to 99 and writes with zero padding, so 7 shows as "07"; an equal value leaves
		// the text untouched.
		if (hour < 0 || hour > 99 || hour == getHour())
            return;
		hourBox.setText(String.format("%02d", hour));
	}

    public void setMilliSecond(int milliSecond) {
        if (msecBox == null) return;
        // the box shows hundredths, getMilliSecond() returns milliseconds
        if (milliSecond < 0 || milliSecond > 99 || milliSecond == getMilliSecond() / 10)
            return;
        msecBox.setText(String.format("%02d", milliSecond));
    }

	public void setMinute(int minute) {
		// Minutes and seconds accept only 0 to 59; out-of-range values are dropped without error.
		if (minute < 0 || minute > 59 || minute == getMinute())
            return;
		minBox.setText(String.format("%02d", minute));
	}

	public void setSecond(int second) {
		if (second < 0 || second > 59 || second == getSecond())
            return;
		secBox.setText(String.format("%02d", second));
	}

	public void setTextSize(int textSize) {
        // The same size is a no-op, so below this point oldTextSize always differs from the new
        // size.
        if (textSize == this.textSize)
            return;

        int oldTextSize;
        oldTextSize = this.textSize;
		this.textSize = textSize;
		// Digit boxes and separators are sized in sp units.
		hourBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.textSize);
		minBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.textSize);
		secBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.textSize);
        // Only when shrinking, the current texts are set again as spannable text.
        if (this.textSize < oldTextSize) {
            secBox.setText(secBox.getText(),
                    BufferType.SPANNABLE);
            hourBox.setText(hourBox.getText(),
                    BufferType.SPANNABLE);
            minBox.setText(minBox.getText(),
                    BufferType.SPANNABLE);
        }
        if (msecBox != null) {
            // This one-argument form also uses sp, the TextView default unit.
            msecBox.setTextSize(this.textSize);
            if (this.textSize < oldTextSize) {
                msecBox.setText(msecBox.getText(), BufferType.SPANNABLE);
            }
        }
        sep1.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.textSize);
        sep2.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.textSize);
        sep3.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.textSize);

        if (this.textSize < oldTextSize) {
            // Re-set the separator texts after shrinking
            sep1.setText(":", BufferType.SPANNABLE);
            sep2.setText(":", BufferType.SPANNABLE);
            sep3.setText(".", BufferType.SPANNABLE);
        }
	}

}
