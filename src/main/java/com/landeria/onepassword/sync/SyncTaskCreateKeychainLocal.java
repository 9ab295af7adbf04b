/*
 * Creates the default local keychain folder, named 1Password.agilekeychain, inside a chosen
 * existing directory and passes the new folder's path to SyncProcessorCreateKeychainLocal to
 * populate it. When the folder already exists, could not be made, or the parent path is not a
 * directory, it returns a FAILED result that carries the first string of the last report and
 * suppresses the completion notification.
 */
package com.landeria.onepassword.sync;

import com.landeria.onepassword.R;
import com.landeria.onepassword.support.CommonConstants.SyncStatusEnum;
import com.landeria.onepassword.support.Utils;

import java.io.File;

/**
 * This class is responsible for creating new default Local Keychain.
 */
public class SyncTaskCreateKeychainLocal extends SyncTaskAbs {

    private String mKeychainPath;

    public SyncTaskCreateKeychainLocal(SyncActionIface actionController, String defaultKeychainPath) {
        super(actionController);
        mKeychainPath = defaultKeychainPath;
    }

    protected SyncResult doInBackground(Void... params) {
        SyncResult syncResult;
        String[] msgArr = null;

        SyncStatusEnum syncStatusEnum = SyncStatusEnum.FAILED;

        // report sync start
        String time = Utils.getCurrentTimeString();
        msgArr = getStringArr(R.string.StartSyncMsg, time);
        updateProgress(msgArr);

        try {
            // create new local keychain folder
            updateProgress(getStringArr(R.string.CreatingLocalKeychainMsg, mKeychainPath));
            // False covers both an already existing folder and a failed mkdir, so both cases
            // report the already-exists message.
            if (createKeychainIfNotExists(mKeychainPath)) {
                updateProgress(getStringArr(R.string.DoneMsg));
                // update keychain path with default Keychain file/folder name
                if (!mKeychainPath.endsWith("/")) {
                    mKeychainPath += "/";
                }
                mKeychainPath += "1Password.agilekeychain" + "/";
                syncResult = new SyncProcessorCreateKeychainLocal(this).performSync(mKeychainPath);
                return syncResult;
            } else {
                msgArr = getStringArr(R.string.DefaultKeychainAlreadyExistsErrorMsg, mKeychainPath);
                updateProgress(msgArr);
                syncStatusEnum = SyncStatusEnum.FAILED;
            }
        } catch (Exception ex) {
            msgArr = getStringArr(R.string.NewKeychainCreationInternalErrorMsg, Utils.getStackTraceFormatted(ex));
            updateProgress(msgArr);
        }

        // The first string of the last reported array becomes the result's message.
        String msg = msgArr != null ? msgArr[0] : null;
        syncResult = new SyncResult(syncStatusEnum, msg)
                .setIgnoreSyncCompletionNotification();
        return syncResult;
    }

    /**
     * Throws when the parent path is missing or is a file; doInBackground turns that into the
     * internal-error message with the stack trace.
     */
    private boolean createKeychainIfNotExists(String keychainPath) throws Exception {
        boolean bCreated = false;
        File keychainDirFile = new File(keychainPath);
        if (keychainDirFile.exists() && keychainDirFile.isDirectory()) {
            File keychainDefaultFile = new File(keychainDirFile, "1Password.agilekeychain");
            if (!keychainDefaultFile.exists()) {
                bCreated = keychainDefaultFile.mkdir();
            }
        } else {
            throw new Exception(Utils.getStringWithParams(getString(R.string.InvalidLocalPathMsg), keychainPath));
        }
        return bCreated;
    }

}
