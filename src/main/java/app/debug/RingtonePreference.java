/*
 * Lets the user pick a device ringtone from a single-choice dialog, plays the picked sound as a
 * preview, and persists its URI string. Tapping an item stores the URI in ringtoneUri and starts a
 * MediaPlayer, which is released by a separate thread that waits on this object's monitor. OK,
 * Cancel and dismissal each wake that thread by calling notifyAll and clearing player. On OK the
 * URI is checked by resolving its title, which becomes the summary, and is then persisted. An
 * empty string stands for the none choice.
 */
package app.debug;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.DialogPreference;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class RingtonePreference extends DialogPreference {
	/**
	 * Created on the first dialog build and limited to ringtone-type sounds; its cursor positions
	 * map to dialog items shifted by one.
	 */
	public RingtoneManager ringtones;
	/**
	 * Preview player for the latest selection; it is cleared under this object's monitor so the
	 * preview thread can tell whether it was replaced.
	 */
	public MediaPlayer player;
	/**
	 * Current selection as a URI string: null when nothing was restored or tapped, empty for none,
	 * otherwise a URI to parse.
	 */
	public String ringtoneUri;
	
	public static void persistRingtone(RingtonePreference preference, String uri) {
		preference.persistString(uri);
	}
	
	@Override
	public void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		
		if (ringtones == null) {
			ringtones = new RingtoneManager(getContext());
			ringtones.setType(RingtoneManager.TYPE_RINGTONE);
		}
		Cursor cursor = ringtones.getCursor();
		List<String> values = new ArrayList<String>();
		// Slot 0 holds the none entry, so cursor row n appears at item n+1.
		values.add(null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				values.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
			} while (cursor.moveToNext());
		}
		int index = 0;
		if (ringtoneUri != null && ringtoneUri.length() > 0) {
			// getRingtonePosition gives -1 for a URI not in the list, which the +1 turns into the
			// none item; position 2 checks item 3.
			index = ringtones.getRingtonePosition(Uri.parse(ringtoneUri)) + 1;
		}
		index = Math.max(index, 0);
		// Each tap on an item goes to onClick below, which updates ringtoneUri and starts a
		// preview.
		builder.setSingleChoiceItems(values.toArray(new CharSequence[0]), index, this);
		
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Ends any running preview before the choice is saved.
				if (player != null) {
					synchronized (RingtonePreference.this) {
						if (player != null)
							RingtonePreference.this.notifyAll();
						player = null;
					}
				}
				
				// Null means no item was tapped and no value was loaded, so nothing is persisted.
				if (ringtoneUri != null) {
					if (ringtoneUri.length() == 0) {
						setSummary(null);
					} else {
						Context context = getContext();
						String name = null;
						Uri uri;
						Ringtone ringtone;
						if (ringtoneUri != null && ringtoneUri.length() > 0 && (uri = Uri.parse(ringtoneUri)) != null
								&& (ringtone = RingtoneManager.getRingtone(context, uri)) != null) {
							name = ringtone.getTitle(context);
						}
						// A URI that no longer resolves to a titled ringtone is saved as none.
						if (name == null) {
							setSummary(null);
							ringtoneUri = "";
						} else {
							setSummary(name);
						}
					}
					persistRingtone(RingtonePreference.this, ringtoneUri);
				}
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel only ends the preview and persists nothing.
				if (player != null) {
					synchronized (RingtonePreference.this) {
						if (player != null)
							RingtonePreference.this.notifyAll();
						player = null;
					}
				}
			}
		});
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (player != null) {
			synchronized (this) {
				if (player != null)
					notifyAll();
				player = null;
			}
		}
	}
	
	// method from DialogPreference
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// A new tap first wakes the previous preview's thread so that thread releases its player.
		if (player != null) {
			synchronized (this) {
				if (player != null)
					notifyAll();
				player = null;
			}
		}
		
		// Item 0 is the "none" entry
		if (which == 0)
			ringtoneUri = "";
		else {
			// Item n maps to cursor position n-1 because of the none entry.
			Uri uri = ringtones.getRingtoneUri(which - 1);
			if (uri == null) {
				ringtoneUri = "";
			} else {
				ringtoneUri = uri.toString();
				player = new MediaPlayer();
				try {
					player.setDataSource(getContext(), uri);
					player.setAudioStreamType(AudioManager.STREAM_ALARM);
					player.prepare();
				} catch (IOException e) {
					Log.e("TimerWidget", Log.getStackTraceString(e));
					// A sound that cannot be opened or prepared is not previewed.
					player.release();
					player = null;
					return;
				}
				
				final long timeout;
				long duration = player.getDuration();
				// The wait is capped at 99 hours, and a non-positive duration, as for an unknown
				// length, gets 5000 ms; a 3200 ms clip waits 3200 ms.
				if (duration > 99*60*60*1000)
					timeout = 99*60*60*1000;
				else if (duration <= 0)
					timeout = 5000;
				else
					timeout = duration;
				
				player.setLooping(false);
				player.start();
				// Release the preview player once it has played or was replaced. It is taken when
				// the thread is made, so a later selection's player is not the one released here.
				final MediaPlayer preview = player;
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							synchronized (RingtonePreference.this) {
								// wait releases the lock, so a dismiss or a new selection can
								// notifyAll and end the preview early; one that came before this
								// wait ends it at once. Either way this player is stopped and
								// released.
								if (preview == player)
									RingtonePreference.this.wait(timeout);
								if (preview != null) {
									if (preview.isPlaying())
										preview.stop();
									preview.reset();
									preview.release();
								}
							}
						} catch (InterruptedException e) {
							return;
						}
					}
				}).start();
			}
		}
	}
	
	@Override
	public void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// Restores the saved URI, or null if none was saved; otherwise a non-null default is taken
		// and persisted at once.
		if (restorePersistedValue)
			ringtoneUri = getPersistedString(null);
		else {
			if (defaultValue != null) {
				ringtoneUri = (String)defaultValue;
				persistString(ringtoneUri);
			}
		}
	}
	
	protected RingtonePreference() {
		super(null);
	}
}
