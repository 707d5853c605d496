/*
 * When the preference is clicked, reads the error log file into a scrolling text view and shows it
 * in an alert dialog whose OK button dismisses it. The read runs while holding the ErrorLog class
 * lock. If no log directory is set, or the read fails, the dialog opens with no content view. The
 * click always counts as handled.
 */
package org.mivinia.multitimer;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.Preference;
import android.widget.ScrollView;
import android.widget.TextView;

import app.debug.ErrorLog;

import java.io.FileReader;
import java.io.Reader;

public final class ShowTextFileDialogListener
	implements Preference.OnPreferenceClickListener
{
	public final boolean
	onPreferenceClick(
		final Preference preference
		)
	{
		final Context context = preference.getContext();
		final AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
		ScrollView scrollView = null;

		// Holding the ErrorLog class lock keeps this read from running alongside other code that
		// synchronizes on that class.
		synchronized (ErrorLog.class)
		{
			if (ErrorLog.logDirectory != null)
			{
				try
				{
					final TextView textView = new TextView(context);
					final Reader reader = new FileReader(ErrorLog.getLogPath(false));
					// Reads in 2048-char chunks until read returns -1; a 5000-char log takes three
					// reads of 2048, 2048 and 904.
					final char [] buf = new char[2048];
					final StringBuffer strBuf = new StringBuffer();

					while (true)
					{
						final int readSize = reader.read(buf);
						if (readSize == -1)
							break;

						strBuf.append(buf, 0, readSize);
					}

					textView.setText(strBuf.toString());
					scrollView = new ScrollView(context);
					scrollView.addView(textView);
					reader.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// on any failure the dialog is shown without content
					scrollView = null;
				}
			}
		}

		// scrollView stays null when nothing was read, so the dialog shows only its OK button.
		dlgBuilder.setView(scrollView)
			.setPositiveButton(android.R.string.ok, new DismissDialogListener())
			.show();

		return true;
	}

}

// end of file //
