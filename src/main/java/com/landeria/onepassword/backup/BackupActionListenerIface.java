package com.landeria.onepassword.backup;

import android.content.Context;

/**
 * Callbacks for one backup action (start, progress text, result), which also supplies the master
 * password and Context.
 */
public interface BackupActionListenerIface {

    // Hooks into the backup process.

    void onActionStarts();

    /**
     * @param result outcome of the finished action.
     */
    void onActionStops(BackupActionResult result);

    /**
     * @param message progress messages for the current action.
     */
    void updateProgress(String... message);

    // Credentials.
    String getMasterPwd();

    // Android context.
    Context getContext();
}
