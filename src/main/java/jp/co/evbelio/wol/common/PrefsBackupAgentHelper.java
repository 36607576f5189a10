/*
 * Registers a SharedPreferencesBackupHelper with Android backup, so the preferences file named by
 * the prefs_app_name resource is backed up and restored under the prefs_backup_key key.
 */
package jp.co.evbelio.wol.common;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;

import com.renvirio.wolnew.R;

/**
 * プリファレンスをバックアップする為のバックアッパー
 */
public class PrefsBackupAgentHelper extends BackupAgentHelper {

  @Override
  public void onCreate() {
    Context context = getApplicationContext();

    SharedPreferencesBackupHelper prefs = new SharedPreferencesBackupHelper(this,
        context.getString(R.string.prefs_app_name));
    addHelper(context.getString(R.string.prefs_backup_key), prefs);
  }

}
