/*
 * Downloads the account's keysets and reconciles them with the keysets the Account already holds.
 * First, every local keyset whose uuid is absent from the server list is marked for deletion. Then
 * every server keyset is built into a new Keyset and handed to addKeyset. A human-readable summary
 * is collected in mKeysetInfo along the way for printKeysetInfo.
 */
package com.landeria.onepassword.b5.sync.command;

import android.content.Context;
import android.text.TextUtils;

import com.landeria.onepassword.b5.crypto.B5EncryptionException;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.dataobj.Keyset;
import com.landeria.onepassword.b5.sync.B5Session;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.support.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAccountKeysets extends B5Command {

	String mKeysetInfo = null;
	Account mAccount;

	public GetAccountKeysets(Context context, String b5Server, Account acct, B5Session session) {
		super(context, b5Server, session);
		mCommandName = "KEYSETS";
		mRequestType = Enumerations.HttpRequestTypesEnum.GET;

		mAccount = acct;

		LogUtils.logB5Msg("===" + mCommandName + "===");

		// Checks run in order: session key, then session id, then account, and only the first
		// failure is recorded. A null account must be caught here, because parseResponse
		// dereferences mAccount unconditionally.
		if (mSessionKey == null || mSessionKey.length == 0) {
			mHasValidRequestData = false;
			mRequestDataErrorMsg = "ERROR [" + mCommandName + "]  encryptionKey is null !";
		} else {
			if (TextUtils.isEmpty(session.getSessionId())) {
				mHasValidRequestData = false;
				mRequestDataErrorMsg = "ERROR [" + mCommandName + "]  sessionId is null !";
			} else if (mAccount == null) {
				mHasValidRequestData = false;
				mRequestDataErrorMsg = "ERROR [" + mCommandName + "]  account is null !";
			}
		}
		if (!mHasValidRequestData) {
			LogUtils.logB5Msg(mRequestDataErrorMsg);
		}
	}

	@Override
	public void parseResponse(JSONObject response) throws B5EncryptionException, B5CommandException {
		super.parseResponse(response);
		try {
			JSONObject obj = new JSONObject(mDecryptedResponse);
			JSONArray keysetArray = obj.getJSONArray("keysets");
			mKeysetInfo = "---Got " + keysetArray.length() + " keysets from server---\n";
			// There could be keysets in DB that are already removed from backend.
			// Mark them for removing
			for (Keyset keyset : mAccount.getKeysets()) {
				boolean existsOnServer = false;
				for (int i = 0; i < keysetArray.length(); i++) {
					String uuid = keysetArray.getJSONObject(i).getString("uuid");
					if (keyset.mUuid.equals(uuid)) {
						existsOnServer = true;
						break;
					}
				}
				if (!existsOnServer) {
					keyset.markForDeletion();
				}
			}
			// Add new keysets
			for (int i = 0; i < keysetArray.length(); i++) {
				JSONObject jsonObj = keysetArray.getJSONObject(i);
				Keyset keyset = new Keyset();
				// Any missing field or a non-integer sn raises JSONException. Keysets already
				// added before the bad entry stay on the account.
				keyset.mPrivateKeyEncr = jsonObj.getString("encPriKey");
				keyset.mPublicKeyEncr = jsonObj.getString("pubKey");
				keyset.mSymKeyEncr = jsonObj.getString("encSymKey");
				keyset.mUuid = jsonObj.getString("uuid");
				keyset.mEncrBy = jsonObj.getString("encryptedBy");
				keyset.mSn = jsonObj.getInt("sn");
				mKeysetInfo += "key:" + keyset.mUuid + " encr by:" + keyset.mEncrBy + " sn:" + keyset.mSn + "\n";
				mAccount.addKeyset(keyset);
			}
			mKeysetInfo += "----\n";
		} catch (JSONException | AppInternalError e) {
			throw new B5CommandException(mServerStatus, mServerErrorCode, "ERROR [" + mCommandName + "] cannot parse response");
		}
	}

	/**
	 * This returns the fallback text until a parse has reached the summary line.
	 */
	public String printKeysetInfo() {
		return (!TextUtils.isEmpty(mKeysetInfo)) ? mKeysetInfo : "No keyset info";
	}

	@Override
	protected String getUrlPath() {
		return "/api/v1/account/keysets";
	}
}
