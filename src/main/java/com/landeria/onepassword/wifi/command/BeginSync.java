/*
 * Holds the server's beginsync manifest: lists of item, folder and, later, attachment records,
 * each carrying a UUID and timestamps. It pages through one list at a time to produce "sync"
 * requests that ask for those records by UUID. A single cursor (mCurrentPos and mAtEnd) is shared
 * by all three lists, and the mode flags mGetFolders and mGetAttachments choose the list and the
 * JSON key. resetForFolders and loadAttachments rewind the cursor when the mode changes. Before
 * paging, filterItemsForDownload and filterFoldersForDownload can drop records whose server
 * transaction timestamp shows no download is needed. getNextRequest is called while hasNext is
 * true, and getEndSyncCommand builds the message that closes the session.
 */
package com.landeria.onepassword.wifi.command;

import android.text.TextUtils;

import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.wifi.dataobj.InvalidDataException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * {
 * request : "beginsync", 
 * session : "1234567", 
 * timestamp : 1425932000 -> unix timestamp
 * profile_uuid : "qa7mkn7ss65gvxxv7xgdftq6ch" -> uuid
 * item_timestamps : list [[uuid, last_edited, txtimestamp], ...] -> uuid, integer, integer 
 * folder_timestamps : list [[uuid, last_edited, txtimestamp], ...] -> uuid, integer, integer
 * }
 *
 */
public class BeginSync extends WiFiRequest {
    /**
     * mCurrentPos is the index of the next record to send, and mAtEnd turns true once a batch runs
     * past the end of the current list.
     */
    boolean mAtEnd = false;
    int mCurrentPos = 0;
    boolean mGetFolders  = false;
    boolean mGetAttachments  = false;
    /**
     * The field is static, so every instance shares it; getNextRequest recomputes it from the
     * current mode on each call.
     */
    static int BATCH_SIZE;
    /**
     * Number of records packed into the most recent request, 0 before the first call.
     */
    int mLastBatchSize = 0;
    
    List<CommunicationToken> mItemCommRecords  = new ArrayList<CommunicationToken>();
    List<CommunicationToken> mFolderCommRecords  = new ArrayList<CommunicationToken>();
    List<CommunicationToken> mAttachmentsCommRecords  = new ArrayList<CommunicationToken>();
    String mProfileUuid;
    
    public BeginSync (JSONObject beginSync) throws MalformedRequestException,  InvalidDataException {
        REQUEST = "beginsync";
        NEXT_REQUEST = "sync";
        String request;
        try {
            // Missing keys make getString and getLong throw JSONException, which the catch below
            // wraps as InvalidDataException.
            request = beginSync.getString("request");
            if (!request.equals(REQUEST)) {
                throw new InvalidDataException("invalid request ("+request+")");
            }
            mSessionUuid = beginSync.getString("session");
            mTimeStamp = beginSync.getLong("timestamp");
            if (beginSync.has("profile_uuid")) {
                mProfileUuid = beginSync.getString("profile_uuid");
            }
            
            // item_timestamps : list [[uuid, last_edited, txtimestamp], ...] -> uuid, integer, integer 
            if (beginSync.has("item_timestamps")) {
                JSONArray timeStampArray = beginSync.getJSONArray("item_timestamps");
                for (int i=0; i<timeStampArray.length() ; i++) {
                    // Each entry must itself be an array of uuid, last-edited and transaction
                    // timestamp. Any other shape throws and ends as InvalidDataException.
                    JSONArray keyValArray = (JSONArray) timeStampArray.get(i);
                    mItemCommRecords.add(
                            new CommunicationToken (
                                    keyValArray.getString(0)
                                    , keyValArray.getLong(1)
                                    , keyValArray.getLong(2)
                                    ));
                }
            }
            
            // folder_timestamps : list [[uuid, last_edited, txtimestamp], ...] -> uuid, integer, integer
            if (beginSync.has("folder_timestamps")) {
                JSONArray timeStampArray = beginSync.getJSONArray("folder_timestamps");
                for (int i=0; i<timeStampArray.length() ; i++) {
                    JSONArray keyValArray = (JSONArray) timeStampArray.get(i);
                    mFolderCommRecords.add(
                            new CommunicationToken (
                                    keyValArray.getString(0)
                                    , keyValArray.getLong(1)
                                    , keyValArray.getLong(2)
                                    ));
                }
            }
        } catch (InvalidDataException ide) {
            // Rethrown unchanged so its specific message is not replaced by the generic wrapping
            // below.
            throw ide;
        }   catch (Exception e) {
            throw new InvalidDataException(Utils.getExceptionName(e));
        }
        
    }
    /**
     * Switches to attachment mode and rewinds the cursor. New attachment records are appended to
     * any already held, and JSON errors in the payload propagate as JSONException.
     */
    public void loadAttachments (JSONObject attmJson) throws JSONException {
        mGetAttachments = true;
        mAtEnd = false;
        mCurrentPos = 0;
        mGetFolders = false;
        REQUEST = "beginsync_attachments";
        NEXT_REQUEST = "sync_attachments";
        BATCH_SIZE = 2;
        if ((null != attmJson)
                && !TextUtils.isEmpty(attmJson.toString())
                &&attmJson.has("item_attachment_timestamps")) {
                    JSONArray timeStampArray = attmJson.getJSONArray("item_attachment_timestamps");
                    for (int i=0; i<timeStampArray.length() ; i++) {
                        JSONArray keyValArray = timeStampArray.getJSONArray(i);
                        boolean trashed = false;
                        // The optional fourth element is the trashed flag, sent either as a JSON
                        // boolean or as an integer where 1 means trashed. A three-element entry
                        // counts as not trashed.
                        if (keyValArray.length() > 3) {
                            try {
                                trashed = keyValArray.getBoolean(3);
                            } catch (Exception e) {
                                trashed=keyValArray.getInt(3) == 1;
                            }
                        }
                        mAttachmentsCommRecords.add(
                                new CommunicationToken (
                                        keyValArray.getString(0)
                                        , keyValArray.getLong(1)
                                        , keyValArray.getLong(2)
                                        , trashed
                                        ));
                    }
        }                    
        
    }
    public String printInfo() {
        String text = "\n---------------\nPrintInfo (" + REQUEST + ") \n";
        text += !TextUtils.isEmpty(mProfileUuid) ? "profileuuId=" + mProfileUuid  + " " : " PROFILE_UUID_NOT_SET !!!";
        text += "\ntimestamp=" + mTimeStamp
                + "\nsession=" + mSessionUuid;
        
        if (!mGetAttachments) {
            if ((null != mFolderCommRecords)&&(mFolderCommRecords.size()>0)) {
                text += "\nmFolderCommRecords=" + mFolderCommRecords.size();
            } else {
                text += "\nNO mFolderCommRecords";
            }
            if ((null!=mItemCommRecords)&&(mItemCommRecords.size()>0)) {
                text += "\nmItemCommRecords=" + mItemCommRecords.size();
            } else {
                text += "\nNO mItemCommRecords";
            }
        } else {
            if ((null!=mAttachmentsCommRecords)&&(mAttachmentsCommRecords.size()>0)) {
                text += "\nmAttachmentsCommRecords=" + mAttachmentsCommRecords.size();
            } else {
                text += "\nNO mAttachmentsCommRecords";
            }
        }
        text += "\n---------------\n";
        
        return text;
    }
    public int getLastBatchSize() {
        return mLastBatchSize;
    }
    @Override
    public String getNextRequest() throws MalformedRequestException {
        mLastBatchSize = 0;
        // Attachments are requested one per request, folders 20 and items 16.
        BATCH_SIZE = mGetAttachments ? 1 : (mGetFolders? 20 : 16);
        if (!mAtEnd) {
            int start = mCurrentPos;
            int next = start + BATCH_SIZE;
            List<CommunicationToken> list = new ArrayList<CommunicationToken>();
            List<CommunicationToken> records;
            if (!mGetAttachments) {
                records = mGetFolders ? mFolderCommRecords : mItemCommRecords;
            } else {
                records = mAttachmentsCommRecords;
            }
            // Example with 35 items and a batch of 16: the first call sends indexes 0 to 15 and
            // leaves the cursor at 16, and the second sends 16 to 31. The third sends 32 to 34,
            // then meets index 35 past the end and sets mAtEnd. With exactly 32 items, the second
            // call stops at the batch limit without reaching the end. A third call then sends an
            // empty list and only then sets mAtEnd.
            for (int i=start; i<next; i++) {
                if (records.size()>i) {
                    list.add(records.get(i));
                    start++;
                    continue;
                }   
                mAtEnd = true;
                break;
            }
            mCurrentPos = start;
            
            mLastBatchSize = list.size();
            
            return getSyncRequestForBatch(list);
        }
        // After the end is reached, every call returns null until the cursor is rewound.
        return null;
    }
    private String getSyncRequestForBatch(List<CommunicationToken> list) throws MalformedRequestException {
        JSONObject json = new JSONObject();
        try {
            json.put("request", NEXT_REQUEST);
            json.put("timestamp", System.currentTimeMillis()/1000);
            json.put("session", mSessionUuid);
            json.put("profile_uuid", mProfileUuid);
            JSONArray jArray = new JSONArray();
            for (CommunicationToken ct : list) {
                // Only UUIDs are sent; the timestamps stay local.
                jArray.put(ct.mUuid);
            }
            json.put((!mGetAttachments) 
                    ? ((mGetFolders) ?  "req_folders" : "req_items")
                    : "req_attachments"
                    , jArray);
            
            return json.toString();
        } catch (Exception e) {
            throw new MalformedRequestException (" cannot create next request  " + NEXT_REQUEST  + "[ "+Utils.getExceptionName(e)+"]");
        }
        
    }
    public void setProfileId(String profileUuid) {
        // A profile UUID from the beginsync message keeps priority; this fills one in only when it
        // was null or empty.
        if (TextUtils.isEmpty(mProfileUuid)) {
            mProfileUuid = profileUuid;
        }
    }
    public String getEndSyncCommand() throws MalformedRequestException {
        JSONObject json = new JSONObject();
        try {
            json.put("request", "endsync");
            json.put("timestamp", System.currentTimeMillis()/1000);
            json.put("session", mSessionUuid);
            return json.toString();
        } catch (Exception e) {
            throw new MalformedRequestException (" cannot create next request   endSync + [ "+Utils.getExceptionName(e)+"]");
        }
        
    }
    public boolean hasNext() {
        return !mAtEnd;
    }
    public void resetForFolders() {
        mAtEnd = false;
        mCurrentPos = 0;
        mGetFolders  = true;
    }
    public int getNoOfItems() {
        return mItemCommRecords.size();
    }

    public int getNoAttachments() {
        return mAttachmentsCommRecords.size();
    }
    public int getNoFolders() {
        return mFolderCommRecords.size();
    }
    public boolean hasItems() {
        return mItemCommRecords.size() > 0;
    }
    public boolean hasFolders() {
        return mFolderCommRecords.size() > 0;
    }
    public boolean hasAttachments() {
        return mAttachmentsCommRecords.size() > 0;
    }
    public void clear() {
        // Attachment records and the paging cursor are left unchanged.
        mItemCommRecords.clear();
        mFolderCommRecords.clear();
    }
    
    public int filterItemsForDownload(Map<String, Long> recordsToDownload) {
        return filterRecordsForDownload(recordsToDownload, mItemCommRecords);
    }
    public int filterFoldersForDownload(Map<String, Long> recordsToDownload) {
        return filterRecordsForDownload(recordsToDownload, mFolderCommRecords);
    }
    /**
     * Compares each server record with the local transaction timestamps in recordsToDownload,
     * keyed by UUID, and changes both collections. Example: the local map is {A:100, B:200, C:300}
     * and the server records are A tx 150, B 150, C 300 and D 50. A is newer on the server and
     * leaves the map, B is older and leaves the list, C is equal and leaves both, and D is unknown
     * locally and stays. Records ends as A, D, the map as {B}, and 2 is returned. A null or empty
     * map changes nothing and returns the full list size.
     */
    private int filterRecordsForDownload(Map<String, Long> recordsToDownload,
            List<CommunicationToken> records) {
        
        if (null != recordsToDownload && !recordsToDownload.isEmpty()) {
            long downloadTimeStamp;
            Iterator<CommunicationToken> iterator = records.iterator();
            while (iterator.hasNext()) {
                CommunicationToken ct = iterator.next();
                
                if (recordsToDownload.containsKey(ct.mUuid)) {
                    downloadTimeStamp = recordsToDownload.get(ct.mUuid);
                    if (ct.mTxTimestamp > downloadTimeStamp) { 
                        // server timestamp is more recent that transaction timestamp that we have -> download item
                        recordsToDownload.remove(ct.mUuid); // so we have only those that we need to add
                        continue;
                    }
                    if (ct.mTxTimestamp < downloadTimeStamp) { 
                        // server timestamp is less recent that transaction timestamp that we have -> we need to upload
                        iterator.remove();
                        continue;
                    }
                    // we have identical timestamps -> item replicated -> remove
                    recordsToDownload.remove(ct.mUuid);
                    iterator.remove();
                }
            }
            
        }
        // The count is the number of records left in this list for download.
        return records.size();
    }
    
}
