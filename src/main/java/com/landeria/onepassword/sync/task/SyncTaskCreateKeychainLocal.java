/*
 * Creates a new empty keychain folder inside an existing local directory and hands its path to a
 * local processor that fills it. The constructor picks the OPVault or agile-keychain processor
 * from the createOpv flag. doInBackground checks the base directory, makes the keychain subfolder
 * and then runs performSync on the full keychain path. When the keychain already exists, or when
 * an exception occurs, it returns a FAILED result whose message is taken from the last progress
 * text, with the completion notification suppressed.
 */
package com.landeria.onepassword.sync.task;

import com.landeria.onepassword.R;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.action.SyncActionIface;
import com.landeria.onepassword.sync.processor.SyncProcessorCreateKeychainLocal;
import com.landeria.onepassword.sync.processor.SyncProcessorCreateKeychainLocalOpv;
import com.landeria.onepassword.sync.processor.SyncProcessorLocal;
import com.landeria.onepassword.sync.result.SyncResult;

import java.io.File;

public class SyncTaskCreateKeychainLocal extends SyncTaskAbs {

    private SyncProcessorLocal mSyncProcessorLocal;
    private String mPath;
    private boolean mCreateOpv;

    public SyncTaskCreateKeychainLocal(SyncActionIface activity, String path, boolean createOpv) {
        super(activity);
        mPath = path;
        mCreateOpv = createOpv;
        // The processor is fixed here, but mCreateOpv is read again for the folder name in both
        // doInBackground and createDirectoryIfNotExists, so all three stay in step.
        mSyncProcessorLocal = mCreateOpv ? new SyncProcessorCreateKeychainLocalOpv(this) : new SyncProcessorCreateKeychainLocal(this);
    }

    @Override
    protected SyncResult doInBackground(Void... params) {
        Enumerations.SyncStatusEnum syncStatus = Enumerations.SyncStatusEnum.FAILED;
        String[] msgInfo = getStringArr(R.string.StartSyncMsg, Utils.getCurrentDateTimeString());
        updateProgress(msgInfo);
        try {
            msgInfo = getStringArr(R.string.CreatingLocalKeychainMsg, mPath);
            updateProgress(msgInfo);
            if (createDirectoryIfNotExists(mPath)) {
                msgInfo = getStringArr(R.string.DoneMsg);
                updateProgress(msgInfo);
                if (!mPath.endsWith("/")) {
                    mPath += "/";
                }
                // Example: "/sdcard/Keys" becomes "/sdcard/Keys/" and then
                // "/sdcard/Keys/1Password.opvault". The OPV path has no trailing slash, while the
                // agile path ends with one.
                mPath += mCreateOpv ? "1Password.opvault" : "/1Password.agilekeychain/";
                return mSyncProcessorLocal.performSync(mPath);
            } else {
                msgInfo = getStringArr(R.string.DefaultKeychainAlreadyExistsErrorMsg, mPath);
                updateProgress(msgInfo);
                syncStatus = Enumerations.SyncStatusEnum.FAILED;
            }
        } catch (Exception e) {
            msgInfo = getStringArr(R.string.NewKeychainCreationInternalErrorMsg, Utils.getStacktraceString(e));
            updateProgress(msgInfo);
        }
        // syncStatus is still FAILED on both fall-through paths. The message is the first element
        // of the most recent progress array, or null if there is none.
        SyncResult syncResult = new SyncResult(syncStatus, msgInfo != null ? msgInfo[0] : null);
        return syncResult.setIgnoreSyncCompletionNotification();
    }

    /**
     * Returns true only when the subfolder was newly made. It returns false when the subfolder
     * already exists or mkdir fails, and it throws when the base path is missing or is not a
     * directory; the caller's catch turns that into the internal-error message. mkdir makes a
     * single level only, which is why the base directory is checked first.
     */
    private boolean createDirectoryIfNotExists(String directory) throws Exception {
        File dir = new File(directory);
        if (!dir.exists() || !dir.isDirectory()) {
            throw new Exception(Utils.getStringWithParams(getString(R.string.InvalidLocalPathMsg), directory));
        }
        dir = new File(dir, mCreateOpv ? "1Password.opvault" : "/1Password.agilekeychain");
        if (dir.exists()) {
            return false;
        }
        return dir.mkdir();
    }

    @Override
    public boolean isSyncTask() {
        // Returns false, unlike the Dropbox and local sync tasks in this package, which return
        // true.
        return false;
    }

}
