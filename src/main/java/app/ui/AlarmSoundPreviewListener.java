package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;

import app.debug.MenuItemAdapter;
import org.mivinia.multitimer.TimerCreatorDialog;

/**
 * Plays a preview of the chosen alarm sound and stops it after its length.
 */
public final class AlarmSoundPreviewListener implements DialogInterface.OnClickListener {

	public final TimerCreatorDialog owner;

	public AlarmSoundPreviewListener(TimerCreatorDialog owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
		synchronized (owner) {
			if (owner.mediaPlayer != null) {
				// Ends any earlier preview before starting a new one.
				owner.notifyAll();
			}
		}
		
		// Clear
		// Position 0 clears the selected sound
		if (which < 1) {
			owner.originalSoundUri = null;
			return;
		}

		// Each list entry's tag holds the sound URI as a string.
		MenuItemAdapter.ListEntry entry = (MenuItemAdapter.ListEntry) ((AlertDialog) dialog).getListView().getAdapter().getItem(which);	
		if (entry != null && entry.tag != null) {
			owner.activity.setBusy(true);

			try {
				owner.originalSoundUri = Uri.parse((String) entry.tag);

				// use "setDataSource(Context, Uri)"
				owner.mediaPlayer = new MediaPlayer();
				owner.mediaPlayer.setDataSource(owner.getContext(), owner.originalSoundUri);
				owner.mediaPlayer.setAudioStreamType(owner.activity.alarmStreamType);
				owner.mediaPlayer.prepare();

				// Stop sound after preview (at most 99 hours)
				final long length;
				long duration = owner.mediaPlayer.getDuration();
				// Unknown length gives 5000 ms; 356400000 ms is 99 h (99 × 3600000).
				if (duration <= 0) {
					length = 5000L;
				} else if (duration > 356400000L) {
					length = 356400000L;
				} else {
					length = duration;
				}
				owner.mediaPlayer.setLooping(false);
				owner.mediaPlayer.start();

				// Start timer to stop. The player is taken when the thread is made, so a later
				// click's player is not the one stopped here.
				final MediaPlayer player = owner.mediaPlayer;
				new Thread(new Runnable() {

					@Override
					public void run() {

						try {
							synchronized (owner) {
								// wait releases the lock, letting other clicks notify meanwhile. A
								// later click that came before this wait stops the player at once.
								if (player == owner.mediaPlayer) {
									owner.wait(length);
								}
								if (player != null) {
									if (player.isPlaying()) {
										player.stop();
									}
									player.reset();
									player.release();
								}
							}
						} catch (InterruptedException e) {
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}).start();
				
			} catch (Exception e) {
				e.printStackTrace();
				android.support.v4.media.StringHelpers.logError(e, new StringBuilder("TimerCreatorDialog:createAlarmSoundDialog:run() "));

				// A sound that fails to load or play is not kept as the selection, and its player
				// is released.
				owner.originalSoundUri = null;
				if (owner.mediaPlayer != null) {
					owner.mediaPlayer.release();
					owner.mediaPlayer = null;
				}
			}
		}
	}

}
