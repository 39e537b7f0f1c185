/*
 * Registers one backup helper that backs up and restores the shared preferences file
 * "ConnectPrefs" under the helper key "SwypeConnect". It also logs on creation and on restore.
 * onRestore adds nothing beyond the log and hands restoring to BackupAgentHelper, which routes
 * each entity to the helper registered for its key.
 */
package com.solnelio.android.util;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

public class SwypeBackupAgent extends BackupAgentHelper {
    final static int AGENT_VERSION = 1;

    @Override
    public void onCreate() {
        Log.d("Swype",
                "************ ******  com.solnelio.android.service.SwypeBackupAgent.onCreate() ****** ****** ****** ");

        // Backed-up data is matched to helpers by this key on restore, so changing it leaves
        // earlier backups unrestored.
        addHelper("SwypeConnect", new SharedPreferencesBackupHelper(this, "ConnectPrefs"));

    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState)
            throws IOException {
        Log.d("Swype",
                "************ ******  com.solnelio.android.service.SwypeBackupAgent.onRestore() ****** ****** ****** ");
        super.onRestore(data, appVersionCode, newState);
    }
}
