/*
 * Sends the multi-factor step of session verification. It takes the parent's session JSON and adds
 * one object for each second factor that was given, then encrypts the packet with the session ID
 * and session key. On the reply, the parent's parsing runs first, and then the decrypted reply's
 * dsecret value is kept for getDsecret.
 */
package com.landeria.onepassword.b5.sync.command;

import android.content.Context;
import android.text.TextUtils;

import com.landeria.onepassword.b5.crypto.B5CryptoUtils;
import com.landeria.onepassword.b5.crypto.B5EncryptionException;
import com.landeria.onepassword.b5.dataobj.AccountKey;
import com.landeria.onepassword.b5.sync.B5Session;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.support.Base64;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.json.JSONException;
import org.json.JSONObject;

public class PostMfaVerify extends PostVerify {

	/**
	 * Any factor string may be null or empty. getRequestData adds a factor only when its string is
	 * non-empty, so several factors can go out together in one request.
	 */
	public PostMfaVerify(Context context, String url, B5Session session, AccountKey pAccountKey, String dsecret,
			String totpStr, String duoStr, String duoV4Str, String webAuthnStr, String code) {
		super(context, url, session, pAccountKey);
		mTotpStr = totpStr;
		mDsecret = dsecret;
		mDuoStr = duoStr;
		mDuoV4Str = duoV4Str;
		mWebAuthnStr = webAuthnStr;
		mCode = code;

	}

	String mDuoStr;
	String mDuoV4Str;
	String mTotpStr;
	String mDsecret;
	String mWebAuthnStr;
	String mCode;

	@Override
	public String getRequestData() throws B5EncryptionException {
		String dataToEncrypt = null;
		JSONObject packet = null;
		try {
			packet = prepareSessionJson();
			if (!TextUtils.isEmpty(mDuoStr)) {
				LogUtils.logB5Msg(getCommandName() + ": set duo");
				JSONObject duoJObj = new JSONObject().put("sigResponse", mDuoStr);
				packet.put("duo", duoJObj);
			}
			if (!TextUtils.isEmpty(mDuoV4Str)) {
				LogUtils.logB5Msg(getCommandName() + ": set duoV4");
				JSONObject duov4Jobj = new JSONObject().put("code", mDuoV4Str);
				packet.put("duov4", duov4Jobj);
			}

			if (!TextUtils.isEmpty(mTotpStr)) {
				LogUtils.logB5Msg(getCommandName() + ": set Totp");
				JSONObject totp = new JSONObject().put("code", mTotpStr);
				packet.put("totp", totp);
			}

			// The key is the Base64-decoded mDsecret and the message is the Base32-decoded session
			// ID, so the value sent depends on both and differs for each session.
			if (!TextUtils.isEmpty(mDsecret)) {
				// create dsecret hmac
				Key sk = new SecretKeySpec(Base64.decodeBase64(mDsecret), "HmacSHA256");
				Mac mac = Mac.getInstance(sk.getAlgorithm());
				mac.init(sk);
				byte[] result = mac.doFinal(new Base32().decode(mB5Session.getSessionId()));
				// HMAC-SHA256 yields 32 bytes. Only the first 6 are kept, and URL-safe Base64
				// turns 6 bytes into exactly 8 characters with no padding.
				String dSecretToSet = Base64.encodeBase64URLSafeString(Arrays.copyOfRange(result, 0, 6)); // get 48 bits
				packet.put("dsecret", new JSONObject().put("dshmac", dSecretToSet));
				LogUtils.logB5Msg(getCommandName() + ": set dSecret");
			}

			if (!TextUtils.isEmpty(mWebAuthnStr)) {
				LogUtils.logB5DocMsg(getCommandName() + ": set webAuthn");
				// mWebAuthnStr must already be JSON object text, because it is parsed and nested
				// as is. Malformed text raises JSONException, which comes out as
				// B5EncryptionException.
				packet.put("webAuthn", new JSONObject(mWebAuthnStr));
			}
			if (!TextUtils.isEmpty(mCode)) {
				LogUtils.logB5DocMsg(getCommandName() + ": set emailCode len:" + mCode.length());
				packet.put("code", new JSONObject().put("code", mCode));
			}

			dataToEncrypt = packet.toString();
			return B5CryptoUtils.encryptTraffic(dataToEncrypt, mB5Session.getSessionId(), mSessionKey);

		} catch (JSONException | AppInternalError | NoSuchAlgorithmException | InvalidKeyException e) {
			throw new B5EncryptionException("ERROR [" + mCommandName + "] encrypting traffic",
					"ERROR [" + mCommandName + "]  getRequestData() :" + Utils.getExceptionName(e));
		}

	}

	@Override
	public void parseResponse(JSONObject responseJsonObj) throws B5EncryptionException, B5CommandException {

		try {
			// parse details
			super.parseResponse(responseJsonObj);
			// get dsecret
			JSONObject packet = new JSONObject(mDecryptedResponse);
			// optString gives an empty string when the reply has no dsecret. So after a reply is
			// parsed, getDsecret returns empty rather than null; before any parse it returns null.
			mDsecretFromServer = packet.optString("dsecret");
		} catch (JSONException e) {
			throw new B5CommandException(mServerStatus, mServerErrorCode,
					"ERROR [" + mCommandName + "] cannot parse decrypted response len=>" + (TextUtils.isEmpty(mDecryptedResponse) ? "0" : mDecryptedResponse.length()));
		}

	}

	public String getDsecret() {
		return mDsecretFromServer;
	}

	String mDsecretFromServer;

	@Override
	protected String getUrlPath() {
		return "/api/v1/auth/mfa";
	}
}
