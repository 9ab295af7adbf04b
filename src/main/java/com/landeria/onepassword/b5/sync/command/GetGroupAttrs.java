/*
 * Fetches selected attributes of one group and wraps the uuid, type and optional public key in a
 * Group. The constructor puts the group uuid into the path and the attribute list into the query
 * string. parseResponse fills the fields read through the getters, and all of them stay null until
 * a successful parse.
 */
package com.landeria.onepassword.b5.sync.command;

import android.content.Context;

import com.landeria.onepassword.b5.crypto.B5EncryptionException;
import com.landeria.onepassword.b5.sync.B5Session;
import com.landeria.onepassword.b5.vault.model.Group;
import com.landeria.onepassword.enums.Enumerations;

import org.json.JSONException;
import org.json.JSONObject;

public class GetGroupAttrs extends B5Command {

	public static final String ATTR_PUBKEY = "pubkey";

	private Group mGroup;
	private String mUuid;
	private String mType;
	private JSONObject mPubKey;

	public GetGroupAttrs(Context context, String b5Server, B5Session session, String groupUuid, String attrs) {
		super(context, b5Server, session);
		mCommandName = "GROUP_ATTRS";
		mRequestType = Enumerations.HttpRequestTypesEnum.GET;
		// The group uuid is the path segment; attrs is appended unencoded, for example
		// ATTR_PUBKEY.
		mRequestUrl = mRequestUrl + groupUuid + "?attrs=" + attrs;
	}

	@Override
	public void parseResponse(JSONObject response) throws B5EncryptionException, B5CommandException {
		super.parseResponse(response);
		try {
			JSONObject obj = new JSONObject(mDecryptedResponse);
			// uuid and type are required, and a missing one fails the parse. pubKey is optional
			// and stays null when it is absent or not an object, for example when ATTR_PUBKEY was
			// not requested.
			mUuid = obj.getString("uuid");
			mType = obj.getString("type");
			mPubKey = obj.optJSONObject("pubKey");
			// The Group is built from the parsed values. On a parse failure, uuid or type may
			// already be set while mGroup stays null.
			mGroup = new Group(mUuid, mType, mPubKey, 0);
		} catch (JSONException e) {
			throw new B5CommandException(mServerStatus, mServerErrorCode, getCommandName() + " ERROR getting group attributes");
		}
	}

	public String getType() {
		return mType;
	}

	public String getUuid() {
		return mUuid;
	}

	public Group getGroup() {
		return mGroup;
	}

	@Override
	protected String getUrlPath() {
		return "/api/v1/group/";
	}
}
