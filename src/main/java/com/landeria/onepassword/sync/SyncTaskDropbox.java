/*
 * Runs a Dropbox keychain sync after a chain of checks, each of which ends the task with its own
 * result when it fails. The checks are a usable listener context, a network connection, a
 * non-empty and non-deleted remote folder at the preferences path, and a path ending in
 * .agilekeychain. Only then does it call SyncProcessorDropbox, using performSyncPwd in
 * password-only mode and performSync otherwise. Each early return and each caught exception sets
 * mBHasErrorsLastSync and reports progress; SyncTaskCreateKeychainDropbox reuses the constructors
 * and client but replaces doInBackground.
 */
package com.landeria.onepassword.sync;

import android.net.NetworkInfo;
import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.CommonConstants.SyncStatusEnum;
import com.landeria.onepassword.support.Utils;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxServerException;

/**
 * This class is responsible for synching of local keychain with Dropbox.
 * It creates and executes necessary sync processor after making basic checks before actual sync.
 *
 */
public class SyncTaskDropbox extends SyncTaskAbs {

    /**
     * Created from the controller's context in both constructors and handed out by getApi.
     */
    private DropboxAPI<AndroidAuthSession> mApi;

    public SyncTaskDropbox(SyncActionIface actionController) {
        super(actionController);
        mApi = ActivityHelper.getApi(actionController.getContext());
    }

    /**
     * The password and hint are passed to the SyncTaskAbs constructor; the inherited mMasterPwd,
     * mHint and mSyncPwdOnly decide which processor call doInBackground makes.
     */
    public SyncTaskDropbox(SyncActionIface actionController, String syncMasterPwd, String syncPwdHint) {
        super(actionController, syncMasterPwd, syncPwdHint);
        mApi = ActivityHelper.getApi(actionController.getContext());
    }

    public DropboxAPI<AndroidAuthSession> getApi() {
        return mApi;
    }

    @Override
    protected SyncResult doInBackground(Void... params) {
        String msg = null;
        SyncResult syncResult = null;
        // Built with this task as argument before any check, but used only once all checks pass.
        SyncProcessorIface dropboxSync = new SyncProcessorDropbox(this);

        // report sync start
        SyncStatusEnum syncStatusEnum = SyncStatusEnum.FAILED;

        if (mActionListener != null && mActionListener.getContext() != null) {
            NetworkInfo netInfo = Utils.getNetworkConnection(mActionListener.getContext());
            String time = Utils.getCurrentTimeString();
            msg = Utils.getStringWithParams(getString(R.string.StartSyncMsg), time);
            updateProgress(msg, getStringArr(R.string.StartSyncMsg, time));

            if (netInfo != null) {
                updateProgress(null, getStringArr(R.string.UsingConnectionMsg, netInfo.getTypeName()));
                String dropboxRemotePath = MyPreferencesMgr.getKeychainFilePath(mActionListener.getContext());

                // check if shared file exists
                try {
                    updateProgress(null, getStringArr(R.string.LookingForDataFileMsg, dropboxRemotePath));
                    // The remote path must be a folder with at least one child that is not marked
                    // deleted; otherwise PathNotFoundException is thrown into the catch below, so
                    // a missing folder and a server error share one error path.
                    DropboxAPI.Entry dbroot = mApi.metadata(dropboxRemotePath, 0, null, true, null);
                    if (dbroot != null && dbroot.isDir && dbroot.contents != null && dbroot.contents.size() > 0 && !dbroot.isDeleted) {
                        updateProgress(getStringArr(R.string.FoundDataFileMsg));
                    } else {
                        throw new PathNotFoundException(Utils.getStringWithParams(getString(R.string.ErrorLocatingKeychainMsg), dropboxRemotePath));
                    }
                } catch (Exception ex) {
                    mBHasErrorsLastSync = true;
                    String exString = Utils.getExceptionMsg(ex);
                    // Order matters: a status that Utils maps to something other than FAILED wins
                    // over the 401 test, only a 401 mapped to FAILED becomes INVALID_LOGIN, and
                    // anything else returns FAILED.
                    if (Utils.getSyncStatusEnum(ex) != SyncStatusEnum.FAILED) {
                        updateProgress(getString(CommonConstants.SyncErrorEnum.sLastSyncErrorEnum.getMsgResId()), new String[]{exString, exString});
                        syncStatusEnum = Utils.getSyncStatusEnum(ex);
                    } else if (ex instanceof DropboxServerException && ((DropboxServerException) ex).error == DropboxServerException._401_UNAUTHORIZED) {
                        updateProgress(getString(R.string.AuthenticationFailedSimpleMsg), new String[]{exString, exString});
                        syncStatusEnum = SyncStatusEnum.INVALID_LOGIN;
                    } else {
                        updateProgress(exString, new String[]{exString, exString});
                    }
                    return new SyncResult(syncStatusEnum);
                }

                // Checked only after the folder lookup succeeds, so a folder such as /keys that
                // exists but lacks the .agilekeychain suffix still fails here.
                if (!dropboxRemotePath.endsWith(".agilekeychain")) {
                    mBHasErrorsLastSync = true;
                    updateProgress(null, getStringArr(R.string.UnrecognizableKeychainInPathMsg, dropboxRemotePath));
                    return new SyncResult(SyncStatusEnum.FAILED);
                }

                try {
                    if (mSyncPwdOnly) {
                        // Log lines mask the master password as ***; in full-sync mode the marker
                        // appears only when a password is set.
                        Utils.logMsg("doInBackground sync pwd:*** hint:" + mHint + " remote path:" + dropboxRemotePath);
                        syncResult = dropboxSync.performSyncPwd(dropboxRemotePath, mMasterPwd, mHint);
                    } else {
                        Utils.logMsg("doInBackground sync " + (!TextUtils.isEmpty(mMasterPwd) ? " pwd=***" : "") + " remote path:" + dropboxRemotePath);
                        syncResult = dropboxSync.performSync(dropboxRemotePath);
                    }
                } catch (Exception ex) {
                    mBHasErrorsLastSync = true;
                    String exString = Utils.getStackTraceFormatted(ex);
                    updateProgress(null, getStringArr(R.string.GenericSyncErrorMsg, exString));
                    // Utils maps the processor's exception to a status, so the result may be
                    // RECOVERABLE rather than FAILED.
                    syncResult = new SyncResult(Utils.getSyncStatusEnum(ex));
                }
            } else {    // no network
                updateProgress(getStringArr(R.string.ConnectionFailedMsg));
                mBHasErrorsLastSync = true;
                syncResult = new SyncResult(syncStatusEnum);
            }
        } else {
            // Reached when there is no listener or context, so neither the network nor the
            // preferences path can be read.
            updateProgress(getStringArr(R.string.GenericSyncErrorMsg));
            mBHasErrorsLastSync = true;
            syncResult = new SyncResult(SyncStatusEnum.FAILED);
        }
        return syncResult;
    }

}
