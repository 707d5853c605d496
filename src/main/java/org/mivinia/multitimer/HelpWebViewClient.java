/*
 * Drives the help dialog's WebView. It shows the dialog's spinner as each page starts, hides it
 * and scrolls to the top when the page finishes, and intercepts links that carry app command
 * markers. The spinner and scroll are skipped while no timerBase is set or while it is paused, and
 * exceptions there are swallowed. Commands run through the UrlActionHandler set as the dialog's
 * linkListener, which gives access to MultiTimerBase and a context.
 */
package org.mivinia.multitimer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.debug.AssetLocalizer;
import app.ui.PlaceholderMap;

import java.util.Locale;

public final class HelpWebViewClient extends WebViewClient {
    public final FullScreenWebDialog dialog;

    public HelpWebViewClient(FullScreenWebDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);
        FullScreenWebDialog hostDialog = dialog;
        try {
            // Dismissal happens even when the application has no timerBase. Only the delayed
            // scroll depends on it.
            hostDialog.loadingDialog.dismiss();

            // Reset the scroll position once the page has settled
            new Handler().postDelayed(new Runnable() {
                @Override public final void run()
                {
                    try {
                        if (((MultiTimerApplication)hostDialog.getContext().getApplicationContext()).timerBase != null) {
                            MultiTimerApplication timerBaseApplication = (MultiTimerApplication) hostDialog.getContext().getApplicationContext();
                            MultiTimerBase timerBase = timerBaseApplication.timerBase;
                            if (!timerBase.paused)
                                view.scrollTo(0, 0);
                        }
                    } catch (Exception e) {
                    }
                }
            }, 500);
        } catch (Exception e) {
        }
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        FullScreenWebDialog hostDialog = dialog;
        super.onPageStarted(view, url, favicon);
        try {
            // Without timerBase, or while it is paused, the spinner is not shown, so
            // onPageFinished has nothing to dismiss.
            if (((MultiTimerApplication)hostDialog.getContext().getApplicationContext()).timerBase != null) {
                MultiTimerApplication timerBaseApplication = (MultiTimerApplication) hostDialog.getContext().getApplicationContext();
                MultiTimerBase timerBase = timerBaseApplication.timerBase;
                if (!timerBase.paused)
                    hostDialog.loadingDialog.show();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        // Returning true tells the WebView that the URL was handled here. With no listener, or
        // with a URL that matches no marker, false lets the WebView load it normally.
        boolean value = false;
        FullScreenWebDialog.UrlActionListener listener = dialog.linkListener;
        if (listener != null) {
            value = true;
            // Markers are matched by substring in this order, and only the first match acts. A URL
            // containing both help: and another marker therefore runs the other one.
            UrlActionHandler urlActionHandler = (UrlActionHandler) listener;
            if (url.contains("VERSION_INFO")) {
                MultiTimerBase timerBase = urlActionHandler.base;
                // info.html is read from assets, with placeholders filled from the handler, and
                // shown in this same view. If reading fails nothing loads, yet true is still
                // returned.
                String infoHtml = AssetLocalizer.readAssetText(timerBase.context, "info.html", true, new PlaceholderMap(urlActionHandler));
                if (infoHtml != null)
                    view.loadDataWithBaseURL(AssetLocalizer.getAssetBaseUrl(timerBase.context, true), infoHtml, "text/html", "utf8", null);
            } else if (url.contains("open_privacy_policy")) {
                MultiTimerBase timerBase = urlActionHandler.base;
                timerBase.getClass();
                try {
                    String policy = "https://docs.example/docs/en/privacy_policy.html";
                    // A Japanese default locale gets the Japanese policy page; every other
                    // language gets the English one. The page opens in another app through
                    // ACTION_VIEW, and a failure to start it is only printed.
                    String language = Locale.getDefault().getLanguage();
                    if (language != null && language.equals("ja")) {
                        policy = "https://docs.example/docs/ja/privacy_policy.html";
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(policy));
                    timerBase.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (url.contains("OPEN_PREFERENCE:")) {
                MultiTimerBase timerBase = urlActionHandler.base;
                // Whatever follows the marker is the preference key; for example, a URL ending in
                // OPEN_PREFERENCE:sound gives sound. OPEN passes false and FOCUS passes true to
                // openPreference.
                String[] split = url.split("OPEN_PREFERENCE:");
                String prefKey = split[split.length - 1];
                if (prefKey != null && prefKey.length() > 0)
                    timerBase.openPreference(prefKey, false);
            } else if (url.contains("FOCUS_PREFERENCE:")) {
                MultiTimerBase timerBase = urlActionHandler.base;
                String[] split = url.split("FOCUS_PREFERENCE:");
                String prefKey = split[split.length - 1];
                if (prefKey != null && prefKey.length() > 0)
                    timerBase.openPreference(prefKey, true);
            } else if (url.contains("mailto:feedback")) {
                urlActionHandler.base.sendFeedbackEmail();
            } else if (url.contains("rate_in_googleplay")) {
                urlActionHandler.base.rateInGooglePlay();
            } else if (url.contains("help:")) {
                // The page name after help: is appended to the help base URL. For example,
                // help:alarm.html loads that page under the base.
                String[] split = url.split("help:");
                String helpPage = split[split.length - 1];
                if (helpPage != null && helpPage.length() > 0) {
                    StringBuilder helpUrlBuilder = new StringBuilder();
                    helpUrlBuilder.append(MultiTimerApplication.getHelpUrl(urlActionHandler.context));
                    helpUrlBuilder.append(helpPage);
                    view.loadUrl(helpUrlBuilder.toString());
                }
            } else {
                value = false;
            }
        }
        return value;
    }

}
