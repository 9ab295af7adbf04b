/*
 * Checks that a local keychain sync can run, then runs it through SyncProcessorLocal. External
 * storage must be mounted, and the keychain path from preferences must be set and must exist; the
 * outcome of these checks is reported in a single progress update, and any failure returns FAILED.
 * It then calls performSyncPwd in password-only mode or performSync otherwise, and returns the
 * processor's result directly.
 */
package com.landeria.onepassword.sync;

import android.os.Environment;
import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.support.CommonConstants.SyncStatusEnum;
import com.landeria.onepassword.support.Utils;

import java.io.File;

/**
 * This class is responsible for synching of local keychain.
 * It creates and executes necessary sync processor after making basic checks before actual sync.
 *
 */
public class SyncTaskLocal extends SyncTaskAbs {

    public SyncTaskLocal(SyncActionIface actionController) {
        super(actionController);
    }

    public SyncTaskLocal(SyncActionIface actionController, String syncMasterPwd, String syncPwdHint) {
        super(actionController, syncMasterPwd, syncPwdHint);
    }

    /***
     * Note that external storage might be present even if it is not mounted! This method checks mount state.
     */
    @Override
    protected SyncResult doInBackground(Void... params) {
        String msg = null;
        String[] msgArr = null;

        boolean bErrors = false;
        // Created up front but used only once every check passes.
        SyncProcessorIface localFileSync = new SyncProcessorLocal(this);

        if (mActionListener != null && mActionListener.getContext() != null) {
            // report sync start
            String time = Utils.getCurrentTimeString();
            msg = Utils.getStringWithParams(getString(R.string.StartSyncMsg), time);
            msgArr = getStringArr(R.string.StartSyncMsg, time);
            updateProgress(msg, msgArr);

            // check if sync is possible
            String path = null;
            // When storage is not mounted, the preference path is never read and the report
            // carries no path.
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                bErrors = true;
                msg = getString(R.string.CannotReadDeviceStorageMsg);
                msgArr = getStringArr(R.string.CannotReadDeviceStorageMsg);
            } else {
                path = MyPreferencesMgr.getKeychainFilePath(mActionListener.getContext());
                if (TextUtils.isEmpty(path)) {
                    bErrors = true;
                    msg = getString(R.string.KeychainPathNotSetMsg);
                    msgArr = getStringArr(R.string.KeychainPathNotSetMsg);
                } else {
                    File f = new File(path);
                    // A missing path reuses the storage-unreadable message, now with the path
                    // filled in; any existing file or folder is accepted as found.
                    if (!f.exists()) {
                        bErrors = true;
                    }
                    msg = Utils.getStringWithParams(getString(bErrors ? R.string.CannotReadDeviceStorageMsg : R.string.KeychainPathFoundMsg), path);
                    msgArr = getStringArr((bErrors ? R.string.CannotReadDeviceStorageMsg : R.string.KeychainPathFoundMsg), path);
                }
            }
            // report any of the above errors
            updateProgress(msg, msgArr);

            if (bErrors) {
                // return FAILED
                return new SyncResult(SyncStatusEnum.FAILED);
            } else {   // continue with sync
                try {
                    if (mSyncPwdOnly) {
                        Utils.logMsg("doInBackground sync pwd:*** hint:" + mHint + " local path:" + path);
                        // Results from the processor bypass the FAILED fallback at the end.
                        return localFileSync.performSyncPwd(path, mMasterPwd, mHint);
                    } else {
                        Utils.logMsg("doInBackground sync " + (!TextUtils.isEmpty(mMasterPwd) ? " pwd=***" : "") + " remote path:" + path);
                        return localFileSync.performSync(path);
                    }
                } catch (Exception ex) {
                    // A processor exception is only reported; control falls through to the final
                    // FAILED result instead of mapping the exception to a status as the Dropbox
                    // task does.
                    updateProgress(null, getStringArr(R.string.GenericSyncErrorMsg, Utils.getStackTraceFormatted(ex)));
                }
            }
        }
        // Also the result when there is no listener or context, in which case nothing is reported.
        return new SyncResult(SyncStatusEnum.FAILED);
    }

}
