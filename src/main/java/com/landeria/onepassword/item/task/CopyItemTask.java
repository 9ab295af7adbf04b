/*
 * Copies a list of items, in list order, into one target vault, or into the primary vault when the
 * target is null, as a background task that keeps a running text log of each step. For each item
 * it loads the full item through the primary record manager or the B5 record manager, depending on
 * whether the source item has a vault. Documents that do not use API 2 first need a signing key
 * fetched from the server over a sync session, which is reused or newly authorized. Copies are
 * then prepared for the target and saved, and get favorite and usage records. onPreExecute creates
 * the log that the background work and onPostExecute write to.
 */
package com.landeria.onepassword.item.task;

import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.collection.B5SessionCollection;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.sync.B5Session;
import com.landeria.onepassword.b5.sync.TaskProgressMonitorIface;
import com.landeria.onepassword.b5.sync.command.B5CommandException;
import com.landeria.onepassword.b5.sync.command.GetFileKey;
import com.landeria.onepassword.b5.utils.ACLViolationError;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.item.DocumentB5;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

import java.util.List;

public class CopyItemTask extends ItemTask {

    protected List<GenericItemBase> mItemsToCopyList;
    /**
     * Null means the primary vault; the copy, favorite and usage branches all test this.
     */
    private VaultB5 mTargetVault;
    private Account mTargetAccount;
    private boolean mRemoveItemLater;
    /**
     * Log of the whole run; it is null until onPreExecute runs, and it ends up in results[1] for
     * the callback.
     */
    private StringBuffer mDrMsg;

    public CopyItemTask(ItemTaskIface callback, List<GenericItemBase> itemsToCopyList, VaultB5 targetVault, boolean removeItemLater) {
        super(callback);
        mItemsToCopyList = itemsToCopyList;
        mTargetVault = targetVault;
        // The target account is the target vault's parent and stays null for the primary vault, so
        // it is read only in branches where mTargetVault is non-null.
        mTargetAccount = null != mTargetVault ? mTargetVault.getParent() : null;
        mRemoveItemLater = removeItemLater;
    }

    @Override
    protected String[] doInBackground(Void... params) {
        // Slot 0 holds the status and slot 2 the target vault uuid; slot 1 is left null here and
        // filled with the log in onPostExecute.
        String[] results = new String[3];

        int successfulCopyCount = 0;
        int failedCopyCount = 0;
        GenericItem itemToCopy;

        for (GenericItemBase curItem:mItemsToCopyList) {
            // The item number is the count handled so far plus one, and the list size is appended
            // after the formatted string; for example, the second of five items builds the message
            // with "2" and then appends "5".
            publishProgress(Utils.getStringWithParams(mCallback.getContext().getString(R.string.copyItem_progressMsg),
                    String.valueOf(successfulCopyCount + failedCopyCount + 1)) + mItemsToCopyList.size());

            try {
                // Reset on each pass so that a failure in one item cannot leave the previous
                // item's object to be copied.
                itemToCopy = null;

                // A null vault marks an item of the primary vault, which has no account.
                VaultB5 curVault = curItem.getVaultB5();
                Account curAcct = null;
                if (null != curVault) {
                    curAcct = curVault.getParent();
                }
                // beginning of debug
                mDrMsg.append("Copying item [" + curItem.mUuId + "]("+ curItem.id + ") ");
                if (null == curVault) {
                    mDrMsg.append("from Primary vault ");
                }
                else {
                    mDrMsg.append("from B5 vault [" + curVault.mUuid + "]("+ curVault.mId + ") ");
                    mDrMsg.append("in account [" + curAcct.mUuid + "] ");
                }
                if (null == mTargetVault) {
                    mDrMsg.append("to Primary vault\n");
                }
                else {
                    mDrMsg.append("to B5 vault [" + mTargetVault.mUuid + "]("+ mTargetVault.mId + ") ");
                    mDrMsg.append("in account [" + mTargetAccount.mUuid + "]\n");
                }
                // end of debug
                itemToCopy =
                        (null == curItem.getVaultB5()) ?
                                mCallback.getRecordMgr().getItem(curItem.mUuId) :
                                mCallback.getRecordMgrB5().getItem(curItem.mUuId, curVault);

                // Documents without valid attributes skip the signing key step and are copied as
                // they are.
                if (itemToCopy instanceof DocumentB5) {
                    DocumentB5 docb5 = (DocumentB5)itemToCopy;
                    docb5.fillDocumentAttributes();
                    // Only documents with valid attributes go through the API version check below.
                    if (docb5.hasValidDocAttrs()) {
                        // check the API version of the document
                        if (!docb5.useAPI2()) {
                            // if API v1 then use GetFileKey
                            // try to obtain signing key
                            if (!Utils.isNetworkAvailable(mCallback.getContext())) {
                                // Without a network no key can be fetched, so the document counts
                                // as failed rather than being copied without its key.
                                itemToCopy = null;
                                mDrMsg.append("cannot copy document " + docb5.mUuId + " without signing key between accounts");
                            }
                            else {
                                B5Session sessionB5 = null;
                                mDrMsg.append("\nTrying to obtain signing key for doc:" + docb5.mUuId + " vault:" + curVault.mUuid + " acct:" + curAcct.mUuid);
                                // for the source account need to obtain new session if no active session
                                sessionB5 = B5SessionCollection.getSyncSession(curAcct.mId);
                                // need to obtain session
                                if (null == sessionB5) {
                                    try {
                                        mDrMsg.append("\nAuthorizing...");
                                        sessionB5 = new B5Session();
                                        // On success, processAuth leaves the new session usable
                                        // for GetFileKey; any exception drops it to null and the
                                        // item fails below.
                                        B5Utils.processAuth(mCallback.getContext(), mTaskProgressMonitorIface, curAcct, sessionB5);
                                    } catch (Exception e) {
                                        mDrMsg.append("\nFailed to authorize an acct:" + curAcct.mUuid + ":" + Utils.getExceptionMsg(e));
                                        sessionB5 = null;
                                    }
                                }
                                else {
                                    mDrMsg.append("\nReusing session:" + sessionB5.getSessionId() + " (acct:" + sessionB5.getAccountUuid() + ", user:" + sessionB5.getUserUuid() + ")");
                                }
                                // session needs to be established in order to execute GetFileKey request
                                if (null != sessionB5) {
                                    GetFileKey getFileKey =
                                            new GetFileKey(mCallback.getContext(), curAcct.mServer, docb5.getDocumentId(), sessionB5);
                                    try {
                                        getFileKey.execute(mTaskProgressMonitorIface);
                                        if (getFileKey.hasError()) {
                                            // throwError raises the command's error, so the catch
                                            // below turns it into a failed item with the command's
                                            // detailed message.
                                            getFileKey.throwError();
                                        } else {
                                            docb5.setSigningKey(getFileKey.getSigningKeyJson());
                                            // The key is saved on the source document before the
                                            // copy is prepared, so the stored source item keeps it
                                            // too.
                                            mCallback.getRecordMgrB5().saveItem(docb5);
                                            mDrMsg.append("\nSaved signing key for doc:" + docb5.mUuId);
                                        }
                                    } catch (Exception e) {
                                        itemToCopy = null;
                                        mDrMsg.append("\nFailed to obtain signing key for document " + docb5.getDocumentId() + ": " + (e instanceof B5CommandException ? ((B5CommandException)e).getDetailedMsg() : Utils.getExceptionMsg(e)));
                                    }
                                } else {
                                    itemToCopy = null;
                                    mDrMsg.append("\nFailed to obtain sync session");
                                }
                            }
                        } else {
                            mDrMsg.append("cannot copy document " + docb5.mUuId + " does not have valid attributes");
                        }
                    }
                }

                // A null item here means the document key step failed, so the item is counted as
                // failed without being saved.
                if (null != itemToCopy) {
                    // copy item to a target vault
                    itemToCopy.prepareForCopy(mTargetVault);
                    // save copied item
                    saveItem(itemToCopy);

                    // if item is marked as favorite, add it to favorite list
                    if (curItem.isFavorite()) {
                        // Favorites are kept for primary and personal B5 targets; a copy into any
                        // other B5 vault loses its favorite mark.
                        if (null == mTargetVault) {
                            mCallback.getRecordMgr().saveFavorite(itemToCopy);
                        } else if (mTargetVault.isPersonal()) {
                            mCallback.getRecordMgrB5().saveFavorite(itemToCopy);
                        }
                    }

                    // Mark item usage
                    if (itemToCopy.getVaultB5() != null) {
                        mCallback.getRecordMgrB5().saveItemUsage(itemToCopy);
                    }

                    successfulCopyCount++;
                    results[0] = "SUCCESS";
                    mDrMsg.append("SUCCESS\n");
                }
                else {
                    failedCopyCount++;
                }
            }
            catch (ACLViolationError e) {
                LogUtils.logMsg("Failed to copy item: " + Utils.getStacktraceString(e));
                failedCopyCount++;
                results[0] = "ACL_ERROR";
                mDrMsg.append("ACL_ERROR\n" + Utils.getStacktraceString(e) + "\n");
            }
            catch (Exception e) {
                LogUtils.logMsg("Failed to copy item: " + Utils.getStacktraceString(e));
                failedCopyCount++;
                results[0] = "SAVE_ERROR";
                mDrMsg.append("SAVE_ERROR\n" + Utils.getStacktraceString(e) + "\n");
            }
        }
        mDrMsg.append("Number of items successfully copied: " + successfulCopyCount + "\n");
        mDrMsg.append("Number of items failed to copy: " + failedCopyCount + "\n");
        // The target uuid is null when items were copied to the primary vault.
        results[2] = null != mTargetVault ? mTargetVault.mUuid : null;
        // The final status depends only on the failure count and replaces any status set inside
        // the loop; for example, three successes and one ACL error end as MULTI_ITEMS_FAIL.
        if (failedCopyCount > 0) {
            results[0] = "MULTI_ITEMS_FAIL";
        }
        else {
            results[0] = "SUCCESS";
        }
        return results;
    }

    @Override
    protected void onPostExecute(String[] results) {
        // Any message the background work left in slot 1 is kept in the log before the slot is
        // overwritten with the full log.
        if (!TextUtils.isEmpty(results[1])) {
            mDrMsg.append(results[1] + "\n");
        }
        mDrMsg.append("Completed with " + results[0] + "\n");
        results[1] = mDrMsg.toString();
        // The base class receives the results only after slot 1 holds the complete log.
        super.onPostExecute(results);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Created here because doInBackground and the progress monitor both append to this log and
        // depend on it existing.
        mDrMsg = new StringBuffer();
        mDrMsg.append("Starting item copy for " + mItemsToCopyList.size() + " items\n");
    }

    @Override
    protected TaskType getItemTaskType() {
        return TaskType.COPY;
    }

    @Override
    protected void onProgressUpdate(String... progressMsg) {
        super.onProgressUpdate(progressMsg);
        // Only the first message is passed on to the callback.
        mCallback.onItemTaskUpdate(progressMsg[0]);
    }
    /**
     * Progress monitor handed to authorization and GetFileKey; it never reports cancellation or
     * pause, and its messages go to the log instead of the screen.
     */
    private TaskProgressMonitorIface mTaskProgressMonitorIface = new TaskProgressMonitorIface() {
        @Override
        public boolean isTaskCancelled() {
            return false;
        }

        @Override
        public void cancelTask(String message) {

        }

        @Override
        public void updateProgress(String message) {
            if (!TextUtils.isEmpty(message)) {
                mDrMsg.append( "\n" + message );
            }
        }

        @Override
        public void putTaskToSleep() {

        }

        @Override
        public void updateProgress(String iD, String message) {
            updateProgress(message);
        }

        @Override
        public void updateProgress(String iD, String message, String json) {
            updateProgress(message);
        }

        @Override
        public boolean isPaused() {
            return false;
        }

        @Override
        public void setPaused(boolean isPaused) {

        }
    };
}
