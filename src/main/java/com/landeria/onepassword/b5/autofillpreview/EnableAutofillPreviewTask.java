/*
 * Enables autofill preview in the background and reports each stage to an
 * EnableAutofillPreviewProgressDialog. doInBackground runs the database scripts, creates a key in
 * the Android key store, collects B5 logins and, outside B5-only mode with the OPV format, OPV web
 * form items, then loads them all into the preview tables with that key. Progress travels through
 * updateProgress as a pair of strings, a user-facing message and a timestamped log message, and
 * the dialog receives the boolean result in onPostExecute.
 */
package com.landeria.onepassword.b5.autofillpreview;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.GenericItemsStaticCollection;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.crypto.B5CryptoUtils;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.enums.CategoryEnum;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.support.Utils;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKey;

/**
 * Async Task to enable Autofill feature and load items for previews search
 */
public class EnableAutofillPreviewTask extends AsyncTask<Void, String, Boolean> {

    private Context mContext;
    private EnableAutofillPreviewProgressDialog mProgressDialog;

    public EnableAutofillPreviewTask(EnableAutofillPreviewProgressDialog progressDialog) {
         mProgressDialog = progressDialog;
         mContext = progressDialog.getContext();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        updateProgress(mContext.getString(R.string.enable_autofill_preview_preparing), "Enabling Autofill Preview...");
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            // Waits 200 ms before starting; an interruption is ignored and work continues.
            Thread.sleep(200);
        } catch(Exception e) {
        }

        try {
            DbAdapter mDbAdapter = DbAdapter.getDbAdapter(mContext);

            String msg = mDbAdapter.runAutofillPreviewScripts();
            updateProgress(mContext.getString(R.string.enable_autofill_preview_preparing), "DB:" + msg);

            //- initialize security keys
            SecretKey key = B5CryptoUtils.createKeyInKeyStoreForAutofillPreview();
            updateProgress(null, "Created security key in Android Key Store.");

            //- load items
            List<GenericItemBase> itemsToLoad = new ArrayList<>();
            List<GenericItemBase> itemsB5 = null;
            List<GenericItemBase> itemsOPV = null;

            // Both static item collections are cleared before any logins are read from the
            // database.
            GenericItemsStaticCollection.clearB5ItemsCollection();
            GenericItemsStaticCollection.clearOPVItemsCollection();

            // B5 logins are read only when at least one account exists; otherwise itemsB5 stays
            // null.
            if (!AccountsCollection.getAccounts().isEmpty()) {
                itemsB5 = mDbAdapter.getRecordMgrB5().getLoginsForAutofillPreview();
                updateProgress(null, "B5 items to load:" + (itemsB5 != null ? itemsB5.size() : 0) + ".");
            }

            if(!MyPreferencesMgr.isB5OnlyMode(mContext)) {
                if (OnePassApp.isOpvFormat()) {
                    itemsOPV = mDbAdapter.getRecordMgr().getItemsForType(CategoryEnum.ITEM_TYPE_ID_WEBFORM, false);
                    updateProgress(null, "OPV items to load:" + (itemsOPV != null ? itemsOPV.size() : 0) + ".");
                }
            }

            if(itemsB5 != null && !itemsB5.isEmpty()) {
                itemsToLoad.addAll(itemsB5);
            }

            if(itemsOPV != null && !itemsOPV.isEmpty()) {
                itemsToLoad.addAll(itemsOPV);
            }

            // With no items found, initialLoad is skipped but the feature is still reported as
            // enabled.
            if(!itemsToLoad.isEmpty()) {
                updateProgress(mContext.getString(R.string.enable_autofill_preview_copying_data), "Loading preview  data...");
                msg = mDbAdapter.getRecordMgrAutofillPreview().initialLoad(itemsToLoad, key);
                updateProgress(null, msg);
            }

            updateProgress(null, "Feature enabled successfully.");

            return true;
        } catch (Exception e) {
            updateProgress(null, "Cannot save preview records (" + Utils.getExceptionName(e) + ")");
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        super.onPostExecute(isSuccess);
        mProgressDialog.onActionStops(isSuccess);
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        super.onProgressUpdate(progress);
        mProgressDialog.updateProgress(progress);
    }

    /**
     * Updates progress dialog
     * @param uiMessage null or message to display in ui
     * @param drMessage message to be added to long problem report (any confidential info should be ommited)
     */
    public void updateProgress(String uiMessage, String drMessage) {
        // Called from both onPreExecute and the background thread; publishProgress delivers the
        // pair to onProgressUpdate on the UI thread.
        String dr_timestamp = Utils.mDateFormatHHMMSS_DR.format(System.currentTimeMillis());

        // An empty log message falls back to the UI message, so updateProgress(text, null) logs
        // the same text.
        if(TextUtils.isEmpty(drMessage)) {
            drMessage = uiMessage;
        }

        // The timestamp is added unless the UI message is one of the two special tokens; stage
        // notes sent with a null UI message are timestamped whenever they are non-empty.
        if(!TextUtils.isEmpty(drMessage)
                && !"_%PASSWORD_TOKEN%_".equals(uiMessage)
                && !"_%ASK_FOR_MERGE_TOKEN%_".equals(uiMessage)) {
            drMessage = dr_timestamp + drMessage;
        }

        publishProgress(uiMessage, drMessage);
    }
}
