/*
 * Builds and interprets a GET authentication request. The constructor appends the email, the
 * current account key's version and id, the device id and an optional auth hash to the request
 * URL. If the email is missing or the URL cannot be built, it marks the request data invalid
 * instead of throwing. parseResponse reads the string fields, runs the base parser, then requires
 * userAuth and accountKeyUuid when the status is "ok". A non-ok status is tolerated only for the
 * two device states; any other failure becomes a B5CommandException. Afterwards the getters expose
 * the parsed values.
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

import org.json.JSONException;
import org.json.JSONObject;

public class GetAuth extends B5Command {
    private String          mUserEmail;
    private String          mSessionId;
    private String          mStatus;
    private String          mNewEmail;
    private String          mNewDomain;
    private String          mNewHost;
    private String          mAcctKeyFormat;
    private UserAuthData    mUserAuthData;
    private String          mAccountKeyUuid;

    public GetAuth(Context cntx, String pUrl, String pEmail, AccountKey pCurrentKey, String pAuthHash) {
        super(cntx, pUrl, null);

        mCommandName = "AUTH";
        mRequestType = Enumerations.HttpRequestTypesEnum.GET;

        try {
            mUserEmail = pEmail;
            if (mUserEmail == null || mUserEmail.length() == 0) {
                throw new Exception("user Email is required");
            }

            mRequestUrl += mUserEmail;
            mRequestUrl += "/" + pCurrentKey.getKeyVersion();
            mRequestUrl += "/" + pCurrentKey.getKeyId();
            mRequestUrl += "/" + Utils.getDeviceId(cntx);
            // The trailing slash is added whether or not the hash segment is present.
            mRequestUrl += (!TextUtils.isEmpty(pAuthHash) ? "/" + pAuthHash : "") + "/";

        } catch (Exception ex) {
            mHasValidRequestData = false;
            this.mRequestDataErrorMsg = mCommandName + " has missing request data " + Utils.getExceptionName(ex);
        }
    }

    @Override
    protected boolean decryptResponse() { return false; }

    @Override
    public String getSessionId() { return mSessionId; }

    public String getAccountKeyUuid() {
        return mAccountKeyUuid;
    }

    /**
     * optString stores an empty string for an absent key, so these getters map empty values to
     * null for callers.
     */
    public String getAcctKeyFormat() {
        return !TextUtils.isEmpty(mAcctKeyFormat) ? mAcctKeyFormat : null;
    }

    public UserAuthData getUserAuthData() {
        return mUserAuthData;
    }

    public String getNewEmail() {
        return !TextUtils.isEmpty(mNewEmail) ? mNewEmail : null;
    }

    public String getNewDomain() {
        return !TextUtils.isEmpty(mNewDomain) ? mNewDomain : null;
    }

    public String getNewHost() {
        return !TextUtils.isEmpty(mNewHost) ? mNewHost : null;
    }

    @Override
    protected String getUrlPath() {
        return "/api/v2/auth/";
    }

    public boolean isDeviceDeleted() {
        return (!TextUtils.isEmpty(mStatus) && mStatus.equalsIgnoreCase("device-deleted"));
    }

    public boolean isDeviceNotRegistered() {
        return (!TextUtils.isEmpty(mStatus) && mStatus.equalsIgnoreCase("device-not-registered"));
    }

    /**
     * Either an app-level error carrying the specific error code or the dedicated server status
     * counts, and both require hasError to be true.
     */
    public boolean isAcctDeleted() {
        return hasError() && ((mServerStatus == ServerErrorCodes.SERVER_STATUS_APP_ERROR && mServerErrorCode == ServerErrorCodes.ACCT_DELETED) ||
                mServerStatus == ServerErrorCodes.SERVER_STATUS_ACCT_DELETED_USER_ERROR);
    }

    public boolean isAcctInRecovery() {
        return hasError() && ((mServerStatus == ServerErrorCodes.SERVER_STATUS_APP_ERROR && mServerErrorCode == ServerErrorCodes.RECOVERY_ACCEPTED) ||
                mServerStatus == ServerErrorCodes.SERVER_STATUS_RECOVERY_ACCEPTED_ERROR);
    }

    public boolean isAcctSuspended() {
        return hasError() && ((mServerStatus == ServerErrorCodes.SERVER_STATUS_APP_ERROR && mServerErrorCode == ServerErrorCodes.ACCT_SUSPENDED) ||
                mServerStatus == ServerErrorCodes.SERVER_STATUS_ACCT_SUSPENDED_USER_ERROR);
    }

    @Override
    protected void parseResponse(JSONObject pResponse) throws B5CommandException, B5EncryptionException {
        // optString returns an empty string rather than null for missing keys, so mStatus is never
        // null and the status comparison below cannot throw.
        mSessionId = pResponse.optString("sessionID");
        mStatus = pResponse.optString("status");
        mNewEmail = pResponse.optString("newEmail");
        mAcctKeyFormat = pResponse.optString("accountKeyFormat");
        mNewDomain = pResponse.optString("newDomain");
        mNewHost = pResponse.optString("newHost");
        // Runs before validation so that the exception thrown below carries whatever server status
        // and error code the base class holds at that point.
        super.parseResponse(pResponse);

        String errorMessage = null;
        if (mStatus.equalsIgnoreCase("ok")) {
            if (pResponse.has("userAuth")) {
                try {
                    mUserAuthData = new UserAuthData(pResponse.getJSONObject("userAuth"));
                } catch (JSONException | AppInternalError ex) {
                    errorMessage = "ERROR: Cannot get userAuth object !" + Utils.getExceptionName(ex);
                }
            } else { errorMessage = "ERROR: AUTH has no userAuth data !"; }

            // accountKeyUuid is checked only after userAuth parsed, so the first error found is
            // the one reported.
            if (TextUtils.isEmpty(errorMessage)) {
                if (pResponse.has("accountKeyUuid")) {
                    try {
                        mAccountKeyUuid = pResponse.getString("accountKeyUuid");
                    } catch (JSONException ex) {
                        errorMessage = "ERROR: cannot get accountKeyUuid (" + Utils.getExceptionName(ex) + ")";
                    }
                } else { errorMessage = "ERROR: AUTH has no accountKeyUuid !"; }
            }
        } else {
            // device-not-registered and device-deleted leave errorMessage null, so no exception is
            // thrown and callers can test them with isDeviceNotRegistered and isDeviceDeleted. Any
            // other status, including an empty one, throws.
            if (!isDeviceNotRegistered() && !isDeviceDeleted()) {
                errorMessage = "ERROR: invalid account status: (" + mStatus + ")";
            }
        }
        if (!TextUtils.isEmpty(errorMessage)) {
            throw new B5CommandException(mServerStatus, mServerErrorCode, errorMessage);
        }
    }

    @Override
    public String printInfo() {
        String result;
        // Invalid request data is reported first, then the success summary, and otherwise the base
        // class's error report.
        if (!mHasValidRequestData) { result = "Invalid Request Data:" + mRequestDataErrorMsg; }
        else if (!hasError()) {
            // The session shown comes from mB5Session, not from the mSessionId parsed out of this
            // response.
            result = getCommandName() + "==> session:" + ((mB5Session != null) ? mB5Session.getSessionId() : "UNKNOWN_VALUE") +
                    " [" + (!TextUtils.isEmpty(mStatus) ? mStatus : "UNKNOWN_VALUE") + ":" + mServerStatus + "]" +
                    "\nurl:" + mRequestUrl;
            if (!TextUtils.isEmpty(mNewDomain)) {
                result +=  "\nNewDomain:" + mNewDomain;
            }
        } else {
            result = super.printInfo();
        }
        return result;
    }
}
