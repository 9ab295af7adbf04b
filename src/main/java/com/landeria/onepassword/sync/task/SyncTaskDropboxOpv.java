/*
 * Syncs an OPVault keychain on Dropbox after the base checks pass. The remote path is given a
 * trailing slash and must end in ".opvault/", and its "default" subfolder must exist. A
 * SyncProcessorDropboxOpv then runs either a password-only push or a full sync followed by any
 * pending password sync, as in the agile task. SyncTaskCreateKeychainDropboxOpv instances stop
 * right after the base checks. Cancellation is forwarded to the OPV listener through onCancelSync.
 */
package com.landeria.onepassword.sync.task;

import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.DropboxUtils;
import com.landeria.onepassword.sync.action.SyncActionOpvIface;
import com.landeria.onepassword.sync.exception.PathNotFoundException;
import com.landeria.onepassword.sync.processor.SyncProcessorDropboxOpv;
import com.landeria.onepassword.sync.result.SyncResult;
import com.landeria.onepassword.wifi.encryption.EncryptionUtils;
import com.dropbox.core.v2.files.FolderMetadata;

public class SyncTaskDropboxOpv extends SyncTaskDropboxAbs {

    /**
     * A single processor is built at field initialisation and reused. Each call first sets the
     * lower-case path of the "default" folder through setKeychainMetadata.
     */
    SyncProcessorDropboxOpv mSyncProcessor = new SyncProcessorDropboxOpv(this);

    public SyncTaskDropboxOpv(SyncActionOpvIface activity) {
        super(activity);
        // Reassigning the listener with the OPV interface type keeps the cast in onCancelled
        // valid, because both constructors accept only SyncActionOpvIface.
        mActionListener = activity;
    }

    public SyncTaskDropboxOpv(SyncActionOpvIface activity, String masterPwd, String hint) {
        super(activity, masterPwd, hint);
        mActionListener = activity;
    }

    @Override
    protected void onCancelled(SyncResult res) {
        ((SyncActionOpvIface) mActionListener).onCancelSync(res);
        // The listener is told about the cancellation before the base class handles it.
        super.onCancelled(res);
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        updateProgress(Utils.getStringWithParams(getContext().getString(R.string.StartSyncMsg), Utils.getCurrentDateTimeString()));
    }

    @Override
    protected SyncResult doInBackground(Void... params) {
        SyncResult res = super.doInBackground(params);
        if (res.getSyncStatus() != Enumerations.SyncStatusEnum.SUCCESS) {
            return res;
        }
        // A keychain-creation subclass needs only the base checks, so it returns SUCCESS here
        // without syncing.
        if (this instanceof SyncTaskCreateKeychainDropboxOpv) {
            // no other checks are required at this stage for dropbox
            return new SyncResult(Enumerations.SyncStatusEnum.SUCCESS);
        }
        Enumerations.SyncStatusEnum resStatus = Enumerations.SyncStatusEnum.FAILED;
        String keychainRemoteSyncPath;
        if (!TextUtils.isEmpty(mKeychainSyncPath)) {
            keychainRemoteSyncPath = mKeychainSyncPath;
        } else {
            keychainRemoteSyncPath = MyPreferencesMgr.getKeychainFilePath(getContext());
        }
        // Example: "/Apps/1Password.opvault" becomes "/Apps/1Password.opvault/", so appending
        // "default" below gives "/Apps/1Password.opvault/default".
        keychainRemoteSyncPath = !keychainRemoteSyncPath.endsWith("/") ? keychainRemoteSyncPath += "/" : keychainRemoteSyncPath;
        if (!keychainRemoteSyncPath.endsWith(".opvault/")) {
            mBHasErrorsLastSync = true;
            String[] msg = getStringArr(R.string.UnrecognizableKeychainInPathMsg, "[OPV]:" + keychainRemoteSyncPath);
            updateProgress(msg);
            // Fails with a null message; the reason was already posted as progress.
            return new SyncResult(resStatus, null);
        }

        try {

            String[] msgInfo = getStringArr(R.string.LookingForDataFileMsg, keychainRemoteSyncPath);
            updateProgress(null, msgInfo[1]);
            FolderMetadata opvDbxFolderDelta = DropboxUtils.getFolderMetadata(this, keychainRemoteSyncPath + "default");

            if (opvDbxFolderDelta == null) {
                // This exception is thrown inside the outer try, so it reaches the outer catch and
                // processConnectionException. Only the processor calls in the inner try go through
                // processException.
                throw new PathNotFoundException(Utils.getStringWithParams(getString(R.string.ErrorLocatingKeychainMsg), keychainRemoteSyncPath));
            } else {
                msgInfo = getStringArr(R.string.FoundDataFileMsg);
                updateProgress(msgInfo);
            }

            try {
                if (mSyncPwdOnly) {
                    res = mSyncProcessor.setKeychainMetadata(opvDbxFolderDelta.getPathLower()).performSyncPwd(keychainRemoteSyncPath, mMasterPwd, mHint);
                    if (res.getSyncStatus() == Enumerations.SyncStatusEnum.SUCCESS) {
                        MyPreferencesMgr.removePwdSyncRequiredFlag(mActionListener.getContext());
                    }
                } else {
                    res = mSyncProcessor.setKeychainMetadata(opvDbxFolderDelta.getPathLower()).performSync(keychainRemoteSyncPath);
                    if (MyPreferencesMgr.getPwdSyncRequiredFlag(mActionListener.getContext())) {
                        // Here the stored master password is decrypted with
                        // EncryptionUtils.decryptItemSecureData, not the EncryptionMgr call used
                        // by the agile task.
                        String masterPwdPlain = EncryptionUtils.decryptItemSecureData(
                                RecordMgr.getEncrKeyRec().getMasterPwdAsBa(), RecordMgr.getEncrKeyRec().getMasterKeyBa());
                        // pwdRes is never returned, so the result still reflects the full sync.
                        SyncResult pwdRes = mSyncProcessor.setKeychainMetadata(opvDbxFolderDelta.getPathLower()).performSyncPwd(keychainRemoteSyncPath, masterPwdPlain, RecordMgr.getEncrKeyRec().mHint);
                        if (pwdRes.getSyncStatus() == Enumerations.SyncStatusEnum.SUCCESS) {
                            MyPreferencesMgr.removePwdSyncRequiredFlag(mActionListener.getContext());
                            updateProgress(null, "Removed pwd sync required flag.");
                        }
                    }
                }
                // A failure is only reported as progress; the status is returned unchanged. This
                // task never raises the status to migration-ready.
                if (res.getSyncStatus() != Enumerations.SyncStatusEnum.SUCCESS) {
                    updateProgress(null, "Sync task ended in error:" + res.getFinalMsg());
                }
            } catch (Exception e) {
                mBHasErrorsLastSync = true;
                return DropboxUtils.processException(this, e);
            }
        } catch (Exception e) {
            mBHasErrorsLastSync = true;
            return new SyncResult(DropboxUtils.processConnectionException(this, e), Utils.getExceptionName(e));
        }
        return res;
    }

}
