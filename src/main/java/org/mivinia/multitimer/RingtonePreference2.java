/*
 * Shows a single-choice dialog for picking an alarm sound: a silent row first, then the
 * application's added sound URIs that are not invalid, then the device ringtones. Clicking a row
 * stores its URI in ringtoneUri and plays a one-shot preview. A background thread stops and
 * releases that player when the sound's length has passed, or earlier when another handler clears
 * mediaPlayer and calls notifyAll() on the preference. OK persists the choice and updates the
 * summary. Cancel and dismissal only stop the preview. The neutral button obtains the audio read
 * permission before opening the host activity's picker.
 */
package org.mivinia.multitimer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import app.debug.MenuItemAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RingtonePreference2 extends DialogPreference
{
	/**
	 * The preview player that is currently playing. Each stop path sets it to null inside a block
	 * synchronized on the preference and does not release it. Releasing is left to the stop
	 * thread, which compares this field with the player it captured.
	 */
	public MediaPlayer           mediaPlayer     = null;
	public MultiTimerApplication app             = null;
	/**
	 * Null means nothing is persisted and no row has been clicked. An empty string means silent.
	 * Any other value is a URI string taken from a row's tag.
	 */
	public String                ringtoneUri     = null;
	/**
	 * Stream used for previews, so they play at alarm volume by default.
	 */
	public int                   audioStreamType = AudioManager.STREAM_ALARM;
	public String                silentSummary   = null;
	/**
	 * Must implement RingtoneSelectionListener, because the add-sound button casts it to that
	 * type. When it is null, that button only stops the preview.
	 */
	public PreferenceHost        host            = null;

//======================================================================================

	public RingtonePreference2(Context context)
	{
		this(context, null);
	}

//======================================================================================

	public RingtonePreference2(Context context, AttributeSet attrs)
	{
		this(context, attrs, android.R.attr.dialogPreferenceStyle);
	}

//======================================================================================

	public RingtonePreference2(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// Used both as the label of the first row and as the summary whenever the choice is
		// silent.
		silentSummary = getContext().getResources().getString(R.string.silent);
		app           = (MultiTimerApplication) context.getApplicationContext();
	}

//======================================================================================

	@Override
	public final void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		ArrayList<MenuItemAdapter.ListEntry>entries;

		ArrayList<String> addedUris = app.addedUriList;
		// Clears the application's uriValidity collection before getUriStatus() is queried for
		// each added URI below.
		if( app.uriValidity != null )
			app.uriValidity.clear();

		// Re-reads the stored value every time the dialog opens. A row clicked before Cancel
		// changed only the field, so that unconfirmed choice is discarded here.
		ringtoneUri = getPersistedString(null);

		entries             = new ArrayList<MenuItemAdapter.ListEntry>();
		int SILENT_ITEM;

		// The list is still empty, so SILENT_ITEM is 0. onClick() relies on this when it treats
		// which == 0 as silent.
		SILENT_ITEM = entries.size();

		entries.add(new MenuItemAdapter.ListEntry(silentSummary));

		// Stays -1 when no row's URI matches the stored value. The check below then falls back to
		// the silent row.
		int selectedIdx = -1;
		try
		{
			if( addedUris != null )
			{
				List<String>actionStrings  = Arrays.asList(getContext().getString(R.string.delete));
				List<Integer>actionIds     = Arrays.asList(0);
				
				for( int i = 0; i < addedUris.size(); i++ )
				{
					String uri = addedUris.get(i);
					// Added URIs whose status is INVALID get no row. Each row that is shown
					// carries one delete action with id 0 and keeps its URI string as the tag.
					if( app.getUriStatus(uri) != MultiTimerApplication.UriStatus.INVALID )
					{
						entries.add(new MenuItemAdapter.ListEntry(app.getRingtoneTitle(uri),
												  actionStrings, actionIds, uri));

						if( ringtoneUri != null )
						{
							if( uri.equals(ringtoneUri) )
							{
								// There is no break, so if the same URI was added twice, the later
								// row is the one that ends up selected.
								selectedIdx = entries.size() - 1;
							}
						}
					}
				}
			}

			RingtoneManager manager = new RingtoneManager( getContext() );
			// Only ringtone-type sounds are listed. Their rows have no actions, so they cannot be
			// deleted.
			manager.setType(RingtoneManager.TYPE_RINGTONE);
			Cursor cursor = manager.getCursor();

			if( cursor.getCount() > 0 )
			{
				cursor.moveToFirst();
				do
				{
					// Rows from a cursor with fewer than three columns are skipped.
					if( cursor.getColumnCount() > 2 )
					{
						String title  = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
						String uri    = manager.getRingtoneUri(cursor.getPosition()).toString();
						entries.add(new MenuItemAdapter.ListEntry(title, null, null, uri));
						// A match among the added sounds takes priority. Otherwise the first
						// ringtone whose URI equals the stored value is selected.
						if( selectedIdx < 0 )
						{
							if( ringtoneUri != null )
							{
								if( ringtoneUri.equals(uri) )
									selectedIdx = entries.size() - 1;
							}
						}
					}
				} while( cursor.moveToNext() );
			}
			cursor.close();
		}
		catch( Exception e )
		{
			// On any failure, the rows built so far are still shown, so at least the silent row is
			// always there.
			e.printStackTrace();
			android.support.v4.media.StringHelpers.logError(e, new StringBuilder("RingtonePreference2:onPrepareDialogBuilder() "));
		}
		// Example: the stored URI belongs to a sound that has since been marked invalid, so no row
		// matched and the silent row is checked. The stored value is only replaced if the user
		// presses OK.
		if( selectedIdx == -1 )
			selectedIdx = SILENT_ITEM;

		MenuItemAdapter listAdapter = new MenuItemAdapter(getContext(), entries);
		listAdapter.listener =
				new MenuItemAdapter.ItemActionListener()
				{
	
					@Override
					public void onItemAction(MenuItemAdapter.ListEntry entry, int itemStringId, MenuItemAdapter menuAdapter)
					{
						// only the "delete" action is handled
						if( itemStringId != 0 )
							return;
						// Both positions are read before the entry is removed, because removing it
						// shifts every later row up by one.
						app.removeAddedUri((String) entry.tag);
						int delPos = menuAdapter.getPosition(entry);
						int curPos = menuAdapter.checkedItem == null ? -1 : menuAdapter.getPosition(menuAdapter.checkedItem);
						menuAdapter.remove(entry);
						
						// Deleting the checked sound stops its preview. It also switches the
						// choice to silent, checks the silent row and persists that immediately,
						// so the stored value never points at a removed entry.
						if( curPos == delPos )
						{
							// Stops the preview at once by waking the stop thread before the row
							// it belongs to disappears.
							synchronized( RingtonePreference2.this )
							{
								if( mediaPlayer != null )
									RingtonePreference2.this.notifyAll();
								RingtonePreference2.this.mediaPlayer = null;
							}
							ringtoneUri = "";
							((AlertDialog)getDialog()).getListView().setItemChecked(SILENT_ITEM, true);
							setSummary(silentSummary);
							saveRingtone(RingtonePreference2.this, ringtoneUri);
						}
						else if( ringtoneUri != null )
						{
							AlertDialog dialog = (AlertDialog)getDialog();
							ListView listView = dialog.getListView();
							// Silent was chosen, so only row 0 needs to be checked again.
							if( ringtoneUri.length() == 0 )
							{
								listView.setItemChecked(SILENT_ITEM, true);
								return;
							}
							ArrayAdapter    adapter  = (MenuItemAdapter)listView.getAdapter();
							int             count    = adapter.getCount();
							MenuItemAdapter.ListEntry listItem;
							// The checked position may now point at a shifted row, so the chosen
							// row is found again by its tag. Example: rows silent, A, B with B
							// chosen; after A is deleted, B is re-checked at position 1.
							for( int i=SILENT_ITEM+1; i<count; i++ )
							{
								listItem = (MenuItemAdapter.ListEntry)adapter.getItem(i);
								if( listItem.tag == null )
									continue;
								if( listItem.tag.equals(ringtoneUri) )
								{
									listView .setItemChecked(i, true);
									break;
								}
							}
						}
					}
				};
		// selectedIdx is never negative at this point. Passing this makes every row click go to
		// onClick() below.
		builder.setSingleChoiceItems(listAdapter, selectedIdx >= 0 ? selectedIdx : 0, this);
		
		builder.setPositiveButton("OK",
								  new DialogInterface.OnClickListener()
								  {
									  @Override
									  public void onClick(DialogInterface dialog, int which)
									  {
										  // The field is read once before locking and again inside
										  // the lock, so the monitor is only taken while a preview
										  // exists.
										  if( mediaPlayer != null )
										  {
											  synchronized( RingtonePreference2.this )
											  {
												  if( mediaPlayer != null )
													  RingtonePreference2.this.notifyAll();
												  RingtonePreference2.this.mediaPlayer = null;
											  }
										  }
										  // A null value means the dialog opened with nothing
										  // stored and no row was clicked, so nothing is saved.
										  if( ringtoneUri != null )
										  {
											  if( ringtoneUri.length() == 0 )
												  setSummary(silentSummary);
											  else
											  {
												  String name = app.getRingtoneTitle(ringtoneUri);
												  // A sound whose title can no longer be found is
												  // stored and shown as silent instead.
												  if( name == null )
												  {
													  setSummary(silentSummary);
													  ringtoneUri = "";
												  }
												  else
													  setSummary(name);
											  }
											  saveRingtoneChoice(RingtonePreference2.this, ringtoneUri);
										  }
									  }
								  });
		// Stops the preview only. ringtoneUri is not reset here; the next opening of the dialog
		// re-reads it.
		builder.setNegativeButton("Cancel",
								  new DialogInterface.OnClickListener()
								  {
									  @Override
									  public void onClick(DialogInterface dialog, int which)
									  {
										  if( mediaPlayer != null )
										  {
											  synchronized( RingtonePreference2.this )
											  {
												  if( mediaPlayer != null )
													  RingtonePreference2.this.notifyAll();
												  RingtonePreference2.this.mediaPlayer = null;
											  }
										  }
									  }
								  });
		builder.setNeutralButton(R.string.add_sound,
								  new DialogInterface.OnClickListener()
								  {
									  @Override
									  public void onClick(DialogInterface dialog, int which)
									  {
										  if( mediaPlayer != null )
										  {
											  synchronized( RingtonePreference2.this )
											  {
												  if( mediaPlayer != null )
													  RingtonePreference2.this.notifyAll();
												  RingtonePreference2.this.mediaPlayer = null;
											  }
										  }

										  if( host != null )
										  {
											  RingtoneSelectionListener addSoundHost = (RingtoneSelectionListener) host;
											  // the preference activity that owns the host
											  MultiTimerPreference activity = addSoundHost.owner;
											  String permission = MultiTimerApplication.READ_AUDIO_PERMISSION;
											  // With the permission already granted, the picker
											  // opens immediately.
											  if( ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED )
												  activity.openRingtonePicker();
											  else
											  {
												  // Stored on the activity so that, once permission is
												  // granted, handling can continue through the
												  // add-sound host.
												  activity.permissionCallback = new PreferenceValueListener(addSoundHost);
												  if( ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED )
												  {
													  if( ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) )
													  {
														  // explain why the permission is needed before asking for it
														  activity.permissionRationaleShown = true;
														  // When a rationale is due, the system request is
														  // made only after the user presses continue in this
														  // explanation dialog.
														  new AlertDialog.Builder(activity).setMessage(R.string.permission_req_exp_pat1_1)
																  .setNegativeButton(android.R.string.cancel, new PreferenceCancelListener(activity))
																  .setPositiveButton(R.string.continue_msg, new PreferenceClickListener(activity, permission)).show();
													  }
													  else
													  {
														  activity.permissionRationaleShown = false;
														  // Request code 1 identifies this request in the
														  // activity's permission result.
														  ActivityCompat.requestPermissions(activity, new String[]{permission}, 1);
													  }
												  }
												  else
												  {
													  MultiTimerBase.ResultCallback callback = activity.permissionCallback;
													  if( callback != null )
														  callback.onResult(true);
												  }
											  }
										  }
									  }
								  });
	}

//======================================================================================

	public static void saveRingtoneChoice(RingtonePreference2 preference, String value)
	{
		// Persist the chosen ringtone
		preference.persistString(value);
	}

	/**
	 * Used by the delete handler to store silent immediately, without waiting for OK.
	 */
	public static void saveRingtone(RingtonePreference2 preference, String value)
	{
		// Persist the chosen ringtone
		preference.persistString(value);
	}

//======================================================================================

	@Override
	public final void onDismiss(DialogInterface dialog)
	{
		// Runs however the dialog closes, including the back key or a touch outside it, so a
		// preview never outlives the dialog.
		if( mediaPlayer != null )
		{
			synchronized( RingtonePreference2.this )
			{
				if( mediaPlayer != null )
					RingtonePreference2.this.notifyAll();
				RingtonePreference2.this.mediaPlayer = null;
			}
		}
	}

//======================================================================================

	@Override
	public final void onSetInitialValue(boolean restorePersistedValue, Object defaultValue)
	{
		// The default value is written to storage only when there is no stored value to restore. A
		// null default leaves ringtoneUri unchanged.
		if( restorePersistedValue )
		{
			// Restore existing state
			ringtoneUri = getPersistedString(null);
		}
		else
		{
			// Set default state from the XML attribute
			if( defaultValue != null )
			{
				ringtoneUri = (String) defaultValue;
				persistString(ringtoneUri);
			}
		}
	}

//======================================================================================

	public interface PreferenceHost
	{
	}

//======================================================================================

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// Any earlier preview is stopped before a new one starts, so clicking rows one after
		// another never leaves two players running.
		if( mediaPlayer != null )
		{
			synchronized( RingtonePreference2.this )
			{
				if( mediaPlayer != null )
					notifyAll();
				mediaPlayer = null;
			}
		}

		// Row 0 is the silent row: the choice becomes empty and nothing is played.
		if( which == 0 )
		{
			ringtoneUri = "";
			return;
		}

		MenuItemAdapter.ListEntry listItem = (MenuItemAdapter.ListEntry)((AlertDialog) dialog).getListView().getAdapter().getItem(which);
		if( listItem == null )
			return;
		// A row with no tag does nothing.
		if( listItem.tag == null )
			return;

		Uri newRingtone = Uri.parse((String) listItem.tag);
		if( newRingtone == null )
		{
			ringtoneUri = "";
		}
		else
		{
			ringtoneUri = (String) listItem.tag;
			// Play selected ringtone
			long soundDuration;
			try
			{
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(getContext(), newRingtone);
				mediaPlayer.setAudioStreamType(audioStreamType);
				mediaPlayer.prepare();
				soundDuration = mediaPlayer.getDuration();
				// The timeout is capped at 99 hours (356,400,000 ms, which still fits in an int).
				// A non-positive duration, such as an unknown length, gets a timeout of 5000 ms
				// instead. A 3-second tone gives a timeout of 3000.
				if( soundDuration > 99 * 60 * 60 * 1000 )
					soundDuration = 99 * 60 * 60 * 1000;
				else if( soundDuration <= 0 )
					soundDuration = 5000;
				// The sound plays once, so the stop thread's timeout matches the time it takes to
				// finish.
				mediaPlayer.setLooping(false);
				mediaPlayer.start();
			}
			catch( Exception e )
			{
				e.printStackTrace();
				android.support.v4.media.StringHelpers.logError(e, new StringBuilder("RingtonePreference2:onClick() "));
				// A row that cannot be played is treated as silent, its player is released, and no
				// stop thread is started.
				if( mediaPlayer != null )
					mediaPlayer.release();
				mediaPlayer = null;
				ringtoneUri = "";
				return;
			}

			// Final copies let the thread use the timeout and its own player even after the field
			// has been replaced or cleared.
			final long         timeout         = soundDuration;
			final MediaPlayer  player          = mediaPlayer;
			// Stop the preview after it has played once, or earlier when woken by notifyAll()
			new Thread(
				new Runnable()
				{

					@Override
					public void run()
					{
						try
						{
							synchronized( RingtonePreference2.this )
							{
								MediaPlayer mediaPlayerBackup = player;
								// wait() releases the monitor, so the notifyAll() blocks elsewhere
								// can enter and wake this thread early. The player was captured
								// when the thread was made, so clearing the field does not stop it
								// from being released here. A field that no longer holds it was
								// cleared before this wait, so the player is stopped at once.
								if( mediaPlayer == mediaPlayerBackup )
									RingtonePreference2.this.wait(timeout);
								if( mediaPlayerBackup != null )
								{
									if( mediaPlayerBackup.isPlaying() )
										mediaPlayerBackup.stop();
									// The thread that was started for a player is the only place
									// where that player is released, because the other handlers
									// only clear the field.
									mediaPlayerBackup.reset();
									mediaPlayerBackup.release();
								}
							}
						}
						catch( InterruptedException e )
						{
							;
						}
						catch( Exception e )
						{
							e.printStackTrace();
						}
					}
				}
			).start();
		}
	}

}
