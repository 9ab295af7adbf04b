/*
 * Holds one stored account row together with its in-memory unlock state. unlock() decrypts the
 * stored encrypted login to recover the SRP parameters, the account key and the master unlock key.
 * It then decrypts the top-level keyset with that key, the child keysets recursively, each vault's
 * key and attributes, and finally the images. The decryptKeysets(pwd, task) and
 * decryptKeysetsNoPwd(task) variants run the same keyset chain during sync: the first rebuilds the
 * master key from a password, the second reuses it. Sync compares the stored versions with the
 * AccountOverview given to setAcctOverview to choose which keysets, vaults, templates and items to
 * refresh, and it collects vault creations and deletions into an AccountSyncDelta. Keysets, vaults
 * and templates are parent-linked children; the wipeOut methods set their collections to null, and
 * the add methods create them again.
 */
package com.landeria.onepassword.b5.dataobj;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.b5.crypto.B5CryptoUtils;
import com.landeria.onepassword.b5.crypto.B5EncryptionException;
import com.landeria.onepassword.b5.sync.B5Session;
import com.landeria.onepassword.b5.sync.B5SyncAccountTask;
import com.landeria.onepassword.b5.sync.obj.AccountOverview;
import com.landeria.onepassword.b5.sync.obj.AccountSyncDelta;
import com.landeria.onepassword.b5.sync.obj.UserAuthData;
import com.landeria.onepassword.b5.sync.obj.VaultOverview;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.b5.utils.B5ImgUtils;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.b5.utils.ValidatePwdResult;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.mgr.EncryptionMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.wifi.encryption.EncryptionUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.jose4j.base64url.Base64;
import org.jose4j.base64url.Base64Url;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.lang.JoseException;
import org.json.JSONException;
import org.json.JSONObject;

@Entity
@Table(name = "accounts")
public class Account {

	/**
	 * A value of 0 or less is read throughout this class as an account that has not been saved yet
	 * (see needsUpdate, getVaultsForUpdate and getVaultsForDelete).
	 */
	@Column(name = "id")
	@Id
	public long mId;

	@Column(name = "created_at")
	public long mCreatedAt;

	@Column(name = "updated_at")
	public long mUpdatedAt;

	@Column(name = "last_auth_at")
	public long mLastAuthAt;

	@Column(name = "user_email")
	public String mEmail;

	@Column(name = "account_uuid")
	public String mUuid;

	@Column(name = "user_uuid")
	public String mUserUuid;

	@Column(name = "account_type")
	public String mAcctType;

	@Column(name = "account_state")
	public String mAcctState;

	@Column(name = "account_version")
	public int mAcctVersion;

	@Column(name = "account_template_version")
	public int mTemplateVersion;

	@Column(name = "user_version")
	public int mUserVersion;

	@Column(name = "team_name")
	public String mAccountName;

	@Column(name = "user_first_name")
	public String mFirstName;

	@Column(name = "user_last_name")
	public String mLastName;

	@Column(name = "user_avatar")
	public String mAvatar;

	@Column(name = "team_avatar")
	public String mTeamAvatar;

	@Column(name = "base_avatar_url")
	public String mBaseAvatarUrl;

	@Column(name = "base_attachment_url")
	public String mBaseAttachmentUrl;

	@Column(name = "user_keyset_version")
	public int mKeysetVersion;

	@Column(name = "server")
	public String mServer;

	/**
	 * Ciphertext of the login JSON described below. unlock() reads it as a JSON object with
	 * base64url "data" and "iv", or as plain base64 bytes, depending on the app mode. It defaults
	 * to an empty string, so printInfo skips it until it is set.
	 */
	@Column(name = "enc_login")
	public String mEncrLogin = "";

	/*
	* Decrypted encrLogin:
	* 1.   {“SRPComputedXDictionary”: ...; “email”: ...; “personalKey”: ...; “masterUnlockKey”: ...; (“userUuid”:…)}
	* 1.1  {“hexX” : ...; “params”: {“method”: ..., “alg”: ..., “iterations”: ...,  “salt”: ...}}
	* */

	private JsonWebKey mMasterKey; /* “masterUnlockKey” */
	private AccountKey mAcctKey; /* “personalKey” */
	private String mHexX; /* “hexX” */
	private JSONObject mSrpParamsJson;  /* “params”  */

	private UserOverview mUserOverview;
	private AccountOverview mAccountOverview;
	private AccountBilling mAccountBilling;
	/**
	 * Set to true by setAcctOverview the first time it adopts a user or billing overview. It is
	 * only reset through removeSaveIntitalBillingFlag().
	 */
	private boolean mSaveIntialBillingOverview;

	private List<Keyset> mKeysets = new ArrayList<>();

	private List<VaultB5> mVaultB5s = new ArrayList<>();
	private Map<String, Template> mTemplates = new HashMap<>();

	private boolean mIsUsingDerivedKey; /* masterUnlockKey could be derived */

	private JSONObject mDecrLoginJson; /* Holds encrLogin after decryption */

	/**
	 * Once set by setUnlockedForTesting(), isUnlocked() returns true without checking any key
	 * material.
	 */
	private boolean mUnlockedForTesting;

	private Bitmap mAvatarBitmap;
	private Bitmap mTeamAvatarBitmap;

	/////////////////////////////////  PROCESSING  /////////////////////////////////
	/////////////////////////////////    SYNCING   ////////////////////////////////
	private AccountSyncDelta mSyncDelta = null;

	/**
	 * Returns null until the first addDeletedVaultToDelta or addCreatedVaultToDelta call, and
	 * again after resetAccountSyncDelta.
	 */
	public AccountSyncDelta getAccountSyncDelta() {
		return mSyncDelta;
	}

	public void resetAccountSyncDelta() {
		mSyncDelta = null;
	}

	/**
	 * Creates the delta on first use. It also removes the vault from the live list, so getVaults,
	 * getVault and getVaultsForDelete stop seeing it. The removal matches by equals(), not by
	 * uuid.
	 */
	public void addDeletedVaultToDelta(VaultB5 deletedVault) {
		if (mSyncDelta == null) {
			mSyncDelta = new AccountSyncDelta();
		}
		mSyncDelta.addDeletedVault(deletedVault);
		mVaultB5s.remove(deletedVault);
	}

	/**
	 * Unlike the deletion path, this leaves mVaultB5s untouched. Putting the vault into the
	 * account is addVault's job.
	 */
	public void addCreatedVaultToDelta(VaultB5 addedVault) {
		if (mSyncDelta == null) {
			mSyncDelta = new AccountSyncDelta();
		}
		mSyncDelta.addCreatedVault(addedVault);
	}

	/////////////////////////////////  PROCESSING  /////////////////////////////////

	public void setX(BigInteger xValue) {
		// Stored as lowercase hex with no prefix and no padding. For example, a BigInteger of 255
		// becomes "ff".
		mHexX = xValue.toString(16);
	}

	public String getHexX() {
		return mHexX;
	}

	public JSONObject getSrpParamJson() {
		return mSrpParamsJson;
	}

	/**
	 * Reads the salt out of the SRP params object. That object is filled by setDecrLogin or
	 * setSRPParams, so before either has run this throws instead of returning null.
	 */
	public String getSalt() throws AppInternalError {
		if (mSrpParamsJson == null || TextUtils.isEmpty(mSrpParamsJson.toString())) {
			throw new AppInternalError("cannot get salt from unlocked acct (srpParam is null)");
		}
		try {
			return mSrpParamsJson.getString("salt");
		} catch (JSONException je) {
			throw new AppInternalError("invalid mSrpParamsJson");
		}
	}

	/**
	 * Same guard as getSalt. JSONObject.getInt also accepts a numeric string, so "100000" stored
	 * as text still comes back as the int 100000.
	 */
	public int getIterations() throws AppInternalError {
		if (mSrpParamsJson == null || TextUtils.isEmpty(mSrpParamsJson.toString())) {
			throw new AppInternalError("cannot get salt from unlocked acct (srpParam is null)");
		}
		try {
			return mSrpParamsJson.getInt("iterations");
		} catch (JSONException je) {
			throw new AppInternalError("invalid mSrpParamsJson");
		}
	}

	public AccountKey getAccountKey() {
		return mAcctKey;
	}

	/**
	 * An account counts as unlocked only when the master key, hexX, account key and SRP params are
	 * all present and there is at least one keyset, with every keyset decrypted. A null or empty
	 * keyset list returns false even when all four secrets are set.
	 */
	public boolean isUnlocked() {
		if (mUnlockedForTesting) {
			return true;
		}
		boolean isUnlocked = mMasterKey != null && !TextUtils.isEmpty(mMasterKey.toString()) && !TextUtils.isEmpty(mHexX)
				&& mAcctKey != null
				&& mSrpParamsJson != null && !TextUtils.isEmpty(mSrpParamsJson.toString());

		/* Check keysets decryption */
		if (isUnlocked) {
			List<Keyset> keysets = getKeysets();
			if (keysets != null && !keysets.isEmpty()) {
				for (Keyset keyset : keysets) {
					// Checking stops at the first keyset that is not decrypted, so a single failed
					// keyset makes the whole account locked.
					isUnlocked = keyset.isDecrypted();
					if (!isUnlocked) {
						return isUnlocked;
					}
				}
			} else {
				return false;
			}
		}
		return isUnlocked;
	}

	/**
	 * Parses the decrypted login layout documented above into the individual secrets. A missing
	 * key throws JSONException, which is rethrown as AppInternalError; fields assigned before the
	 * failing key keep their new values.
	 */
	private void setDecrLogin(JSONObject decrLogin) throws AppInternalError {
		mDecrLoginJson = decrLogin;
		try {
			JSONObject hexAndSrpParams = mDecrLoginJson.getJSONObject("SRPComputedXDictionary");
			mHexX = hexAndSrpParams.getString("hexX");
			mSrpParamsJson = hexAndSrpParams.getJSONObject("params");
			mAcctKey = new AccountKey(mDecrLoginJson.getString("personalKey"));
			mMasterKey = B5CryptoUtils.newSymmKey(mDecrLoginJson.getJSONObject("masterUnlockKey").toString());
			// A key id of "mp" marks the master unlock key as derived. In that case
			// decryptKeysets() unwraps the keyset's symmetric key with it instead of using it
			// directly.
			mIsUsingDerivedKey = mMasterKey.getKeyId().equals("mp");
			// A userUuid already loaded from the database wins. optString returns "" when the key
			// is absent, so the field can end up empty but not null.
			if (TextUtils.isEmpty(mUserUuid)) {
				mUserUuid = decrLogin.optString("userUuid");
			}
		} catch (JSONException | JoseException e) {
			throw new AppInternalError("setDecrLogin:" + Utils.getExceptionName(e));
		}
	}

	/**
	 * Replaces the params object entirely with the four keys that getSalt/getIterations read and
	 * that setEncrLogin writes back under "params".
	 */
	public void setSRPParams(UserAuthData userAuthData) throws AppInternalError {
		mSrpParamsJson = new JSONObject();
		try {
			mSrpParamsJson.put("method", userAuthData.mMethod);
			mSrpParamsJson.put("alg", userAuthData.mAlg);
			mSrpParamsJson.put("iterations", userAuthData.mIterations);
			mSrpParamsJson.put("salt", userAuthData.mSalt);
		} catch (JSONException e) {
			throw new AppInternalError("cannot set SRPParams:" + Utils.getExceptionName(e));
		}
	}

	/**
	 * On the first call, adopts the overview's user and billing objects and stamps them with this
	 * account's id. On later calls, it copies only the permissions and the four billing fields
	 * onto the existing objects, so their local ids are kept. A null billing overview leaves the
	 * current billing untouched.
	 */
	public void setAcctOverview(AccountOverview acctOverview) {
		mAccountOverview = acctOverview;
		UserOverview userOverview = mAccountOverview.getUserOverview();
		if (mUserOverview == null) {
			mSaveIntialBillingOverview = true;
			mUserOverview = userOverview;
			mUserOverview.mAccountId = mId;
		} else { // already have user overview attribute populated, just update the attribute
			mUserOverview.mAccountPermissions = userOverview.mAccountPermissions;
		}
		AccountBilling billinginfo = mAccountOverview.getBillingOverview();
		if (billinginfo != null) {
			if ( mAccountBilling == null ) {
				mSaveIntialBillingOverview = true;
				mAccountBilling = mAccountOverview.getBillingOverview();
				mAccountBilling.mAccountId = mId;
			} else {
				mAccountBilling.mStatus = billinginfo.mStatus;
				mAccountBilling.mAccountWillFreezeAt = billinginfo.mAccountWillFreezeAt;
				mAccountBilling.mStorageUsed = billinginfo.mStorageUsed;
				mAccountBilling.mStorageCapacity = billinginfo.mStorageCapacity;
			}
		}
	}

	public AccountOverview getAcctOverview() {
		return mAccountOverview;
	}

	public void setAcctKey(AccountKey acctKey) {
		mAcctKey = acctKey;
	}

	/**
	 * Despite its name, this rebuilds only the plaintext mDecrLoginJson; mEncrLogin is not
	 * changed. All missing pieces are gathered into one message. For example, a missing email and
	 * a missing hexX give "Email is empty\nmHexX is empty".
	 */
	public void setEncrLogin() throws AppInternalError {
		String errorString = "";
		if (TextUtils.isEmpty(mEmail)) {
			errorString = "Email is empty";
		}
		if (mAcctKey == null) {
			errorString += "\nSecret key is empty";
		}
		if (TextUtils.isEmpty(mHexX)) {
			errorString += "\nmHexX is empty";
		}
		if (mSrpParamsJson == null || TextUtils.isEmpty(mSrpParamsJson.toString())) {
			errorString += "\nmSrpParamsJson is empty";
		}
		if (mMasterKey == null || TextUtils.isEmpty(mMasterKey.toString())) {
			errorString += "\nmMasterKey is empty";
		}
		if (!TextUtils.isEmpty(errorString)) {
			throw new AppInternalError("Cannot crate EncrLogin:" + errorString);
		}

		// An existing JSON object is reused, so any keys this method does not overwrite survive
		// the rebuild.
		if (mDecrLoginJson == null) {
			mDecrLoginJson = new JSONObject();
		}
		JSONObject srpComputedXDict = new JSONObject();
		try {
			srpComputedXDict.put("hexX", mHexX);
			srpComputedXDict.put("params", mSrpParamsJson);
			mDecrLoginJson.put("SRPComputedXDictionary", srpComputedXDict);
			mDecrLoginJson.put("email", mEmail);
			mDecrLoginJson.put("personalKey", mAcctKey.getKeyFull());
			// Stored as a nested JSON object, not a string, so that setDecrLogin can read it back
			// with getJSONObject and pass it to newSymmKey.
			mDecrLoginJson.put("masterUnlockKey", new JSONObject(mMasterKey.toJson()));
			// The user uuid comes from the account overview rather than from mUserUuid, so
			// setAcctOverview has to have run first.
			if (!TextUtils.isEmpty(mAccountOverview.mUserUuid)) {
				mDecrLoginJson.put("userUuid", mAccountOverview.mUserUuid);
			}
		} catch (JSONException e) {
			throw new AppInternalError("Cannot crate EncrLogin:" + Utils.getExceptionName(e));
		}
	}

	/**
	 * Adds or replaces a keyset by uuid. An existing top-level ("mp") keyset whose private key
	 * already encodes to non-empty bytes is kept, so a fresh encrypted copy from sync does not
	 * discard its decrypted state. Any other match is replaced at the same index, and new uuids
	 * are appended; in every kept or added case the new keyset is parent-linked.
	 */
	public void addKeyset(Keyset keyset) throws AppInternalError {
		if (mKeysets == null) {
			mKeysets = new ArrayList<>();
		}
		for (int i = 0; i < mKeysets.size(); i++) {
			if (keyset.mUuid.equals(mKeysets.get(i).mUuid)) {
				Keyset keysetToReplace = mKeysets.get(i);
				if (keysetToReplace.mEncrBy.equalsIgnoreCase("mp") && keysetToReplace.getJsonWebKeyPrivate() != null &&
						keysetToReplace.getJsonWebKeyPrivate().getPrivateKey() != null &&
						keysetToReplace.getJsonWebKeyPrivate().getPrivateKey().getEncoded().length > 0) {
					/* no need to replace fully decrypted top level keyset */
					return;
				}
				keyset.setParent(this);
				mKeysets.set(i, keyset);
				return;
			}
		}
		keyset.setParent(this);
		mKeysets.add(keyset);
	}

	public List<Keyset> getKeysets() {
		return mKeysets;
	}

	/**
	 * Sets the list to null rather than leaving it empty, so getVaults() returns null until
	 * addVault recreates the list.
	 */
	public void wipeOutVaults() {
		if (mVaultB5s != null) {
			mVaultB5s.clear();
			mVaultB5s = null;
		}
	}

	/**
	 * After this call, getTemplates() returns an empty copy and getTemplatesAsList() returns null,
	 * until addTemplate recreates the map.
	 */
	public void wipeOutTemplates() {
		if (mTemplates != null) {
			mTemplates.clear();
			mTemplates = null;
		}
	}

	/**
	 * After this call, getKeysets() returns null until addKeyset recreates the list.
	 */
	public void wipeOutKeysets() {
		if (mKeysets != null) {
			mKeysets.clear();
			mKeysets = null;
		}
	}

	/**
	 * A vault with a known uuid is updated in place: its lease timeout, encrypted attributes,
	 * encrypting key id, encrypted vault key and ACL are copied over. Every other field of the old
	 * object stays as it was, and the incoming object is dropped without being parent-linked.
	 * Unknown uuids are appended.
	 */
	public void addVault(VaultB5 vault) throws AppInternalError {
		if (mVaultB5s == null) {
			mVaultB5s = new ArrayList<>();
		}
		for (int i = 0; i < mVaultB5s.size(); i++) {
			VaultB5 oldVault = mVaultB5s.get(i);
			if (vault.mUuid.equals(oldVault.mUuid)) {
				/* Update the existing vault in place */
				oldVault.setMaxLeaseTimeout(vault.getMaxLeaseTimeout());
				oldVault.mEncrAttrs = vault.mEncrAttrs;
				oldVault.setEncryptedBy(vault.getEncryptedBy());
				oldVault.setEncrVaultKey(vault.getEncrVaultKey());
				oldVault.setCombinedACL(vault.getCombinedACL());
				return;
			}
		}
		vault.setParent(this);
		mVaultB5s.add(vault);
	}

	/**
	 * Templates are keyed by uuid. When a uuid is replaced, the old template's database id is
	 * copied onto the new one, so a later save can target the same row instead of inserting a
	 * duplicate.
	 */
	public void addTemplate(Template template) throws AppInternalError {
		template.mAccountId = mId;
		if (mTemplates == null) {
			mTemplates = new HashMap<>();
		}
		if (mTemplates.isEmpty()) {
			template.setParent(this);
			mTemplates.put(template.mUuid, template);
			return;
		}
		Iterator it = mTemplates.keySet().iterator();

		while (it.hasNext()) {
			Template t = mTemplates.get((String) it.next());
			if (template.mUuid.equals(t.mUuid)) {
				template.mId = t.mId;
				template.mAccountId = mId;
				break;
			}
		}
		template.setParent(this);
		mTemplates.put(template.mUuid, template);
	}

	public List<VaultB5> getVaults() {
		return mVaultB5s;
	}

	public VaultB5 getVault(String vaultId) {
		for (VaultB5 vault : mVaultB5s) {
			if (vault.mUuid.equals(vaultId)) {
				return vault;
			}
		}
		return null;
	}

	/**
	 * Returns a fresh map, so callers can add or remove entries without changing mTemplates. The
	 * Template objects themselves are shared. The result is empty, not null, when templates were
	 * wiped.
	 */
	public Map<String, Template> getTemplates() {
		Map<String, Template> templatesMap = new HashMap<>();
		if (mTemplates != null) {
			templatesMap.putAll(mTemplates);
		}
		return templatesMap;
	}

	/**
	 * Only ACTIVE or SUSPENDED accounts may list templates, and an empty set comes back as null
	 * rather than an empty list. Any other state, including a null or empty state, throws and
	 * prints "UNKNOWN_VALUE" for the missing state.
	 */
	public List<Template> getTemplatesAsList() throws AppInternalError {
		if (isActive() || isSuspended()) {
			if (mTemplates == null || mTemplates.isEmpty()) {
				return null;
			}
			return new ArrayList<>(mTemplates.values());
		}
		throw new AppInternalError("Cannot get templates from acct with state:" + (TextUtils.isEmpty(mAcctState) ? "UNKNOWN_VALUE" : mAcctState));
	}

	public Template getTemplate(String tplUuid) {
		Map<String, Template> tplMap = getTemplates();
		return tplMap.get(tplUuid);
	}

	/**
	 * Used by unlock(). It takes the first "mp" keyset, whether or not that keyset is marked for
	 * deletion, and decrypts its private key with a symmetric key: either the stored master key
	 * itself, or a key unwrapped from the keyset's encrypted symmetric key when the master key is
	 * derived. It then descends into the child keysets.
	 */
	private void decryptKeysets() throws B5EncryptionException {
		Keyset masterKeyset = null;

		/* decrypt top level keyset */
		for (Keyset keyset : mKeysets) {
			if ( !keyset.mEncrBy.equalsIgnoreCase("mp") ) {
				continue;
			}
			try {
				masterKeyset = keyset;
				JSONObject symmKeyEncrJson = new JSONObject(keyset.mSymKeyEncr);
				JSONObject privateKeyEncrJson = new JSONObject(keyset.mPrivateKeyEncr);
				byte[] encrKeyBa = Base64Url.decode(symmKeyEncrJson.getString("data"));
				byte[] keyIvBa = Base64Url.decode(symmKeyEncrJson.getString("iv"));

				JsonWebKey symmKey;
				// With a non-derived master key, the master key is the keyset's symmetric key.
				// With a derived one, the master key bytes unwrap the keyset's "data"/"iv"
				// symmetric key.
				if ( ! mIsUsingDerivedKey ) {
					symmKey = mMasterKey;
				} else {
					symmKey = B5CryptoUtils.getSymmetricKey(mMasterKey.getKey().getEncoded(), encrKeyBa, keyIvBa);
				}
				B5CryptoUtils.ensureAlgCompatibility(symmKey, privateKeyEncrJson);
				// The symmetric key's kid has to match the kid recorded on the encrypted private
				// key; otherwise the wrong key was recovered and decryption stops here.
				if ( !symmKey.getKeyId().equals(privateKeyEncrJson.getString("kid")) ) {
					throw new B5EncryptionException("ERROR decrypting keysets", "ERROR key mismatch on decrypting Private key expected: " +
							privateKeyEncrJson.getString("kid") + " got:" + symmKey.getKeyId());
				}
				byte[] encrPrivateKeyBa = Base64Url.decode(privateKeyEncrJson.getString("data"));
				byte[] encrPrivateKeyIvBa = Base64Url.decode(privateKeyEncrJson.getString("iv"));
				keyset.setJsonWebKeySymm(symmKey);
				keyset.setJsonWebKeyPrivate(B5CryptoUtils.getPrivateKey(encrPrivateKeyBa, symmKey.getKey().getEncoded(), encrPrivateKeyIvBa));
			} catch (Exception e) {
				throw new B5EncryptionException("ERROR decrypting keysets", "ERROR decrypting top level keyset  (" + Utils.getExceptionName(e) + ") uuid:" + keyset.mUuid + " mSn:" + keyset.mSn);
			}
			break;
		}
		decryptChildKeysets(masterKeyset, null);
	}

	/**
	 * Used during sync once mMasterKey holds derived key bytes. Here the master key is always
	 * treated as the wrapping key. Keysets marked for deletion are skipped, and a top-level keyset
	 * that is already decrypted is not decrypted again, but its children are still processed. JSON
	 * errors become AppInternalError.
	 */
	public void decryptKeysetsNoPwd(B5SyncAccountTask task) throws B5EncryptionException, AppInternalError {
		Keyset masterKeyset = null;
		task.updateProgress(null, "Decrypting child keysets with top level keyset...");
		for (Keyset keyset : mKeysets) {
			if (keyset.mEncrBy.equalsIgnoreCase("mp") && !keyset.isMarkedForDeletion()) {
				masterKeyset = keyset;
				if (!keyset.isDecrypted()) {
					try {
						String decryptionTrace = "Decrypting top level keyset uuid:" + keyset.mUuid;
						JSONObject symmKeyEncrJson = new JSONObject(keyset.mSymKeyEncr);
						JSONObject privateKeyEncrJson = new JSONObject(keyset.mPrivateKeyEncr);
						byte[] encrKeyBa = Base64Url.decode(symmKeyEncrJson.getString("data"));
						byte[] keyIvBa = Base64Url.decode(symmKeyEncrJson.getString("iv"));
						JsonWebKey symmKey = B5CryptoUtils.getSymmetricKey(mMasterKey.getKey().getEncoded(), encrKeyBa, keyIvBa);
						decryptionTrace += "\nGot symm key => " + symmKey.getKeyId() + " alg:" + symmKey.getAlgorithm() + " keyops:" + symmKey.getKeyOps().size() + "...";
						byte[] encrPrivateKeyBa = Base64Url.decode(privateKeyEncrJson.getString("data"));
						byte[] encrPrivateKeyIvBa = Base64Url.decode(privateKeyEncrJson.getString("iv"));
						keyset.setJsonWebKeySymm(symmKey);
						keyset.setJsonWebKeyPrivate(
								B5CryptoUtils.getPrivateKey(encrPrivateKeyBa, symmKey.getKey().getEncoded(), encrPrivateKeyIvBa));
						if (keyset.isDecrypted()) {
							task.updateProgress(null, "Done.");
						}
					} catch (JSONException ex) {
						throw new AppInternalError("decryptKeysetsNoPwd:" + Utils.getExceptionName(ex));
					}
				} else {
					task.updateProgress(null, "Top level keyset uuid:" + keyset.mUuid + " sn:" + keyset.mSn + " already decrypted.");
				}
				break;
			}
		}
		decryptChildKeysets(masterKeyset, task);
	}

	/**
	 * Password path: B5CryptoUtils.validatePwd checks pwd against the first non-deleted "mp"
	 * keyset and returns both the keyset's symmetric key and the raw derived key. Any failure,
	 * including a wrong password or a kid mismatch, is rethrown as a single B5EncryptionException
	 * before the child keysets are touched.
	 */
	public void decryptKeysets(String pwd, B5SyncAccountTask task) throws B5EncryptionException, AppInternalError {
		String decryptionTrace = "====Decrypting " + mKeysets.size() + " keysets====";
		Keyset masterKeyset = null;
		for (Keyset keyset : mKeysets) {
			if (!keyset.isMarkedForDeletion() && keyset.mEncrBy.equalsIgnoreCase("mp")) {
				masterKeyset = keyset;
				try {
					JSONObject privateKeyEncrJson = new JSONObject(keyset.mPrivateKeyEncr);
					ValidatePwdResult validatePwdResult = B5CryptoUtils.validatePwd(task.getContext(), keyset, pwd, mEmail, mAcctKey, false);
					task.updateProgress(validatePwdResult.getUnlockingTrace());
					JsonWebKey symmKey = validatePwdResult.getSymmKey();
					B5CryptoUtils.ensureAlgCompatibility(symmKey, privateKeyEncrJson);
					if (!symmKey.getKeyId().equals(privateKeyEncrJson.getString("kid"))) {
						throw new B5EncryptionException("ERROR decrypting keysets", "ERROR key mismatch on decrypting Private key expected: " +
								privateKeyEncrJson.getString("kid") + " got:" + symmKey.getKeyId());
					}
					keyset.setJsonWebKeySymm(symmKey);

					/* ===== Verified pwd - reset mMasterKey located in encrLogin ==== */
					JSONObject symmKeyJson = new JSONObject(symmKey.toJson());
					symmKeyJson.put("k", Base64Url.encode(validatePwdResult.getDerivedKeyBa()));
					mMasterKey = B5CryptoUtils.newSymmKey(symmKeyJson.toString());
					mMasterKey.setKeyId("mp");
					setUsingDerivedKey();
					/* ===== Verified pwd - reset mMasterKey located in encrLogin ==== */

					byte[] encrPrivateKeyBa = Base64Url.decode(privateKeyEncrJson.getString("data"));
					byte[] encrPrivateKeyIvBa = Base64Url.decode(privateKeyEncrJson.getString("iv"));
					keyset.setJsonWebKeyPrivate(B5CryptoUtils.getPrivateKey(encrPrivateKeyBa, symmKey.getKey().getEncoded(), encrPrivateKeyIvBa));
					task.updateProgress("Got private key");
				} catch (Exception e) {
					throw new B5EncryptionException("ERROR decrypting keyset", "ERROR decrypting top-level keyset: (" + Utils.getExceptionName(e)
							+ ")\n" + decryptionTrace);
				}
				break;
			}
		}
		decryptChildKeysets(masterKeyset, task);
	}

	/* Removes all keysets that are not top level */
	public void removeChildKeysets() {
		Iterator<Keyset> it = mKeysets.iterator();
		while ( it.hasNext() ) {
			Keyset keyset = it.next();
			// The same case-insensitive "mp" test used elsewhere marks top-level keysets, so only
			// those survive this removal.
			if ( !keyset.mEncrBy.equalsIgnoreCase("mp")) {
				it.remove();
			}
		}
	}

	/**
	 * Returns true for an empty list, unlike isUnlocked(), which treats an empty list as locked.
	 */
	public boolean allKeysetsDecrypted() {
		boolean isDecr = true;
		for (Keyset keyset : mKeysets) {
			isDecr = keyset.isDecrypted();
			if (!isDecr) {
				break;
			}
		}
		return isDecr;
	}

	/*
	 * Decrypts locked vaults and vaults listed in the update map
	 *  */
	public void decryptVaults(B5SyncAccountTask task, Map<String, VaultOverview> vaultOverviewsMapForUpdateMap) throws B5EncryptionException, AppInternalError {
		// A vault is decrypted when it is not yet unlocked, or when its uuid matches an entry of
		// the update map, so that changed attributes or a changed key are reapplied. The matching
		// uses VaultOverview.mUuid, not the map key.
		boolean isVaultPresent = false;
		String decryptionTrace = "Decrypting " + (mVaultB5s == null ? 0 : mVaultB5s.size()) + " vaults... ";
		if (mVaultB5s != null && mVaultB5s.size() > 0) {
			for (VaultB5 vaultB5 : mVaultB5s) {
				boolean isVaultAlreadyLocked = !vaultB5.isUnlocked();
				if (!isVaultAlreadyLocked) {
					if ( vaultOverviewsMapForUpdateMap!= null ) {
						Iterator it = vaultOverviewsMapForUpdateMap.keySet().iterator();
						while (it.hasNext()) {
							String uuid = (String) it.next();
							VaultOverview vaultOverviewCandidate = vaultOverviewsMapForUpdateMap.get(uuid);
							if (vaultOverviewCandidate.mUuid.equals(vaultB5.mUuid)) {
								isVaultAlreadyLocked = true; /* to update attrs / key */
								break;
							}
						}
					}
				}
				if (isVaultAlreadyLocked) {
					isVaultPresent = true;
					try {
						for (Keyset keyset : mKeysets) {
							// The vault key is decrypted with the private key of the first keyset
							// whose kid equals the vault's encryptedBy. A vault with no matching
							// keyset is silently left locked.
							if (keyset.getJsonWebKeyPrivate() != null && keyset.getJsonWebKeyPrivate().getKeyId().equals(vaultB5.getEncryptedBy())) {
								// The encrypted vault key uses standard Base64 here, while the
								// attributes below use the base64url decoder.
								byte[] encrVaultKeyBA =
										Base64.decode(new JSONObject(vaultB5.getEncrVaultKey()).getString("data"));
								/* Vault key is decrypted with the private key of the keyset that encrypted it */
								vaultB5.setDecryptedVaultKey(B5CryptoUtils.newSymmKey(B5CryptoUtils.decryptWithPublicKey(keyset.getJsonWebKeyPrivate(), encrVaultKeyBA)));
								// An empty or missing decrypted key throws AppInternalError. That
								// exception is not caught by this loop, so it ends the whole call.
								if (vaultB5.getDecryptedVaultKeyBa() == null || vaultB5.getDecryptedVaultKeyBa().length == 0) {
									throw new AppInternalError("Missing vault key after decrypting vault:" + vaultB5.mUuid);
								}
								decryptionTrace += "\nVault:" + vaultB5.mUuid + " key set:" + (vaultB5.getDecryptedVaultKeyBa() != null && vaultB5.getDecryptedVaultKeyBa().length > 0 ? "T" : "F") + " ...";

								/* Decrypt vault attributes */
								JSONObject encrAttrsJson = new JSONObject(vaultB5.mEncrAttrs);
								byte[] intrAttrs = Base64Url.decode(encrAttrsJson.getString("data"));
								byte[] attrsIv = Base64Url.decode(encrAttrsJson.getString("iv"));
								String attrs = B5CryptoUtils.decryptWithSymmetricKey(vaultB5.getDecryptedVaultKeyBa(), intrAttrs, attrsIv);
								vaultB5.setDecryptedAttrs(attrs);
								decryptionTrace += "\nAttrs: " + (vaultB5.isPersonal() ? "[P]" :
										(vaultB5.isEveryone() ? "[E]" : "")) + " updatable:" + vaultB5.canUpdate() + " has icon:" + (TextUtils.isEmpty(vaultB5.getImgFileName()) ? false : true);
								decryptionTrace += "\n-----";
								break;
							}
						}
					} catch (JSONException | JoseException | B5EncryptionException e) {
						decryptionTrace += "Failed to decrypt attributes for vault " + vaultB5.mUuid + ": " + Utils.getExceptionName(e);
					}
				}
			}
		}
		// With a task, the trace goes to task progress; without one, as in unlock(), it goes to
		// the B5 log.
		if (task != null) {
			if (!isVaultPresent) {
				decryptionTrace += " all already decrypted...";
			}
			task.updateProgress(null, decryptionTrace, decryptionTrace);
			task.updateProgress(null, "completed.", "completed.");
		} else {
			LogUtils.logB5Msg(decryptionTrace);
		}
	}

	/**
	 * Depth-first walk. Each non-deleted keyset whose mEncrBy equals the parent's private-key kid
	 * has its symmetric key RSA-OAEP-unwrapped with the parent's private key and its private key
	 * decrypted with that symmetric key, and then its own children are visited. Each recursion
	 * level reports its own trace, and any exception is wrapped into one B5EncryptionException
	 * that carries the trace so far.
	 */
	private void decryptChildKeysets(Keyset parent, B5SyncAccountTask task) throws B5EncryptionException {
		String decryptionTrace = "";
		try {
			for (Keyset keyset : mKeysets) {
				if ((!keyset.isMarkedForDeletion()) &&
						keyset.mEncrBy.equals(parent.getJsonWebKeyPrivate().getKeyId()) ) {
					decryptionTrace += "\nChild keyset:" + keyset.mUuid + " encrBy:" + keyset.mEncrBy + " sn:" + keyset.mSn;
					JSONObject symmKeyEncrJson = new JSONObject(keyset.mSymKeyEncr);
					JSONObject privateKeyEncrJson = new JSONObject(keyset.mPrivateKeyEncr);
					byte[] encrKeyBa = Base64Url.decode(symmKeyEncrJson.getString("data"));
					String alg = symmKeyEncrJson.getString("enc");
					JsonWebKey symmKey;
					// Only "RSA-OAEP-256" and "RSA-OAEP" in the "enc" field are accepted; any
					// other value, or an empty one, aborts the walk.
					if (!TextUtils.isEmpty(alg) && (alg.equalsIgnoreCase("RSA-OAEP-256")||alg.equalsIgnoreCase("RSA-OAEP"))) {
						symmKey = B5CryptoUtils.getSymmetricKey(parent.getJsonWebKeyPrivate(), encrKeyBa);
					} else {
						throw new B5EncryptionException("ERROR decrypting child keysets", "ERROR symmKeyJson has unexpected algorithm: " +
								(TextUtils.isEmpty(alg) ? "NULL" : alg) );
					}
					B5CryptoUtils.ensureAlgCompatibility(symmKey, privateKeyEncrJson);
					if (symmKey.getKeyId().equals(privateKeyEncrJson.getString("kid"))) {
						decryptionTrace += "\nDecrypted symmetric key kid=" + symmKey.getKeyId() + " alg=" + symmKey.getAlgorithm() + " ops size:=" + symmKey.getKeyOps().size();
						keyset.setJsonWebKeySymm(symmKey);
						byte[] encrPrivateKeyBa = Base64Url.decode(privateKeyEncrJson.getString("data"));
						byte[] encrPrivateKeyIvBa = Base64Url.decode(privateKeyEncrJson.getString("iv"));
						keyset.setJsonWebKeyPrivate(B5CryptoUtils.getPrivateKey(encrPrivateKeyBa, symmKey.getKey().getEncoded(), encrPrivateKeyIvBa));
						decryptChildKeysets(keyset, task);
					} else {
						throw new B5EncryptionException("ERROR decrypting keysets", "ERROR key mismatch on decrypting Private key expected: " + privateKeyEncrJson.getString("kid") + " got:" + symmKey.getKeyId());
					}
				}
			}

			if ( task == null ) {
				LogUtils.logB5Msg(decryptionTrace);
			} else {
				task.updateProgress(null, decryptionTrace);
			}
		} catch (Exception e) {
			decryptionTrace = "ERROR decrypting keysets: " + Utils.getExceptionName(e) + "\n---" + decryptionTrace;
			if (task != null) {
				task.updateProgress(null, decryptionTrace);
			}
			throw new B5EncryptionException("ERROR decrypting keysets", decryptionTrace);
		}
	}

	/**
	 * Diagnostic summary. Decrypted keysets are listed by private-key kid, with "[X]" when marked
	 * for deletion; the others are listed by uuid as NOT DECRYPTED. "[@]" after the account uuid
	 * means the master key is derived.
	 */
	public String printAllKeysetsKids() {
		boolean allKeysDecrypted = true;
		String accountInfo = "Account===" + mUuid + (mIsUsingDerivedKey ? " [@]":"")+" ===\nKeysets:" + mKeysets.size() + ". ids:\n";
		try {
			for (Keyset keyset : mKeysets) {
				if ( keyset.isDecrypted() ) {
					accountInfo += keyset.getJsonWebKeyPrivate().getKeyId() + " encrby:" + keyset.mEncrBy +
							" (OK)" + (keyset.isMarkedForDeletion() ? " [X]" : "") + "\n";
				} else {
					accountInfo += keyset.mUuid + " encrby:" + keyset.mEncrBy + " (NOT DECRYPTED)\n";
					allKeysDecrypted =false;
				}
			}
		} catch (Exception e) {
			accountInfo += " cannot print keyset kids:" + Utils.getExceptionName(e);
		}
		accountInfo += allKeysDecrypted ? "All decrypted !" : "Not all keys decrypted !";
		return accountInfo;
	}

	/**
	 * Name and description are reported only as "Avail."/"NULL", while type, colour and image file
	 * name are printed as they are.
	 */
	public String printVaultsInfo() {
		String vaultInfo = "Vaults (acct:" + mUuid + ") ";
		if (mVaultB5s == null || mVaultB5s.isEmpty()) {
			vaultInfo += "None available !";
		} else {
			vaultInfo += " total:" + mVaultB5s.size();
			for (VaultB5 vault : mVaultB5s) {
				vaultInfo += "\n----" +
						"\nuUid:" + vault.mUuid + " Decrypted=> key:" + (vault.isUnlocked() ? "TRUE" : "FALSE") + " encrBy:" + vault.getEncryptedBy() + " attrs:" + (!TextUtils.isEmpty(vault.getDecryptedAttrs()) ? "TRUE" : "FALSE");
				if (!TextUtils.isEmpty(vault.getDecryptedAttrs())) {
					vaultInfo += "\nName:" + (!TextUtils.isEmpty(vault.getName()) ? "Avail." : "NULL") +
							" desc:" + (TextUtils.isEmpty(vault.getDescription()) ? "NULL" : "Avail.") +
							" [" + vault.mType + "]" +
							" color:" + (!TextUtils.isEmpty(vault.getColor()) ? vault.getColor() : "Default");

				}
				if (!TextUtils.isEmpty(vault.getImgFileName())) {
					vaultInfo += "\nImg:" + vault.getImgFileName() + " loaded:" + (vault.getIconBitmap() == null ? "FALSE" : "TRUE");
				}
			}
		}
		return vaultInfo;
	}

	/**
	 * Each template's own printInfo() is appended in map order, or "NONE" when the map is null or
	 * empty.
	 */
	public String printTemplatesInfo() {
		String accountTemplatesInfo = "Account===" + mUuid + " TemplVer=" + mTemplateVersion + "===\nTemplates:";
		if (mTemplates == null || mTemplates.size() <= 0) {
			accountTemplatesInfo += "NONE";
		} else {
			Iterator<String> it = mTemplates.keySet().iterator();
			while (it.hasNext()) {
				String tplUuid = it.next();
				Template template = mTemplates.get(tplUuid);
				accountTemplatesInfo += template.printInfo();
			}
		}
		return accountTemplatesInfo;
	}

	/**
	 * When ignoreUserObject is true, the user overview section is left out.
	 */
	public String printBillingInfo(boolean ignoreUserObject) {
        String accountBillingInfo = "=== Acct:" + mAccountName + "("+mId+") ===";
        if ( mAccountBilling == null ) {
            accountBillingInfo += "\nBilling info not set";
        } else {
            accountBillingInfo += mAccountBilling.printInfo();
        }
		if ( ! ignoreUserObject ) {
			if ( mUserOverview == null ) {
				accountBillingInfo += "\nUser overview not set";
			} else {
				accountBillingInfo += mUserOverview.printInfo();
			}
		}
		accountBillingInfo += "\n======";
		return accountBillingInfo;
	}
	
	/**
	 * The encrypted login is shortened to its first 9 characters plus "..." only when longer than
	 * 10. An 11-character value prints 9 characters, while a 10-character value prints whole. The
	 * SRP params, keysets, vaults and templates sections appear only when isUnlocked() is true.
	 */
	public String printInfo() {
		String accountInfo = "ACCT==> unlocked:" + (isUnlocked() ? "TRUE" : "FALSE") + " suspended:" + (isSuspended() ? "TRUE" : "FALSE") + " acctUuid=" + Utils.printValue(mUuid) + "====";
		accountInfo += "\nmBaseAvatarUrl=" + Utils.printValue(mBaseAvatarUrl) + "\nBaseAttachmentUrl=" + Utils.printValue(mBaseAttachmentUrl);
		accountInfo += "\nmAcctType=" + Utils.printValue(mAcctType);
		accountInfo += "\nmAcctState=" + Utils.printValue(mAcctState);
		accountInfo += "\nmTeamAvatar=" + Utils.printValue(mTeamAvatar);
		accountInfo += "\nmAcctVersion=" + mAcctVersion;
		accountInfo += "\nmUserVersion=" + mUserVersion;
		accountInfo += "\nmAvatar=" + Utils.printValue(mAvatar);
		if (!TextUtils.isEmpty(mEncrLogin)) {
			accountInfo += "\nEncrLogin:" + ((mEncrLogin.length() > 10) ? mEncrLogin.substring(0, 9) + "..." : mEncrLogin);//cut log
		}
		if (isUnlocked()) {
			try {
				accountInfo += "\n------------";
				accountInfo += "\nSRPParams=" + mSrpParamsJson.toString();
				accountInfo += "\nuserUuid=" + (!TextUtils.isEmpty(mUserUuid) ? mUserUuid : "NULL");
				accountInfo += "\n\n==KEYSETS=====\n";
				accountInfo += printAllKeysetsKids();
				accountInfo += "\n\n==VAULTS=====\n";
				accountInfo += printVaultsInfo();
				accountInfo += "\n\n==TEMPLATES=====\n";
				accountInfo += printTemplatesInfo();
			} catch (Exception ex) {
				accountInfo += "\nError on Account:printInfo:" + Utils.getExceptionName(ex);
			}
		}
		accountInfo += "\n====DONE===\n";
		return accountInfo;
	}

	/**
	 * True when any one of these holds: the account is unsaved, its account or user version is
	 * behind the overview, its keysets need processing, it is suspended, or its template version
	 * differs in either direction. It dereferences mAccountOverview and mAcctState, so both must
	 * be set.
	 */
	public boolean needsUpdate() {
		return ( mId<=0 ||
                 mAcctVersion<mAccountOverview.mAcctVersion ||
                 mUserVersion<mAccountOverview.mUserVersion ||
				 needsKeysetsProcessing() ||
				 mAcctState.equals(Enumerations.AccountStateEnum.SUSPENDED.getValue()) ||
				 mTemplateVersion != mAccountOverview.mTemplateVersion
                );
	}

	/**
	 * Checks the same conditions in a different order, so the first match here decides the text.
	 * For example, a saved, suspended account with equal versions but an older keyset version
	 * reports "[Status is suspended]", not "[Needs keyset processing]".
	 */
	public String explainNeedsUpdate() {
		String explanation;
		if ( ! needsUpdate() ) {
			explanation = "Account does not need an update";
		} else if (mId <= 0) {
			explanation = "New account";
		} else if (mAcctVersion < mAccountOverview.mAcctVersion) {
			explanation = "Account version increment " + mAcctVersion + " => " + mAccountOverview.mAcctVersion;
		} else if  (mUserVersion < mAccountOverview.mUserVersion) {
			explanation = "User version increment " + mUserVersion + " => " + mAccountOverview.mUserVersion;
		} else if  ( mTemplateVersion != mAccountOverview.mTemplateVersion ) {
			explanation = "TemplateVersion change " + mTemplateVersion + " => " + mAccountOverview.mTemplateVersion;
		} else if  (mAcctState.equals(Enumerations.AccountStateEnum.SUSPENDED.getValue())) {
			explanation = "Status is suspended";
		} else if  (needsKeysetsProcessing()) {
			explanation = "Needs keyset processing";
		} else {
			explanation = "explainNeedsUpdate: no explanation provided";
		}

		return "[" + explanation + "]";
	}

	/**
	 * Even with matching template versions, templates are refetched when the stored translation
	 * locale does not fit the device. Case one: the device language is unsupported and the stored
	 * locale is something other than "en-US". Case two: the language is supported and the stored
	 * tag differs from the device "lang-COUNTRY" (for example, device fr-CA with "fr-FR" stored,
	 * if fr is supported). Case three: no locale is stored at all.
	 */
	public boolean needsTemplatesUpdate(Context context) {
		boolean updateNeeded = mId <= 0 || (mTemplateVersion != mAccountOverview.mTemplateVersion);
		if ( !updateNeeded ) {
			Locale locale = Locale.getDefault();
			String deviceLang = locale.getLanguage();
			String templateTranslationLang = MyPreferencesMgr.getStoredLocale(context);
			if ( ! Utils.isLanguageSupported(deviceLang) && !TextUtils.isEmpty(templateTranslationLang) &&
					! templateTranslationLang.equals(Locale.US.getLanguage()+ "-" + Locale.US.getCountry())) {
				return true;
			}
			String deviceLangAndCountry = deviceLang + "-" + locale.getCountry();
			if ( !TextUtils.isEmpty(templateTranslationLang) && !templateTranslationLang.equals(deviceLangAndCountry) &&
					Utils.isLanguageSupported(deviceLang)) {
				return true;
			}
			return TextUtils.isEmpty(templateTranslationLang);
		}
		return true;
	}

	/**
	 * Keysets are reprocessed for an unsaved account, or when the overview's keyset version is
	 * ahead; a local version of 3 against 4 triggers, 4 against 3 does not.
	 */
	public boolean needsKeysetsProcessing() {
		return ( mId <= 0 || (mKeysetVersion < mAccountOverview.mKeysetVersion) );
	}

	/////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////// Vaults preparation for update /////////
	/////////////////////////////////////////////////////////////////////////////
	public List<VaultB5> getVaultsForUpdate() {
		if(mId > 0) {
			List<VaultB5> vaultB5List = new ArrayList<>();
			Map<String, VaultOverview> vaultOverviewsMap = mAccountOverview.getVaultOverviews();
			for (VaultB5 vaultB5 : mVaultB5s) {
				if ( vaultOverviewsMap.containsKey(vaultB5.mUuid) ) {
					VaultOverview vaoVaultOverviewFromCatalog = vaultOverviewsMap.get(vaultB5.mUuid);
					if ( vaultB5.mId <= 0 || ( (vaultB5.getAccessVersion() != vaoVaultOverviewFromCatalog.mAccessVersion) ||
							(vaultB5.mAttrVersion < vaoVaultOverviewFromCatalog.mAttrVersion) ) ) {
						if ( vaultB5.mId > 0 ) {
							vaultB5.mAttrVersion = vaoVaultOverviewFromCatalog.mAttrVersion;
							vaultB5.getVaultAccess().mACLVersion = vaoVaultOverviewFromCatalog.mAccessVersion;
						}
						vaultB5List.add(vaultB5);
					}
				}
			}
			return vaultB5List;
		}

		/* First session processing */
		return mVaultB5s;
	}

	/**
	 * Selects vaults whose content version is behind the catalog. For example, a vault at content
	 * version 2 is picked when the overview says 3. An unsaved account again gets the live list.
	 */
	public List<VaultB5> getVaultsForItemQuerying() {
		if(mId > 0) {
			List<VaultB5> vaultB5List = new ArrayList<>();
			Map<String, VaultOverview> vaoMap =  mAccountOverview.getVaultOverviews();
			for (VaultB5 vaultB5 : mVaultB5s) {
				if ( vaoMap.containsKey(vaultB5.mUuid) ) {
					VaultOverview vaoVaultOverviewFromCatalog = vaoMap.get(vaultB5.mUuid);
					if ( vaultB5.mContentVersion < vaoVaultOverviewFromCatalog.mContentVersion ) {
						vaultB5List.add(vaultB5);
					}
				}
			}
			return vaultB5List;
		}

		/* First session processing */
		return mVaultB5s;
	}

	/* Vaults that are no longer present in the account overview */
	public List<VaultB5> getVaultsForDelete() {
		if (mId>0) {
			List<VaultB5> vaultsForDelete = new ArrayList<>();
			Map<String, VaultOverview> vaultOverviewMap = mAccountOverview.getVaultOverviews();
			if (mVaultB5s != null && !mVaultB5s.isEmpty()) {
				for (VaultB5 vault : mVaultB5s) {
					if (!vaultOverviewMap.containsKey(vault.mUuid) ) {
						vaultsForDelete.add(vault);
					}
				}
			}
			return vaultsForDelete;
		}
		return null;
	}

	/**
	 * Vault creation dates are filled only where still 0. Update dates are always overwritten with
	 * the account's.
	 */
	public void updateVaultDates() {
		for (VaultB5 vault : mVaultB5s) {
			if (vault.mCreatedAt == 0) {
				vault.mCreatedAt = mCreatedAt;
			}
			vault.mUpdatedAt = mUpdatedAt;
		}
	}

	/* Returns null on success, otherwise the error message */
	public String unlock(Context context, Handler handler) {
		String exceptionMsg = null;
		String unlockingTrace; //Not localized
		boolean isDecrypted = false;
		try {
			byte[] wrapKey = RecordMgr.getEncrKeyRec().getMasterKeyBa();
			String decryptedLogin;
			// The format of mEncrLogin depends on the mode: JSON with base64url "data"/"iv" in
			// B5-only mode, otherwise base64 bytes decrypted by the OPV item routine or by
			// EncryptionMgr.
			if ( MyPreferencesMgr.isB5OnlyMode(context) ) {
				LogUtils.logB5Msg("ENCR encr_login");
				JSONObject encrLoginJson = new JSONObject(mEncrLogin);
				byte[] encrLoginData = Base64Url.decode(encrLoginJson.getString("data"));
				byte[] encrLoginIv = Base64Url.decode(encrLoginJson.getString("iv"));
				decryptedLogin = B5CryptoUtils.decryptWithSymmetricKey(wrapKey, encrLoginData, encrLoginIv);
				LogUtils.logB5Msg("DECRYPTED");
			} else if (OnePassApp.isOpvFormat()) {
				decryptedLogin = EncryptionUtils.decryptItemSecureData(Base64.decode(mEncrLogin), wrapKey);
			} else {
				decryptedLogin = new String(EncryptionMgr.decrypt(Base64.decode(mEncrLogin), wrapKey), CommonConstants.UTF_8);
			}
			if (TextUtils.isEmpty(decryptedLogin)) {
				throw new AppInternalError("decrypted Login is empty for account " + mUuid + "(" + mId + ")");
			}
			JSONObject decrLogin = new JSONObject(decryptedLogin);
			setDecrLogin(decrLogin);
			unlockingTrace = "decrypted acct info";
			sendMsg(handler, unlockingTrace, unlockingTrace);
			isDecrypted = true;
		} catch (Exception e) {
			unlockingTrace = "Cannot decrypt Encrypted Login for account " + mUuid;
			sendMsg(handler, unlockingTrace, unlockingTrace + " " + Utils.getExceptionName(e));
			exceptionMsg = unlockingTrace;
		}
		// The second phase runs only after the login was parsed. The trace then starts from
		// "decrypted acct info" and keeps growing.
		if (isDecrypted) {
			try {
				/* Decrypt top keysets fist, then keysets dependent on it */
				decryptKeysets();

				unlockingTrace += "\n" + printAllKeysetsKids();

				// With a null task, decryptVaults logs its trace instead of reporting it, and a
				// null update map means only locked vaults are attempted.
				decryptVaults(null, null);
				boolean allVaultsUnlocked = true;
				for (VaultB5 vault : getVaults()) {
					if ( vault.isUnlocked() ) {
						vault.setNameIfNotSet(context);
						unlockingTrace += "\nvault:" + vault.getName() + " id(" + vault.mId + ") (" + vault.mUuid + ") unlocked OK";
					} else {
						unlockingTrace += "\nvault:" + vault.getName() + " id(" + vault.mId + ") (" + vault.mUuid + ") encrBy: " + vault.getEncryptedBy() + " FAILED TO UNLOCK";
						allVaultsUnlocked = false;
					}
				}
				// A partial vault failure only shows a toast; exceptionMsg stays null, so callers
				// still see success.
				if ( !allVaultsUnlocked ) {
					ActivityHelper.showToastLong(context, context.getString(R.string.vaultFailedUnlockMsg));
				}

				if ( ! TextUtils.isEmpty(mAvatar) ) {
					B5ImgUtils.loadAvatarBitmap(context, this, handler!=null);
					unlockingTrace += "\nLoaded acct avatar:" + (getAvatarBitmap() == null ? "FALSE" : "TRUE");
				}

				if ( ! TextUtils.isEmpty(mTeamAvatar) ) {
					B5ImgUtils.loadTeamAvatarBitmap(context, this, handler!=null);
					unlockingTrace += "\nLoaded team avatar:" + (getTeamAvatarBitmap() == null ? "FALSE" : "TRUE");

				}

				for( VaultB5 vault : mVaultB5s ) {
					if ( vault.isUnlocked() && ! TextUtils.isEmpty(vault.getImgFileName()) ) {
						B5ImgUtils.loadVaultBitmap(context, vault, false);
						unlockingTrace += "\nLoaded img for vaultB5:" + vault.getName() + " :" + (vault.getIconBitmap() == null ? "FALSE" : "TRUE");
					}
				}

				// This iterates mTemplates directly, so it relies on the map not having been wiped
				// by wipeOutTemplates.
				Iterator<String> it = mTemplates.keySet().iterator();
				while (it.hasNext()) {
					Template template = mTemplates.get(it.next());
					B5ImgUtils.loadTemplateBitmap(context, template, handler!=null);
					unlockingTrace += "\nLoaded img for template:" +template.mUuid + " :" + (template.getIconBitmap() == null ? "FALSE" : "TRUE");
				}

				sendMsg(handler, unlockingTrace, unlockingTrace);
			} catch (B5EncryptionException e) {
				// Keyset failures keep the detailed crypto message, while other internal errors
				// report only the exception name; both become the returned error string.
				unlockingTrace = "Cannot decrypt keysets for acct " + mFirstName + " " + mLastName + " (" + e.getDetailedMsg() + ")";
				sendMsg(handler, unlockingTrace, unlockingTrace + " " + Utils.getExceptionName(e));
				exceptionMsg = unlockingTrace;
			} catch (AppInternalError e) {
				unlockingTrace = "Cannot unlock acct:" + mFirstName + " " + mLastName + "(" + Utils.getExceptionName(e) + ")";
				sendMsg(handler, unlockingTrace, unlockingTrace);
				exceptionMsg = unlockingTrace;
			}
		}
		return exceptionMsg;
	}

	/**
	 * A null or empty state counts as neither active nor suspended.
	 */
	public boolean isActive() {
		return !TextUtils.isEmpty(mAcctState) && mAcctState.equals(Enumerations.AccountStateEnum.ACTIVE.getValue());
	}

	public boolean isSuspended() {
		return !TextUtils.isEmpty(mAcctState) && mAcctState.equals(Enumerations.AccountStateEnum.SUSPENDED.getValue());
	}
	
	/**
	 * Both the base URL and the avatar name are needed before an avatar image can be located.
	 */
	public boolean isImageDefined() {
		return !TextUtils.isEmpty(mBaseAvatarUrl) && !TextUtils.isEmpty(mAvatar);
	}

	public void setAvatarBitmap(Bitmap avatar) {
		mAvatarBitmap = avatar;
	}

	public Bitmap getTeamAvatarBitmap() {
		return mTeamAvatarBitmap;
	}

	public void setTeamAvatarBitmap(Bitmap teamAvatarBitmap) {
		mTeamAvatarBitmap = teamAvatarBitmap;
	}

	public Bitmap getAvatarBitmap() {
		return mAvatarBitmap;
	}
	
	/**
	 * Does nothing without a handler, so unlock() can run without a UI. Listeners read the keys
	 * "unlockingShortMsg" and "unlockingDetailedMsg".
	 */
	private void sendMsg(Handler handler, String shortTrace, String longTrace) {
		if ( handler != null ) {
			Message msg = new Message();
			Bundle b = new Bundle();
			b.putString("unlockingShortMsg", shortTrace);
			b.putString("unlockingDetailedMsg", longTrace);
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}

	public void setUnlockedForTesting() {
		mUnlockedForTesting = true;
	}

	/**
	 * Returns the plaintext login JSON, or null before unlock() or setEncrLogin() has filled it.
	 */
	public String getDecrLogin() {
		return mDecrLoginJson != null ? mDecrLoginJson.toString() : null;
	}

	/**
	 * Any error while reading the billing status is logged, and the account is then reported as
	 * not frozen.
	 */
	public boolean isFrozen() {
		try {
			if ((mAccountBilling != null) && (mAccountBilling.getBillingStatus() == Enumerations.BillingStatusEnum.FROZEN)) {
				return true;
			}
		} catch (Exception ex) {
			LogUtils.logB5Msg("account : " + mUuid + " ( " + mId + ") isFrozen() error: " + Utils.getExceptionName(ex));
		}
		return false;
	}

	public void setAccountBilling(AccountBilling accountBilling) {
		mAccountBilling = accountBilling;
	}

	/**
	 * Stamps this account's id on billing info that still carries account id 0 before returning
	 * it.
	 */
	public AccountBilling getAccountBilling() {
		if (mAccountBilling.mAccountId == 0) {
			mAccountBilling.mAccountId = mId;
		}
		return mAccountBilling;
	}

	// Account user Overview attribute
	public void setUserOverview(UserOverview userOverview) {
		mUserOverview = userOverview;
	}

	/**
	 * Like getAccountBilling, this fills in a missing account id of 0 with mId.
	 */
	public UserOverview getUserOverview() {
		if (mUserOverview.mAccountId == 0) {
			mUserOverview.mAccountId = mId;
		}
		return mUserOverview;
	}

	public boolean needToSaveIntitalBillingOverview() {
		return mSaveIntialBillingOverview;
	}

	public void removeSaveIntitalBillingFlag() {
		mSaveIntialBillingOverview = false;
	}

	/**
	 * Removes every keyset marked for deletion, whether it is top-level or a child.
	 */
	public void removeXKeysts() {
		Iterator<Keyset> it = getKeysets().iterator();
		while( it.hasNext() ) {
			Keyset keyset = it.next();
			if ( keyset.isMarkedForDeletion() ) {
				it.remove();
			}
		}
	}

	public boolean isUsingDerivedKey() {
		return mIsUsingDerivedKey;
	}

	/**
	 * There is no way to unset this flag; only setDecrLogin can recompute it from the master key's
	 * kid.
	 */
	public void setUsingDerivedKey() {
		mIsUsingDerivedKey = true;
	}

	public void setSuspended() {
		mAcctState = Enumerations.AccountStateEnum.SUSPENDED.getValue();
	}

	/**
	 * Builds the payload for the web view: account key, email, the master unlock key as stored in
	 * the decrypted login, the notifier config when an overview is present, and the session's next
	 * request id and JWK. mDecrLoginJson and mAcctKey have to be populated, which happens on
	 * unlock or setEncrLogin.
	 */
	public JSONObject getJsonForWeb(B5Session b5Session) throws AppInternalError {
		JSONObject jsonToWebView = new JSONObject();
		try {
			jsonToWebView.put("accountKey", mAcctKey.getKeyFull());
			jsonToWebView.put("email", mEmail);
			jsonToWebView.put("masterKey", mDecrLoginJson.getJSONObject("masterUnlockKey"));
			if ( mAccountOverview!= null) {
				jsonToWebView.put("serverConfig", new JSONObject().put("notifier", mAccountOverview.mNotifier));
			}

			jsonToWebView.put("requestID", b5Session.getNextRequestId());
			jsonToWebView.put("sessionKey", b5Session.getSessionJwkAsJson());
		} catch (JSONException e) {
			throw new AppInternalError("getJsonForWeb() acct:" + mUuid + " (" + mId + ") Ex=>" + Utils.getExceptionName(e));
		}
		return jsonToWebView;
	}

	public String getAddAccountURLString() {
		String email;
		try {
			email = URLEncoder.encode(mEmail, CommonConstants.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
			email = mEmail;
			LogUtils.logB5Msg("getAddAccountURLString:" + Utils.getExceptionName(e));

		}
		return B5Utils.getAddAccountURLString(email, getAccountKey(), mServer);
	}

    /* Check if account can subscribe using Google Play */
    public boolean canSubscribeUsingGooglePlay() {
        // Type "I" always qualifies, and type "F" only when the user overview allows managing
        // billing. mAcctType has to be non-null.
        return (mAcctType.equals("I")
                || (mAcctType.equals("F") && getUserOverview().canManageBilling()));
    }

	/**
	 * The account-type checks compare mAcctType directly, so it has to be set before calling them.
	 */
	public boolean isFamilyAccount() {
		return mAcctType.equals("F");
	}

	public boolean isBusinessAccount() {
		return mAcctType.equals("B");
	}

	/**
	 * Picks the team avatar first, then the user avatar, then the bundled default image, and
	 * returns it at the vault image size with a rounded border in the grey colour.
	 */
	public Bitmap getSquaredIcon(Context context) {
		/* Replicate avatar with border behavior */
		int borderColor = ContextCompat.getColor(context, R.color.bits_grey_one);
		int dimens = context.getResources().getDimensionPixelSize(R.dimen.vault_img_size);
		int borderWidth = context.getResources().getDimensionPixelSize(R.dimen.account_img_rounded_border_size);
		Bitmap groupImageBitmap;
		if ( getTeamAvatarBitmap() != null ) {
			groupImageBitmap = getTeamAvatarBitmap();
		} else if ( getAvatarBitmap() != null ) {
			groupImageBitmap = getAvatarBitmap();
		} else {
			groupImageBitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.b5_avatar_acct_default);
		}
		return B5Utils.getRoundedImageWithBorder(groupImageBitmap, borderColor, context, dimens, borderWidth, true);
	
	}
}
