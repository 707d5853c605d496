/*
 * Adds nothing to ItemListAdapter; it passes context and the raw list through.
 */
package app.ui;

import android.content.Context;

import java.util.ArrayList;

import app.debug.ItemListAdapter;

public final class TimerListAdapter extends ItemListAdapter {

	public TimerListAdapter(Context context, ArrayList items) {
		super(context, items);
	}

}
