/*
 * Registers this device with the server, or re-authorizes it after adjustUrlForReauthorize.
 * getRequestData sends the device details JSON unencrypted, and parseResponse records whether the
 * reply carried success "1", which isRegisteredOk reports.
 */
package com.landeria.onepassword.b5.sync.command;

import android.content.Context;
import android.text.TextUtils;

import com.landeria.onepassword.b5.crypto.B5EncryptionException;
import com.landeria.onepassword.b5.sync.B5Session;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.support.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class PostDevice extends B5Command {

    private boolean mRegisteredOk;

    public PostDevice(Context context, String syncUrl, B5Session b5Session) {

        super(context, syncUrl, b5Session);
        mCommandName = "DEVICE";
        mRequestType = Enumerations.HttpRequestTypesEnum.POST;
    }

    /**
     * Appends "/<device id>/reauthorize" to the current request URL and switches to PUT. Call it
     * once, before execute, since a second call appends again. If the device id can't be obtained,
     * the exception comes before the append, so the URL and POST method stay unchanged.
     */
    public PostDevice adjustUrlForReauthorize() {
        try {
            mRequestUrl += "/" + Utils.getDeviceId(mContext) + "/reauthorize";
            mRequestType = Enumerations.HttpRequestTypesEnum.PUT;
        } catch (Exception e) {
            // Not much we can do here
        }
        return this;
    }

    @Override
    public String printInfo() {
        String desc = null;
        if (!hasError()) {
            desc = getCommandName() + " ==>" 
                      + " sessionId=" + (!TextUtils.isEmpty(mB5Session.getSessionId()) ? mB5Session.getSessionId() : "UNKNOWN_VALUE") 
                      + " registeredOk=" + mRegisteredOk;
        } else {
            desc = super.printInfo();
        }

        return desc;
    }

    @Override
    protected void parseResponse(JSONObject responseJsonObject) throws B5CommandException, B5EncryptionException {

        super.parseResponse(responseJsonObject);
        try {
            // True only when "success" is present and reads as the string "1". A missing key gives
            // false, and a read failure leaves the earlier value, which is false by default.
            mRegisteredOk = (responseJsonObject.has("success") && responseJsonObject.getString("success").equals("1"));
        } catch (JSONException e) {
            // keep the previous value
        }
    }

    @Override
    public String getRequestData() {
        JSONObject deviceData;
        try {
            deviceData = B5Utils.getDeviceDetailsJson(mContext);
        } catch (Exception e) {
            // A failure while building the device details yields a null request body.
            return null;
        }
        return deviceData.toString();
    }

    public boolean isRegisteredOk() {
        return mRegisteredOk;
    }

    @Override
    protected boolean decryptResponse() {
        return false;
    }

    @Override
    protected String getUrlPath() {
        return "/api/v1/device";
    }
}
