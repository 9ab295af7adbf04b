/*
 * Asks for the account's Play Store subscription with a GET and keeps the subscription id and
 * token from the decrypted reply for the two getters.
 */
package com.landeria.onepassword.b5.sync.command;

import android.content.Context;

import com.landeria.onepassword.b5.crypto.B5EncryptionException;
import com.landeria.onepassword.b5.sync.B5Session;
import com.landeria.onepassword.enums.Enumerations;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSubscription extends B5Command {

    private String mSubscriptionId;
    private String mSubscriptionToken;

    public GetSubscription(Context context, String urlId, B5Session b5Session) {
        super(context, urlId, b5Session);
        mCommandName = "SUBSCRIPTIONS";
        mRequestType = Enumerations.HttpRequestTypesEnum.GET;
    }

    public String getSubscriptionId() {
        return mSubscriptionId;
    }

    public String getSubscriptionToken() {
        return mSubscriptionToken;
    }

    @Override
    protected void parseResponse(final JSONObject response) throws B5EncryptionException, B5CommandException {
        super.parseResponse(response);
        try {
            JSONObject rawResponse = new JSONObject(mDecryptedResponse);
            // optString returns an empty string for a missing key, so valid JSON leaves both
            // fields non-null. If the decrypted text is not JSON, the exception is caught without
            // rethrow and both fields keep their previous values, null on first use.
            mSubscriptionId = rawResponse.optString("subscriptionUID");
            mSubscriptionToken = rawResponse.optString("subscriptionToken");
        } catch (JSONException e) {
        }
    }


    @Override
    protected String getUrlPath() {
        return "/api/v1/subscriptions/playstore";
    }
}
