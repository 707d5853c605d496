/*
 * Builds a full-screen dialog around a WebView, with a title bar, a menu button, a close button
 * and two extra buttons hidden by default. Page loads are watched by HelpWebViewClient. It shows
 * loadingDialog while a page loads, dismisses it when the page is done, and reads linkListener to
 * handle app-specific links.
 */
package org.mivinia.multitimer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.CancelAndDismissListener;
import app.ui.DialogDismissListener;
import app.ui.WebDialogDismissClickListener;
import app.ui.WebViewBackKeyListener;
import app.ui.WebViewPopupMenuListener;

public final class FullScreenWebDialog extends Dialog {
	/**
	 * Declares no methods. HelpWebViewClient casts any linkListener that is set to
	 * UrlActionHandler.
	 */
	public interface UrlActionListener {
	}
	public LinearLayout titleBar;
	public Button extraButtonOne;
	public Button extraButtonTwo;
	public ImageButton menuButton;
	public ProgressDialog loadingDialog;
	public TextView titleView;
	public WebView webView;
	public UrlActionListener linkListener;

	public FullScreenWebDialog(Context context, String title, boolean showMenu) {
		super(context, R.style.FullScreenDialogTheme);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// showMenu only decides whether the dialog shows over the lock screen and gets a dismiss
		// listener. The menu button is wired in either case.
		if (showMenu) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			setOnDismissListener(new DialogDismissListener(this));
		}
		// Inflated through a ContextThemeWrapper so that the layout takes the dialog theme.
		View layoutView = ((LayoutInflater) new ContextThemeWrapper(getContext(), R.style.FullScreenDialogTheme).getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.full_screen_webview, null);
		titleBar = (LinearLayout) layoutView.findViewById(R.id.titleLayout);
		menuButton = (ImageButton) layoutView.findViewById(R.id.menu);
		titleView = (TextView) layoutView.findViewById(R.id.title);
		webView = (WebView) layoutView.findViewById(R.id.webview1);
		webView.setBackgroundColor(Color.TRANSPARENT);
		extraButtonOne = (Button) layoutView.findViewById(R.id.button1);
		extraButtonOne.setVisibility(View.GONE);
		extraButtonTwo = (Button) layoutView.findViewById(R.id.button2);
		extraButtonTwo.setVisibility(View.GONE);
		((Button) layoutView.findViewById(R.id.button3)).setOnClickListener(new WebDialogDismissClickListener(this));
		setOnKeyListener(new WebViewBackKeyListener(this));
		titleBar.setVisibility(View.VISIBLE);
		menuButton.setOnClickListener(new WebViewPopupMenuListener(this));
		setContentView(layoutView);
		// The spinner can be cancelled by the back key or its cancel button, but not by touching
		// outside it.
		loadingDialog = new ProgressDialog(getContext());
		loadingDialog.setMessage(getContext().getString(R.string.loading));
		loadingDialog.setTitle(R.string.please_wait);
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setCancelable(true);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.cancel_button_title), new CancelAndDismissListener(this));
		webView.setWebViewClient(new HelpWebViewClient(this));
		// A null title keeps whatever text the layout gives.
		if (title != null) {
			titleView.setText(title);
		}
	}
}
