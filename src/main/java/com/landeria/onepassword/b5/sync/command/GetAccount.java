/*
 * Fetches the account attributes for the current session and copies them into an Account object.
 * Callers can pass in an existing Account, which is then updated in place. If none is given, a new
 * Account is created during parsing. The constructor only records request-data problems;
 * parseResponse does the work once the superclass has decrypted the response into
 * mDecryptedResponse.
 */
package com.landeria.onepassword.b5.sync.command;

import android.content.Context;
import android.text.TextUtils;

import com.landeria.onepassword.b5.crypto.B5EncryptionException;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.sync.B5Session;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.support.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAccount extends B5Command {

    Account mAccount;

    /**
     * Delegates to the server-based constructor with the account's own server and only then stores
     * the account, so the validation there never sees it.
     */
    public GetAccount(Context context, Account acct, B5Session session) {
        this(context, acct.mServer, session);
        mAccount = acct;
    }

    public GetAccount(Context context, String b5Server, B5Session session) {
        super(context, b5Server, session);
        mCommandName = "ACCOUNT";
        mRequestType = Enumerations.HttpRequestTypesEnum.GET;

        LogUtils.logB5Msg("===" + mCommandName + "===");

        // The first failed check wins: with an empty session key the session-id check is skipped
        // and only the key error is reported. mHasValidRequestData is only ever set to false here.
        if (mSessionKey == null || mSessionKey.length == 0) {
            mHasValidRequestData = false;
            mRequestDataErrorMsg = "ERROR [" + mCommandName + "]  encryptionKey is null !";
        } else if (TextUtils.isEmpty(session.getSessionId())) {
            mHasValidRequestData = false;
            mRequestDataErrorMsg = "ERROR [" + mCommandName + "]  sessionId is null !";
        }
        if (!mHasValidRequestData) {
            LogUtils.logB5Msg(mRequestDataErrorMsg);
        }

    }

    @Override
    protected void parseResponse(JSONObject response) throws B5EncryptionException, B5CommandException {
        super.parseResponse(response);
        String errMsg = null;
        try {
            JSONObject obj = new JSONObject(mDecryptedResponse);

            // accountUuid is the only field whose absence is reported by name. Other optional
            // fields fall back to optString's empty string, or 0 for versions.
            if (!obj.has("accountUuid")) {
                errMsg = "ERROR [" + mCommandName + "] accountUuid missing in response";
            }

            // This throw is not a JSONException, so it propagates directly with the server status
            // and error code from the superclass.
            if (errMsg != null) throw new B5CommandException(mServerStatus, mServerErrorCode, errMsg);

            if (mAccount == null) {
                mAccount = new Account();
            }
            mAccount.mBaseAvatarUrl = obj.optString("baseAvatarURL");
            mAccount.mBaseAttachmentUrl = obj.optString("baseAttachmentURL");
            mAccount.mUuid = obj.optString("accountUuid");
            mAccount.mUserUuid = obj.optString("userUuid");
            mAccount.mAcctType = obj.optString("accountType");
            if (TextUtils.isEmpty(mAccount.mAcctState)) {  // Only set the account state when none is known yet.
                // getString throws when accountState is missing, which the catch below turns into
                // a parse error. This only happens while the account has no state yet.
                mAccount.mAcctState = obj.getString("accountState");
            }
            mAccount.mAccountName = obj.optString("accountName");
            mAccount.mTeamAvatar = obj.optString("accountAvatar");
            mAccount.mEmail = obj.optString("email");
            mAccount.mFirstName = obj.optString("firstName");
            mAccount.mLastName = obj.optString("lastName");
            mAccount.mAvatar = obj.optString("avatar");

            // The versions are copied only for an account whose mId is zero or negative. An
            // account with a positive id, for example 5, keeps its existing mAcctVersion and
            // mUserVersion.
            if (mAccount.mId <= 0L) {
                mAccount.mAcctVersion = obj.optInt("accountVersion");
                mAccount.mUserVersion = obj.optInt("userVersion");
            }
        } catch (JSONException e) {
            throw new B5CommandException(mServerStatus, mServerErrorCode, "ERROR [" + mCommandName + "] cannot parse response=>" + response.toString());
        }
    }

    /**
     * On success this delegates to mAccount.printInfo, which requires that a successful parse has
     * already filled mAccount.
     */
    @Override
    public String printInfo() {
        String ret = "";
        if (hasError()) {
            ret = super.printInfo();
        } else {
            ret = getCommandName() + "==>" + mAccount.printInfo();
        }
        return ret;
    }

    public Account getB5Acct() {
        return mAccount;
    }

    @Override
    protected String getUrlPath() {
        return "/api/v1/account/attrs";
    }
}
