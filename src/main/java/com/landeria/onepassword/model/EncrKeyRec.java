/*
 * Entity for the encryptionKey table. Its persisted columns hold the encrypted data, validation
 * string, iteration count and hint, plus a second set for a new profile, whose completeness
 * isUpdated reports. Other fields live only in memory: the master password as hex, the salt,
 * overview key, profile id, kid, and two key arrays held as shorts. Setters convert byte arrays
 * into these forms, and getters convert them back through BinTools and Utils.
 */
package com.landeria.onepassword.model;

import android.content.Context;
import android.text.TextUtils;

import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.support.BinTools;
import com.landeria.onepassword.support.Utils;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "encryptionKey")
public class EncrKeyRec implements Serializable{
	private static final long serialVersionUID = -2530220241606889197L;

	// FIELDS	
		
	@Id
	@Column(name = "_id")
	public long id;	
	
	@Column(name = "datetime")
	public long mTimeStamp;
		
	@Column(name = "data")
	public String mEncrData;
	
	@Column(name = "validation")
	public String mValidationString;
	
	@Column(name = "iterations")
	public long mIterations;
	
	@Column(name = "hint")
	public String mHint;
	
	// Start new profile
	
	@Column(name = "newHint")
	public String mNewHint;	
	
	@Column(name = "newExternalKey")
	public String mNewExternalKey;

	@Column(name = "newValidation")
	public String mNewValidation;

	@Column(name = "newIterations")
	public long mNewIterations;	
	
	// end new profile		
	
	// non-persisted fields
	
	// hex encoded Master password
	private String mMasterPwd;
	
	private String mSalt;
	private String mOverviewKey;
	private long mProfileId;
	private String mkId;
			
	private short[] mShArr;
	private short[] mShArrOv;

	
	public EncrKeyRec(){
		this.id = -1;
	}	
		
	// METHODS
	
	public boolean isReadyForValidation(Context context) {
		// Ready when encrypted data and validation are both non-empty, or whenever the B5-only
		// preference is on.
		return (!TextUtils.isEmpty(mEncrData) && !TextUtils.isEmpty(mValidationString)) 
				|| MyPreferencesMgr.isB5OnlyMode(context);
	}
	
	public void invalidate() {
		// Clears the persisted key data and the main key array; the overview array, master
		// password, salt and overview key are kept.
		mValidationString = null;
		mEncrData = null;		
		mTimeStamp = 0;
		mShArr = null;		
	}
	
	public void setMasterPwd(byte[] aMuk) {
		mMasterPwd = BinTools.bin2hex(aMuk);		
	}
	
	public byte[] getMasterPwdAsBa() {
		return BinTools.hex2bin(mMasterPwd);
	}
	
	public boolean isMasterPwdSet() {
		return !TextUtils.isEmpty(mMasterPwd);
	}
	
	public boolean isReadyToDecrypt() {
		// An empty array counts as not ready, the same case in which getMasterKeyBa returns null.
		return mShArr != null && mShArr.length > 0;
	}	
	
	public boolean isUpdated() {
		// All three new-profile values must be present; zero iterations or an empty string means
		// no pending update.
		return mNewIterations > 0 && !TextUtils.isEmpty(mNewValidation) && !TextUtils.isEmpty(mNewExternalKey);
	}	
	
	public void setShortArr(byte[] aShArr) {
		mShArr = Utils.toShortAr(aShArr);
	}
	
	public void setShortArrOv(byte[] aShArrOv) {
		// A null input clears the overview array rather than being converted.
		mShArrOv = aShArrOv != null ? Utils.toShortAr(aShArrOv) : null;
	}
	
	public byte[] getMasterKeyBa(){
		return mShArr != null && mShArr.length > 0 ? Utils.toByteAr(mShArr) : null;
	}
	
	public byte[] getOverviewKeyBa(){
		return mShArrOv != null && mShArrOv.length > 0 ? Utils.toByteAr(mShArrOv) : null;
	}
	
	public String getData() {
		return mEncrData;
	}
	
	public String getValidation() {
		return mValidationString;
	}
											
	public String getSalt() {
		return mSalt;
	}
	
	public void setSalt(String aSalt) {
		mSalt = aSalt;
	}
	
	public boolean isOpv() {
		// True only when both salt and overview key are non-empty.
		return !TextUtils.isEmpty(mSalt) && !TextUtils.isEmpty(mOverviewKey);
	}	
	
	public void setOverviewKey(String aOverviewKey) {
		mOverviewKey = aOverviewKey;
	}
	
	public String getOverviewKey() {
		return mOverviewKey;
	}
	
	public long getProfileId() {
		return mProfileId;
	}
	
	public void setProfileId(long aProfileId) {
		mProfileId = aProfileId;
	}
	
	public String getKid() {
		return mkId;
	}
	
	public void setKId(String aKid) {
		mkId = aKid;
	}
	
	// Set empty fields to return B5 compatibility 
	public void revertToB5Mode() {
		// After this isOpv is false and the profile id is 0; the key arrays and persisted columns
		// stay unchanged.
		setSalt(null);
		setOverviewKey(null);			
		setProfileId(0);
	}
	
}
