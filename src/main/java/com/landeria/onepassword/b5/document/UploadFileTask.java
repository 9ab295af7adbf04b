package com.landeria.onepassword.b5.document;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.crypto.B5CryptoUtils;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.dataobj.ItemB5;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.files.FileAttributes;
import com.landeria.onepassword.b5.files.FileUploadUtils;
import com.landeria.onepassword.b5.sync.B5Session;
import com.landeria.onepassword.b5.sync.TaskProgressMonitorIface;
import com.landeria.onepassword.b5.sync.command.PostFile;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.mgr.FileMgr;
import com.landeria.onepassword.mgr.RecordMgrB5;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import kotlin.sequences.Sequence;

import org.json.JSONObject;

/**
 * Async task to upload local files to the vault
 */
public class UploadFileTask extends AsyncTask<Void, String, Boolean> implements TaskProgressMonitorIface {
    private Context mContext;
    private Account mAccount;
    private RecordMgrB5 mRecordMgrB5;
    private B5Session mB5Session = null;
    private UploadFileActionListener mActionListener;

    // Stores DR msgs processed in this task
    private StringBuffer mDRMsgs = new StringBuffer();

    /**
     * Constructor
     *
     * @param ctx         App context
     * @param acctUuid    account Uuid
     * @param b5Session   B5Session
     * @param recordMgrB5 RecordMgrB5 instance
     */
    public UploadFileTask(Context ctx, String acctUuid, B5Session b5Session, RecordMgrB5 recordMgrB5) {
        mAccount = AccountsCollection.getAccount(acctUuid);
        mB5Session = b5Session;
        mRecordMgrB5 = recordMgrB5;
        mContext = ctx;
    }

    /**
     * Updates progress given progress msg
     *
     * @param msg the message
     */
    @Override
    public void updateProgress(String msg) {
        // A single-argument message goes to the user only and is not added to the DR log.
        updateProgress(msg, null);
    }

    /**
     * Updates progress given User msg
     *
     * @param userMsg for user
     * @param drMsg   for DR and log
     */
    @Override
    public void updateProgress(String userMsg, String drMsg) {
        if (!TextUtils.isEmpty(drMsg)) {
            addDrMsgWithTimestamp(drMsg);
        }
        if (!TextUtils.isEmpty(userMsg)) {
            LogUtils.logB5DocMsg(userMsg);
            // mActionListener must be set before execution. This method is called from
            // doInBackground, so the listener's updateProgress runs on the task's worker thread.
            mActionListener.updateProgress(userMsg);
        }
    }

    @Override
    public void updateProgress(String userMsg, String drMsg, String style) {
        // The style argument is ignored.
        updateProgress(userMsg, drMsg);
    }

    /**
     * Sets action listener
     *
     * @param actionListener Listener to pass action completion results back to
     */
    public void setListener(UploadFileActionListener actionListener) {
        mActionListener = actionListener;
    }

    /**
     * Runs before background task; only logs the task start.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        addDrMsgWithTimestamp(getTaskInfo() + " onPreExecute()...");
    }

    /**
     * Task to run on background. It will execute server side commands to upload local files
     *
     * @param voids empty params
     *
     * @return result of uploading
     */
    @Override
    protected Boolean doInBackground(Void... voids) {
        // The work runs in two phases. First, staged files under the account upload directory
        // (custom icons, then file fields) are posted. Second, pending documents for items
        // returned by getUpdatedDocuments are posted.
        addDrMsgWithTimestamp(getTaskInfo() + " doInBackground()...");

        // res stays false if any step throws. Only reaching the end of both phases sets it to
        // true.
        boolean res = false;
        try {
            File rootUserDir = FileUploadUtils.INSTANCE.getAccountDirForUpload(mContext, mAccount.mUuid);
            // Staged layout is account dir / vault dir / item dir. The vault and item directory
            // names are looked up with getVault and queryItem.
            if (rootUserDir.exists()) {
                for (File vaultDir : FileUploadUtils.INSTANCE.getVaultDirsForUpload(rootUserDir)) {
                    addDrMsgWithTimestamp("Uploading files in vault " + vaultDir.getName());
                    // A vault dir whose name matches no vault is still deleted below, without
                    // uploading anything.
                    VaultB5 curVault = mAccount.getVault(vaultDir.getName());
                    if (curVault != null) {
                        for (File itemDir : FileUploadUtils.INSTANCE.getItemDirsForUpload(vaultDir)) {
                            ItemB5 curItem = mRecordMgrB5.queryItem(itemDir.getName(),
                                    curVault.mId);
                            // An item dir with no matching item is skipped and removed when its
                            // vault dir is deleted.
                            if (curItem != null) {
                                curItem.setParent(curVault);
                                //The custom icon is uploaded before the file fields
                                File iconFile = FileUploadUtils.INSTANCE.getCustomIconForUpload(itemDir);
                                Sequence<File> fileFieldDirs = FileUploadUtils.INSTANCE.getFileFieldsDirForUpload(itemDir);
                                if (iconFile != null && iconFile.exists()) {
                                    addDrMsgWithTimestamp("uploading custom icon for item " + itemDir.getName());
                                    PostFile pfi = new PostFile(mContext, mAccount.mServer, iconFile,
                                            mB5Session, PostFile.PostFileType.FILE);
                                    pfi.execute(this);
                                    if (pfi.hasError()) {
                                        addDrMsgWithTimestamp("Got error uploading file " +
                                                pfi.getServerStatus() + " (" + pfi.getServerErrorCode() + ")");
                                        // Throwing aborts the whole account. Staged directories
                                        // not yet deleted stay on disk and the result is false.
                                        throw new AppInternalError("Error uploading custom icon");
                                    }
                                    addDrMsgWithTimestamp("Uploaded custom icon successfully");
                                    FileUploadUtils.INSTANCE.addUploadedIconDetailsToItem(mContext, mRecordMgrB5, curItem,
                                            pfi.getFileUuid(), pfi.getSigningKeyStr());
                                }
                                for (Iterator<File> iterator = fileFieldDirs.iterator(); iterator.hasNext(); ) {
                                    File fileFieldDir = iterator.next();
                                    // Only directories named after a file field the item still has
                                    // are posted. Any others are discarded with the vault dir.
                                    if (fileFieldDir.isDirectory()
                                            && FileUploadUtils.INSTANCE.hasFileFieldInItem(curItem, fileFieldDir.getName())) {
                                        addDrMsgWithTimestamp("uploading file for field " + fileFieldDir.getName());
                                        File docFile = FileUploadUtils.INSTANCE.getFileFieldForUpload(fileFieldDir);
                                        PostFile pfi = new PostFile(mContext, mAccount.mServer, docFile,
                                                mB5Session, PostFile.PostFileType.FILE);
                                        pfi.execute(this);
                                        if (pfi.hasError()) {
                                            addDrMsgWithTimestamp("Got error uploading file " +
                                                    pfi.getServerStatus() + " (" + pfi.getServerErrorCode() + ")");
                                            throw new AppInternalError("Error uploading file");
                                        }
                                        addDrMsgWithTimestamp("Uploaded file successfully");
                                        FileAttributes attrs =
                                                FileUploadUtils.INSTANCE.addUploadedFileFieldDetailsToItem(mContext,
                                                        mRecordMgrB5,
                                                        curItem,
                                                        fileFieldDir.getName(),
                                                        pfi.getFileUuid(),
                                                        pfi.getSigningKeyStr());
                                        // A missing or invalid result aborts the account even
                                        // though the file was already posted.
                                        if (attrs == null || !attrs.isValid()) {
                                            throw new AppInternalError("Failed to save uploaded details to item");
                                        }
                                        GenericItemBase item = new GenericItemBase(curItem);
                                        item.setB5Vault(curVault);
                                        // The uploaded file is also kept at the item's local
                                        // document path. Parent directories are created first
                                        // because that path may not exist yet.
                                        File encryptedDocFile = new File(attrs.getEncryptedDocumentPath(mContext, item));
                                        encryptedDocFile.getParentFile().mkdirs();
                                        FileMgr.copyFile(docFile, encryptedDocFile);
                                    }
                                }
                            }
                        }
                    }
                    // This runs only after every item in the vault dir was handled without an
                    // exception.
                    FileUploadUtils.INSTANCE.deleteFileRecursively(vaultDir);
                }

                FileUploadUtils.INSTANCE.deleteFileRecursively(rootUserDir);
            }

            File rootFilesDir = new File(FileUploadUtils.INSTANCE.getRootFilesDirPath(mContext));
            // This runs even when the account upload dir did not exist.
            FileUploadUtils.INSTANCE.deleteFileRecursively(rootFilesDir);

            //Get list of Items from DB that need document object key updated
            List<ItemB5> items = mRecordMgrB5.getUpdatedDocuments(mAccount);

            // Parameters are the item count and the account uuid, e.g. 2 items gives "2" and the
            // uuid.
            updateProgress(Utils.getStringWithParams(mContext.getString(R.string.BeginUploadingFilesMsg),
                    new String[]{"" + items.size(), mAccount.mUuid}));

            addDrMsgWithTimestamp("Have " + items.size() + " docs.");
            for (ItemB5 item : items) {
                // vKey both decrypts the current details and encrypts the updated ones, so each
                // item's parent vault must already be set.
                byte[] vKey = item.getParent().getDecryptedVaultKeyBa();
                File f =
                        new File(B5Utils.getPendingDocumentUploadDir(mContext) + File.separator + mAccount.mUuid +
                                File.separator + item.mItemUuid + File.separator + "file.1Pencr");
                if (f.exists()) {
                    //This is the file we are supposed to upload!
                    JSONObject itemDetails =
                            new JSONObject(B5CryptoUtils.decryptItemEncrData(vKey,
                                    new JSONObject(item.mEncryptedDetails)));
                    // throws if the document has no file name
                    itemDetails.getJSONObject("documentAttributes").getString("fileName");

                    String sizeStr = "[" + Formatter.formatFileSize(mContext, f.length()) + "]";

                    addDrMsgWithTimestamp("Doc:" + item.mItemUuid + " uploading file " + sizeStr + " ...");

                    //update user about the event
                    final String uploadingUserMsg = mContext.getString(R.string.UploadingFileMsg);
                    final String fileSizeStr = "[" + Formatter.formatFileSize(mContext, f.length()) + "]";
                    updateProgress(Utils.getStringWithParams(uploadingUserMsg, fileSizeStr));

                    //Upload file to the user's vault.
                    PostFile pfi =
                            new PostFile(mContext, mAccount.mServer, f, mB5Session, PostFile.PostFileType.FILE);
                    pfi.execute(this);
                    if (pfi.hasError()) {
                        addDrMsgWithTimestamp("Got error: " + pfi.getServerStatus() + " (" + pfi.getServerErrorCode() + ")");
                        // Unlike the staged-file phase, a failed post here skips only this
                        // document, and res can still end up true.
                        continue;
                    }

                    String documentUuid = pfi.getFileUuid();
                    String signingKey = pfi.getSigningKeyStr();

                    //Set the appropriate document Uuid and alg in document attributes, and update the item.
                    ItemB5 dbItem = mRecordMgrB5.queryItem(item.mItemUuid, item.mVaultId);
                    if (dbItem == null) {
                        addDrMsgWithTimestamp("Doc:" + item.mItemUuid + " item not found in vault, skipping");
                        continue;
                    }
                    //Restore the parent vault on the item read from the db.
                    dbItem.setParent(item.getParent());

                    //Vault key id used to encrypt the updated details.
                    String vaultKeyUuid = dbItem.getParent().getVaultKey().getKeyId();

                    addDrMsgWithTimestamp("Got documentUuid:" + documentUuid + " signingKey:" +
                            (TextUtils.isEmpty(signingKey) ? "NULL" : "OK"));

                    //Set the new document uuid and signing key and update the item.
                    itemDetails = new JSONObject(B5CryptoUtils.decryptItemEncrData(vKey,
                            new JSONObject(dbItem.mEncryptedDetails)));
                    JSONObject docAttrs = itemDetails.getJSONObject("documentAttributes");
                    //Record the new signing key.
                    docAttrs.put("signingKey", new JSONObject(signingKey));
                    //Record the new document Uuid.
                    docAttrs.put("documentId", documentUuid);
                    itemDetails.put("documentAttributes", docAttrs);
                    // Re-encrypted with the same vault key and tagged with its key id.
                    dbItem.mEncryptedDetails =
                            B5CryptoUtils.encryptAes256Gcm(itemDetails.toString(), vKey, vaultKeyUuid);

                    //Update item details.
                    final String itemUpdateRes = mRecordMgrB5.saveItem(mContext, dbItem);
                    updateProgress(null, itemUpdateRes);

                    //Move the file to documents dir and delete it from pending dir
                    File documentDir = new File(B5Utils.getPathDocumentsDir(mContext) +
                            File.separator + mAccount.mUuid + File.separator + dbItem.getParent().mUuid +
                            File.separator + dbItem.mItemUuid + File.separator + documentUuid);

                    // The destination directory is named after the new document uuid. If it
                    // already exists, the pending file is left where it is.
                    updateProgress(mContext.getString(R.string.UploadedFileSuccessMsg));
                    if (!documentDir.exists()) {
                        String pathPrefix = mContext.getFilesDir().getAbsolutePath();
                        // This creates the document-uuid directory itself. The file goes inside it
                        // as <documentUuid>.1Pencr.
                        documentDir.mkdirs();
                        updateProgress(null, "==under " + pathPrefix + " ===");
                        updateProgress(null, "created directory:" + getPathForPrinting(documentDir.getPath(), pathPrefix));

                        File destFile = new File(documentDir.getAbsolutePath(),
                                documentUuid + ".1Pencr");
                        FileMgr.copyFile(f, destFile);
                        if (destFile.exists()) {
                            updateProgress(null, "created file:" + getPathForPrinting(destFile.getPath(), pathPrefix));
                            File dirToDelete = f.getParentFile();
                            // The pending file is deleted only once the copy exists.
                            f.delete();
                            updateProgress(null, "deleted file:" + getPathForPrinting(f.getPath(), pathPrefix));

                            // make sure to delete directory if it is empty
                            dirToDelete.delete();
                            updateProgress(Utils.getStringWithParams(mContext.getString(R.string.DocumentUpdatedMsg),
                                    documentUuid), "deleted dir:" + getPathForPrinting(dirToDelete.getPath(), pathPrefix));
                        } else {
                            updateProgress(null, "ERROR: could not create destination file:" + destFile.getPath());
                        }
                    }
                }
            }
            res = true;
        } catch (Exception ex) {
            // Any exception ends this account's processing. The exception name goes to both the
            // user and the DR log.
            String exName = Utils.getExceptionName(ex);
            updateProgress(Utils.getStringWithParams(mContext.getString(R.string.UploadFailedMsg), exName), exName);
        }

        // Sent whether or not the account succeeded.
        updateProgress(Utils.getStringWithParams(mContext.getString(R.string.FileUploadFinishOneAcctMsg),
                mAccount.mUuid));

        return res;
    }

    /**
     * Runs post background.
     * Sends DR and user notifications to the UploadFileCoordinator, which can then tally up all results from
     * this list of accounts and users.
     * We are also resuming UploadFileCoordinator upon completion of this method
     *
     * @param result result of background task
     */
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        addDrMsgWithTimestamp(getTaskInfo() + " completed.");

        // Runs on the main thread and releases the coordinator's wait loop. result is false after
        // any exception.
        mActionListener.onUploadCompleted(mAccount.mUuid, mDRMsgs.toString(), result);
    }

    /**
     * Logs the message and appends it to the DR messages with a timestamp
     *
     * @param logMsg message to log
     */
    private void addDrMsgWithTimestamp(String logMsg) {
        LogUtils.logB5DocMsg(logMsg);
        Utils.addDrMsgWithTimestamp(logMsg, mDRMsgs);
    }

    /**
     * @return string to prepend to log msg
     */
    private String getTaskInfo() {
        return getClass().getSimpleName() + "(" + hashCode() + ") acct:" + mAccount.mUuid;
    }

    private String getPathForPrinting(String path, String strToRemove) {
        return path.replaceAll(strToRemove, "...");
    }

    /**
     * The monitor hooks are fixed: the task is never reported as cancelled or paused, and the
     * setters do nothing.
     */
    @Override
    public boolean isTaskCancelled() {
        return false;
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public void setPaused(boolean val) {

    }

    @Override
    public void putTaskToSleep() {

    }

    @Override
    public void cancelTask(String msg) {

    }

    /**
     * Interface to communicate file upload task result back
     */
    public interface UploadFileActionListener {
        /**
         * Report task result to the user
         *
         * @param acctUuid  account uuid
         * @param drMegText dr msg
         * @param isSuccess flag for success and failure
         */
        void onUploadCompleted(String acctUuid, String drMegText, boolean isSuccess);

        /**
         * Updates user on progress
         *
         * @param progressMsg progress msg
         */
        void updateProgress(String progressMsg);
    }
}
