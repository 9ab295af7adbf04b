/*
 * Converts the user's legacy keychain into an OPVault on a background thread and reports each step
 * to the listener. doInBackground checks the network when the keychain is remote and asks
 * MigrationUtils whether migration may proceed. It then waits for any running sync to end,
 * launches a sync and waits for its stop broadcast. After that it creates the vault folder on
 * Dropbox or under the storage-access root, builds the vault, moves attachments, renames the old
 * keychain and points preferences at the new vault. An exception removes any folder this run
 * created and restores the original encryption key.
 */
package com.landeria.onepassword.sync.migration;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.mgr.BiometricAuthMgr;
import com.landeria.onepassword.mgr.FileMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.mgr.RecordMgrB5;
import com.landeria.onepassword.mgr.RecordMgrOpv;
import com.landeria.onepassword.mgr.StorageAccessMgr;
import com.landeria.onepassword.model.EncrKeyRec;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.DropboxUtils;
import com.landeria.onepassword.sync.processor.SyncProcessorHelper;
import com.landeria.onepassword.sync.result.SyncResult;
import com.landeria.onepassword.sync.task.TaskControlIface;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.util.List;

public class MigrationTask extends AsyncTask<Void, String, MigrationActionResult> implements TaskControlIface {
    /**
     * Set true in onPreExecute and set false only in onPostExecute; it is static, so it is shared
     * by every instance of this task in the process.
     */
    public static boolean MIGRATION_ALREADY_IN_PROGRESS = false;

    /**
     * Fixed at construction from preferences. It picks the Dropbox branch or the storage-access
     * branch at each fork in doInBackground.
     */
    private boolean mHasKeychainLocally;

    /**
     * Collects every timestamped message passed to updateProgress. Those calls come from the
     * background thread and, through mReceiver, from the main thread. onPostExecute writes the
     * whole buffer to the sync log file.
     */
    private StringBuffer mDRMsgs = new StringBuffer();
    /**
     * Starts true so doInBackground blocks after it launches the sync. Only mReceiver clears it,
     * on the stop broadcast. It is volatile so the background loop sees a write made on the main
     * thread.
     */
    private volatile boolean mPaused = true;

    protected MigrationActionListenerIface mMigrationActionListener;

    /**
     * getContext delegates to the listener, so the listener must be assigned before the keychain
     * location is read, as the next two lines do.
     */
    public MigrationTask(MigrationActionListenerIface actionListener) {
        mMigrationActionListener = actionListener;
        mHasKeychainLocally = MyPreferencesMgr.getKeychainFileLocationEnum(getContext()) == Enumerations.KeychainLocationEnum.KEYCHAIN_LOCALLY;
    }

    /**
     * Runs on the UI thread before doInBackground: the listener is told first, then the static
     * in-progress flag is raised.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mMigrationActionListener.onActionStarts();
        MIGRATION_ALREADY_IN_PROGRESS = true;
    }

    /**
     * Also reached after each early return in doInBackground. It clears the app-wide sync flag
     * that doInBackground raises before building the vault, saves the collected log and then hands
     * the result to the listener.
     */
    @Override
    protected void onPostExecute(MigrationActionResult result) {
        super.onPostExecute(result);

        OnePassApp.setSyncInProgress(false);
        Utils.saveSyncLogToFile(getContext(), mDRMsgs.toString());

        mMigrationActionListener.onActionStops(result);
        MIGRATION_ALREADY_IN_PROGRESS = false;
    }

    /**
     * On cancellation only the app-wide sync flag is cleared; the log is not written and the
     * listener gets no result.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();

        OnePassApp.setSyncInProgress(false);
    }

    /**
     * Returns SUCCESS when the data is already in OPV format or the vault was built. It returns
     * FAILED when there is no connection, when the vault folders were not created or when an
     * exception was caught. Otherwise it passes on the status from the readiness check.
     */
    @Override
    protected MigrationActionResult doInBackground(Void... params) {
        String exceptionMsg = "";

        // Taken before anything changes, so performCleanUpForFailure can put this key record back
        // if a later step throws.
        EncrKeyRec origEncrKeyRec = RecordMgr.getEncrKeyRec();
        String migrationPath = MyPreferencesMgr.getMigrationPath(getContext());

        // Returns before any flag, folder or data is touched.
        if (OnePassApp.isOpvFormat()) {
            updateProgress(null, "No need to migrate, already in OPV format");
            return new MigrationActionResult(Enumerations.SyncStatusEnum.SUCCESS);
        }

        //true once the OPVault folder has been created, so that a failed migration can remove it again
        boolean isFolderCreated = false;


        // Only a remote keychain needs a connection; a local one skips the check entirely.
        if (!mHasKeychainLocally) {
            NetworkInfo netInfo = Utils.getNetworkConnection(getContext());
            if (netInfo == null) {
                // Element 1 of the resource array is used as the message text, both here and
                // below.
                String msg = getStringArr(R.string.ConnectionFailedMsg)[1];
                updateProgress(null, msg);
                return new MigrationActionResult(Enumerations.SyncStatusEnum.FAILED, msg);
            } else {
                String strOnProgress = getStringArr(R.string.UsingConnectionMsg, new String[]{netInfo.getTypeName()})[1];
                updateProgress(null, strOnProgress);
            }
        }

        String userNamePartOpv = null;
        String fileNamePart = null;

        try {
            String filePath = MyPreferencesMgr.getKeychainFilePath(getContext());
            String[] pathParts;
            boolean isContentUri = StorageAccessMgr.isContentUri(filePath);

            //a missing local keychain is only reported here
            if (mHasKeychainLocally && isContentUri) {
                Uri fileUri = Uri.parse(filePath);
                if (!StorageAccessMgr.uriExists(getContext(), fileUri)) {
                    exceptionMsg = "Agilekeychain not found at: " + StorageAccessMgr.printPath(filePath);
                    updateProgress(null, exceptionMsg);
                }
            } else if (mHasKeychainLocally && !isContentUri) {
                File file = new File(filePath);
                if (!file.exists()) {
                    exceptionMsg = "Agilekeychain not found at: " + filePath;
                    updateProgress(null, exceptionMsg);
                }
            }

            // Parts 2 and 3 build the vault location; parts 0 and 1 are used later to rename a
            // local keychain. For example, parts "/home" and "Vault" give directoryPath
            // "/homeVault/default" and Dropbox vault root "/homeVault".
            pathParts = MigrationUtils.getSyncPathParts(getContext(), filePath);
            userNamePartOpv = pathParts[2].toLowerCase();
            fileNamePart = pathParts[3];
            String directoryPath = userNamePartOpv + fileNamePart + File.separator + "default";

            Uri rootUri = StorageAccessMgr.getRootUri(migrationPath);


            updateProgress(null, "Migrating " + ((mHasKeychainLocally) ? "local" : "remote") + " keychain. Path:" + filePath);
            // Any status other than MIGRATION_READY_TO_PROCEED ends the run here, returning that
            // status with the check's message.
            SyncResult readyToMigrateRes = MigrationUtils.readyToProceedWithMigration(this, filePath);
            if (readyToMigrateRes.getSyncStatus() != Enumerations.SyncStatusEnum.MIGRATION_READY_TO_PROCEED) {
                exceptionMsg = "Cannot migrate:" + readyToMigrateRes.getFinalMsg();
                updateProgress(null, exceptionMsg);
                return new MigrationActionResult(readyToMigrateRes.getSyncStatus(), exceptionMsg);
            }

            final Context context = this.getContext();

            //wait for agk sync task to stop
            while (OnePassApp.isSyncInProgress()) {
                try {
                    updateProgress(getString(R.string.opvault_migration_waiting_for_sync), null);
                    // Polls twice a second; an interrupt is swallowed, so the loop keeps waiting
                    // until the app-wide sync flag is cleared.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // do nothing
                }
            }

            // The receiver is registered before the sync is launched, so a stop broadcast sent
            // soon after launch is still caught.
            IntentFilter intentFilter = new IntentFilter("_%BROADCAST_SYNC_STARTED%_");
            intentFilter.addAction("_%BROADCAST_SYNC_STOPPED%_");

            LocalBroadcastManager.getInstance(context).registerReceiver(mReceiver, intentFilter);

            //launch the DB sync activity
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Starting an activity has to happen on the UI thread. The cast requires the
                    // listener's context to be an Activity; otherwise the exception reaches the
                    // outer catch.
                    ActivityHelper.launchSyncPrimaryVault(getContext());
                }
            });

            //mReceiver clears mPaused once the sync has stopped
            while (mPaused) {
                try {
                    updateProgress(getString(R.string.opvault_migration_waiting_for_sync), null);
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // do nothing
                }
            }

            updateProgress(getString(R.string.opvault_upgrading_msg), null);
            // Raised again so the rest of the app sees a sync running while the vault is built.
            // onPostExecute or onCancelled clears it.
            OnePassApp.setSyncInProgress(true);

            Uri parentDir = null;
            Uri documentsUri;
            boolean bandContentFolderCreated = false;

            Uri bandContentFolderUri = null;

            if (!mHasKeychainLocally) {
                // For Dropbox a single call is given the whole directoryPath, which ends in
                // "default".
                isFolderCreated = DropboxUtils.createFolder(this, directoryPath);
                //no separate local band folder is created for a remote vault
                bandContentFolderCreated = true;
            }else{
                // For local storage the vault folder is named by fileNamePart directly under
                // rootUri. parentDir stays null on the Dropbox branch, and that later decides how
                // opvDir is formed.
                documentsUri = StorageAccessMgr.getChildUri(getContext(), rootUri, fileNamePart);
                if(StorageAccessMgr.uriExists(getContext(),documentsUri)){
                    //an existing folder is left alone; isFolderCreated false aborts the migration
                    isFolderCreated = false;
                }else {

                    // isFolderCreated becomes true before the "default" subfolder is attempted, so
                    // an exception from here on lets the catch block delete the vault folder.
                    isFolderCreated = StorageAccessMgr.createDirectory(getContext(), rootUri, fileNamePart, true);
                    parentDir = StorageAccessMgr.getChildUri(getContext(), rootUri, fileNamePart);
                    bandContentFolderCreated = StorageAccessMgr.createDirectory(getContext(), parentDir, "default", true);
                    bandContentFolderUri = StorageAccessMgr.getChildUri(getContext(), parentDir, "default");
                }
            }

            updateProgress(null, readyToMigrateRes.getFinalMsg() + "\nReady to proceed with migration.\n" + "Decrypting attachments...");

            //decrypt and write to local cache
            exceptionMsg = MigrationUtils.decryptAttachments(context);
            // A non-empty message from decryptAttachments is only logged; migration continues
            // regardless.
            if (!TextUtils.isEmpty(exceptionMsg)) {
                updateProgress(null, exceptionMsg);
            }

            // On the Dropbox branch bandContentFolderCreated is already true, so only the Dropbox
            // result matters. On the local branch a folder that already existed leads to the
            // FAILED return below.
            if (isFolderCreated && bandContentFolderCreated) {

                updateProgress(null, "created OPV at:" + StorageAccessMgr.printPath(directoryPath));
                updateProgress(null, "Creating required files....");

                // create key, profile and band files
                final DbAdapter dbAdapter = DbAdapter.getDbAdapter(getContext());
                final RecordMgrOpv recordMgrOpv = dbAdapter.getRecordMgr();
                final RecordMgrB5 recordMgrB5 = dbAdapter.getRecordMgrB5();

                updateProgress(null, "Removing any old OPVault data");
                // OPV tables are emptied first, so processCreateNewOpv starts from no OPV records.
                recordMgrOpv.deleteOpvData();

                String opvDir;
                // Local runs pass the vault folder's content URI string, while Dropbox runs pass
                // the vault root path without "/default". The final argument tells
                // processCreateNewOpv whether the target is remote.
                if(parentDir != null){
                    opvDir = parentDir.toString();
                }else{
                    //is DBX path
                    opvDir = userNamePartOpv + fileNamePart;
                }
                SyncResult creatingNewOpvRes = SyncProcessorHelper.processCreateNewOpv(this, recordMgrOpv, recordMgrB5, opvDir, !mHasKeychainLocally);

                // Each subfolder holds one item's decrypted attachment files. The subfolder name
                // is the key passed to getItemInclDeleted.
                File attachmentsMigrationDir = new File(getContext().getFilesDir(), "attachmentsMigration");
                if (attachmentsMigrationDir.exists() && attachmentsMigrationDir.isDirectory()) {
                    try {
                        updateProgress(null, "migrating " + attachmentsMigrationDir.list().length + " attachments...");
                        for (File profileItemFolder : attachmentsMigrationDir.listFiles()) {
                            updateProgress(null, "migrating attachments for item " + profileItemFolder.getName());

                            // Deleted items are included, so their attachments are still migrated;
                            // a name with no matching item is logged and skipped.
                            GenericItem item = recordMgrOpv.getItemInclDeleted(profileItemFolder.getName());

                            if (item != null) {
                                for (File attachmentFile : profileItemFolder.listFiles()) {
                                    MigrationUtils.createAttachment(context, attachmentFile, item);
                                    updateProgress(null, "migrated attachment for item " + profileItemFolder.getName());
                                }
                            } else {
                                updateProgress(null, "Item does not exist for attachment. Skipping attachment for " + profileItemFolder.getName());
                            }
                        }

                        //upload migrated files dir to opvault
                        File toUpload = new File(getContext().getFilesDir().getAbsolutePath() + "/attachments");

                        // Each file is read fully into memory. It is then uploaded into the
                        // Dropbox vault folder, or written into the local "default" folder when
                        // the keychain is local.
                        if (toUpload.exists() && toUpload.list().length > 0) {
                            for (File file : toUpload.listFiles()) {
                                byte[] upload = FileMgr.localFileToByteArray(file);
                                FileMetadata uploadMetadata = null;
                                if(!mHasKeychainLocally){
                                    uploadMetadata = DropboxUtils.uploadItem(MigrationTask.this, directoryPath + File.separator, upload, file.getName());
                                }
                                else {
                                    StorageAccessMgr.createFileFromBsa(getContext(), bandContentFolderUri, upload, file.getName(), true);
                                }
                                // A local write always logs an "Uploaded" line with the file name.
                                // A Dropbox upload logs only when metadata came back, and then
                                // shows the metadata id instead of the name.
                                if (uploadMetadata != null || mHasKeychainLocally) {
                                    exceptionMsg = "Uploaded:" + file.getName();
                                    if (uploadMetadata != null) {
                                        exceptionMsg = "Uploaded: (" + uploadMetadata.getId() + ")";
                                    }
                                    updateProgress(null, exceptionMsg);
                                }
                            }
                        }
                    }catch (Exception ex){
                        exceptionMsg = "cannot migrate attachments:" + Utils.getExceptionName(ex);
                        updateProgress(null, exceptionMsg);
                        // OPV records are cleared before the rethrow. The outer catch then deletes
                        // the vault folder and restores the original key.
                        recordMgrOpv.deleteOpvData();
                        // The finally block below runs before this exception reaches the outer
                        // catch.
                        throw ex;
                    } finally {
                        // Runs on success and on failure, before the failure is passed on,
                        // so the decrypted attachment cache never outlives this block.
                        updateProgress(null, "Deleted migrated attach directory");
                        Utils.deleteDir(attachmentsMigrationDir);
                    }
                }

                //rename agilekeychain to legacy agilekeychain
                updateProgress(getString(R.string.RenamingKeychainMsg), "Renaming keychain...");
                // True only when the old keychain was actually renamed; it selects both the log
                // text and the final progress title.
                boolean keyCopied = false;
                Metadata renamedMetadata = null;
                Uri childUri = null;

                if(mHasKeychainLocally){
                    //rename keychain
                    final Uri keychainRootUri = StorageAccessMgr.getChildUri(getContext(), rootUri, pathParts[0]);
                    String name = pathParts[1] + ".legacyagilekeychain";
                    Uri childUriNew = StorageAccessMgr.getChildUri(getContext(), rootUri, name);

                    if (!StorageAccessMgr.uriExists(getContext(), childUriNew) && StorageAccessMgr.uriExists(getContext(), keychainRootUri)){
                        childUri = StorageAccessMgr.renameDocument(getContext(), keychainRootUri,
                                name);
                        keyCopied = StorageAccessMgr.uriExists(getContext(), childUri);
                    }

                } else {
                    // Every ".agilekeychain" in the full Dropbox path is replaced. A rename
                    // exception is logged and does not stop the migration.
                    if(DropboxUtils.folderExists(this,filePath)){
                        try {
                            renamedMetadata = DropboxUtils.rename(this, filePath, filePath.replace(".agilekeychain", ".legacyagilekeychain"));
                            keyCopied = true;
                        } catch (Exception ex) {
                            updateProgress(null, "Failed to rename keychain " + Utils.getStacktraceString(ex));
                        }
                    }
                }

                // Dropbox renames report the new lower-case path and any shared-folder id; local
                // renames report the new document name.
                if (keyCopied) {
                    if (renamedMetadata != null) {
                        exceptionMsg = "renamed " + filePath + " to:" + renamedMetadata.getPathLower();
                        if (renamedMetadata.getParentSharedFolderId() != null) {
                            exceptionMsg += " (id:" + renamedMetadata.getParentSharedFolderId() + ")";
                        }
                    }else if (childUri != null){
                        exceptionMsg = "renamed " + filePath + " to:" + StorageAccessMgr.getFileName(getContext(), childUri);
                    } else {
                        exceptionMsg = "Issue with renaming keychain local: " + mHasKeychainLocally + " both metadata and legacy file are null" ;
                    }
                } else {
                    exceptionMsg = "Failed to rename keychain to .legacyagilekeychain. Original AGK may be missing.";
                }

                // From here the app treats its data as OPV, whether or not the rename succeeded.
                OnePassApp.setOpvFormat(true);
                //point the keychain path at the new OPVault
                MyPreferencesMgr.setKeychainFilePath(getContext(), creatingNewOpvRes.getKeychainPath());

                updateProgress(null, "Deleting legacy data");
                // The old key record and legacy data go only on this success path. The exception
                // path restores the key record captured at the start instead.
                recordMgrOpv.deleteEncrKeyRec();
                recordMgrOpv.deleteLegacyData();

                // The title reflects whether the rename worked, but the returned status is SUCCESS
                // in both cases.
                updateProgress(((keyCopied) ? getString(R.string.RenamedKeychainMsg) : getString(R.string.RenamingKeychainFailedMsg)), exceptionMsg + "\nCompleted successfully.");
                return new MigrationActionResult(Enumerations.SyncStatusEnum.SUCCESS);
            } else {
                // Reached when Dropbox folder creation failed, when the local vault folder already
                // existed or when a local folder could not be created.
                exceptionMsg = "cannot create vault at:" + StorageAccessMgr.printPath(directoryPath);
                updateProgress(null, exceptionMsg);
                return new MigrationActionResult(Enumerations.SyncStatusEnum.FAILED, exceptionMsg);
            }
        } catch (Exception e) {
            // The vault folder that this run created is deleted, on Dropbox or in the picked
            // folder.
            updateProgress(null, "Migration failed:" + Utils.getExceptionName(e) + "\n[" + Utils.getStacktraceString(e) + "]" +
                    "\nremoving OPV " + userNamePartOpv + fileNamePart + "...");
            // Only a folder made by this run is removed. If the exception came before folder
            // creation, isFolderCreated is still false and nothing is deleted.
            if(isFolderCreated) {
                if (!mHasKeychainLocally) {
                    try {
                        exceptionMsg = (DropboxUtils.delete(this, userNamePartOpv + fileNamePart)) ? "Deleted OK." : "Failed.";
                    } catch (Exception ex) {
                        exceptionMsg = "Cannot remove OPV " + userNamePartOpv + fileNamePart + " (" + Utils.getExceptionName(ex) + ")";
                    }
                } else {
                    try {
                        // The vault folder URI is rebuilt from the migration path, because the
                        // locals from the try block are out of scope here.
                        Uri vaultDirUri = StorageAccessMgr.getChildUri(getContext(), StorageAccessMgr.getRootUri(migrationPath), fileNamePart);
                        exceptionMsg = DocumentsContract.deleteDocument(getContext().getContentResolver(), vaultDirUri) ? "Deleted OK." : "Failed.";
                    } catch (Exception ex) {
                        exceptionMsg = "Cannot remove OPV " + fileNamePart + " (" + Utils.getExceptionName(ex) + ")";
                    }
                }
                updateProgress(null, exceptionMsg);
            }

            // Runs for each caught exception, whatever stage failed.
            performCleanUpForFailure(origEncrKeyRec);

            return new MigrationActionResult(Enumerations.SyncStatusEnum.FAILED, Utils.getStringWithParams(getString(R.string.MigrationErrorMsg), Utils.getStacktraceString(e)));
        }
    }

    /**
     * Returns true at the first child name that equals fileNamePart ignoring case, and false when
     * no name matches or the list is empty.
     */
    private boolean pathHasKeychain(Context context, Uri rootUri, String fileNamePart) {

        List<String> list = StorageAccessMgr.listChildFileNames(context, rootUri, false);
        for(String name : list){
            if(fileNamePart.equalsIgnoreCase(name)){
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isSyncTask() {
        return false;
    }

    protected String getString(int resId) {
        return getContext().getString(resId);
    }

    @Override
    public Context getContext() {
        return mMigrationActionListener.getContext();
    }

    @Override
    public String[] getStringArr(int resId, String[] params){
        return Utils.getStringArr(getContext(), resId, params);
    }

    /**
     * An empty or null param falls back to the one-argument form, which passes an array holding a
     * single null.
     */
    public String[] getStringArr(int resId, String param){
        if(!TextUtils.isEmpty(param)) {
            return getStringArr(resId, new String[]{param});
        }else{
            return getStringArr(resId);
        }

    }

    public String[] getStringArr(int resId){
        return getStringArr(resId, new String[]{null});
    }

    /**
     * A one-element array uses that element as both title and message; for example {"T"} becomes
     * title "T" and message "T". A null array is ignored.
     */
    @Override //TaskControlIface
    public void updateProgress(String[] feedbackStrArr) {
        if (feedbackStrArr != null) {
            updateProgress(feedbackStrArr[0], feedbackStrArr[feedbackStrArr.length > 1 ? 1 : 0]);
        }
    }

    /**
     * An empty message falls back to the title, and the timestamp is added only when the result is
     * non-empty. For example, title "Renaming" with message null logs and publishes the timestamp
     * followed by "Renaming".
     */
    private void updateProgress(String title, String msg) {
        String timeStamp = Utils.mDateFormatHHMMSS_DR.format(System.currentTimeMillis());
        if (TextUtils.isEmpty(msg)) {
            msg = title;
        }

        if (!TextUtils.isEmpty(msg)) {
            msg = timeStamp + msg;
        }

        mDRMsgs.append("\n" + msg);

        String[] arr = new String[2];
        arr[0] = title;
        arr[1] = msg;
        publishProgress(arr);
    }

    /**
     * Runs on the UI thread and passes the [title, message] pair straight to the listener.
     */
    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        mMigrationActionListener.updateProgress(values);
    }

    /**
     * Leaves OPV mode, clears the local profile attributes and restores the key record captured at
     * the start. It then refreshes the biometric master password from that restored record.
     */
    private void performCleanUpForFailure(EncrKeyRec origEncrKeyRec){
        updateProgress(null, "Performing clean-up for conversion failure... setting old encryption key");

        OnePassApp.setOpvFormat(false);

        //restore the original encryption key
        RecordMgr.setLocalProfileAttrs(null);
        RecordMgr.setEncrKeyRec(origEncrKeyRec);

        BiometricAuthMgr.updateMasterPwdFromEncrKeyRec(mMigrationActionListener.getContext());

        updateProgress(null, "Clean-up complete");
    }

    /**
     * A start broadcast only logs a message. A stop broadcast releases the wait in doInBackground
     * and unregisters this receiver, so later syncs no longer reach this task.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            if ("_%BROADCAST_SYNC_STARTED%_".equals(broadcastAction)) {
                updateProgress(null, "Waiting for sync to complete...");
            } else if ("_%BROADCAST_SYNC_STOPPED%_".equals(broadcastAction)) {
                updateProgress(null, "Sync completed, proceeding with migration...");
                mPaused = false;

                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
            }
        }
    };
}
