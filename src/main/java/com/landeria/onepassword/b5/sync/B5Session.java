/*
 * Holds the state of one authenticated server session: the session id and symmetric key, the
 * account and user identifiers, the user's auth data, and a counter that numbers requests within
 * the session. Fields are filled through setters, and isSessionValid reports whether all the
 * identifiers and the key are present. getSessionJwkAsJson exports the key as a JSON Web Key
 * tagged with the session id.
 */
package com.landeria.onepassword.b5.sync;

import android.text.TextUtils;

import com.landeria.onepassword.b5.sync.obj.UserAuthData;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.support.Utils;

import org.jose4j.base64url.Base64Url;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class B5Session {

    private String mSessionId;
    private byte[] mSessionKey;
    private long mAccountId;
    private String mAccountUuid;
    private String mUserUuid;
    private UserAuthData mUserAuthData;
    //sequence to identify individual requests within a session
    private long mRequestId = 0;

    public boolean isSessionValid() {
        // User auth data isn't checked here; a zero or negative account id, or an empty key array,
        // also makes the session invalid.
        if (TextUtils.isEmpty(mAccountUuid) ||
                TextUtils.isEmpty(mUserUuid) ||
                TextUtils.isEmpty(mSessionId) ||
                mAccountId <= 0 ||
                mSessionKey == null || mSessionKey.length <= 0) {
            return false;
        }
        return true;
    }

    public long getRequestId() {
        // Returns the last id handed out without advancing it; this is 0 before any request.
        return mRequestId;
    }

    //Returns: Request Id to make individual request in the session (incremented by 1)
    public long getNextRequestId() {
        // Pre-increment, so the first call returns 1 and the second returns 2.
        return ++mRequestId;
    }

    public long getAccountId() {
        return mAccountId;
    }

    public void setAccountId(long mAccountId) {
        this.mAccountId = mAccountId;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public void setSessionId(String mSessionId) {
        this.mSessionId = mSessionId;
    }

    public byte[] getSessionKey() {
        return mSessionKey;
    }

    public void setSessionKey(byte[] mSessionKey) {
        this.mSessionKey = mSessionKey;
    }

    public String getAccountUuid() {
        return mAccountUuid;
    }

    public void setAccountUuid(String mAccountUuid) {
        this.mAccountUuid = mAccountUuid;
    }

    public String getUserUuid() {
        return mUserUuid;
    }

    public void setUserUuid(String mUserUuid) {
        this.mUserUuid = mUserUuid;
    }

    public UserAuthData getUserAuthData() {
        return mUserAuthData;
    }

    public void setUserAuthData(final UserAuthData userAuthData) {
        this.mUserAuthData = userAuthData;
    }

    public JSONObject getSessionJwkAsJson() throws AppInternalError {
        JSONObject jwkAsJson = new JSONObject();
        try {
            // The key bytes go in as base64url; "oct" marks a symmetric key, and key_ops limits it
            // to encrypt and decrypt under AES-256-GCM.
            jwkAsJson.put("k", Base64Url.encode(mSessionKey));
            jwkAsJson.put("ext", true);
            jwkAsJson.put("key_ops", new JSONArray().put("encrypt").put("decrypt"));
            jwkAsJson.put("alg", "A256GCM");
            jwkAsJson.put("kty", "oct");
            jwkAsJson.put("kid", mSessionId);
        } catch (JSONException e) {
            // JSON failures are rethrown as AppInternalError carrying only the exception name.
            throw new AppInternalError("getSessionJwkAsJson() =>" + Utils.getExceptionName(e));
        }
        return jwkAsJson;
    }

    public String printSession() {
        // Includes the id, account and request counter but never the key.
        return "Session:" + mSessionId +
                " acct:" + mAccountUuid + "(" + mAccountId + ")" +
                " req:" + mRequestId;
    }
}
