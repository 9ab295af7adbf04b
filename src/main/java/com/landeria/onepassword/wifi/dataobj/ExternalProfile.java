/*
 * Holds a profile exported by another device. The constructor reads its JSON fields, validateData
 * checks that everything key decryption needs is present, and decryptKeys derives a key from the
 * export password and salt to recover the master and overview keys. Collections then read
 * mMasterKeyBa and mOverviewKeyBa to decrypt incoming records before re-encrypting them with local
 * keys. Until a key is decrypted, its getter returns null and its print method an empty string.
 */
package com.landeria.onepassword.wifi.dataobj;

import android.text.TextUtils;

import com.landeria.onepassword.support.Base64;
import com.landeria.onepassword.support.BinTools;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.wifi.encryption.EncryptionException;
import com.landeria.onepassword.wifi.encryption.EncryptionUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ExternalProfile {
	public String mProfileName;
	public String mPwdHint;
	public String mMasterKeyEncr;
	public byte[] mMasterKeyBa;
	public String mOverviewKeyEncr;
	public byte[] mOverviewKeyBa;
	public String mLastUpdatedBy;
	public long mUpdatedAt;
	public long mCreatedAt;
	public String mUuid;
	public int mIterations;
	public String mSalt;
	public int mHasColor = 0; 
			
	public String mCa;
	public String mCs;
	public String mCb;
	public String mCh;

	public String mIconData;

	private JSONObject mProfileForExport;

	/**
	 * ExProfile loads itself from JSONObject profileJson
	 * @param profileJson JSONObject profile Json
	 */
	public ExternalProfile(JSONObject profileJson) {
		// optString and optLong give empty strings or 0 for absent keys, so missing values surface
		// later in validateData rather than here.
		mUuid = profileJson.optString("uuid");
		mPwdHint = profileJson.optString("passwordHint");
		mProfileName = profileJson.optString("profileName");
		mMasterKeyEncr = profileJson.optString("masterKey");
		mOverviewKeyEncr = profileJson.optString("overviewKey");
		mLastUpdatedBy = profileJson.optString("lastUpdatedBy");
		mSalt = profileJson.optString("salt");
		mCreatedAt = profileJson.optLong("createdAt");
		mUpdatedAt = profileJson.optLong("updatedAt");
		mIterations = profileJson.optInt("iterations");
		// These keys are optional; a JSONException from any of them skips the rest of this block
		// and is only logged.
		try {
			if (profileJson.has("cA"))
				mCa = profileJson.getString("cA");
			
			if (profileJson.has("cS"))
				mCs = profileJson.getString("cS");
			
			if (profileJson.has("cB"))
				mCb = profileJson.getString("cB");
			
			if (profileJson.has("cH"))
				mCh = profileJson.getString("cH");
			
			if (profileJson.has("hasColor"))
				mHasColor = profileJson.getBoolean("hasColor") ? 1 : 0;
			
			if (profileJson.has("iconData"))
				mIconData = profileJson.getString("iconData");
			
		} catch (JSONException e) {
			LogUtils.logMsg("failed to load optional attr:" + Utils.getExceptionName(e));
		}
		
		// Fills whichever date is 0 from the other, so a profile with only updatedAt=1000 gets
		// createdAt=1000; if both are 0 they stay 0 and validateData reports it.
		if (mCreatedAt == 0) {
			mCreatedAt = mUpdatedAt;
		} else if (mUpdatedAt == 0) {
			mUpdatedAt = mCreatedAt;
		}

	}
	
	/***
	 * validateData validates that Exported profile contains all required 
	 * data for the profile to be successfully decrypted
	 * @throws InvalidDataException invalid data exception when profile is missing part of the information  
	 */
	public void validateData() throws InvalidDataException{
		
		// Every missing field is appended to one message, each after the uuid entry starting on a
		// new line, and a single exception is thrown at the end if any were found.
		String missingElementMsg = "";
		if (TextUtils.isEmpty(mUuid))
			missingElementMsg += "uuid is missing";

		if (TextUtils.isEmpty(mProfileName))
			missingElementMsg += "\nmProfileName is missing";

		if (mIterations <= 0)
			missingElementMsg += "\niteration is not set (" + mIterations + ")";

		if (mUpdatedAt <= 0)
			missingElementMsg += "\nmUpdatedAt & mCreatedAt are not set ";

		if (TextUtils.isEmpty(mSalt))
			missingElementMsg += "\nsalt is not set";
		
		if (TextUtils.isEmpty(mOverviewKeyEncr))
			missingElementMsg += "\nmOverviewKey is not set";

		if (TextUtils.isEmpty(mMasterKeyEncr))
			missingElementMsg += "\nmMasterKey is not set";

		if (!TextUtils.isEmpty(missingElementMsg))
			throw new InvalidDataException(missingElementMsg);
	}
	
	/**
	 * decrypt master and overview keys from loaded profile information 
	 * @param extPass - Export decryption password 
	 * @throws InvalidDataException
	 */
	public void decryptKeys(String extPass) throws InvalidDataException {

		// Records which decryption was running so the thrown message names the Master or Overview
		// key.
		int keyType = 0;

		byte[] saltBa = null;
		byte[] derivedKeyBa = null;

		try {
			// The same derived key, salt, password and iteration count are used for both keys.
			saltBa = Base64.decodeBase64(mSalt);

			derivedKeyBa = EncryptionUtils
					.deriveKey(saltBa, extPass, mIterations,
							CommonConstants.UTF_8);

			//decrypt Master Profile Key
			keyType = 0;
			mMasterKeyBa = EncryptionUtils.decryptWithPBKDEF2(Base64.decodeBase64(mMasterKeyEncr), derivedKeyBa, saltBa, extPass, mIterations);

			//decrypt Overview Profile Key
			keyType = 1;
			mOverviewKeyBa = EncryptionUtils.decryptWithPBKDEF2(Base64.decodeBase64(mOverviewKeyEncr), derivedKeyBa, saltBa, extPass, mIterations);

		} catch (EncryptionException ee) {
			throw new InvalidDataException(" unable to decrypt " + (keyType == 0 ? "Master" : "Overview") + " Key " + Utils.getExceptionName(ee));
		}
	
	}
	
	/**
	 * Both keys count as decrypted only when they are non-null and non-empty.
	 */
	public boolean isKeysDecrypted() {
		return isMasterKeyDecrypted() && isOverviewKeyDecrypted();
	}

	public boolean isMasterKeyDecrypted() {
		return (mMasterKeyBa != null && mMasterKeyBa.length > 0);
	}
	
	public boolean isOverviewKeyDecrypted() {
		return (mOverviewKeyBa != null && mOverviewKeyBa.length > 0);
	}
	
	/**
	 * Hex string of the key, or empty before decryption.
	 */
	public String printMasterKey() {
		return isMasterKeyDecrypted() ?  BinTools.bin2hex(mMasterKeyBa) : "";
	}

	public String printOverviewKey() {
		return isOverviewKeyDecrypted() ? BinTools.bin2hex(mOverviewKeyBa) : ""; 
	}
	
	public byte[] getMasterKeyBa() {
		return isMasterKeyDecrypted() ? mMasterKeyBa : null;
	}
	
	public byte[] getOverviewKeyBa() {
		return (isOverviewKeyDecrypted() ? mOverviewKeyBa : null);
	}
	
	/**
	 * Keeps a JSON object for export alongside this profile; this class only stores and returns
	 * it.
	 */
	public void setProfileForExport(JSONObject profileForExport) {
		mProfileForExport = profileForExport;
	}
	
	public JSONObject getProfileForExport() {
		 return mProfileForExport;
	}

}
