/*
 * Collects local records as JSON objects and sends them to the server in one "sync" request, under
 * "items" or, after resetForFolders, under "folders". Session, profile UUID and timestamp come
 * from the BeginSync that opened the session. When the server replies, setUpdatedDateOnRecords
 * reads the map of updated UUIDs to timestamps. It writes each timestamp back through the sync
 * task's record manager and reports progress for each record.
 */
package com.landeria.onepassword.wifi.command;

import com.landeria.onepassword.R;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.wifi.sync.SyncTaskWiFi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateCommand extends WiFiRequest {

    List<JSONObject> mRecordsAsJson = new ArrayList<JSONObject>();
    boolean mForFolders = false;
    String mProfileUuid;

    public UpdateCommand(BeginSync beginSync) {
        NEXT_REQUEST = "sync";
        mSessionUuid = beginSync.mSessionUuid;
        mProfileUuid = beginSync.mProfileUuid;
        // This is the beginsync message's own timestamp, sent unchanged in every request built
        // here rather than the current clock time.
        mTimeStamp = beginSync.mTimeStamp;
    }

    public void addRecordJson(JSONObject currentRecord) {
        mRecordsAsJson .add(currentRecord);
    }

    @Override
    public String getNextRequest() throws MalformedRequestException {
        JSONObject itemsJson;
        try {
            itemsJson = new JSONObject()
                .put("request", NEXT_REQUEST)
                .put("profile_uuid", mProfileUuid)
                .put("session", mSessionUuid)
                .put("timestamp", mTimeStamp);
            
            JSONArray jArray = new JSONArray();
            if (mRecordsAsJson.size() > 0) {
                for (JSONObject json: mRecordsAsJson) {
                    jArray.put(json);
                }
            }
            // All added records go out in a single array; with none added, the key is still sent
            // with an empty array.
            itemsJson.put(mForFolders ? "folders" : "items", jArray);
            return itemsJson.toString();
        } catch (JSONException e) {
            throw new MalformedRequestException("ERROR: cannot create update object (" +Utils.getExceptionName(e)+")");
        }
    
    }
    /**
     * Returns how many records were updated locally. A record whose update throws is reported
     * through updateProgress with the exception name and is not counted. A response without the
     * key for the current mode returns 0.
     */
    public int setUpdatedDateOnRecords(JSONObject response, SyncTaskWiFi syncTask) throws JSONException {
        int noRecords = 0;
        if ((!mForFolders && response.has("updated_items")) 
                || (mForFolders && response.has("updated_folders")) )  {
            try {
                JSONObject updatedRecords = response.getJSONObject(mForFolders ? "updated_folders" : "updated_items");
                
                // The length check guards the do-while, which calls next before hasNext and would
                // throw on an empty object.
                if (updatedRecords.length() > 0) {
                    Iterator<String> iterator = updatedRecords.keys();
                    String key;
                    long timestamp;
                    do {
                        key = iterator.next();
                        timestamp = updatedRecords.getLong(key);
                        try {
                            if (mForFolders) {
                                syncTask.getRecordMgr().updateDateOnFolder(key, timestamp);
                            } else {
                                syncTask.getRecordMgr().updateDateOnItem(key, timestamp);
                            }
                            String msg = Utils.getStringWithParams(syncTask.getContext().getString(mForFolders ? R.string.WiFiSyncUpdatedDateOnFolder : R.string.WiFiSyncUpdatedDateOnItem), key);
                            LogUtils.logMsg(msg);
                            syncTask.updateProgress(msg);
                            noRecords++;
                        } catch (Exception e) {
                            syncTask.updateProgress(
                                    Utils.getStringWithParams(syncTask.getContext().getString(mForFolders ? R.string.WiFiSyncCannotUpdateDateOnFolder : R.string.WiFiSyncCannotUpdateDateOnItem), key)
                            , Utils.getExceptionName(e)
                            );
                        }
                    } while (iterator.hasNext());
                }
                
            } catch (JSONException e) {
                // The new exception keeps only the name of the original one in its message.
                throw new JSONException("ERROR: cannot set updated date on records (" +Utils.getExceptionName(e)+")");
            }
        }

        return noRecords;
    }
    public void resetForFolders() {
        mForFolders = true;
        
    }
    
}
