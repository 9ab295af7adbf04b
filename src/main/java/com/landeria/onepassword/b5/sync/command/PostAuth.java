/*
 * Posts the session id and the caller's userA value to the auth endpoint and reads userB from the
 * reply. decryptResponse returns false, so parseResponse reads userB from the raw response object
 * rather than from mDecryptedResponse, and only when the base class found no error.
 */
package com.landeria.onepassword.b5.sync.command;

import android.content.Context;

import com.landeria.onepassword.b5.crypto.B5EncryptionException;
import com.landeria.onepassword.b5.sync.B5Session;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.support.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class PostAuth extends B5Command {

    String mUserA;
    String mUserB;

    public PostAuth(final Context context, final String serverUrl, B5Session b5Session, final String userA) {
        super(context, serverUrl, b5Session);

        mCommandName = "AUTH_POST";
        mRequestType = Enumerations.HttpRequestTypesEnum.POST;

        mUserA = userA;
    }

    @Override
    protected String getUrlPath() {
        return "/api/v1/auth";
    }

    @Override
    protected boolean decryptResponse() {
        return false;
    }

    @Override
    public void parseResponse(final JSONObject response) throws B5CommandException, B5EncryptionException {
        super.parseResponse(response);
        // A reply without error must carry userB; its absence is reported with its own message
        // instead of a JSON error.
        if (!hasError()) {
            if (!response.has("userB"))
                throw new B5CommandException(mServerStatus, mServerErrorCode
                        , "ERROR: [" + mCommandName + "] has no userB");

            try {
                mUserB = response.getString("userB");
            } catch (JSONException e) {
                throw new B5CommandException(mServerStatus, mServerErrorCode
                        , "ERROR: [" + mCommandName + "] " + Utils.getStacktraceString(e));
            }
        }
    }

    @Override
    public String getRequestData() {
        String requestData;
        try {
            JSONObject requestJson = new JSONObject();

            requestJson.put("sessionID"
                    , mB5Session.getSessionId()
            );
            // org.json drops the key when the value is null, so a null userA sends a body without
            // userA.
            requestJson.put("userA", mUserA);

            requestData = requestJson.toString();
        } catch (Exception e) {
            // Any failure while building the JSON yields null request data instead of an
            // exception.
            requestData = null;
        }

        return requestData;
    }

    public String getUserB() {
        return mUserB;
    }

    @Override
    public String printInfo() {
        // Invalid request data is reported before the error state is checked; on success only the
        // command name and session id are printed.
        if (!mHasValidRequestData) {
            return "Invalid Request Data:" + mRequestDataErrorMsg;
        } else if (!hasError()) {
            return getCommandName() + "==> sessionId=" + (mB5Session != null ? mB5Session.getSessionId() : "UNKNOWN_VALUE");
        } else return super.printInfo();
    }
}
