/*
 * Syncs an agile-keychain folder on Dropbox, once the base class's listener, network and
 * credential checks have passed. doInBackground resolves the remote path, confirms that the folder
 * exists and ends in ".agilekeychain", and then runs a SyncProcessorDropbox. That run is either a
 * password-only push or a full sync followed by any pending password sync. uploadItems writes each
 * non-tombstoned item as "<uuid>.1password", and updateContentJsFile then rebuilds contents.js
 * from every local item. Any failure sets mBHasErrorsLastSync.
 */
package com.landeria.onepassword.sync.task;

import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.mgr.EncryptionMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.model.ExternalKeyRec;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.DropboxUtils;
import com.landeria.onepassword.sync.action.SyncActionIface;
import com.landeria.onepassword.sync.exception.SyncException;
import com.landeria.onepassword.sync.processor.SyncProcessorDropbox;
import com.landeria.onepassword.sync.processor.SyncProcessorHelper;
import com.landeria.onepassword.sync.processor.SyncProcessorIface;
import com.landeria.onepassword.sync.result.SyncResult;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncTaskDropbox extends SyncTaskDropboxAbs {

    public SyncTaskDropbox(SyncActionIface activity) {
        super(activity);
    }

    /**
     * Password-only variant: the base constructor stores the password and hint and sets
     * mSyncPwdOnly.
     */
    public SyncTaskDropbox(SyncActionIface activity, String masterPwd, String hint) {
        super(activity, masterPwd, hint);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // onPreExecute runs before doInBackground, so the start message is always the first
        // progress line.
        updateProgress(Utils.getStringWithParams(getContext().getString(R.string.StartSyncMsg), Utils.getCurrentDateTimeString()));
    }

    @Override
    protected SyncResult doInBackground(Void... params) {
        // Any non-SUCCESS result from the base checks is passed back unchanged.
        SyncResult res = super.doInBackground(params);
        if (res.getSyncStatus() != Enumerations.SyncStatusEnum.SUCCESS) {
            return res;
        }
        SyncProcessorIface syncProcessor = new SyncProcessorDropbox(this);
        String keychainRemoteSyncPath;
        // A path set on the task takes precedence over the path stored in preferences.
        if (!TextUtils.isEmpty(mKeychainSyncPath)) {
            keychainRemoteSyncPath = mKeychainSyncPath;
        } else {
            keychainRemoteSyncPath = MyPreferencesMgr.getKeychainFilePath(getContext());
        }
        try {
            String[] msgInfo = getStringArr(R.string.LookingForDataFileMsg, keychainRemoteSyncPath);
            // Only the second element of the message array is shown here.
            updateProgress(null, msgInfo[1]);
            FolderMetadata keychainDbxDelta = DropboxUtils.getFolderMetadata(this, keychainRemoteSyncPath);
            // A missing folder is not treated as a failure. The task returns
            // MIGRATION_READY_TO_PROCEED so the caller can go on to the OPVault upgrade.
            if (keychainDbxDelta == null) {
                String msg = "Can't find AGK folder. Continuing with OPVault upgrade.";
                updateProgress(null, msg);
                return new SyncResult(Enumerations.SyncStatusEnum.MIGRATION_READY_TO_PROCEED).setFinalMsg(msg);
            } else {
                msgInfo = getStringArr(R.string.FoundDataFileMsg);
                updateProgress(msgInfo);
            }
        } catch (Exception e) {
            mBHasErrorsLastSync = true;
            // Exceptions from the folder lookup are mapped to a status by
            // processConnectionException, and the exception name is used as the message.
            return new SyncResult(DropboxUtils.processConnectionException(this, e), Utils.getExceptionName(e));
        }
        // The suffix check comes after the lookup, so a folder that exists but does not end in
        // ".agilekeychain" still fails here.
        if (!keychainRemoteSyncPath.endsWith(".agilekeychain")) {
            mBHasErrorsLastSync = true;
            String msg = getStringArr(R.string.UnrecognizableKeychainInPathMsg, "[AKC]:" + keychainRemoteSyncPath)[1];
            updateProgress(null, msg);
            return new SyncResult(Enumerations.SyncStatusEnum.FAILED);
        }

        try {
            if (mSyncPwdOnly) {
                LogUtils.logMsg("doInBackground sync remote path:" + keychainRemoteSyncPath);
                res = syncProcessor.performSyncPwd(keychainRemoteSyncPath, mMasterPwd, mHint);
                if (res.getSyncStatus() == Enumerations.SyncStatusEnum.SUCCESS) {
                    // The flag is cleared only on success, so a failed password push is tried
                    // again by the pending-password branch of a later full sync.
                    MyPreferencesMgr.removePwdSyncRequiredFlag(mActionListener.getContext());
                }
            } else {
                LogUtils.logMsg("doInBackground sync remote path:" + keychainRemoteSyncPath);
                res = syncProcessor.performSync(keychainRemoteSyncPath);
                // perform password sync if still required
                if (MyPreferencesMgr.getPwdSyncRequiredFlag(mActionListener.getContext())) {
                    // The stored master password is decrypted with the stored master key. This
                    // runs whatever status the full sync returned, and pwdRes never replaces res,
                    // so the returned status reflects the full sync only.
                    String masterPwdPlain = new String(EncryptionMgr.decrypt(
                            RecordMgr.getEncrKeyRec().getMasterPwdAsBa(), RecordMgr.getEncrKeyRec().getMasterKeyBa()));
                    SyncResult pwdRes = syncProcessor.performSyncPwd(keychainRemoteSyncPath, masterPwdPlain, RecordMgr.getEncrKeyRec().mHint);
                    if (pwdRes.getSyncStatus() == Enumerations.SyncStatusEnum.SUCCESS) {
                        MyPreferencesMgr.removePwdSyncRequiredFlag(mActionListener.getContext());
                        updateProgress(null, "Removed pwd sync required flag.");
                    }
                }
            }
            // When getMasterPwd() is empty and the sync succeeded, completion is recorded in
            // preferences and the status is raised to MIGRATION_READY_TO_PROCEED.
            if (TextUtils.isEmpty(getMasterPwd()) && res.getSyncStatus() == Enumerations.SyncStatusEnum.SUCCESS) {
                MyPreferencesMgr.setLastAgkSyncCompletedFlag(getContext());
                res.setSyncStatus(Enumerations.SyncStatusEnum.MIGRATION_READY_TO_PROCEED);
                updateProgress(null, "Ready to initiate migration after sync");
            }
        } catch (Exception e) {
            mBHasErrorsLastSync = true;
            // Exceptions raised by either processor call are mapped by processException rather
            // than processConnectionException.
            return DropboxUtils.processException(this, e);
        }

        return res;
    }

    /**
     * Uploading given list of items to Dropbox.
     *
     * @param uploadList       ArrayList of items to upload
     * @param keychainFullPath Full remote path
     * @return number of uploaded items
     */
    public int uploadItems(List<GenericItemBase> uploadList, String keychainFullPath, ExternalKeyRec externalKeyRec) {
        boolean bUploadErrors = false;

        int uploadCount = uploadList.size();
        // Counts successful uploads only. Example: with 5 items, 1 tombstoned and 1 failing, the
        // method returns 3 and the last progress line shows 3 of 5.
        int upladedCount = 0;

        LogUtils.logMsg("Uploading:" + uploadCount + " items to:" + keychainFullPath + " ...");
        String[] itemCount = getQuantityArr(R.plurals.FoundUploadsMsg, uploadCount);
        updateProgress(itemCount);

        for (GenericItemBase item : uploadList) {
            try {
                updateProgress(null, Utils.getStringWithParams(getString(R.string.UploadedFileMsg), SyncProcessorHelper.printUuid(item.mUuId)));
                // The list holds base items, so the full record is loaded, including deleted ones.
                // A missing record throws and is caught below as an upload error for that item.
                final GenericItem fullItem = mRecordMgr.getItemInclDeleted(item.mUuId);
                if (fullItem == null) {
                    throw new SyncException("ERROR: cannot select item");
                }
                // Tombstoned items are skipped without being counted and without flagging an
                // error.
                if (fullItem.isTombstoned()) {
                    String[] msgInfo = getStringArr(R.string.IgnoredTombstonedMsg);
                    updateProgress(null, msgInfo[1]);
                    continue;
                }
                JSONObject jsonObject = fullItem.toJSonObj(externalKeyRec);
                LogUtils.logMsg("uploading item");
                FileMetadata dbxFileUploaded = DropboxUtils.uploadItem(this, keychainFullPath, jsonObject.toString().getBytes(), item.mUuId + ".1password");
                long lastModified = SyncProcessorHelper.getRemoteTime(dbxFileUploaded.getServerModified());
                // Only a positive server time is written back. A zero or negative value from
                // getRemoteTime leaves the local date as it was.
                if (lastModified > 0) {
                    mRecordMgr.updateDate(fullItem, lastModified);
                }
                String[] okInfo = getStringArr(R.string.UploadedFileOutOfMsg, new String[]{"" + (++upladedCount), "" + uploadCount});
                updateProgress(okInfo);
            } catch (Exception e) {
                // Catching per item lets the remaining items still upload after one fails.
                mBHasErrorsLastSync = true;
                bUploadErrors = true;
                String[] eInfo = {item.mUuId, Utils.getStacktraceString(e)};
                updateProgress(getStringArr(R.string.ErrorUploadingFileMsg, eInfo));
            }
        }

        String[] msg = getStringArr(bUploadErrors ? R.string.ErrorsDuringUploadMsg : R.string.UploadOkSimpleMsg);
        updateProgress(msg);

        // contents.js is rebuilt even when some uploads failed or none happened.
        updateContentJsFile(keychainFullPath);
        LogUtils.logMsg("uploaded files:" + upladedCount + " out of " + uploadCount);
        return upladedCount;
    }

    /**
     * Serialises every item from getAllItems with toJSonArrj into one JSON array and uploads it as
     * contents.js. Errors are only logged; success is judged by remoteTime, which stays 0 after an
     * exception or a null upload result.
     */
    private void updateContentJsFile(String keychainFullPath) {
        String[] loderInfo = getStringArr(R.string.UpdatingContextFileMsg);
        updateProgress(loderInfo);
        long remoteTime = 0;
        List<GenericItemBase> itemList = mRecordMgr.getAllItems();
        JSONArray jsonArray = new JSONArray();
        try {
            for (GenericItemBase item : itemList) {
                jsonArray.put(item.toJSonArrj());
            }
            byte[] contentFileBytes = jsonArray.toString().getBytes();

            FileMetadata dbxDeltaUploaded = DropboxUtils.uploadItem(this, keychainFullPath, contentFileBytes, "contents.js");
            if (dbxDeltaUploaded != null) {
                remoteTime = SyncProcessorHelper.getRemoteTime(dbxDeltaUploaded.getServerModified());
            }
        } catch (Exception e) {
            LogUtils.logMsg("cannot update context.js:" + Utils.getStacktraceString(e));
        }
        int resPlurInt = remoteTime > 0 ? R.string.UpdatedContextFileOKMsg : R.string.UpdatedContextFileFailMsg;
        loderInfo = getStringArr(resPlurInt);
        updateProgress(loderInfo);
    }

}
