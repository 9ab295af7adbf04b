/*
 * Parses the server's handshake message: it checks that the request name is "handshake" and reads
 * the session, timestamp and an optional profile, which is built and validated at once.
 * getNextRequest then produces the beginsync request carrying that profile's UUID. After
 * resetForAttachments switches the request name, it produces the attachment variant instead.
 */
package com.landeria.onepassword.wifi.command;

import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.wifi.dataobj.ExternalProfile;
import com.landeria.onepassword.wifi.dataobj.InvalidDataException;

import org.json.JSONObject;

/**
 * {
 *
 * request : "handshake", 
 * session : "1234556", 
 * timestamp : 14259232, 
 * profile : { ... } 
 *  }
 *
 */
public class Handshake extends WiFiRequest {

    ExternalProfile mExternalProfile;

    public Handshake(JSONObject handshake) throws MalformedRequestException, InvalidDataException {
        REQUEST = "handshake";
        NEXT_REQUEST = "beginsync";
        
        String request;
        try {
            request = handshake.getString("request");
            if (!request.equals(REQUEST)) {
                throw new InvalidDataException("invalid request");
            }
            
            mSessionUuid = handshake.getString("session");
            mTimeStamp = handshake.getLong("timestamp");
            if (handshake.has("profile")) {
                JSONObject profileJson = handshake.getJSONObject("profile");
                mExternalProfile = new ExternalProfile(profileJson);
                mExternalProfile.validateData();
            }
        } catch (InvalidDataException ide) {
            // An InvalidDataException from the name check or profile validation is rethrown
            // unchanged. Any other failure, such as a missing key, is wrapped with only the
            // exception's name.
            throw ide;
        } catch (Exception e) {
            throw new InvalidDataException(Utils.getExceptionName(e));
        }
        
    }
    
    public ExternalProfile getProfile() {
        return mExternalProfile;
    }

    public void resetForAttachments() {
        NEXT_REQUEST = "beginsync_attachments";
    }
    @Override
    public String getNextRequest() throws MalformedRequestException {
        JSONObject json = new JSONObject();
        try {
            json.put("request", NEXT_REQUEST);
            json.put("timestamp", System.currentTimeMillis()/1000);
            json.put("session", mSessionUuid);
            // When the handshake carried no profile, mExternalProfile is null. The resulting
            // NullPointerException is caught below and reported as MalformedRequestException.
            json.put("profile_uuid", mExternalProfile.mUuid);
            return json.toString();
        } catch (Exception e) {
            throw new MalformedRequestException (" cannot create next request  " + NEXT_REQUEST  + "[ "+Utils.getExceptionName(e)+"]");
        }
    }
}
