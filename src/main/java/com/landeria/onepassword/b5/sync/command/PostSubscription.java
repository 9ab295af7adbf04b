/*
 * Sends the purchase details of a store subscription to the server. The subscription ID, token and
 * order ID from the setters are put in a JSON packet, encrypted with the session ID and key, and
 * POSTed. The reply is read without decryption, and its success field decides isRegisteredOk.
 */
package com.landeria.onepassword.b5.sync.command;

import android.content.Context;
import android.text.TextUtils;

import com.landeria.onepassword.b5.crypto.B5CryptoUtils;
import com.landeria.onepassword.b5.crypto.B5EncryptionException;
import com.landeria.onepassword.b5.sync.B5Session;
import com.landeria.onepassword.enums.Enumerations;

import org.json.JSONException;
import org.json.JSONObject;

public class PostSubscription extends B5Command {

	public PostSubscription(Context context, String url, B5Session pB5Session) {
		super(context, url, pB5Session);
		mCommandName = "SUBSCRIPTIONS";
		mRequestType = Enumerations.HttpRequestTypesEnum.POST;
	}

	@Override
	public String printInfo() {
		if (!hasError()) {
			return getCommandName() + " ==> sessionId="
					+ (!TextUtils.isEmpty(mB5Session.getSessionId()) ? mB5Session.getSessionId() : "UNKNOWN_VALUE")
					+ " registeredOk=" + mRegisteredOk;
		} else {
			return super.printInfo();
		}
	}

	@Override
	protected void parseResponse(JSONObject responseData) throws B5CommandException, B5EncryptionException {
		super.parseResponse(responseData);
		try {
			// Registration counts as done only when success reads as the string 1. A missing field
			// or any other value leaves it false.
			if (responseData.has("success")) {
				mRegisteredOk = responseData.getString("success").equals("1");
			} else {
				mRegisteredOk = false;
			}
		} catch (JSONException e) {
		}

	}

	public boolean isRegisteredOk() {
		return mRegisteredOk;
	}

	private boolean mRegisteredOk;

	/**
	 * Because the reply is left undecrypted, parseResponse reads success straight from
	 * responseData.
	 */
	@Override
	protected boolean decryptResponse() {
		return false;
	}

	@Override
	public String getRequestData() throws B5EncryptionException {
		String dataToEncrypt = null;
		JSONObject packet = new JSONObject();
		try {
			// With org.json, putting a null value removes the key, so a setter that was never
			// called leaves its field out of the packet.
			packet.put("subscriptionUID", mSubscriptionUID);
			packet.put("token", mToken);
			packet.put("orderID", mOrderId);
			dataToEncrypt = packet.toString();
			return B5CryptoUtils.encryptTraffic(dataToEncrypt, mB5Session.getSessionId(), mSessionKey);
		} catch (JSONException e) {
			return null;
		}
	}

	@Override
	protected String getUrlPath() {
		return "/api/v1/subscriptions/playstore";
	}

	public void setSubscriptionID(String sUID) {
		mSubscriptionUID = sUID;
	}

	public void setToken(String sTok) {
		mToken = sTok;

	}

	private String mSubscriptionUID;
	private String mToken;
	private String mOrderId;

	public void setOrderId(String pOrdId) {
		mOrderId = pOrdId;
	}

}
