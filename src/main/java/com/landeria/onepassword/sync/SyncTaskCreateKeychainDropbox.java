/*
 * Creates the default keychain folder on Dropbox and, only when that folder is newly created,
 * hands its path to SyncProcessorCreateKeychainDropbox to fill it. doInBackground reports the
 * start and the connection, calls createFolderIfNotExists, and maps each failure to a
 * SyncStatusEnum. An existing folder or an unclassified error gives FAILED, a 401 gives
 * INVALID_LOGIN, and an I/O error or a server error that Utils classes as RECOVERABLE gives
 * RECOVERABLE. Failure results carry the last message and suppress the completion notification,
 * except when there is no network.
 */
package com.landeria.onepassword.sync;

import android.net.NetworkInfo;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.support.CommonConstants.SyncStatusEnum;
import com.landeria.onepassword.support.Utils;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;

/**
 * This class is responsible for creating new default Dropbox Keychain.
 */
public class SyncTaskCreateKeychainDropbox extends SyncTaskDropbox {

    /**
     * Client built from the controller's context; this subclass keeps its own reference alongside
     * the one the SyncTaskDropbox constructor sets.
     */
    private DropboxAPI<AndroidAuthSession> mApi;
    private String mKeychainPath;

    public SyncTaskCreateKeychainDropbox(SyncActionIface actionController, String defaultKeychainPath) {
        super(actionController);
        mApi = ActivityHelper.getApi(actionController.getContext());
        mKeychainPath = defaultKeychainPath;
    }

    @Override
    @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
    protected SyncResult doInBackground(Void... params) {
        String msg = null;
        SyncResult syncResult;

        // report sync start
        SyncStatusEnum syncStatusEnum = SyncStatusEnum.FAILED;

        NetworkInfo netInfo = Utils.getNetworkConnection(mActionListener.getContext());
        String time = Utils.getCurrentTimeString();
        msg = Utils.getStringWithParams(getString(R.string.StartSyncMsg), time);
        updateProgress(msg, getStringArr(R.string.StartSyncMsg, time));

        if (netInfo != null) {
            updateProgress(null, getStringArr(R.string.UsingConnectionMsg, netInfo.getTypeName()));
            // check if 1Password folder already exists
            try {
                // check if folder exists, if not create it
                msg = getString(R.string.LookingForDefaultKeychainMsg);
                updateProgress(null, getStringArr(R.string.LookingForDefaultKeychainMsg));

                // True only when the folder did not exist and was just created; the processor's
                // result is returned as is, so none of the failure handling below applies to it.
                if (createFolderIfNotExists(mKeychainPath)) {
                    syncResult = new SyncProcessorCreateKeychainDropbox(this).performSync(mKeychainPath);
                    return syncResult;
                } else {
                    msg = Utils.getStringWithParams(getString(R.string.DefaultKeychainAlreadyExistsErrorMsg), mKeychainPath);
                    updateProgress(msg, getStringArr(R.string.DefaultKeychainAlreadyExistsErrorMsg, mKeychainPath));
                    syncStatusEnum = SyncStatusEnum.FAILED;
                }
            } catch (DropboxServerException ex) {
                // Server errors other than the 403 that createFolderIfNotExists absorbs arrive
                // here; an unauthorized session gives 401 and is reported as a login problem.
                if (ex.error == DropboxServerException._401_UNAUTHORIZED) {
                    updateProgress(getString(R.string.AuthenticationFailedSimpleMsg), getStringArr(R.string.AuthenticationFailedSimpleMsg, Utils.getExceptionMsg(ex)));
                    syncStatusEnum = SyncStatusEnum.INVALID_LOGIN;
                } else {
                    msg = Utils.getStringWithParams(getString(R.string.NewKeychainCreationInternalErrorMsg), ex.toString());
                    updateProgress(getString(R.string.NewKeychainCreationInternalErrorMsg), getStringArr(R.string.NewKeychainCreationInternalErrorMsg, Utils.getExceptionMsg(ex)));
                }
                // still, could be problem at Dropbox server level
                if (Utils.getSyncStatusEnum(ex) == SyncStatusEnum.RECOVERABLE) {
                    // Applied after the 401 check, so a server error that Utils classifies as
                    // RECOVERABLE ends as RECOVERABLE even when it was a 401.
                    syncStatusEnum = SyncStatusEnum.RECOVERABLE;
                }
            } catch (DropboxIOException ex) {
                msg = getString(R.string.DropboxServerBusySimpleMsg);
                syncStatusEnum = SyncStatusEnum.RECOVERABLE;
                updateProgress(msg, getStringArr(R.string.DropboxServerBusyDetailedMsg, Utils.getStackTraceFormatted(ex)));
            } catch (Exception ex) {
                // Other exceptions leave the status FAILED and msg still holds the lookup text set
                // before the try; the stack trace goes only to the progress output.
                updateProgress(getStringArr(R.string.NewKeychainCreationInternalErrorMsg, Utils.getStackTraceFormatted(ex)));
            }

            syncResult = new SyncResult(syncStatusEnum, msg)
                    .setIgnoreSyncCompletionNotification();

        } else {    // no network
            msg = getString(R.string.ConnectionFailedMsg);
            updateProgress(msg, getStringArr(R.string.ConnectionFailedMsg));
            // Without a connection the result is FAILED with no message, and the completion
            // notification is not suppressed.
            syncResult = new SyncResult(syncStatusEnum);
        }
        return syncResult;
    }

    /**
     * Returns true when createFolder succeeds and false when Dropbox answers 403, which is read as
     * the folder already existing; other server errors are rethrown, and any other
     * DropboxException from createFolder propagates to the caller.
     */
    private boolean createFolderIfNotExists(String folderPath) throws DropboxException {
        boolean bCreated = false;
        try {
            mApi.createFolder(folderPath);
            bCreated = true;
        } catch (DropboxServerException ex) {
            if (ex.error == 403 /* Forbidden */) {
                // Folder already exists
            } else {
                throw ex;
            }
        }
        return bCreated;
    }

}
