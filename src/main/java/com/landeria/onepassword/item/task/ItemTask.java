/*
 * Base for item operations that run as an AsyncTask. The callback is told when a task starts, on
 * the UI thread before the background work. After the work, onPostExecute may start an autofill
 * database refresh and then passes the result and task type to the callback. Subclasses do their
 * store work in doInBackground and return the shared two-slot mResult. The helpers choose between
 * the B5 record manager and the other record manager by whether an item's B5 vault is null.
 * processException turns failures into a status code plus detail text.
 */
package com.landeria.onepassword.item.task;

import android.content.Context;
import android.os.AsyncTask;

import com.landeria.onepassword.b5.autofillpreview.AutofillDbUpdateTask;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.utils.ACLViolationError;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.mgr.RecordMgrB5;
import com.landeria.onepassword.mgr.RecordMgrOpv;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.watchtower.WatchtowerHelper;

import java.util.List;

public abstract class ItemTask extends AsyncTask<Void, String, String[]> {
    /**
     * Delay in milliseconds that doInBackground sleeps before a subclass does its real work.
     */
    private static final int SHOW_INTERMEDIATE_MSG_DELAY = 500;
    public static final String SUCCESS = "SUCCESS";
    public static final String SAVE_ERROR = "SAVE_ERROR";
    public static final String ACL_ERROR = "ACL_ERROR";
    public static final String NO_CHANGE = "NO_CHANGE";
    public static final String MULTIPLE_ITEMS_FAIL = "MULTI_ITEMS_FAIL";

    public enum TaskType {
        SAVE, COPY, MOVE, ARCHIVE, DELETE, FAVORITE, UPDATE, RESTORE,
    }

    protected ItemTaskIface mCallback;
    protected List<GenericItemBase> mItemsToProcessList;
    /**
     * Each instance gets its own array, starting as success. Subclasses overwrite it only on
     * failure or when nothing changed.
     */
    protected String[] mResult = {SUCCESS, null}; //String[0] - action result,
    // String[1] - action result explanation

    public interface ItemTaskIface {
        void onItemTaskStarted(final TaskType taskType);

        void onItemTaskUpdate(String message);

        void onItemTaskCompleted(final String[] result, final TaskType taskType);

        RecordMgrOpv getRecordMgr();

        RecordMgrB5 getRecordMgrB5();

        Context getContext();
    }

    /**
     * Leaves mItemsToProcessList null; this constructor is for tasks that keep their own item
     * fields.
     */
    protected ItemTask(ItemTaskIface callback) {
        mCallback = callback;
    }

    protected ItemTask(ItemTaskIface callback, List<GenericItemBase> items) {
        mCallback = callback;
        mItemsToProcessList = items;
    }

    @Override
    protected String[] doInBackground(final Void... progress) {
        // Short artificial delay before the task does its work
        try {
            // If the thread is interrupted, the delay ends early and the task carries on with its
            // work.
            Thread.sleep(SHOW_INTERMEDIATE_MSG_DELAY);
        } catch (final InterruptedException e) {
            // ignore exception
        }

        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mCallback.onItemTaskStarted(getItemTaskType());
    }

    protected abstract TaskType getItemTaskType();

    @Override
    protected void onPostExecute(String[] result) {
        super.onPostExecute(result);
        // The autofill refresh runs on the shared thread pool and is started before the callback,
        // so it does not wait for callback handling.
        if (AutofillDbUpdateTask.isReadyToLaunch(mCallback.getContext()))
            new AutofillDbUpdateTask(mCallback.getContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        mCallback.onItemTaskCompleted(result, getItemTaskType());
    }

    protected GenericItem getItem(final String itemId, final VaultB5 vault) throws Exception {
        // A null vault means the non-B5 store, where the lookup also returns items marked deleted;
        // a B5 lookup needs the vault.
        return (vault == null ? mCallback.getRecordMgr().getItemInclDeleted(itemId) : mCallback.getRecordMgrB5().getItem(itemId, vault));
    }

    protected boolean saveItem(final GenericItem item) throws Exception {
        return (item.getVaultB5() == null ?
                mCallback.getRecordMgr().saveItem(item) : mCallback.getRecordMgrB5().saveItem(item));
    }

    protected void saveFavorite(final GenericItem item) throws Exception {
        if (item.getVaultB5() == null)
            mCallback.getRecordMgr().saveFavorite(item);
        else
            mCallback.getRecordMgrB5().saveFavorite(item);
    }

    /**
     * Each branch deletes the item and then rebuilds the Watchtower list only for its own store
     * kind.
     */
    protected void deleteMovedItem(final GenericItem item) throws Exception {
        if (item.getVaultB5() == null) {
            mCallback.getRecordMgr().deleteItem(item);

            // Also delete from Watchtower
            WatchtowerHelper.generateCompromisedItems(mCallback.getContext());
        } else {
            mCallback.getRecordMgrB5().deleteItem(mCallback.getContext(), item);

            // Also delete from Watchtower
            WatchtowerHelper.generateCompromisedItemsB5(mCallback.getContext());
        }
    }

    /**
     * An ACL violation stores only the exception's name as detail; any other exception is reported
     * as SAVE_ERROR with the full stack trace text.
     */
    protected void processException(final String[] result, final Exception ex) {
        if (ex instanceof ACLViolationError) {
            result[0] = ACL_ERROR;
            result[1] = Utils.getExceptionName(ex);
        } else {
            result[0] = SAVE_ERROR;
            result[1] = Utils.getStacktraceString(ex);
        }
    }

}
