/*
 * Refreshes autofill preview records in the background for the item ids queued in preferences.
 * onPreExecute reads the queue through AutofillPreviewPreferenceMgr and cancels when it is empty;
 * doInBackground splits the ids into two sources, loads the items of each through the DbAdapter
 * record managers and hands the combined list to the autofill preview record manager. Each step's
 * text is collected with a timestamp and, in onPostExecute, written to the autofill log and the
 * app log file. A static flag shared by all instances marks a run in progress, so isReadyToLaunch
 * refuses a second start.
 */
package com.landeria.onepassword.b5.autofillpreview;

import android.content.Context;
import android.os.AsyncTask;

import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

import java.util.ArrayList;
import java.util.List;

public class AutofillDbUpdateTask extends AsyncTask<Void, Void, Void> {
    private Context mContext;
    private int[] mItemIdsToSave;
    private StringBuffer mDRMsgs = new StringBuffer();
    /**
     * Static so every instance sees it; it is set in onPreExecute and cleared either on the
     * empty-queue cancel or in onPostExecute.
     */
    private static boolean mTaskInProgress = false;

    public AutofillDbUpdateTask(Context context ) {
        mContext = context;
    }

    /**
     * Check if all set to launch the task
     * @param context Application Context
     * @return true if the task is not already running and the feature is enabled */
    public static boolean isReadyToLaunch(Context context) {
        //- check if task already in progress (prevent concurrency issue, has to be static inside)
       return !mTaskInProgress && AutofillPreviewPreferenceMgr.isAutofillPreviewEnabled(context);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        mTaskInProgress = true;
        LogUtils.logAutofillMsg("Executing AutofillDbUpdateTask (" + AutofillDbUpdateTask.this.hashCode() + ") ...");

        mItemIdsToSave = AutofillPreviewPreferenceMgr.getItemsIdsForAutofillDbLoad(mContext);

        //- cancel task if nothing to do
        if(mItemIdsToSave == null || mItemIdsToSave.length == 0) {
            LogUtils.logAutofillMsg("Task (" + AutofillDbUpdateTask.this.hashCode() + ") cancelled: nothing to do.");
            // A task cancelled before its background work starts skips doInBackground and gets
            // onCancelled instead of onPostExecute, so the flag must be cleared here or later
            // launches would stay blocked.
            cancel(true);
            mTaskInProgress = false;
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            recordMsg("--- AutofillDbUpdateTask  (" + AutofillDbUpdateTask.this.hashCode() + ") ---" + "\nHave " + mItemIdsToSave.length + " loginIds to process ...");
            List<Integer> opv_item_ids = new ArrayList<>();
            List<Integer> b5_item_ids = new ArrayList<>();
            List<GenericItemBase> items_loaded = new ArrayList<>();
            List<GenericItemBase> opv_items = null;
            List<GenericItemBase> b5_items = null;

            //- seperate opv from b5 ids
            String msg = "";
            // The sign selects the source: a positive id is a B5 item and any other is an OPV item
            // stored negated, so -7 loads OPV item 7 and 12 loads B5 item 12; zero goes to the OPV
            // list as 0.
            for (int i = 0; i < mItemIdsToSave.length; i++) {
                int id = mItemIdsToSave[i];
                if (id > 0) {
                    b5_item_ids.add(id);
                } else {
                    opv_item_ids.add(id * -1);
                }
            }
            //- load opv logins
            if (!opv_item_ids.isEmpty()) {
                int[] data = new int[opv_item_ids.size()];
                for (int i = 0; i < opv_item_ids.size(); i++) {
                    data[i] = opv_item_ids.get(i);
                }

                opv_items = DbAdapter.getDbAdapter(mContext).getRecordMgr().getItemsForTag(data, true);

                msg += "\nGot " + (opv_items != null ? opv_items.size(): 0) + " opv logins (expected " + data.length + ")";
            } else {
                msg += "\nNo OPV logins to load.";
            }

            //- load b5 items
            if (!b5_item_ids.isEmpty()) {
                int[] data = new int[b5_item_ids.size()];
                for (int i = 0; i < b5_item_ids.size(); i++) {
                    data[i] = b5_item_ids.get(i);
                }

                // A B5 failure is only noted in the message, so OPV items already loaded are still
                // passed on for update.
                try {
                    b5_items = DbAdapter.getDbAdapter(mContext).getRecordMgrB5().getItemsForTag(data, null, true);

                    msg += "\nGot " + (b5_items != null ? b5_items.size() : 0) + " B5 logins (expected " + data.length + ")";
                } catch (Exception e) {
                    msg += "\nUnable to get B5 logins " + Utils.getExceptionName(e) + ".";
                }
            } else {
                msg += "\nNo B5 logins to load.";
            }

            if(opv_items != null && !opv_items.isEmpty()) {
                items_loaded.addAll(opv_items);
            }

            if(b5_items != null && !b5_items.isEmpty()) {
                items_loaded.addAll(b5_items);
            }

            msg += "\nHave " + items_loaded.size() + " logins to processs.";
            recordMsg(msg);

            msg = DbAdapter.getDbAdapter(mContext).getRecordMgrAutofillPreview().updateLoginPreviews(items_loaded);
            recordMsg(msg);
        } catch(Exception e) {
            LogUtils.logAutofillMsg("Unable to update autofill records " + Utils.getExceptionName(e));
        }

        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        mTaskInProgress = false;

        recordMsg("Done. Task (" + AutofillDbUpdateTask.this.hashCode() + ")");

        LogUtils.logAutofillMsg(mDRMsgs.toString());
        Utils.saveAppLogToFile(mContext, mDRMsgs.toString());
    }

    private void recordMsg(String msg) {
        // Collapses doubled line breaks, prefixes a timestamp from the shared formatter and
        // separates entries by one newline, with none before the first.
        msg = msg.replace("\n\n", "\n");
        String timestamp = "[" + Utils.mDateFormatHHMMSS_DR.format(System.currentTimeMillis()) + "] ";

        if(mDRMsgs.length() > 0) {
            mDRMsgs.append("\n");
        }
        mDRMsgs.append(timestamp + msg);
    }
}
