package com.zalrolia.sgflight.util;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

/** Backup agent for app preference settings */
public class BackupAgent extends BackupAgentHelper {
    @Override
    public void onCreate() {
        // add the helper for the shared preferences file
        SharedPreferencesBackupHelper helperPref = new SharedPreferencesBackupHelper(this, "SGFPrefsFile");
        // SGFPrefsFile must match the preferences file name the app opens; keep the "prefs" key
        // unchanged so existing backups still restore.
        addHelper("prefs", helperPref);
    }
}
