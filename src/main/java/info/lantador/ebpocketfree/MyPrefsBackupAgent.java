package info.lantador.ebpocketfree;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class MyPrefsBackupAgent extends BackupAgentHelper {
    // A key to uniquely identify the set of backup data
    static final String MY_PREFS_BACKUP_KEY = "ebpocket_preferences";

    @Override
    public void onCreate() {
        // Backs up the default shared preferences file, named "<package>_preferences".
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, getPackageName() + "_preferences");
        addHelper(MY_PREFS_BACKUP_KEY, helper);
    }
}
