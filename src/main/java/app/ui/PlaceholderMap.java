/*
 * Maps placeholder patterns to the app name and version name. The braces are escaped so each key
 * works as a regular expression. Building the map also calls onTimersChanged on the base.
 */
package app.ui;

import android.content.Context;

import java.util.HashMap;

import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimer.R;
import org.mivinia.multitimer.UrlActionHandler;

public final class PlaceholderMap extends HashMap<String, String> {
	
	public PlaceholderMap(UrlActionHandler handler) {

		MultiTimerBase base = handler.base;
		
		Context context = base.context;

		base.onTimersChanged();

		put("\\{app_name\\}", context.getString(R.string.app_name));
		put("\\{version\\}", base.versionName);

	}
}
