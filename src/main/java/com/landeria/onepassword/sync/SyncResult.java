/*
 * Holds the outcome of one sync run: a status, a final message for the user, optional debug text,
 * and two flags that tell the caller whether to refresh its list and whether to show a completion
 * notification. Processors build it at the end of performSync, and
 * setIgnoreSyncCompletionNotification returns the same instance so it can be chained onto the
 * constructor.
 */
package com.landeria.onepassword.sync;

import com.landeria.onepassword.support.CommonConstants;

import java.io.Serializable;

public class SyncResult implements Serializable {
    private static final long serialVersionUID = -8220178894083710214L;
    CommonConstants.SyncStatusEnum mSyncStatus;
    String mFinalMsg;
    String mDebugMsg;
    boolean mRefreshListView;
    /**
     * Defaults to false, so isNotifySyncCompletion reports true until
     * setIgnoreSyncCompletionNotification is called.
     */
    boolean mIgnoreSyncCompletionNotification = false;

    public SyncResult(CommonConstants.SyncStatusEnum syncStatus, String finalMsg, String debugMsg) {
        mSyncStatus  = syncStatus;
        mFinalMsg   = finalMsg;
        mDebugMsg   = debugMsg;
    }

    public SyncResult(CommonConstants.SyncStatusEnum syncStatus) {
        this(syncStatus, null, null);
    }

    public SyncResult(CommonConstants.SyncStatusEnum syncStatus, String finalMsg) {
        this(syncStatus, finalMsg, null);
    }

    public void setSyncStatus(CommonConstants.SyncStatusEnum actionStatus) {
        mSyncStatus = actionStatus;
    }

    public CommonConstants.SyncStatusEnum getSyncStatus() {
        return mSyncStatus;
    }

    public void setFinalMsg(String finalMsg) {
        mFinalMsg = finalMsg;
    }

    public String getFinalMsg() {
        return mFinalMsg;
    }

    public void setDebugMsg(String debugMsg) {
        mDebugMsg = debugMsg;
    }

    public String getDebugMsg() {
        return mDebugMsg;
    }

    /**
     * One-way switch: no method here clears the flag again.
     */
    public void setRefreshListView(){
        mRefreshListView=true;
    }

    public boolean refreshListView(){
        return mRefreshListView;
    }

    public boolean isNotifySyncCompletion(){
        return !mIgnoreSyncCompletionNotification;
    }

    public SyncResult setIgnoreSyncCompletionNotification() {
        mIgnoreSyncCompletionNotification = true;
        return this;
    }
}
