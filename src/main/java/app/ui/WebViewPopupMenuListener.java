/*
 * Shows a popup menu anchored to the clicked button, with print and reload actions for the
 * dialog's web view.
 */
package app.ui;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import org.mivinia.multitimer.FullScreenWebDialog;
import org.mivinia.multitimer.R;

public final class WebViewPopupMenuListener implements View.OnClickListener {
	
	public final FullScreenWebDialog dialog;
	
    public WebViewPopupMenuListener(FullScreenWebDialog dialog) {
        this.dialog = dialog;     
    }

	@Override
	public final void onClick(View button) {
		PopupMenu popupMenu = new PopupMenu(dialog.getContext(), button);
		popupMenu.inflate(R.menu.fullscreen_webview_menu);
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {

				int id = item.getItemId();
				switch (id) {
				
				case R.id.menu_print:
					try {
						PrintManager printManager = (PrintManager) dialog.getContext().getSystemService(Context.PRINT_SERVICE);
						// The job name is the app name, a colon and the page title; the same name
						// labels the print document adapter.
						String jobName = dialog.getContext().getString(R.string.app_name) + ":" + dialog.webView.getTitle();
						printManager.print(jobName, dialog.webView.createPrintDocumentAdapter(jobName),
								new PrintAttributes.Builder().build());
					} catch (Exception e) {
						// A failed print request is only logged, and the menu closes as usual.
						e.printStackTrace();
					}
					break;
					
				case R.id.menu_reload:
	                dialog.webView.reload();
					break;
					
				}
				
				// Returns false for every item, handled or not, so the click is reported as not
				// consumed.
				return false;
			}

		});
		popupMenu.show();
	}
	
}
