/*
 * Sends item usage records as one JSON array to /api/v1/user/itemusage, encrypted with the session
 * id and session key; the reply is not decrypted.
 */
package com.landeria.onepassword.b5.sync.command;

import android.content.Context;
import android.text.TextUtils;

import com.landeria.onepassword.b5.crypto.B5CryptoUtils;
import com.landeria.onepassword.b5.crypto.B5EncryptionException;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.sync.B5Session;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.support.LogUtils;

import org.json.JSONArray;

public class PostItemUsage extends B5Command {

    private JSONArray mItemUsageJsonArr;

    public PostItemUsage(Context context, String syncUrl, VaultB5 vault, B5Session b5Session, JSONArray itemUsageJsonArr) {

        super(context, syncUrl, b5Session);

        mCommandName = "ITEM_USAGE";
        mRequestType = Enumerations.HttpRequestTypesEnum.POST;
        mItemUsageJsonArr = itemUsageJsonArr;

        LogUtils.logB5Msg("===" + mCommandName + "===");
        // A missing session key or session id marks the request data invalid and logs why. The key
        // is checked first, so when both are missing only the key error is recorded.
        if (mSessionKey == null || mSessionKey.length == 0) {
            mHasValidRequestData = false;
            mRequestDataErrorMsg = "ERROR [" + mCommandName + "]  encryptionKey is null !";
        } else if (TextUtils.isEmpty(b5Session.getSessionId())) {
            mHasValidRequestData = false;
            mRequestDataErrorMsg = "ERROR [" + mCommandName + "]  sessionId is null !";
        }

        if (!mHasValidRequestData) {
            LogUtils.logB5Msg(mRequestDataErrorMsg);
        }
    }

    @Override
    public String getRequestData() throws B5EncryptionException {
        // The whole array is serialised and encrypted on each call, using the session key checked
        // in the constructor.
        return B5CryptoUtils.encryptTraffic(mItemUsageJsonArr.toString(), mB5Session.getSessionId(), mSessionKey);
    }

    @Override
    protected String getUrlPath() {
        return "/api/v1/user/itemusage";
    }

    @Override
    protected boolean decryptResponse() {
        return false;
    }
}
