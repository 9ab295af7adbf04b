package com.landeria.onepassword.sync;

import android.content.Context;

import com.landeria.onepassword.mgr.RecordMgrOpv;

/**
 * Represents minimum callback features which are implemented by each sync task
 */
public interface SyncActionAbsIface {
    /**
     * Provides access to context
     * @return Context instance
     */
    Context getContext();

    /**
     * Provides access to record manager instance
     * @return Instance of {@link RecordMgrOpv} class
     */
    RecordMgrOpv getRecordMgr();
    
    /**
     * This method is called by sync task after it is done
     * @param result SyncResult instance which handles sync result
     */
    void onFinishSync(SyncResult result);
    
    /**
     * This method is called by sync task in order to notify user about its progress
     * @param messages List of messages which represents current operation
     */
    void updateProgress(String... messages);
}
