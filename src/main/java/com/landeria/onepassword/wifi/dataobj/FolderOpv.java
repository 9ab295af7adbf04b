/*
 * Folder record stored in the "folders" table, built either from sync JSON or from a local Folder.
 * The JSON constructor adds parent, overview, transaction stamp and smart flag to the base fields.
 * encryptData then replaces the stored overview with the plaintext overview encrypted under a
 * given key and Base64 encoded. The Folder constructor fills the fields for a new local folder and
 * stamps it with the current time.
 */
package com.landeria.onepassword.wifi.dataobj;

import android.text.TextUtils;

import com.landeria.onepassword.item.Folder;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.support.Base64;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.wifi.encryption.EncryptionUtils;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.json.JSONObject;

@Entity
@Table(name = "folders")
@SuppressWarnings("unused")
public class FolderOpv extends DataObjBase {

	@Column(name = "parent_uuid")
	public String mParentUuid;

	@Column(name = "profile_id")
	public long mProfileId = 0;
	@Column(name = "parent_id")
	public int mParentId = 0;
	@Column(name = "display_order")
	public int mDisplayOrder = 0;
	@Column(name = "is_smart_folder")
	public int mIsSmartFolder = 0;
	@Column(name = "icon_data")
	public String mIconData = null;
	
	@Column(name = "tx_timestamp")
	public long mTxTimestamp;
	
	@Column(name = "updated_flag")
    public int mUpdatedFlag;

	private String mTitle;
	
	public FolderOpv() {
		super();
	}
	
	public FolderOpv(JSONObject folderJson, long profileId) {
		
		super(folderJson);

		try {
			
			// Skips the folder keys when the base constructor already failed, keeping its reason.
			if (mIsValid) {

				// A missing parent key leaves mParentUuid null, which printData shows as NULL.
				mParentUuid = mContent.optString("parent", null);
				mOverviewRaw = mContent.getString("overview");
				mTxTimestamp = mContent.getLong("tx");
				// A missing smart key reads as false, giving 0.
				mIsSmartFolder = mContent.optBoolean("smart") ? 1 : 0;
				mProfileId = profileId;
				
			}
		} catch (Exception e) {
			mIsValid = false;
			mReasonIfInvalid = " cannot init item " + Utils.getExceptionName(e);
		}
	}

	/***
	 * Encrypts Folder Overview for DB storage
	 * @param encryptionKey key to use to encrypt item data 
	 * @throws Exception Exception if encryption fails
	 */
	public void encryptData(byte[] encryptionKey) throws Exception {
		try {
			// mOverview must already hold the plaintext from decryptData; any failure is rethrown
			// with the folder uuid, or UNKNOWN_VALUE when it has none.
			byte[] encrFolderData = EncryptionUtils.encryptItemOverview(mOverview, encryptionKey);
			mOverviewRaw = Base64.encodeBase64String(encrFolderData);
			
			LogUtils.logMsg("encrypted folder " + mUuid + " overview");
			
		} catch (Exception e) {
			throw new Exception(" cannot encrypt item data for item uuid = " + (!TextUtils.isEmpty(mUuid) ? mUuid : "UNKNOWN_VALUE") + " (" + Utils.getExceptionName(e) + ")");
		}
	}
		
	/**
	 * FolderOpv constructor
	 * @param folder {@code Folder} which provides information 
	 * about the new folder to add to storage 
	 */
	public FolderOpv(Folder folder) {
		mParentUuid = folder.mParentUuid;
		mCreatedDate = folder.mCreatedDate;
		mUuid= folder.mUuId;
		mTitle = folder.mTitle;
		// Seconds since the epoch, e.g. 1700000000123 ms becomes 1700000000, set as both the
		// update and the transaction time.
		mUpdatedDate = mTxTimestamp = (System.currentTimeMillis()/1000);
		
		// Replaces the default id of -1 with UNKNOWN_VALUE; the profile id comes from the key
		// record RecordMgr reports.
		id = CommonConstants.UNKNOWN_VALUE;  
		mProfileId = RecordMgr.getEncrKeyRec().getProfileId();
	}

	public String getTitle() {return mTitle;}
	public void setTitle(String title) {mTitle=title;}

	@Override
	public String printData() {
		if (mIsValid)
			return "\n Folder =>" + super.printData() + " parent=" + (!TextUtils.isEmpty(mParentUuid) ? mParentUuid : "NULL")  + " smart=" + mIsSmartFolder + " txTimestamp=" + mTxTimestamp;
		else
			return mReasonIfInvalid;
	}

}
