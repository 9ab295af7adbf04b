/*
 * Callbacks a migration action uses to signal its start and end, report status lines, and get the
 * master password and a context.
 */
package com.landeria.onepassword.sync.migration;

import android.content.Context;

public interface MigrationActionListenerIface {

    void onActionStops(MigrationActionResult migrationSyncResult);

    void updateProgress(String... statusMsg);

    String getMasterPwd( );

    Context getContext();

    void onActionStarts();
}
