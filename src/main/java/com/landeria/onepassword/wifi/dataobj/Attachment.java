/*
 * Builds an attachment record from one JSON object, adding timestamps, size, overview text and
 * owning item reference to the fields DataObjBase parses; a missing required key marks the record
 * invalid rather than throwing.
 */
package com.landeria.onepassword.wifi.dataobj;

import android.text.TextUtils;

import com.landeria.onepassword.support.Utils;

import javax.persistence.Column;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class Attachment extends DataObjBase {

	@Column(name = "tx_timestamp")
	public long mTxTimestamp;

	private long mContentSize;
	private String mItemUuid;
	private byte[] mIconBa;
	private boolean mExternal;
	private byte[] mEternalContents;
	
	protected Attachment(JSONObject attachmentJson) {
		super(attachmentJson);

		try {
			if (mContent == null || TextUtils.isEmpty(mContent.toString()))
				throw new Exception("ERROR: empty Data Object content !");

			// Overwrites the dates the base class read from "created"/"updated"; optLong leaves 0
			// when these keys are absent.
			mCreatedDate = mContent.optLong("createdAt");
			mUpdatedDate = mContent.optLong("updatedAt");
			mTxTimestamp = mContent.getLong("txTimestamp");

			// Trashed records skip these keys, so they carry no overview, and a later decryptData
			// marks them invalid.
			if (mIsTrashed == 0) {
				mContentSize = mContent.getLong("contentsSize");
				mOverviewRaw = mContent.getString("overview");
				mItemUuid = mContent.getString("itemUUID");
			}
		} catch (Exception e) {
			mIsValid = false;
			mReasonIfInvalid = " cannot init item " + Utils.getExceptionName(e);
		}
	}
	
	@Override
	public String printData() {
		if (mIsValid)
			return "\n Attachment =>" + super.printData() + " contentSize=" + mContentSize + " itemUUID=" + mItemUuid;
		else
			return mReasonIfInvalid;
		
	}

}
