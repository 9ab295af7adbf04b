package com.landeria.onepassword.b5.sync.command;

import android.content.Context;

import com.landeria.onepassword.b5.crypto.B5EncryptionException;
import com.landeria.onepassword.b5.sync.B5Session;
import com.landeria.onepassword.enums.Enumerations;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server to send an MFA code by the given method; the reply may give the code's length.
 */
public class PostMfaCode extends B5Command {

    private String mMethod;
    private int mNoOfDigits;

    public PostMfaCode(Context context, String url, B5Session b5Session, String method) {
        super(context, url, b5Session);
        mCommandName = "SEND_MFA_CODE";
        mMethod = method;
        mRequestType = Enumerations.HttpRequestTypesEnum.POST;

    }

    @Override
    public String getRequestData() {
        try {
            // Any failure building the body yields null request data.
            return new JSONObject().put("method", mMethod).toString();
        } catch (Exception e) {
            return null;
        }
    }

    public int getNoOfDigits() {
        return mNoOfDigits;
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
    protected void parseResponse(JSONObject responseJsonObject) throws B5EncryptionException, B5CommandException {

        try {
            super.parseResponse(responseJsonObject);
            // length is optional, and mNoOfDigits stays 0 when it is absent. A non-numeric value
            // throws and is reported as a parse error.
            if (responseJsonObject.has("length")) {
                mNoOfDigits = responseJsonObject.getInt("length");
            }
        } catch (JSONException e) {
            throw new B5CommandException(mServerStatus, mServerErrorCode, "ERROR [" + mCommandName + "] cannot parse response");
        }
    }

    @Override
    protected boolean decryptResponse() {
        return false;
    }

    @Override
    protected String getUrlPath() {
        return "/api/v1/user/mfa/code";
    }
}
