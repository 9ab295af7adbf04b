package com.landeria.onepassword.b5.sync;

import android.content.Context;

import com.landeria.onepassword.sync.result.SyncResult;

/**
 * Callbacks between a sync task and its owner. B5IncrementalSyncTask implements it to sit between
 * the per-account tasks and its own listener.
 */
public interface SyncActionB5Iface {
    void refreshB5ResultSet();

    void onStartB5Sync();

    String getMasterPwd();

    void onFinishB5Sync(SyncResult result);

    //accepts list of messages to be displayed as progress
    void updateB5Progress(String... messages);

    Context getContext();

    /**
     * Called when the sync of the given account is cancelled.
     */
    void onCancelB5Sync(final String accountUuid);
}
