/*
 * Holds a stored profile whose master and overview keys exist in two forms. Hex strings encrypted
 * under the user's password are persisted, while plain byte arrays stay in memory only.
 * prepareForSave copies metadata from an ExternalProfile when one is given, then encrypts the
 * keys. setKeysFromEncrKeyRec loads already-decrypted keys, and createEncryptionKeyRec packs both
 * forms into an EncrKeyRec.
 */
package com.landeria.onepassword.wifi.dataobj;

import android.text.TextUtils;

import com.landeria.onepassword.model.EncrKeyRec;
import com.landeria.onepassword.support.Base64;
import com.landeria.onepassword.support.BinTools;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.wifi.encryption.EncryptionException;
import com.landeria.onepassword.wifi.encryption.EncryptionUtils;

import java.util.Arrays;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name="profiles")
public class LocalProfile extends DataObjBase {
	
	@Column(name="profile_name")
	public String mProfileName;
	@Column(name="password_hint")
	public String mPwdHint;
	@Column(name="last_updated_by")
	public String mLastUpdatedBy;
	@Column(name="cA")
	public String mCa;
	@Column(name="cS")
	public String mCs;
	@Column(name="cB")
	public String mCb;
	@Column(name="cH")
	public String mCh;
	@Column(name="has_color")
	public int mHasColor;
	@Column(name="icon_data")
	public String mIconData;
	@Column(name="attributes_data")
	public String mAttributesData;
	@Column(name="salt")
	public String mSalt;
	@Column(name="master_key_data")
	public String mMasterKeyData;
	@Column(name="overview_key_data")
	public String mOverviewKeyData;
	/**
	 * Iteration count passed to encryptWithPBKDEF2 when keys are prepared, and copied into the key
	 * record; 10000 unless overwritten.
	 */
	@Column(name="iterations")
	public int mIterations = 10000;;
	@Column(name="trashed")
	public int mTrashed = 0;
	@Column(name="overview_data")
	public String mOverveiwData;
	@Column(name="color")
	public String mColor;
	
	// encryption keys
	byte[] mMasterKeyDataBa;
	byte[] mOverviewKeyDataBa;

	/**
	 * True only when both plain keys are present and non-empty.
	 */
	public boolean isValidated(){
		return (mMasterKeyDataBa != null && mMasterKeyDataBa.length > 0) && 
				(mOverviewKeyDataBa != null && mOverviewKeyDataBa.length > 0);
	}
	
	/**
	 * Arrays.equals compares contents and treats two nulls as equal, so a profile with no loaded
	 * keys matches null arguments.
	 */
	public boolean areKeysSame(byte[] masterKeyBa, byte[] overviewKeyBa){
		return Arrays.equals(mMasterKeyDataBa, masterKeyBa) && Arrays.equals(mOverviewKeyDataBa, overviewKeyBa);
	}
	
	// Use this method for SQL save only (stores encrypted keys)
	public void prepareKeysForSave(byte[] masterKeyBa, byte[]overviewKeyBa, String pwdStr) throws EncryptionException{
		mMasterKeyDataBa = masterKeyBa;
		mOverviewKeyDataBa = overviewKeyBa;;
		
		byte[] salt = Base64.decodeBase64(mSalt);
		LogUtils.logMsg("prepareKeysForSave: master key " + masterKeyBa.length  + " bytes overview "
				+ (overviewKeyBa != null ? overviewKeyBa.length : 0)  + " bytes");
		// encrypt overviewKey to be saved
		mOverviewKeyData = BinTools.bin2hex(EncryptionUtils.encryptWithPBKDEF2(mOverviewKeyDataBa, salt, pwdStr, mIterations));
		mMasterKeyData = BinTools.bin2hex(EncryptionUtils.encryptWithPBKDEF2(mMasterKeyDataBa, salt, pwdStr, mIterations));
	}
	
	/**
	 * Without an external profile, the current in-memory keys are re-encrypted under pwdStr. Any
	 * failure, including one from key encryption, is rethrown as an Exception naming the profile.
	 */
	public void prepareForSave(String pwdStr, ExternalProfile externalProfile) throws Exception {
		try{
			if(externalProfile != null){
				mCreatedDate = externalProfile.mCreatedAt;
				mUpdatedDate = externalProfile.mUpdatedAt;
				mUuid = externalProfile.mUuid;
				mProfileName = externalProfile.mProfileName;
				mPwdHint = externalProfile.mPwdHint;
				mLastUpdatedBy = externalProfile.mLastUpdatedBy;
				mSalt = externalProfile.mSalt;
				mCa = externalProfile.mCa;
				mCs = externalProfile.mCs;
				mCb = externalProfile.mCb;
				mCh = externalProfile.mCh;
				mHasColor = externalProfile.mHasColor;
				mIconData = externalProfile.mIconData;
			}
			// With an external profile its keys replace the in-memory ones; mSalt was copied just
			// above, so the salt used matches that profile.
			prepareKeysForSave(externalProfile != null ? externalProfile.mMasterKeyBa : mMasterKeyDataBa, 
					externalProfile != null ? externalProfile.mOverviewKeyBa : mOverviewKeyDataBa, pwdStr);
		} catch (Exception e) {
			throw new Exception(" cannot prepare profile " + mProfileName + " for save (" + Utils.getExceptionName(e) + ")");
		}
	}
	
	// Use this method to set decrypted master and overview keys into DB record only
	public void setKeysFromEncrKeyRec(byte[] masterKeyBa, byte[] overviewKeyBa){
		mMasterKeyDataBa = masterKeyBa;
		mOverviewKeyDataBa = overviewKeyBa;
	}

	//	from profile record to data record
	public EncrKeyRec createEncryptionKeyRec(){
		EncrKeyRec encKeyRec = new EncrKeyRec();
		encKeyRec.mHint = mPwdHint;
		encKeyRec.mIterations = mIterations;
		encKeyRec.mTimeStamp = mUpdatedDate;
		encKeyRec.mEncrData = mMasterKeyData;
		// The record's validation string is fixed text and is never derived from the keys.
		encKeyRec.mValidationString = "NOT USED !!!";
		encKeyRec.setSalt(mSalt);
		encKeyRec.setOverviewKey(mOverviewKeyData);
		encKeyRec.setProfileId(id);
		// Plain keys are attached only when present. A profile whose keys were never set yields a
		// record carrying only the encrypted hex data.
		if(mMasterKeyDataBa != null && mMasterKeyDataBa.length > 0){			
			encKeyRec.setShortArr(mMasterKeyDataBa);
		}
		if(mOverviewKeyDataBa != null && mOverviewKeyDataBa.length > 0){			
			encKeyRec.setShortArrOv(mOverviewKeyDataBa);
		}
		return encKeyRec;
	}

	public String printProfile(){
		return "===>profile " + getValue(mUuid) +
				" createdAt:" + mCreatedDate + " updatedAt:" + mUpdatedDate +
				" mProfileName:" + getValue(mProfileName) + 
				"mPwdHint:" + getValue(mPwdHint) +
				" mLastUpdatedBy:" + getValue(mLastUpdatedBy) +
				"\nmSalt:" + getValue(mSalt) +
				"\nmaseterKeyData:" + getValue(mMasterKeyData) +
				"\noverviewKeyData:" + getValue(mOverviewKeyData);
	}
	
	/**
	 * Shows NOT SET for null or empty strings in the profile dump.
	 */
	private String getValue(String val){
		return TextUtils.isEmpty(val) ? "NOT SET" : val ;
	}
}
