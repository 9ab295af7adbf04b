/*
 * Copies or moves a list of items into a target vault, or into the primary vault when the target
 * is null, working through them one at a time in a background task and writing a running log into
 * mDrMsg. For each item it reloads the source record. For uploaded documents it first fetches a
 * signing key from the source account, reusing a cached sync session or authorizing a new one. It
 * then prepares the item for the target, carries over icons and primary-vault attachments, saves
 * it and copies any pending document file. It keeps favourites, deletes the source on a move when
 * allowed and reports the copy to migration callbacks. Each item's failure is caught and counted
 * so the loop continues, and the final status reflects only whether any item failed.
 */
package com.landeria.onepassword.item.task;

import android.text.TextUtils;
import android.util.Base64;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.collection.B5SessionCollection;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.files.FileAttributes;
import com.landeria.onepassword.b5.files.FileUploadUtils;
import com.landeria.onepassword.b5.migration.B5MigrationUtils;
import com.landeria.onepassword.b5.sync.B5Session;
import com.landeria.onepassword.b5.sync.TaskProgressMonitorIface;
import com.landeria.onepassword.b5.sync.command.B5CommandException;
import com.landeria.onepassword.b5.sync.command.GetFileKey;
import com.landeria.onepassword.b5.utils.ACLViolationError;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.item.DocumentB5;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.item.ItemProperty;
import com.landeria.onepassword.item.OPVAttachment;
import com.landeria.onepassword.item.PropertySection;
import com.landeria.onepassword.mgr.EncryptionMgr;
import com.landeria.onepassword.mgr.FileMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.watchtower.WatchtowerHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance handles one batch, and getItemTaskType reports MOVE or COPY from mIsMoveItem.
 */
public class CopyMoveItemTask extends ItemTask {
    /**
     * These are source references only; each entry is reloaded through getItem by uuid and vault
     * before it is copied.
     */
    protected List<GenericItemBase> mItemsToCopyList;
    /**
     * This log is built up across the whole run and becomes result[1] in onPostExecute. It is
     * created in onPreExecute, which must run before doInBackground or the progress monitor
     * appends to null.
     */
    private StringBuffer mDrMsg;
    private VaultB5        mTargetVault;
    /**
     * This is the parent of the target vault, or null when copying to the primary vault; the icon
     * upload step requires it to be non-null.
     */
    private Account        mTargetAccount;
    private boolean        mIsMoveItem;

    /**
     * The monitor never pauses or cancels, so authorization and GetFileKey run to completion;
     * every progress callback ends up as a line in mDrMsg rather than on screen.
     */
    private TaskProgressMonitorIface mTaskProgressMonitorIface = new TaskProgressMonitorIface() {
        @Override
        public void setPaused(boolean paused) {
        }

        @Override
        public boolean isPaused() {
            return false;
        }

        @Override
        public boolean isTaskCancelled() {
            return false;
        }

        @Override
        public void putTaskToSleep() {
        }

        @Override
        public void updateProgress(String accountUuid, String item, String vault) {
            // The account and vault arguments are dropped and only the item text is logged.
            updateProgress(item);
        }

        @Override
        public void updateProgress(String accountUuid, String msg) {
            updateProgress(msg);
        }

        @Override
        public void updateProgress(String drMsg) {
            // Null or empty messages are skipped so the log gets no blank lines.
            if (!TextUtils.isEmpty(drMsg))
                mDrMsg.append("\n" + drMsg);
        }

        @Override
        public void cancelTask(String msg) {
        }
    };

    public CopyMoveItemTask(ItemTaskIface activityIface, List<GenericItemBase> itemsToCopyList, VaultB5 targetVault, boolean isMoveItem) {
        super(activityIface);
        mItemsToCopyList = itemsToCopyList;
        mTargetVault = targetVault;
        mTargetAccount = (targetVault != null) ? targetVault.getParent() : null;
        mIsMoveItem = isMoveItem;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // This is re-created on each run, so the log never carries lines from an earlier batch.
        mDrMsg = new StringBuffer();
        mDrMsg.append("Starting item copy for " + mItemsToCopyList.size() + " items\n");
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // Only the first published string is forwarded to the callback.
        mCallback.onItemTaskUpdate(values[0]);
    }

    @Override
    protected String[] doInBackground(Void... params) {
        super.doInBackground(params);

        // The slots are: [0] the status code, [1] an extra message that onPostExecute replaces
        // with the full log, and [2] the target vault uuid.
        mResult = new String[]{"SUCCESS", null, null};
        int itemFailedCount = 0;
        int itemSuccessCount = 0;
        // The profile and the timestamp in seconds are read once, so every item copied in this run
        // reports the same values to the migration callback.
        String profileId = MyPreferencesMgr.getProfileUuid(mCallback.getContext());
        long now = System.currentTimeMillis() / 1000;
        for (GenericItemBase itemToCopy : mItemsToCopyList) {
            int totalTried = itemSuccessCount + itemFailedCount;
            String itemUuid = itemToCopy.mUuId;
            // Progress is shown every 30 items, never before the first. For example, with 75 items
            // the message appears when 30 and then 60 of 75 have been tried.
            if (totalTried > 0 && (totalTried % 30) == 0) {
                publishProgress(Utils.getStringWithParams(mCallback.getContext().getString((mIsMoveItem) ? R.string.moveItem_progressMsg : R.string.copyItem_progressMsg)//
                        , new String[]{"" + totalTried, "" + mItemsToCopyList.size()}));
            }
            try {
                VaultB5 sourceVault = itemToCopy.getVaultB5();
                // A null source vault means the item lives in the primary vault, so there is no
                // source account.
                Account sourceAccount = (sourceVault != null) ? sourceVault.getParent() : null;
                mDrMsg.append((mIsMoveItem) ? "Moving" : "Copying");
                mDrMsg.append(" " + itemToCopy.mUuId + "](" + itemToCopy.id + ") ");

                if (sourceVault != null) {
                    mDrMsg.append("from B5 vault [" + sourceVault.mUuid + "](" + sourceVault.mId + ") ");
                    mDrMsg.append("in account [" + sourceAccount.mUuid + "] ");
                } else {
                    mDrMsg.append("from Primary vault ");
                }

                if (mTargetVault != null) {
                    mDrMsg.append("to B5 vault [" + mTargetVault.mUuid + "](" + mTargetVault.mId + ") ");
                    mDrMsg.append("in account [" + mTargetAccount.mUuid + "]");
                } else {
                    mDrMsg.append("to Primary vault");
                }

                GenericItem item = getItem(itemToCopy.mUuId, sourceVault);
                // This is read before prepareForCopy alters the item, and it later decides whether
                // a move may delete the source.
                boolean itemHasAttachments = item.hasAttachments();

                if (item instanceof DocumentB5) {
                    DocumentB5 doc = (DocumentB5) item;
                    FileAttributes docAttribs = doc.getDocumentAttributes();
                    boolean shouldGetKey = false;

                    // Only documents with valid attributes are checked. With no document id, the
                    // file is still local and is copied later. With usesFilesApi2, the code only
                    // logs and goes on without a key. Otherwise a network connection is needed,
                    // and offline the item is dropped.
                    if (docAttribs.isValid()) {
                        if (docAttribs.usesFilesApi2() || TextUtils.isEmpty(docAttribs.getDocumentId())) {
                            if (TextUtils.isEmpty(docAttribs.getDocumentId())) {
                                mDrMsg.append("\nCopying document " + doc.mUuId + " (file not yet uploaded)");
                            } else {
                                mDrMsg.append((mIsMoveItem) ? "\nCannot move document" : "\ncannot copy document");
                                mDrMsg.append(" " + doc.mUuId + " does not have valid attributes");
                            }
                        } else if (!Utils.isNetworkAvailable(mCallback.getContext())) {
                            mDrMsg.append((mIsMoveItem) ? "\nCannot move document " : "\nCannot copy document ");
                            mDrMsg.append(doc.mUuId + " without signing key between accounts");
                            item = null;
                        } else {
                            shouldGetKey = true;
                        }
                    }

                    // The key comes from the source account's server, so this needs a session for
                    // the source account, not the target.
                    if (shouldGetKey) {
                        mDrMsg.append("\nTrying to obtain signing key for doc:" + doc.mUuId + " vault:" + sourceVault.mUuid + " acct:" + sourceAccount.mUuid);
                        B5Session sourceAccountSyncSession = B5SessionCollection.getSyncSession(sourceAccount.mId);
                        if (sourceAccountSyncSession != null) {
                            mDrMsg.append("\nReusing session:" + sourceAccountSyncSession.getSessionId() + " (acct:" + sourceAccountSyncSession.getAccountUuid() + ", user:" + sourceAccountSyncSession.getUserUuid() + ")");
                        } else {
                            try {
                                mDrMsg.append("\nAuthorizing...");
                                sourceAccountSyncSession = new B5Session();
                                B5Utils.processAuth(mCallback.getContext(), mTaskProgressMonitorIface, sourceAccount, sourceAccountSyncSession);
                            } catch (Exception errAuth) {
                                mDrMsg.append("\nFailed to authorize an acct:" + sourceAccount.mUuid + ":" + Utils.getExceptionName(errAuth));
                                // Clearing the session on a failed authorization sends the item
                                // into the failure branch below instead of using a half-built
                                // session.
                                sourceAccountSyncSession = null;
                            }
                        }
                        // Without a session the key cannot be fetched, so the item is dropped.
                        if (sourceAccountSyncSession == null) {
                            mDrMsg.append("\nFailed to obtain sync session");
                            item = null;
                        } else {
                            GetFileKey cmd = new GetFileKey(mCallback.getContext(), sourceAccount.mServer, docAttribs.getDocumentId(), sourceAccountSyncSession);
                            try {
                                cmd.execute(mTaskProgressMonitorIface);
                                if (cmd.hasError()) {
                                    // A command error is turned into an exception so the catch
                                    // below logs it and drops the item, the same way a thrown
                                    // failure is handled.
                                    cmd.throwError();
                                } else {
                                    // The key is stored on the source document and saved before
                                    // prepareForCopy runs, so the copy is built from the document
                                    // with its key.
                                    doc.setSigningKey(cmd.getSigningKeyJson());
                                    mCallback.getRecordMgrB5().saveItem(doc);
                                    mDrMsg.append("\nSaved signing key for doc:" + doc.mUuId);
                                }
                            } catch (Exception errSignKey) {
                                mDrMsg.append("\nFailed to obtain signing key for document " + docAttribs.getDocumentId() + ": " + (errSignKey instanceof B5CommandException ? ((B5CommandException) errSignKey).getDetailedMsg() : Utils.getExceptionName(errSignKey)));
                                item = null;
                            }
                        }
                    }
                }
                // A null item is counted as failed but sets no error status; the summary at the
                // end still reports MULTI_ITEMS_FAIL.
                if (item != null) {
                    boolean isDocument = item instanceof DocumentB5;
                    String srcFileName = null;
                    boolean copyFile = false;
                    if (isDocument) {
                        DocumentB5 doc = (DocumentB5) item;
                        //If file not yet uploaded - prepare for copy
                        FileAttributes attributes = doc.getDocumentAttributes();
                        if (TextUtils.isEmpty(attributes.getDocumentId())) {
                            // The source path is taken before prepareForCopy, while the item still
                            // describes the original document, and the destination path is worked
                            // out again after saving.
                            srcFileName = attributes.getUploadDocumentDirPath(mCallback.getContext(), item);
                            copyFile = true;
                        }
                    }

                    // This and the attachment list are computed before prepareForCopy, while the
                    // item still points at its source vault.
                    boolean isCopyFromPrimary = item.getVaultB5() == null;
                    ArrayList<ItemProperty> itemAttachments = new ArrayList<>();
                    if (isCopyFromPrimary) {
                        itemAttachments.addAll(item.getPropertiesForAttachment(mCallback.getContext(), Enumerations.LaunchTypeEnum.VIEW));
                    }

                    item.prepareForCopy(mTargetVault);
                    // The uuid is read after prepareForCopy, so it is the uuid the prepared copy
                    // carries, and it is reported as the new uuid to migration callbacks.
                    String newItemUuid = item.mUuId;
                    //If item has an icon - add it to upload map
                    JSONObject overviewJson = item.mOverviewJson;
                    if (overviewJson != null) {
                        if (isCopyFromPrimary) {
                            // A primary-vault icon is Base64-decoded and queued for upload only
                            // when the target is an account vault, then removed from the overview.
                            // When the target is the primary vault, the icon stays in the
                            // overview.
                            if (overviewJson.has("icon") && (mTargetAccount != null)) {
                                FileUploadUtils.INSTANCE.addCustomIconForUpload(
                                        mCallback.getContext(), 
                                        android.util.Base64.decode(overviewJson.getString("icon"), Base64.DEFAULT), 
                                        item
                                );
                                overviewJson.remove("icon");
                            }
                        } else if (!isCopyFromPrimary) {
                            // Icons from an account vault are kept only when the target vault's
                            // account is on the same server as the source account; they are
                            // dropped when copying to the primary vault or across servers.
                            if (overviewJson.has("icons") && ((mTargetVault == null) || !B5Utils.isSameServer(sourceAccount.mServer, mTargetVault.getParent().mServer))) {
                                //If copying to a different server - remove icons
                                overviewJson.remove("icons");
                            }
                        }
                    }

                    // Primary-vault attachments are re-added as fields of one new section appended
                    // to the item's secure content, next to any existing sections.
                    if (!itemAttachments.isEmpty()) {
                        JSONObject attachSection = new PropertySection("", mCallback.getContext().getResources().getQuantityString(R.plurals.b5_migration_attachments, itemAttachments.size())).setAsNewProperty().asJson();
                        JSONArray attachFields = new JSONArray();
                        for (ItemProperty attach : itemAttachments) {
                            item.fillProperties(mCallback.getContext());
                            byte[] attachData = null;
                            String attachName = "";

                            if (attach.getOpvAttach() == null) {
                                // Attachment stored in the local filesystem
                                String path = mCallback.getContext().getFilesDir().getAbsolutePath() + "/attachments" + File.separator + itemToCopy.mUuId + File.separator + attach.getValue();
                                File attachFile = new File(path);
                                if (attachFile.exists()) {
                                    // The file is decrypted with the master key before it is
                                    // queued. A missing file is skipped without error, and the
                                    // item is copied without that attachment.
                                    attachData = EncryptionMgr.decrypt(FileMgr.localFileToByteArray(attachFile), RecordMgr.getEncrKeyRec().getMasterKeyBa());
                                    attachName = attach.getValue();
                                }
                            } else {
                                OPVAttachment opvAttach = attach.getOpvAttach();
                                if (!opvAttach.decryptAttachment()) {
                                    // A failure here aborts the whole item, which is then counted
                                    // as a SAVE_ERROR.
                                    throw (new Exception("Cannot decrypt attachment file"));
                                }
                                attachData = opvAttach.mDataBaDecr;
                                attachName = opvAttach.mAttachNameDecr;
                            }

                            if(attachData != null) {
                                attachFields.put(FileUploadUtils.INSTANCE.addAttachmentFileForSave(mCallback.getContext(), attachName, attachData, item).asJson());
                            }
                        }
                        attachSection.put("fields", attachFields);

                        // Existing secure content is parsed so its sections survive; a null value
                        // starts from an empty object.
                        JSONObject secContent = (item.mSecureContent == null) ? new JSONObject() : new JSONObject(item.mSecureContent);
                        JSONArray sections = secContent.has("sections") ? secContent.getJSONArray("sections") : new JSONArray();
                        sections.put(attachSection);

                        secContent.put("sections", sections);
                        item.mSecureContent = secContent.toString();
                    }

                    // Saving comes before the file copy because the destination path is taken from
                    // the saved item.
                    saveItem(item);
                    if (copyFile) {
                        DocumentB5 destDoc = (DocumentB5) item;
                        FileAttributes attributes = destDoc.getDocumentAttributes();
                        String dstFileName = attributes.getUploadDocumentDirPath(mCallback.getContext(), item);
                        // The directory is found by cutting the trailing file.1Pencr name from the
                        // path, so ".../x/file.1Pencr" becomes ".../x/", which is then created
                        // before copying.
                        File dstFile = new File(dstFileName.replace(File.separator + "file.1Pencr", File.separator));
                        dstFile.mkdirs();
                        FileMgr.copyFile(new File(srcFileName), new File(dstFileName));
                        mDrMsg.append("\nCopied file from " + srcFileName + "\nto " + dstFileName);
                    }
                    if (itemToCopy.isFavorite()) {
                        // The favourite flag is carried only into the primary vault or a personal
                        // vault.
                        if ((mTargetVault == null) || mTargetVault.isPersonal()) {
                            saveFavorite(item);
                        }
                    }
                    if (mIsMoveItem) {
                        // A move keeps the source when it had attachments, and also when its vault
                        // lacks delete permission, so the item then exists in both places.
                        if (itemHasAttachments) {
                            mDrMsg.append("\nSource item contains standalone attachment. Skipping delete...");
                        } else {
                            boolean ok2Delete = true;
                            if (sourceVault != null) {
                                ok2Delete = sourceVault.canDelete();
                                if (!ok2Delete) {
                                    mDrMsg.append("\nSource vault missing delete permission. Skipping delete...");
                                }
                            }
                            if (ok2Delete) {
                                mDrMsg.append("\nDeleting source item...");
                                // The source is reloaded by its original uuid because the item in
                                // hand has already been turned into the copy.
                                deleteMovedItem(getItem(itemToCopy.mUuId, sourceVault));
                            }
                        }
                    }
                    VaultB5 targetVault = item.getVaultB5();
                    // Usage is recorded only when the saved item belongs to an account vault.
                    if ((targetVault != null)) {
                        mCallback.getRecordMgrB5().saveItemUsage(item);
                    }
                    if (mCallback instanceof B5MigrationUtils.MigrationTaskCallback) {
                        ((B5MigrationUtils.MigrationTaskCallback) mCallback).onItemCopied(profileId, itemUuid, newItemUuid, now);
                    }
                    itemSuccessCount++;
                    mDrMsg.append("\nSUCCESS\n");
                } else {
                    itemFailedCount++;
                }
            } catch (ACLViolationError errAcl) {
                LogUtils.logMsg("\nFailed: " + Utils.getStacktraceString(errAcl));
                itemFailedCount++;
                mResult[0] = "ACL_ERROR";
                mDrMsg.append("ACL_ERROR" + "\n" + Utils.getStacktraceString(errAcl) + "\n");
            } catch (Exception e) {
                LogUtils.logMsg("Failed: " + Utils.getStacktraceString(e));
                itemFailedCount++;
                mResult[0] = "SAVE_ERROR";
                mDrMsg.append("SAVE_ERROR" + "\n" + Utils.getStacktraceString(e) + "\n");
            }
        }

        mDrMsg.append("Number of items successful: " + itemSuccessCount + "\n");
        mDrMsg.append("Number of items failed: " + itemFailedCount + "\n");
        // The target vault uuid goes in slot 2, or null when the target is the primary vault.
        mResult[2] = (mTargetVault != null) ? mTargetVault.mUuid : null;

        // This overwrites any ACL_ERROR or SAVE_ERROR set in the loop, so the final status depends
        // only on whether any item failed.
        if (itemFailedCount > 0) {
            mResult[0] = "MULTI_ITEMS_FAIL";
        } else {
            mResult[0] = "SUCCESS";
        }
        // Watchtower data is rebuilt once per batch, for both the account and primary stores,
        // after all items have been saved.
        WatchtowerHelper.generateCompromisedItemsB5(mCallback.getContext());
        WatchtowerHelper.generateCompromisedItems(mCallback.getContext());

        return mResult;
    }

    @Override
    protected void onPostExecute(String[] result) {
        // Any message left in slot 1 is logged before being replaced.
        if (!TextUtils.isEmpty(result[1]))
            mDrMsg.append(result[1] + "\n");
        mDrMsg.append("Completed with " + result[0] + "\n");
        // The callback receives the full log in result[1] and the status in result[0].
        result[1] = mDrMsg.toString();
        super.onPostExecute(result);
    }

    @Override
    protected ItemTask.TaskType getItemTaskType() {
        return (mIsMoveItem) ? ItemTask.TaskType.MOVE : ItemTask.TaskType.COPY;
    }
}
