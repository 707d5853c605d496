/*
 * Builds an alert dialog with no icon from the inflated link assistant layout. Callers read the
 * run-count field it exposes. Links in the bottom message open the app's help dialog through a
 * custom movement method, and the keyboard stays hidden when the dialog opens.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import app.debug.LinkClickMethod;
import org.mivinia.multitimer.MultiTimerApplication;
import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimer.R;

public final class LinkAssistantDialog extends AlertDialog {

	public final EditText runCountField;

	public LinkAssistantDialog(final MultiTimerBase base) {
		super(base);

		setIcon(0);
		setTitle(R.string.link_assistant_title);

		// Inflating through a themed wrapper applies CustomDialogTheme1 to the content view.
		ContextThemeWrapper wrapper = new ContextThemeWrapper(base, R.style.CustomDialogTheme1);
		LayoutInflater inflater = (LayoutInflater) wrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View newLinkView = inflater.inflate(R.layout.link_assistant_layout, null);
		runCountField = newLinkView.findViewById(R.id.link_set_run_count);

		TextView bottomMessageView = newLinkView.findViewById(R.id.link_assistant_bottom_message);
		LinkClickMethod movement = new LinkClickMethod();
		movement.urlListener = new LinkClickMethod.UrlClickListener() {

			@Override
			public void onUrlClick(Uri uri) {
				// Open help reader
				MultiTimerApplication app = (MultiTimerApplication) getContext().getApplicationContext();
				// Reaches the help dialog through the application's timerBase, not the
				// constructor's base, so that field must be set when a link is tapped.
				app.timerBase.showHelpDialog(uri.toString(), "Title", false).show();
			}

		};
		bottomMessageView.setMovementMethod(movement);

		setView(newLinkView);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		
	}


}
