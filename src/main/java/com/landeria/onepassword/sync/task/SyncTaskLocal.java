/*
 * Syncs a keychain on device storage, given either as a file path or as a content URI, through
 * SyncProcessorLocal for agile keychains or SyncProcessorLocalOpv for OPVault. doInBackground
 * checks that external storage is mounted, resolves and checks the path, and then runs a full or
 * password-only sync. A missing agile folder, or a successful agile sync with no master password,
 * leads to MIGRATION_READY_TO_PROCEED; a missing OPV folder is FAILED. The code at the end handles
 * a missing listener or context and processor exceptions.
 */
package com.landeria.onepassword.sync.task;

import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.StorageAccessMgr;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.action.SyncActionIface;
import com.landeria.onepassword.sync.processor.SyncProcessorIface;
import com.landeria.onepassword.sync.processor.SyncProcessorLocal;
import com.landeria.onepassword.sync.processor.SyncProcessorLocalOpv;
import com.landeria.onepassword.sync.result.SyncResult;

import java.io.File;

public class SyncTaskLocal extends SyncTaskAbs {

    protected SyncProcessorIface mSyncProcessor;

    /**
     * When isOpFormat is true, the OPVault processor is chosen.
     */
    public SyncTaskLocal(SyncActionIface activity, boolean isOpFormat) {
        super(activity);
        mSyncProcessor = null;
        setProcessor(isOpFormat);
    }

    public SyncTaskLocal(SyncActionIface activity, boolean isOpv, String masterPwd, String hint) {
        super(activity, masterPwd, hint);
        mSyncProcessor = null;
        setProcessor(isOpv);
    }

    private void setProcessor(boolean isOpv) {
        mSyncProcessor = isOpv ? new SyncProcessorLocalOpv(this) : new SyncProcessorLocal(this);
    }

    @Override
    protected SyncResult doInBackground(Void... params) {
        // With no listener or context, the whole block is skipped and the closing fallback decides
        // the result.
        if (mActionListener != null && getContext() != null) {
            String[] msgTxt = getStringArr(R.string.StartSyncMsg, Utils.getCurrentDateTimeString());
            updateProgress(msgTxt);
            String keychainLocalSyncBasePath;
            boolean keychainPathFailed;
            // make sure media is ready
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                // Only msgTxt is replaced here; its second element becomes the final message of
                // the FAILED result below.
                msgTxt = getStringArr(R.string.CannotReadDeviceStorageMsg);
                keychainLocalSyncBasePath = null;
                keychainPathFailed = true;
            } else {
                if (!TextUtils.isEmpty(mKeychainSyncPath)) {
                    keychainLocalSyncBasePath = mKeychainSyncPath;
                } else {
                    keychainLocalSyncBasePath = MyPreferencesMgr.getKeychainFilePath(getContext());
                }
                // A content URI is checked through StorageAccessMgr, a plain path through
                // File.exists.
                boolean isContentUri = StorageAccessMgr.isContentUri(keychainLocalSyncBasePath);
                boolean pathExists;
                // A SecurityException from either check returns NO_PERMISSIONS at once, before the
                // empty-path check.
                try {
                    pathExists = isContentUri
                            ? StorageAccessMgr.uriExists(getContext(), Uri.parse(keychainLocalSyncBasePath))
                            : new File(keychainLocalSyncBasePath).exists();
                } catch (SecurityException ignored) {
                    // No storage permissions granted.
                    return new SyncResult(Enumerations.SyncStatusEnum.NO_PERMISSIONS, "No storage permissions granted. Starting restoration process...");
                }
                if (!TextUtils.isEmpty(keychainLocalSyncBasePath)) {
                    if (!pathExists) {
                        updateProgress(Utils.getStringWithParams(getContext().getString(R.string.KeychainPathNotFoundMsg),
                                StorageAccessMgr.printPath(keychainLocalSyncBasePath)));
                        // A missing OPV folder fails, while a missing agile folder lets the caller
                        // continue with the OPVault upgrade.
                        if (mSyncProcessor instanceof SyncProcessorLocalOpv) {
                            return new SyncResult(Enumerations.SyncStatusEnum.FAILED).setFinalMsg("Can't find OPV folder");
                        }
                        return new SyncResult(Enumerations.SyncStatusEnum.MIGRATION_READY_TO_PROCEED)
                                .setFinalMsg("Can't find AGK folder. Continuing with OPVault upgrade.");
                    }
                    keychainPathFailed = false;
                } else {
                    keychainPathFailed = true;
                    msgTxt = getStringArr(R.string.KeychainPathNotSetMsg);
                }
            }

            if (keychainPathFailed) {
                // Covers both an unmounted storage and an unset path, using the second element of
                // whichever message was set.
                return new SyncResult(Enumerations.SyncStatusEnum.FAILED).setFinalMsg(msgTxt[1]);
            }

            updateProgress(getStringArr(R.string.KeychainPathFoundMsg, StorageAccessMgr.printPath(keychainLocalSyncBasePath)));

            // configured path exists, sync process needed
            try {
                SyncResult syncResult;
                if (mSyncPwdOnly) {
                    LogUtils.logMsg("doInBackground sync. local path:" + keychainLocalSyncBasePath);
                    syncResult = mSyncProcessor.performSyncPwd(keychainLocalSyncBasePath, mMasterPwd, mHint);
                } else {
                    LogUtils.logMsg("doInBackground sync. remote path:" + keychainLocalSyncBasePath);
                    syncResult = mSyncProcessor.performSync(keychainLocalSyncBasePath);
                }

                // Only the agile processor, with an empty master password and a successful sync,
                // records completion and raises the status to MIGRATION_READY_TO_PROCEED.
                if (TextUtils.isEmpty(getMasterPwd())
                        && mSyncProcessor instanceof SyncProcessorLocal
                        && syncResult.getSyncStatus() == Enumerations.SyncStatusEnum.SUCCESS) {
                    MyPreferencesMgr.setLastAgkSyncCompletedFlag(getContext());
                    syncResult.setSyncStatus(Enumerations.SyncStatusEnum.MIGRATION_READY_TO_PROCEED);
                }

                updateProgress(syncResult.getFinalMsg());
                return syncResult;
            } catch (Exception e) {
                // No result is returned here; control falls through to the closing fallback.
                msgTxt = getStringArr(R.string.GenericSyncErrorMsg, Utils.getStacktraceString(e));
                updateProgress(msgTxt);
            }
        }

        // Reached only when the listener or context is missing or the processor threw. For agile
        // keychains, a previously recorded agile sync turns the failure into
        // MIGRATION_READY_TO_PROCEED. Otherwise a message is posted and the result is still
        // FAILED. OPV always ends as FAILED.
        if (!(mSyncProcessor instanceof SyncProcessorLocalOpv)) {
            if (MyPreferencesMgr.isLastAgkSyncCompleted(getContext())) {
                return new SyncResult(Enumerations.SyncStatusEnum.MIGRATION_READY_TO_PROCEED).setFinalMsg("Only one sync is allowed before migration");
            }
            updateProgress(null, "Ready to initiate migration after sync");
        }
        return new SyncResult(Enumerations.SyncStatusEnum.FAILED);
    }

    @Override
    public boolean isSyncTask() {
        // Marks the local task as a sync task.
        return true;
    }
}
