/*
 * Holds one Play Store subscription purchase (account uuid, sku, token, order id) and converts it
 * to and from a four-key JSON text. One constructor takes an account and the purchase fields, the
 * other reads JSON in the layout toJsonString writes. Equality compares sku, token and order id
 * ignoring case, and ignores the account uuid.
 */
package com.landeria.onepassword.b5.subscription;

import android.text.TextUtils;

import com.landeria.onepassword.b5.dataobj.Account;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlaySubscription
{
    private static String JSON_KEY_ACCOUNT_UUID = "accountUuid";
    private static String JSON_KEY_SKU = "sku";
    private static String JSON_KEY_TOKEN = "token";
    private static String JSON_KEY_ORDER_ID = "orderId";

    public String mAccountUuid;
    public String mSku;
    public String mToken;
    public String mOrderId;

    public GooglePlaySubscription(Account account, String sku, String token, String orderId)
    {
        // A null account gives a null uuid, which toJsonString then leaves out.
        mAccountUuid = (account != null) ? account.mUuid : null;
        mSku = sku;
        mToken = token;
        mOrderId = orderId;
    }

    /**
     * accountUuid is optional; sku, token and orderId are required. Bad JSON or a missing key
     * stops parsing at that point with no exception: text holding sku and token but no orderId
     * leaves mOrderId null.
     */
    public GooglePlaySubscription(String subscriptionJson)
    {
        try
        {
            JSONObject rootContainer = new JSONObject(subscriptionJson);
            mAccountUuid = rootContainer.has(JSON_KEY_ACCOUNT_UUID)? rootContainer.getString(JSON_KEY_ACCOUNT_UUID) : null;
            mSku = rootContainer.getString(JSON_KEY_SKU);
            mToken = rootContainer.getString(JSON_KEY_TOKEN);
            mOrderId = rootContainer.getString(JSON_KEY_ORDER_ID);
        }
        catch (JSONException ignored)
        {
        }
    }

    public String toJsonString()
    {
        try
        {
            // create JSON object
            JSONObject rootContainer = new JSONObject();
            // An empty uuid is not written, so reading the result back gives a null uuid.
            if (!TextUtils.isEmpty(mAccountUuid))rootContainer.put(JSON_KEY_ACCOUNT_UUID, mAccountUuid);
            rootContainer.put(JSON_KEY_SKU, mSku);
            rootContainer.put(JSON_KEY_TOKEN, mToken);
            rootContainer.put(JSON_KEY_ORDER_ID, mOrderId);

            return rootContainer.toString();
        }
        catch (JSONException e)
        {
            // Callers get null rather than an exception.
            return null;
        }
    }

    @Override
    public boolean equals(Object obj)
    {
        if(obj instanceof GooglePlaySubscription)
        {
            GooglePlaySubscription other = (GooglePlaySubscription)obj;
            // Each field matches if both sides are null or equal ignoring case: skus "Monthly" and
            // "MONTHLY" match, while null against "Monthly" does not.
            return ((mSku == null)?  other.mSku == null : mSku.equalsIgnoreCase(other.mSku))
                    && ((mToken == null)?  other.mToken == null : mToken.equalsIgnoreCase(other.mToken))
                    && ((mOrderId == null)?  other.mOrderId == null : mOrderId.equalsIgnoreCase(other.mOrderId));
        }

        return false;
    }
}
