/*
 * Parses the server's opening auth message, reading the version, session, timestamp and
 * capabilities array into fields and flags. It rejects the message when required fields are
 * missing or wrong. Parsing runs inside the constructor, so any Auth that is constructed has
 * passed validation. getNextRequest then builds the handshake reply for the same session, and
 * describeServer renders the parsed values as text.
 */
package com.landeria.onepassword.wifi.command;

import android.text.TextUtils;

import com.landeria.onepassword.support.Utils;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * {
 * request : "auth", 
 * version : 1, -> integer
 * session : "12345788", -> uuid
 * timestamp : 1425927920, -> unix timestamp
 * capabilities : ["attachments"]
 * }
 *
 */
public class Auth extends WiFiRequest {

    int mVersion;
    private boolean mSupportMutlipleVaults;
    private boolean mSupportAttachments;
    private boolean mSupportStableMasterKeyForUuid;

    public Auth(JSONObject json ) throws MalformedRequestException {
        this.mDataJson  = json;
        REQUEST = "auth";
        NEXT_REQUEST = "handshake";
        // load throws before the constructor returns, so no half-parsed Auth object escapes.
        load();
    }

    private void load() throws  MalformedRequestException {
        String request = mDataJson.optString("request");
        // The opt getters yield 0 or an empty string for missing keys, and the check below treats
        // those values as malformed.
        mVersion = mDataJson.optInt("version");
        mSessionUuid = mDataJson.optString("session");
        mTimeStamp = mDataJson.optLong("timestamp");
        JSONArray capabilities = mDataJson.optJSONArray("capabilities");
        // Unknown capability strings are ignored, and a repeated capability only sets the same
        // flag again.
        if (null != capabilities && capabilities.length() > 0) {
            for (int i = 0; i < capabilities.length(); i++) {
                String capability = capabilities.optString(i);
                if (capability.equals("attachments")) {
                    mSupportAttachments = true;
                }
                else if (capability.equals("multiple_vaults")) {
                    mSupportMutlipleVaults = true;
                }
                else if (capability.equals("stable_master_key_for_uuid")) {
                    mSupportStableMasterKeyForUuid = true;
                }
            }
        }
        // Rejects the message when any of these holds: the request name is missing or is not
        // "auth", the version is 0, the session is empty, or the timestamp is 0.
        if (TextUtils.isEmpty(request) 
                || (!request.equals(REQUEST)) 
                || (mVersion == 0) 
                || TextUtils.isEmpty(mSessionUuid) 
                || (mTimeStamp == 0L)) {
            throw new MalformedRequestException (" malformed response ["+REQUEST+"] ");
        }
        
    }
    
    @Override
    public String getNextRequest() throws MalformedRequestException {
        JSONObject json = new JSONObject();
        try {
            json.put("request", NEXT_REQUEST);
            // Protocol timestamps are Unix seconds, so the millisecond clock is divided by 1000.
            json.put("timestamp", System.currentTimeMillis()/1000);
            json.put("session", mSessionUuid);
            // multiple_vaults is echoed as 1 only when the server announced that capability;
            // otherwise the key is left out.
            if (mSupportMutlipleVaults) {
                json.put("multiple_vaults", 1);
            }
            return json.toString();
        } catch (Exception e) {
            throw new MalformedRequestException (" cannot create next request  " + NEXT_REQUEST + "[ "+Utils.getExceptionName(e)+"]");
        }
    }
    public boolean supportsAttachments() {
        return mSupportAttachments;
    }

    public boolean supportsMultipleVaults() {
        return mSupportMutlipleVaults;
    }

    public boolean supportsStableMasterKeyForUuid() { return mSupportStableMasterKeyForUuid; }

    public String describeServer() {
        // mTimeStamp is in seconds and is scaled to milliseconds before formatting with a 12-hour
        // clock and an AM/PM marker.
        String desc = "=======\nServer version:"+mVersion
                + "\nSession:"+ mSessionUuid
                + "\nTimestamp:"+new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a zz").format(mTimeStamp * 1000L)
                + "\nSupports Attachments:"; 
        desc +=  mSupportAttachments ? "YES" : "NO";
        desc +=  "\nMultiple Vaults:"; 
        desc +=  mSupportMutlipleVaults ? "YES" : "NO";
        desc +=  "\nSupportStableMasterKeyForUuid:";
        desc +=  mSupportStableMasterKeyForUuid ? "YES" : "NO";
        desc += "\n========";
        return desc;
    }

}
