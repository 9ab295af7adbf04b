/*
 * Performs the verify step of session setup. getRequestData wraps the session ID, a client verify
 * hash from the account key, and client and optional device details in JSON, then encrypts it with
 * the session key. parseResponse lets the base class handle the reply, requires notifier and
 * accountUuid, and stores them for the getters along with the optional user UUID, server verify
 * hash and MFA info. PostMfaVerify extends this class, reusing prepareSessionJson and skipping the
 * field checks.
 */
package com.landeria.onepassword.b5.sync.command;

import android.content.Context;
import android.text.TextUtils;

import com.landeria.onepassword.b5.crypto.B5CryptoUtils;
import com.landeria.onepassword.b5.crypto.B5EncryptionException;
import com.landeria.onepassword.b5.dataobj.AccountKey;
import com.landeria.onepassword.b5.mfa.MfaInfo;
import com.landeria.onepassword.b5.sync.B5Session;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class PostVerify extends B5Command {

	public PostVerify(Context context, String url, B5Session pB5Session, AccountKey pAccountKey) {
		super(context, url, pB5Session);
		// instanceof sees the runtime class even while a subclass constructor is running, so a
		// PostMfaVerify gets its own name and log header.
		mCommandName = this instanceof PostMfaVerify ? "MFA_VERIFY" : "VERIFY";
		mRequestType = Enumerations.HttpRequestTypesEnum.POST;
		mAccountKey = pAccountKey;
		LogUtils.logB5Msg("===" + mCommandName + "===");
		// A missing session key is checked before a missing session ID, so when both are absent
		// only the key error is recorded. Either one marks the request data invalid.
		if (mSessionKey == null || mSessionKey.length == 0) {
			mHasValidRequestData = false;
			mRequestDataErrorMsg = "ERROR [" + mCommandName + "]  encryptionKey is null !";
		} else if (TextUtils.isEmpty(pB5Session.getSessionId())) {
			mHasValidRequestData = false;
			mRequestDataErrorMsg = "ERROR [" + mCommandName + "]  sessionId is null !";
		}
		if (!mHasValidRequestData) {
			LogUtils.logB5Msg(mRequestDataErrorMsg);
		}

	}

	@Override
	public void parseResponse(JSONObject responseData) throws B5EncryptionException, B5CommandException {

		try {
			super.parseResponse(responseData);
			// The MFA subclass stops after the base parsing here and reads its own field instead.
			if (!(this instanceof PostMfaVerify)) {
				JSONObject packet = new JSONObject(mDecryptedResponse);
				String errorMessage = null;
				boolean hasError = false;
				
				if (!packet.has("notifier")) {
					hasError = true;
					errorMessage ="ERROR [" + mCommandName + "] notifier missing";
				} else if (!packet.has("accountUuid")) {
					hasError = true;
					errorMessage ="ERROR [" + mCommandName + "] notifier accountUuid missing";
				}
				
				if (hasError){
					throw new B5CommandException(mServerStatus, mServerErrorCode, errorMessage);
				}else{
					// getString cannot fail here because both keys were checked above. The other
					// values are optional, and optString stores an empty string when one is
					// absent.
					mNotifier = packet.getString("notifier");
					mAccounUuId = packet.getString("accountUuid");
					mUserUuid = packet.optString("userUuid");
					mServerVerifyHash = packet.optString("serverVerifyHash");
					if (packet.has("mfa")) {
						mMfaInfo = new MfaInfo(packet.getJSONObject("mfa"));
					}
				}
			}

		} catch (JSONException e) {
			throw new B5CommandException(mServerStatus, mServerErrorCode, "ERROR [" + mCommandName + "] cannot parse response");
		}
	}

	@Override
	public String getRequestData() throws B5EncryptionException {
		String dataToEncrypt = null;
		try {
			JSONObject packet = prepareSessionJson();
			dataToEncrypt = packet.toString();
			return B5CryptoUtils.encryptTraffic(dataToEncrypt, mB5Session.getSessionId(), mSessionKey);
		} catch (JSONException | AppInternalError e) {
			throw new B5EncryptionException("ERROR decrypting traffic",
					"ERROR [" + mCommandName + "]  getRequestData() :" + Utils.getExceptionName(e));
		}
	}

	// store info obtained from server
	String mAccounUuId;
	String mNotifier;
	String mUserUuid;
	String mServerVerifyHash;
	AccountKey mAccountKey;
	MfaInfo mMfaInfo;

	public String getAccountUuId() {
		return mAccounUuId;
	}

	public String getNotifierUrl() {
		return mNotifier;
	}

	/**
	 * An empty or absent user UUID is returned as null.
	 */
	public String getUserUuId() {
		return !TextUtils.isEmpty(mUserUuid) ? mUserUuid : null;
	}

	public String getServerVerifyHash() {
		return mServerVerifyHash;
	}

	public MfaInfo getMfaInfo() {
		return mMfaInfo;
	}

	@Override
	public String printInfo() {
		if (!hasError()) {
			return getCommandName() + "==> accounUuId:" + (!TextUtils.isEmpty(mAccounUuId) ? mAccounUuId : "NULL")
					+ "|nnotifier:" + (!TextUtils.isEmpty(mNotifier) ? "Present" : "NULL") + "|userUuid:"
					+ (!TextUtils.isEmpty(mUserUuid) ? "Present" : "NULL");
		} else {
			return super.printInfo();
		}
	}

	/**
	 * Shared with PostMfaVerify. The client hash ties the request to this session ID and account
	 * key, and any AppInternalError from computing it is left to the caller.
	 */
	protected JSONObject prepareSessionJson() throws JSONException, AppInternalError {
		JSONObject packet = new JSONObject();
		packet.put("sessionID", mB5Session.getSessionId());
		packet.put("clientVerifyHash",
				B5CryptoUtils.calculateClientHash(mB5Session.getSessionId(), mAccountKey));
		packet.put("client", Utils.getClientDescriptor());
		try {
			// device details are optional
			packet.put("device", B5Utils.getDeviceDetailsJson(mContext));
		} catch (Exception e) {
		}
		return packet;

	}

	@Override
	protected String getUrlPath() {
		return "/api/v2/auth/verify";
	}
}
