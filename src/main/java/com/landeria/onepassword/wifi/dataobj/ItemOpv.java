/*
 * Wraps one vault item parsed from JSON. The constructor pulls out the encrypted fields,
 * decryptData turns them into a title, an item key and secure content, and encryptData reverses
 * that. The constructor and decryptData never throw; on failure they set mIsValid false and store
 * a reason. encryptData needs decryptData to have filled mItemKeyBa and mSecureContent first.
 */
package com.landeria.onepassword.wifi.dataobj;

import android.text.TextUtils;

import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.support.Base64;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.wifi.encryption.EncryptionUtils;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.json.JSONObject;

@Entity
@Table(name="items")
public class ItemOpv extends DataObjBase {
	@Column(name="tx_timestamp")
	public long mTxTimestamp;
	@Column(name="category_uuid")
	public String mCategory;
	@Column(name="category_id")
	public int mCategoryId;
	@Column(name="profile_id")
	public long mProfileId = 0;
	@Column(name="key_data")
	public String mItemKeyRaw;
	@Column(name="section_name")
	public String mSectionName = "";
	@Column(name="updated_flag")
	public int mUpdatedFlag;
	@Column(name="fave_index")
	public long mFavIndex;
	@Column(name="folder_uuid")
	public String mParentUuid;
	@Column(name="folder_id")
	public int mFolderId = 0;
	private   String mTitle;
	private   String mSecureContent;
	@Column(name="band")
	public String mBand;
	
	// encryption related
	private ItemOpvDetail mItemOpvDetail;
	/**
	 * Base64 text of the secure data as read or last encrypted; it is decoded only inside
	 * decryptData.
	 */
	private   String mSecureContenRaw;
	private   byte[] mItemKeyBa;
	private   byte[] mOverviewKeyBa;
	
	public ItemOpv(){
		super();
	}

	/**
	 * Fields are read only when the base constructor marked the record valid. A missing category,
	 * d, o, k or tx key makes getString throw, and the catch turns the item invalid. A missing
	 * folder or fave falls back to empty or 0.
	 */
	public ItemOpv(JSONObject objRaw, byte[] overviewKeyBa, long profileId) {
		super(objRaw);
		try {
			EncryptionUtils.validateHmacAttr(objRaw, overviewKeyBa);
			if(mIsValid) {
				mOverviewKeyBa = overviewKeyBa;
				mCategory = mContent.getString("category");
				mParentUuid = mContent.optString("folder");
				mSecureContenRaw = mContent.getString("d");
				mOverviewRaw = mContent.getString("o");
				mItemKeyRaw = mContent.getString("k");
				mFavIndex = mContent.optInt("fave");
				mTxTimestamp = mContent.getLong("tx");
				mItemOpvDetail = new ItemOpvDetail();
				mItemOpvDetail.mSecureData = mSecureContenRaw;
				mProfileId = profileId;
			}
			if (mCategory.equals(Enumerations.TemplateTypesEnum.TOMBSTONE.getUuid()) )
				mIsTrashed = 2;
		} catch (Exception e) {
			mIsValid = false;
			mReasonIfInvalid = " cannot init item [" + Utils.getExceptionName(e) +"]";
		}
	}

	/**
	 * Copies this item's id into the detail while its mItemId is still 0. Needs a detail set by
	 * the JSON constructor or by setItemDetail.
	 */
	public ItemOpvDetail getItemDetail(){
		if(mItemOpvDetail.mItemId == 0)
			mItemOpvDetail.mItemId = id;
		return mItemOpvDetail;
	}

	public void setItemDetail(ItemOpvDetail itemDetail){
		mItemOpvDetail = itemDetail;
	}

	/**
	 * The base overview decryption uses the key stored by the constructor, while the item key is
	 * decrypted with the key passed in. The item key then decrypts the secure content. An overview
	 * without a title yields UNKNOWN_TITLE.
	 */
	public void decryptData(byte[] overviewKey) {
		try {
			super.decryptData(mOverviewKeyBa); // decrypt overviewRaw
			if(mIsValid) {
				mTitle = new JSONObject(mOverview).optString("title", "UNKNOWN_TITLE");
				
				mItemKeyBa = EncryptionUtils.decrypItemKey(Base64.decodeBase64(mItemKeyRaw), overviewKey);
				mSecureContent = EncryptionUtils.decryptItemSecureData(Base64.decodeBase64(mSecureContenRaw), mItemKeyBa);
				LogUtils.logMsg("ITEM " + mUuid + " item");
			}
		} catch (Exception e) {
			mIsValid = false;
			mReasonIfInvalid =  " cannot decrypt item data for item uuid = " +
					(!TextUtils.isEmpty(mUuid) ? mUuid : "UNKNOWN_VALUE") + 
					" (" + Utils.getExceptionName(e) + ") " ;
		}
	}

	/**
	 * The overview is encrypted with the overview key, the item key with the profile key, and the
	 * secure content with the plain item key. Any failure is rethrown with the uuid.
	 */
	public void encryptData(byte[] overviewKeyBa, byte[] profileSymKeyBa) throws Exception {
		try {
			mOverviewRaw = Base64.encodeBase64String(EncryptionUtils.encryptItemOverview(mOverview, overviewKeyBa));
			mItemKeyRaw  = Base64.encodeBase64String(EncryptionUtils.encrypItemKey(mItemKeyBa , profileSymKeyBa));
			mSecureContenRaw = Base64.encodeBase64String(EncryptionUtils.encryptItemSecureData(mSecureContent, mItemKeyBa));
			LogUtils.logMsg("encrypted Item " + mUuid + " item");
		} catch (Exception e) {
			throw new Exception(" cannot encrypt item data for item uuid = " +
					(!TextUtils.isEmpty(mUuid) ? mUuid : "UNKNOWN_VALUE") + 
					" (" + Utils.getExceptionName(e) + ")" );
		}
	}

	/**
	 * A valid item must have been decrypted before this is called, since it reads
	 * mItemKeyBa.length.
	 */
	public String printData() {
		if (mIsValid)
			return "\n Item=>" + super.printData() +  
					" mKey size=" + mItemKeyBa.length + 
					" txDate=" +
					" txTimestamp=" + mTxTimestamp +
					" mFolderUuid=" + (TextUtils.isEmpty(mParentUuid) ? "NOT SET" : mParentUuid);
		else
			return mReasonIfInvalid;
	}

	public void setTitle(String title) {
		mTitle = title;
	} 

}
