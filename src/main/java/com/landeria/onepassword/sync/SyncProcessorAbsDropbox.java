package com.landeria.onepassword.sync;

import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.model.ExternalKeyRec;
import com.landeria.onepassword.support.Utils;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class SyncProcessorAbsDropbox extends SyncProcessorAbs {
    /**
     * Hashtable rejects null keys and values with a NullPointerException.
     */
    Map<String, Long> mLocalFilesHt = new Hashtable<>();

    SyncProcessorAbsDropbox(SyncTaskAbs syncTask) {
        super(syncTask);
    }

    SyncProcessorAbsDropbox(SyncTaskDropbox syncTask) {
        super(syncTask);
    }

    /**
     * @return DropboxAPI that authenticates current user
     */
    protected DropboxAPI<AndroidAuthSession> getApi() {
        // Throws ClassCastException if this processor was built with a task that is not a
        // SyncTaskDropbox.
        return ((SyncTaskDropbox) mSyncTask).getApi();
    }

    /**
     * Using DropBox uploads the given bytes to the file with the given name at the given path
     *
     * @param mApi             DropboxAPI that authenticates current user
     * @param dataDefaultPath  Path for the file, should have trailing slash
     * @param itemAsBa         The bytes to save
     * @param fileName         Name of the file
     * @return Last Modification time of the file uploaded to DropBox converted to System time, -1 on failure
     */
    protected long uploadItem(DropboxAPI<AndroidAuthSession> mApi, String dataDefaultPath, byte[] itemAsBa, String fileName) {
        // Device clock in whole seconds, e.g. 12345 ms becomes 12; used when Dropbox returns no
        // modified time.
        final long systemTime = (new Date()).getTime() / 1000;
        long remoteTime = -1;
        // Up to 3 attempts with a 300 ms pause between them. The first success stops the loop. If
        // all three fail, the result is -1.
        for (int i = 0; i < 3; i++) {
            try {
                // A fresh stream per attempt, so each retry sends the bytes from position 0. For a
                // new ByteArrayInputStream, available() is the full array length.
                ByteArrayInputStream bais  = new ByteArrayInputStream(itemAsBa);
                DropboxAPI.Entry response = mApi.putFileOverwrite(dataDefaultPath + fileName, bais, bais.available(), new ProgressListener() {
                    @Override
                    public void onProgress(long arg0, long arg1) {
                    }
                });

                // Get last Modification time of the file uploaded to DropBox converted to System time
                if (!TextUtils.isEmpty(response.modified)){
                    // Converts the server's modified time to seconds so it matches systemTime and
                    // the dates stored on items.
                    remoteTime = RESTUtility.parseDate(response.modified).getTime() / 1000;
                    Utils.logMsg("got remote time:" + remoteTime + " local:" + systemTime + " diff:" + (remoteTime - systemTime));
                } else {
                    // Fallback when the response has no modified time: the device clock is used
                    // instead.
                    remoteTime = systemTime;
                    Utils.logMsg("cannot get remote use systemTime");
                }

                Utils.logMsg("uploaded" + fileName);
                break;
            } catch (DropboxException ex) {
                // The static error flag stays set even if a later retry succeeds.
                SyncTaskAbs.mBHasErrorsLastSync = true;
                // Keeps the return value at -1 if this turns out to be the last attempt.
                remoteTime=-1;
                Utils.logMsg("cannot upload file:" + fileName + ":" + Utils.getExceptionMsg(ex));
                if (i != 2){
                    try {
                        // An interrupt is ignored and the retry still goes ahead.
                        Thread.sleep(300);
                    } catch (InterruptedException e) {}
                    continue;
                }


                // Reached only after the third failed attempt; earlier failures are retried
                // silently.
                mSyncTask.updateProgress(null,
                        getStringArr(R.string.ErrorUploadingFileMsg,
                                new String[]{fileName, Utils.getStackTraceFormatted(ex)})
                );
            }
        }
        return remoteTime;
    }

    /**
     * Creates a new contents file that includes all items
     *
     * @param mApi             DropboxAPI that authenticates current user
     * @param dataDefaultPath  Path for the content, should have trailing slash
     */
    protected void updateContextFile(DropboxAPI<AndroidAuthSession> mApi, String dataDefaultPath) {
        String msg = getString(R.string.UpdatingContextFileMsg);
        mSyncTask.updateProgress(msg, getStringArr(R.string.UpdatingContextFileMsg));

        List<GenericItemBase> allItems = mItemMgr.getAllItems();

        JSONArray con = new JSONArray();
        // Stays 0 if building the JSON throws before the upload, so both progress messages report
        // failure.
        long remoteDate=0;
        try {
            // Each item adds one entry to the array, in the order getAllItems returns them.
            for (GenericItemBase item : allItems) {
                con.put(item.toJSonArrj());
            }

            // Save updated contents file to Dropbox
            remoteDate = uploadItem(mApi, dataDefaultPath, con.toString().getBytes(), "contents.js");

            // A positive time means the upload succeeded; -1 means all attempts failed.
            msg = getString(remoteDate > 0 ? R.string.UpdatedContextFileOKMsg : R.string.UpdatedContextFileFailMsg);

        } catch (Exception ex) {
            Utils.logMsg("cannot update context.js:" + Utils.getStackTraceFormatted(ex));
            msg = getString(R.string.UpdatedContextFileFailMsg);
        }
        // The short message and the detailed message are chosen separately, but both follow
        // remoteDate.
        mSyncTask.updateProgress(msg, getStringArr(remoteDate > 0 ? R.string.UpdatedContextFileOKMsg : R.string.UpdatedContextFileFailMsg));
    }

    /**
     * Upload file for every item to Dropbox
     *
     * @param mApi                  DropboxAPI that authenticates current user
     * @param itemsToUpload         List of items to upload. Text of the file is a JSONObject of the item. Name of the file is composed of uuid of the item + ".1password"
     * @param dataDefaultPath       Path for the content, should have trailing slash
     * @param externalKeyRec        Keys for encryption
     * @return                      Number of uploaded items
     */
    protected int uploadItems(DropboxAPI<AndroidAuthSession> mApi, List<GenericItemBase> itemsToUpload, String dataDefaultPath, ExternalKeyRec externalKeyRec) {
        String[] msgs;
        GenericItemBase genericItem;
        GenericItem  itemToUpload;
        long remoteDate;

        // The total counts every entry, including tombstoned and failed ones, so "X out of N" can
        // stay below N.
        int noOfFilesToUpload = itemsToUpload.size();
        int noOfActualUploads=0;
        boolean showWarning=false;

        Utils.logMsg("Uploading:" + noOfFilesToUpload + " items to:" + dataDefaultPath + " ...");
        msgs = getQuantityArr(R.plurals.FoundUploadsMsg, noOfFilesToUpload);
        mSyncTask.updateProgress(msgs[0], msgs);

        // A failure on one item is caught per iteration, so the remaining items are still
        // processed.
        for (Iterator<GenericItemBase> iter = itemsToUpload.iterator(); iter.hasNext(); ) {
            genericItem = iter.next();

            try {
                // The uuid needs at least 12 characters. A shorter one throws here and is reported
                // as an upload error by the catch below.
                String start6 = genericItem.mUuId.substring(0,6);
                String end6   = genericItem.mUuId.substring(6,12);
                Utils.getStringWithParams(getString(R.string.UploadedFileMsg),start6 + "..." + end6);
                // Re-reads the item including deleted ones, so tombstone state is checked on
                // current data rather than on the list entry.
                itemToUpload = mItemMgr.getItemInclDeleted(genericItem.mUuId);

                if(itemToUpload==null){
                    throw new SyncException("ERROR: cannot select item: " + genericItem);
                }

                //skip tombstoned items
                if(itemToUpload.isTombstoned()){
                    mSyncTask.updateProgress(null, getStringArr(R.string.IgnoredTombstonedMsg));
                    continue;
                }

                // Generate JSON from each record expanding JSONed data
                JSONObject itemJson = itemToUpload.toJSonObj(externalKeyRec);
                Utils.logMsg("uploading item:" + itemToUpload.mTitle + "->" + itemJson.toString());

                // Each individual file is named by UUID and ".1password" extension
                remoteDate = uploadItem(mApi, dataDefaultPath, itemJson.toString().getBytes(), genericItem.mUuId + ".1password");

                // Only a successful upload stamps the remote time on the local item.
                if(remoteDate >0) {
                    //update date on item
                    mItemMgr.updateDate(itemToUpload, remoteDate);
                } else {
                    showWarning=true;
                    continue;
                }

                //publish current progress
                msgs = getStringArr(R.string.UploadedFileOutOfMsg, new String[]{(++noOfActualUploads) + "", noOfFilesToUpload + ""});
                mSyncTask.updateProgress(msgs[0], msgs);
            }catch(Exception ex){
                SyncTaskAbs.mBHasErrorsLastSync = true;
                msgs = getStringArr(R.string.ErrorUploadingFileMsg, new String[]{genericItem.mUuId, Utils.getStackTraceFormatted(ex)});
                showWarning=true;
                mSyncTask.updateProgress(msgs[0], msgs);
            }
        }

        // Summary first; contents.js is rewritten afterwards even if some or all item uploads
        // failed.
        mSyncTask.updateProgress(null, getStringArr(!showWarning ? R.string.UploadOkSimpleMsg : R.string.ErrorsDuringUploadMsg));

        //as a last step update contents.js
        updateContextFile(mApi, dataDefaultPath);

        Utils.logMsg("uploaded files:" + noOfActualUploads + " out of " + noOfFilesToUpload);
        return noOfActualUploads;
    }
}
