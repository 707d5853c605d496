/*
 * Dialog preference holding a default timer title as a string. The dialog's EditText is filled
 * from the stored value, falling back to currentTitle, and on confirmation the text is stored only
 * if the change listener accepts it.
 */
package org.mivinia.multitimer;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

public class DefaultTimerTitlePreference extends DialogPreference {

	public EditText titleEditText;
	public String currentTitle;

	public DefaultTimerTitlePreference(Context context) {
		this(context, null);
	}

	public DefaultTimerTitlePreference(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.dialogPreferenceStyle);
	}

	public DefaultTimerTitlePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);

		setDialogLayoutResource(R.layout.default_timer_title_dialog_layout);
	}

	@Override
	public void onBindDialogView(View view) {
		super.onBindDialogView(view);

		titleEditText = (EditText)view.findViewById(R.id.default_title);
		titleEditText.setText(getPersistedString(currentTitle));
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
		// A cancelled dialog leaves both the field and the stored value untouched.
		if (positiveResult) {
			String value = titleEditText.getText().toString();
			if (callChangeListener(value)) {
				currentTitle = value;
				persistString(value);
			}
		}
		super.onDialogClosed(positiveResult);
	}

	@Override
	public Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) {
			// With nothing stored, this yields null.
			currentTitle = getPersistedString(null);
		} else {
			// A default from XML is both kept and persisted; without one, currentTitle stays as it
			// was.
			if (defaultValue != null) {
				currentTitle = (String)defaultValue;
				persistString(currentTitle);
			}
		}
	}

}
