/*
 * Runs keychain creation on Dropbox as a background sync task. The inherited Dropbox step runs
 * first, and its result decides whether anything else happens. Only after it succeeds is the
 * folder at the given path created and the rest of the work passed to a create-keychain processor,
 * whose result is returned directly. Every other outcome ends in a FAILED result.
 */
package com.landeria.onepassword.sync.task;

import com.landeria.onepassword.R;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.action.SyncActionIface;
import com.landeria.onepassword.sync.processor.SyncProcessorCreateKeychainDropbox;
import com.landeria.onepassword.sync.result.SyncResult;

public class SyncTaskCreateKeychainDropbox extends SyncTaskDropbox {

    /**
     * The path is set once in the constructor and is used both for the folder and for the
     * processor.
     */
    private String mKeychainPath;

    public SyncTaskCreateKeychainDropbox(SyncActionIface iface, String keychainPath) {
        super(iface);
        mKeychainPath = keychainPath;
    }

    @Override
    protected SyncResult doInBackground(Void... params) {

        // Base task must succeed before the keychain is created
        SyncResult syncResult = super.doInBackground(params);
        // A non-SUCCESS status from the base step is returned unchanged, so its own message
        // reaches the caller.
        if (syncResult.getSyncStatus() != Enumerations.SyncStatusEnum.SUCCESS) {
            return syncResult;
        }

        // Initializing local variables
        Enumerations.SyncStatusEnum syncStatusEnum = Enumerations.SyncStatusEnum.FAILED;
        String date = Utils.getCurrentTimeString();
        String msg = Utils.getStringWithParams(getString(R.string.StartSyncMsg), date);

        // Start sync
        updateProgress(getStringArr(R.string.StartSyncMsg, date));

        try {
            updateProgress(getStringArr(R.string.LookingForDefaultKeychainMsg)[1]);

            if (createFolder(mKeychainPath)) {
                SyncProcessorCreateKeychainDropbox syncProcessor = new SyncProcessorCreateKeychainDropbox(this);
                return syncProcessor.performSync(mKeychainPath);
            }
        } catch (Exception ex) {
            // The exception is reported only as progress text, and control falls through to the
            // fallback failure result.
            updateProgress(getStringArr(R.string.NewKeychainCreationInternalErrorMsg, Utils.getStackTraceFormatted(ex)));
        }

        // The fallback carries the timestamped start message and turns off the completion
        // notification.
        return new SyncResult(syncStatusEnum, msg).setIgnoreSyncCompletionNotification();
    }

}
