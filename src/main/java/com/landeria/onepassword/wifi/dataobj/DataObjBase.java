/*
 * Holds the fields shared by synced records (uuid, trash flag, dates, encrypted overview) and the
 * validity state that subclasses and collections check. The JSON constructor parses the common
 * keys, and a collection then calls decryptData with an overview key. A failure in either step
 * sets mIsValid false and stores a reason instead of throwing, so callers test isValid after each
 * step.
 */
package com.landeria.onepassword.wifi.dataobj;

import android.text.TextUtils;

import com.landeria.onepassword.support.Base64;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.wifi.encryption.EncryptionUtils;

import javax.persistence.Column;
import javax.persistence.Id;

import org.json.JSONObject;

public class DataObjBase {

	@Id
	@Column(name = "id")
	public long id = -1;

	@Column(name = "uuid")
	public String mUuid;

	@Column(name = "trashed")
	public int mIsTrashed = 0;

	@Column(name = "created_at")
	public long mCreatedDate;
	@Column(name = "updated_at")
	public long mUpdatedDate;

	/**
	 * Starts true; only failures in parsing or decryption clear it, and nothing here sets it back.
	 */
	boolean mIsValid = true;
	protected String mReasonIfInvalid;
	
	@Column(name = "overview_data")
	public String mOverviewRaw;

	protected JSONObject mContent;
	protected String mOverview;
	
	public DataObjBase() {
		super();
	}
	
	protected DataObjBase(JSONObject dataJson) {
		super();
		mContent = dataJson;
		
		try {
			if (mContent == null || TextUtils.isEmpty(mContent.toString()))
				throw new Exception("ERROR: empty Data Object content !");

			mUuid = mContent.getString("uuid");
			
			// The trashed key may be numeric or boolean: getInt is tried first, and if it fails
			// true maps to 1 and false to 0.
			if (mContent.has("trashed")) {
				try {
					mIsTrashed = mContent.getInt("trashed");
				}catch (Exception e) {
					mIsTrashed = mContent.getBoolean("trashed") ? 1 : 0; 
				}
			}
			
			mCreatedDate = mContent.optLong("created");
			mUpdatedDate = mContent.optLong("updated");
			
		} catch (Exception e) {
			mIsValid = false;
			mReasonIfInvalid = " cannot init item " + Utils.getExceptionName(e);
		}
	}
	
	/**
	 * decrypt Item overview data by an overview decryption key
	 * @param overviewKey decryption key for overview value decryption 
	 */
	public void decryptData(byte[] overviewKey) {

		try {

			// An empty stored overview counts as a decryption failure for this record.
			if (TextUtils.isEmpty(mOverviewRaw))
				throw new Exception("overview is null for uuid=" + mUuid);
			
			byte[] encOverviewData = Base64.decodeBase64(mOverviewRaw);

			mOverview = EncryptionUtils.decryptItemOverview(
						encOverviewData,
						overviewKey);

		} catch (Exception e) {
			mIsValid = false;
			mReasonIfInvalid =  " cannot decrypt item data (" + Utils.getExceptionName(e) + ")";
		}
	}
	
	public String getReason () {return mReasonIfInvalid;}
	public boolean isValid () {return mIsValid;}

	public String printData() {
		return "uuid=" + mUuid + " updated=" + mUpdatedDate + " created=" + mCreatedDate + " trashed=" + mIsTrashed;
		
	}
}
