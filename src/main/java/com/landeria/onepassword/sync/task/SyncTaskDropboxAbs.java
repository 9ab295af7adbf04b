/*
 * Shared precondition checks for Dropbox tasks. Subclasses call super.doInBackground and continue
 * only when it returns SUCCESS. It returns FAILED and sets mBHasErrorsLastSync when the listener
 * or context is missing, when there is no network, or when no Dropbox credential is stored.
 */
package com.landeria.onepassword.sync.task;

import android.net.NetworkInfo;

import com.landeria.onepassword.R;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.DropboxUtils;
import com.landeria.onepassword.sync.action.SyncActionIface;
import com.landeria.onepassword.sync.result.SyncResult;

public abstract class SyncTaskDropboxAbs extends SyncTaskAbs {

    public SyncTaskDropboxAbs(SyncActionIface activity) {
        super(activity);
    }

    /**
     * Password-only setup: stores the new master password and hint, sets mSyncPwdOnly and clears
     * the error flag.
     */
    public SyncTaskDropboxAbs(SyncActionIface activity, String masterPwd, String hint) {
        this(activity);
        mMasterPwd = masterPwd;
        mHint = hint;
        mSyncPwdOnly = true;
        mBHasErrorsLastSync = false;
    }

    @Override
    protected SyncResult doInBackground(Void... params) {
        if (mActionListener == null || getContext() == null) {
            updateProgress(getStringArr(R.string.GenericSyncErrorMsg));
            mBHasErrorsLastSync = true;
            return new SyncResult(Enumerations.SyncStatusEnum.FAILED);
        }
        NetworkInfo netInfo = Utils.getNetworkConnection(getContext());
        if (netInfo != null) {
            String[] connMsgInfo = getStringArr(R.string.UsingConnectionMsg, netInfo.getTypeName());
            // Shows the connection's type name, using only the second message element.
            updateProgress(null, connMsgInfo[1]);
        } else {
            String[] failedConnMsgInfo = getStringArr(R.string.ConnectionFailedMsg);
            updateProgress(failedConnMsgInfo);
            mBHasErrorsLastSync = true;
            return new SyncResult(Enumerations.SyncStatusEnum.FAILED);
        }
        // Dropbox credentials must be available
        if (DropboxUtils.getDbxCredential(getContext()) == null) {
            // No progress message is posted in this case, unlike the two failures above.
            mBHasErrorsLastSync = true;
            return new SyncResult(Enumerations.SyncStatusEnum.FAILED);
        }

        return new SyncResult(Enumerations.SyncStatusEnum.SUCCESS);
    }

    @Override
    public boolean isSyncTask() {
        // Marks every Dropbox task as a sync task.
        return true;
    }

}
