/*
 * Loads the asset HTML file named by the HTML_FILE_NAME extra into a WebView, looking in the
 * locale subfolder when the locale resource is non-empty.
 */
package org.mivinia.multitimer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import app.ui.TimeValueArrays;

public class HtmlActivity extends Activity {
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String fileName = intent.getStringExtra("HTML_FILE_NAME");
		
		setContentView(R.layout.help);
		
		WebView webView = (WebView)findViewById(R.id.webview);
		
		String locale = getString(R.string.locale);
		String main = "file:///android_asset/";
		if (locale != null && locale.length() > 0) {
			main = TimeValueArrays.concat3(main, locale, "/");
		}
		
		String urlStr = main + fileName;
		
		webView.loadUrl(urlStr);
	}
}
