/*
 * Builds and runs the first step of sign-in. The constructor packs the email, account key format
 * and id, device id and an optional user id into a plain JSON body, and getRequestData sends it
 * unencrypted to /api/v3/auth/start. parseResponse stores the reply's session id, status and any
 * new email, domain or host. A status of "ok" must also carry userAuth and accountKeyUuid, which
 * the getters then hand out. The is* methods let the caller tell device-not-registered or
 * device-deleted replies apart from suspended, deleted or recovering accounts.
 */
package com.landeria.onepassword.b5.sync.command;

import android.content.Context;
import android.text.TextUtils;

import com.landeria.onepassword.b5.crypto.B5EncryptionException;
import com.landeria.onepassword.b5.dataobj.AccountKey;
import com.landeria.onepassword.b5.sync.obj.UserAuthData;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.support.Utils;

import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object that handles B5 Version 3 authorization
 */
public class PostAuthStart extends B5Command {

    /**
     * Request body built once in the constructor; getRequestData serialises it on each call.
     */
    private JSONObject mRequestDataJson = new JSONObject();

    private String mSessionId;
    private String mAccountKeyUuid;
    private String mStatus; // The srp initialization might include a status of
                            // "ok"
    private UserAuthData mUserAuthData;

    /**
     * Filled from newHost, newDomain and newEmail in the reply; optString leaves them as empty
     * strings when absent, and the getters turn empty into null.
     */
    private String mNewHost;
    private String mNewDomain;
    private String mNewEmail;

    public PostAuthStart(Context context, String url, String email, AccountKey accountKey, String userUUid) {

        // No session exists yet at this step, so the base command gets null for it.
        super(context, url, null);

        mCommandName = "AUTH";
        mRequestType = Enumerations.HttpRequestTypesEnum.POST;

        // A JSON or device-id failure is swallowed, so the body keeps only the keys put before the
        // failure; for example, if getDeviceId throws, email, skformat and skid are sent without
        // deviceUuid.
        try {
            mRequestDataJson.put("email", email);
            mRequestDataJson.put("skformat", accountKey.getKeyVersion());
            mRequestDataJson.put("skid", accountKey.getKeyId());
            mRequestDataJson.put("deviceUuid", Utils.getDeviceId(context));
            // userUuid is optional and is left out when empty or null.
            if (!TextUtils.isEmpty(userUUid)) {
                mRequestDataJson.put("userUuid", userUUid);
            }
        } catch (JSONException | NoSuchAlgorithmException e) {
            // not much to do
        }
    }

    @Override
    public String printInfo() {
        String desc = null;
        // Three cases: request data marked invalid, a successful reply summarised as session,
        // status and HTTP status, or the base class's error description.
        if (!mHasValidRequestData) {
            desc = "Invalid Request Data:" + mRequestDataErrorMsg;
        } else if (!hasError()) {
            desc = getCommandName() + "==> session:"
                    + (mB5Session != null ? mB5Session.getSessionId() : "UNKNOWN_VALUE") + " [" + (!TextUtils.isEmpty(mStatus) ? mStatus : "UNKNOWN_VALUE") + ":" + mServerStatus + "]";
            desc += "\nurl:" + mRequestUrl;
            if (!TextUtils.isEmpty(mNewDomain))
                desc += "\nNewDomain:" + mNewDomain;
        } else {
            desc = super.printInfo();
        }
        return desc;
    }

    /**
     * This part of the command is sent in the clear, not encrypted.
     * 
     * @return requestData
     */
    @Override
    public String getRequestData() {
        return mRequestDataJson.toString();
    }

    @Override
    protected boolean decryptResponse() {
        return false;
    }

    /**
     * Examines the JSON response received from the server and processes
     * successful response information or errorResponse data.
     * 
     * @param responseJsonObject
     *            The successful JSON response received from the server
     * @throws B5CommandException
     *             exception for invalid data/etc
     * @throws B5EncryptionException
     *             exception for an encryption problem in the traffic
     */
    @Override
    protected void parseResponse(JSONObject responseJsonObject) throws B5CommandException, B5EncryptionException {

        // These are read before the shared processing, so the session id, status and new host,
        // domain and email are kept even when super.parseResponse throws.
        mSessionId = responseJsonObject.optString("sessionID");
        mStatus = responseJsonObject.optString("status");
        mNewEmail = responseJsonObject.optString("newEmail");
        mNewDomain = responseJsonObject.optString("newDomain");
        mNewHost = responseJsonObject.optString("newHost");

        // does all the common error processing etc
        super.parseResponse(responseJsonObject);

        // errorMsg stays null on success; the first step that sets it skips the later checks and
        // ends in one B5CommandException. For example, status "ok" with userAuth but no
        // accountKeyUuid sets "AUTH has no accountKeyUuid !" and throws.
        String errorMsg = null;
        // optString returns "" for a missing status, so mStatus is not null here; an empty status
        // is not "ok" and falls through to the invalid-status error.
        if (mStatus.equalsIgnoreCase("ok")) {
            if (responseJsonObject.has("userAuth")) {

                try {
                    mUserAuthData = new UserAuthData(responseJsonObject.getJSONObject("userAuth"));
                } catch (JSONException | AppInternalError e) {
                    errorMsg = "ERROR: Cannot get userAuth object !" + Utils.getExceptionName(e);
                }
            } else {
                errorMsg = "ERROR: AUTH has no userAuth data !";
            }

            if (TextUtils.isEmpty(errorMsg)) {
                if (responseJsonObject.has("accountKeyUuid")) {

                    try {
                        mAccountKeyUuid = responseJsonObject.getString("accountKeyUuid");
                    } catch (JSONException e) {
                        errorMsg = "ERROR: cannot get accountKeyUuid (" + Utils.getExceptionName(e) + ")";
                    }
                } else {
                    errorMsg = "ERROR: AUTH has no accountKeyUuid !";
                }
            }
        } else if (!isDeviceNotRegistered() && !isDeviceDeleted()) {
            errorMsg = "ERROR: invalid account status: (" + mStatus + ")";
        }

        if (!TextUtils.isEmpty(errorMsg))
            throw new B5CommandException(mServerStatus, mServerErrorCode, errorMsg);
    }

    public String getAccountKeyUuid() {
        return mAccountKeyUuid;
    }

    public UserAuthData getUserAuthData() {
        return mUserAuthData;
    }

    public boolean isAcctSuspended() {
        // Suspension shows up either as an app error carrying ACCT_SUSPENDED or as its own server
        // status, and both require hasError(); isAcctDeleted and isAcctInRecovery follow the same
        // two-way test.
        return hasError() && ((mServerStatus == ServerErrorCodes.SERVER_STATUS_APP_ERROR && mServerErrorCode == ServerErrorCodes.ACCT_SUSPENDED) || (mServerStatus == ServerErrorCodes.SERVER_STATUS_ACCT_SUSPENDED_USER_ERROR));
    }

    public boolean isAcctDeleted() {
        return hasError() && ((mServerStatus == ServerErrorCodes.SERVER_STATUS_APP_ERROR && mServerErrorCode == ServerErrorCodes.ACCT_DELETED) || (mServerStatus == ServerErrorCodes.SERVER_STATUS_ACCT_DELETED_USER_ERROR));
    }

    public boolean isAcctInRecovery() {
        return hasError() && ((mServerStatus == ServerErrorCodes.SERVER_STATUS_APP_ERROR && mServerErrorCode == ServerErrorCodes.RECOVERY_ACCEPTED) || (mServerStatus == ServerErrorCodes.SERVER_STATUS_RECOVERY_ACCEPTED_ERROR));
    }

    public String getNewEmail() {
        return !TextUtils.isEmpty(mNewEmail) ? mNewEmail : null;
    }

    public String getNewHost() {
        return !TextUtils.isEmpty(mNewHost) ? mNewHost : null;
    }

    public String getNewDomain() {
        return !TextUtils.isEmpty(mNewDomain) ? mNewDomain : null;
    }

    @Override
    public String getSessionId() {
        return mSessionId;
    }

    public boolean isDeviceNotRegistered() {
        // Matches case-insensitively; the empty check covers calls made before any reply is
        // parsed, while mStatus is still null.
        return (!TextUtils.isEmpty(mStatus) && mStatus.equalsIgnoreCase("device-not-registered"));
    }

    public boolean isDeviceDeleted() {
        return (!TextUtils.isEmpty(mStatus) && mStatus.equalsIgnoreCase("device-deleted"));
    }

    @Override
    protected String getUrlPath() {
        return "/api/v3/auth/start";
    }
}
