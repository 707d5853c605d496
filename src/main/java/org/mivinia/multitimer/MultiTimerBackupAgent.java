/*
 * Registers Android backup helpers for the app's three preference files and the event history log,
 * and runs backup and restore while holding a shared lock. Each helper's data is filed in the
 * backup set under its key, so those keys must stay the same for old backups to restore into these
 * helpers. Any code that synchronizes on backupLock waits while a backup or restore runs.
 */
package org.mivinia.multitimer;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class MultiTimerBackupAgent extends BackupAgentHelper {

	public static final Object[] backupLock = new Object[0];

 	@Override
	public final void onCreate() {

		SharedPreferencesBackupHelper multiTimerHelper =
			new SharedPreferencesBackupHelper(this, "multitimer_config_data_001",
			"multitimer_pref_001", "stopwatch_pref_001");
			
		// FileBackupHelper resolves this name within the app's files directory.
		FileBackupHelper multiTimerFile = new FileBackupHelper(this, "event_history1.log");

		String keyPref = "multitimerPref";
		String keyFile = "multitimerFile";

		addHelper(keyPref, multiTimerHelper);

		addHelper(keyFile, multiTimerFile);
 	}

	/* synchronized on backupLock, not on MultiTimerBackupAgent.class;*/
	@Override
	public final void onBackup(ParcelFileDescriptor oldFd, BackupDataOutput out, ParcelFileDescriptor newFd) 
                                                                        throws IOException {
		// Holds the shared lock so that no code synchronized on backupLock runs during the backup.
		synchronized(backupLock) {		
			super.onBackup(oldFd, out, newFd);
		}
	}
	
	@Override
	public final void onRestore(BackupDataInput in, int appVersionCode, ParcelFileDescriptor newFd) 
                                                                        throws IOException {		
		synchronized(backupLock) {
			super.onRestore(in, appVersionCode, newFd);	
		}
	}
}
