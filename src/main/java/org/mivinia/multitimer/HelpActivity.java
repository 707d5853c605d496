/*
 * Shows the help page from the app's assets in a WebView, using the locale's subfolder when the
 * locale string resource is non-empty.
 */
package org.mivinia.multitimer;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import app.ui.TimeValueArrays;

public class HelpActivity extends Activity {
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		
		WebView webView = (WebView)findViewById(R.id.webview);
		
		String locale = getString(R.string.locale);
		String main = "file:///android_asset/";
		
		if (locale != null && locale.length() > 0) {
			webView.loadUrl(TimeValueArrays.concat3(main, locale, "/help.htm"));
		}else {
			webView.loadUrl(main + "help.htm");
		}
	}
}
