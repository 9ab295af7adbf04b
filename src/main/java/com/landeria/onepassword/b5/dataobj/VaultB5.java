/*
 * Holds one vault row from the "vaults" table together with its decrypted state (name,
 * description, color, avatar file name, vault key, icon) and a list of per-vault access entries.
 * The decrypted fields are filled by setDecryptedAttrs and setDecryptedVaultKey, and isUnlocked
 * reports whether both have been supplied. Every ACL, key and version accessor reads or writes
 * only the first VaultAccess, so one must be added with addVaultAccess or setVaultAccess before
 * any of them is used. The icon and timestamp logic depends on the owning Account, which setParent
 * links.
 */
package com.landeria.onepassword.b5.dataobj;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.b5.utils.B5Utils;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.jose4j.jwk.JsonWebKey;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object for a vault
 **/
@Entity
@Table(name = "vaults")
public class VaultB5 {

    //@formatter:off
    public static final long ACL_RECOVER_ACCESS_BPOS    = 0x01L;
    /**
     * ACL bit masks tested against the combined ACL of the first access entry; each permission is
     * one bit, so for a combined ACL of 0x30 only READ (0x20) and REVEAL_PASSWORD (0x10) are
     * granted.
     */
    public static final long ACL_MANAGE                 = 0x02L;
    public static final long ACL_CREATE                 = 0x080L;
    public static final long ACL_READ                   = 0x020L;
    public static final long ACL_UPDATE                 = 0x040L;
    public static final long ACL_REVEAL_PASSWORD        = 0x010L;
    public static final long ACL_ARCHIVE                = 0x0100L;
    public static final long ACL_DELETE                 = 0x0200L;
    public static final long ACL_VIEW_HISTORY           = 0x0400L;
    public static final long ACL_IMPORT                 = 0x0200000L;
    public static final long ACL_EXPORT                 = 0x0400000L;
    public static final long ACL_SEND_ITEM              = 0x0100000L;
    public static final long ACL_PRINT                  = 0x0800000L;
    //@formatter:on

    @Id
    @Column(name = "id")
    public long mId;

    @Column(name = "account_id")
    public long mAccountId;

    @Column(name = "uuid")
    public String mUuid;

    @Column(name = "type")
    public String mType;

    @Column(name = "metadata_version")
    public int mAttrVersion;

    @Column(name = "content_version")
    public int mContentVersion;

    @Column(name = "enc_attrs")
    public String mEncrAttrs;

    @Column(name = "key_sn")
    public int mVaultKeySN;

    @Column(name = "created_at")
    public long mCreatedAt;

    @Column(name = "updated_at")
    public long mUpdatedAt;

    /**
     * Only index 0 is ever read; accessors that call get(0) throw IndexOutOfBoundsException while
     * this list is empty.
     */
    private List<VaultAccess> mVaultAccesses = new ArrayList<>();

    /**
     * Returned as is by getEncryptedBy while no access entry exists, unless setEncryptedBy
     * replaced it.
     */
    private String mEncryptedBy = "UNKNOWN_VALUE";
    private String mName;
    private String mColor;
    private String mImgFileName;
    private String mDescription;
    private String mDecryptedAttrs;
    private JsonWebKey mVaultKey;
    private Bitmap mIconBitmap;

    private Account mAccount = null;

    /**
     * Derives the key id from the first access entry when one exists and caches it in
     * mEncryptedBy; with no entries it returns the last cached or set value.
     */
    public String getEncryptedBy() {
        if (!mVaultAccesses.isEmpty()) {
            try {
                // The encrypted vault key is stored as a JSON string whose "kid" member names the
                // key it was encrypted with.
                JSONObject encVaultKeyJson = new JSONObject(mVaultAccesses.get(0).mEncVaultKey);
                mEncryptedBy = encVaultKeyJson.getString("kid");
            } catch (JSONException e) {
                // A missing "kid" or unparsable JSON yields a readable message containing the
                // vault uuid rather than an exception.
                mEncryptedBy = "cannot get encrypted by for vault " + mUuid;
            }
        }
        return mEncryptedBy;
    }

    public void setIconBitmap(Bitmap bmp) {
        mIconBitmap = bmp;
    }

    /**
     * An explicitly set bitmap wins; otherwise an "E" vault borrows the account's team avatar and
     * a "P" vault the account's own avatar, else null.
     */
    public Bitmap getIconBitmap() {
        Bitmap bmp = mIconBitmap;
        if (bmp == null) {
            // getParent() is only reached for "E" or "P" vaults, so those need setParent called
            // first; an "E" vault without a team avatar falls through to null because isPersonal
            // is false for it.
            if (isEveryone() && getParent().getTeamAvatarBitmap() != null) {
                bmp = getParent().getTeamAvatarBitmap();
            } else if (isPersonal() && getParent().getAvatarBitmap() != null) {
                bmp = getParent().getAvatarBitmap();
            } else {
                bmp = null;
            }
        }
        return bmp;
    }

    public void setEncryptedBy(String keyId) {
        mEncryptedBy = keyId;
    }

    public String getName() {
        return !TextUtils.isEmpty(mName) ? mName : "";
    }

    public String getDescription() {
        return mDescription;
    }

    public String getImgFileName() {
        return mImgFileName;
    }

    public void setDecryptedVaultKey(JsonWebKey vaultKey) throws AppInternalError {
        mVaultKey = vaultKey;
    }

    public JsonWebKey getVaultKey() {
        return mVaultKey;
    }

    /**
     * Returns the raw encoded key bytes, or null when no key is set or its encoding is empty,
     * matching the key test in isUnlocked.
     */
    public byte[] getDecryptedVaultKeyBa() {
        byte[] vaultKey = null;
        if (mVaultKey != null && mVaultKey.getKey() != null) {
            if (mVaultKey.getKey().getEncoded().length > 0) {
                vaultKey = mVaultKey.getKey().getEncoded();
            }
        }
        return vaultKey;
    }

    /**
     * The raw string is stored before parsing, so it stays set even when the JSON is malformed and
     * AppInternalError is thrown.
     */
    public void setDecryptedAttrs(String decryptedAttrs) throws AppInternalError {
        mDecryptedAttrs = decryptedAttrs;
        JSONObject attributes;
        try {
            attributes = new JSONObject(mDecryptedAttrs);
            // An absent "name" leaves the current name unchanged; a non-string value such as a
            // number becomes "[Malformed]".
            if (attributes.has("name")) {
                if (!(attributes.get("name") instanceof String)) {
                    mName = "[Malformed]";
                } else {
                    mName = attributes.getString("name");
                }
            }
            // desc, avatar and color become null when missing or JSON null, so they are
            // overwritten on every call.
            mDescription = optString(attributes, "desc");
            mImgFileName = optString(attributes, "avatar");
            mColor = optString(attributes, "color");
        } catch (JSONException e) {
            throw new AppInternalError("malformed vault decrypted attrs");
        }
    }

    /**
     * isNull is true for both a missing key and an explicit JSON null; any other value is
     * converted to text by optString, so 5 becomes "5".
     */
    private String optString(JSONObject attributes, String field) {
        if (attributes.isNull(field)) {
            return null;
        }
        return attributes.optString(field);
    }

    public String getDecryptedAttrs() {
        return mDecryptedAttrs;
    }

    /**
     * This accessor and those below it act on the first access entry only and need one added
     * first.
     */
    public void setAccessVersion(int version) {
        mVaultAccesses.get(0).mACLVersion = version;
    }

    public int getAccessVersion() {
        return mVaultAccesses.get(0).mACLVersion;
    }

    public void setCombinedACL(long combinedACL) {
        mVaultAccesses.get(0).mCombinedACL = combinedACL;
    }

    public long getCombinedACL() {
        return mVaultAccesses.get(0).mCombinedACL;
    }

    public void setMaxLeaseTimeout(int timeout) {
        mVaultAccesses.get(0).mMaxLeaseTimeout = timeout;
    }

    public int getMaxLeaseTimeout() {
        return mVaultAccesses.get(0).mMaxLeaseTimeout;
    }

    public void setEncrVaultKey(String encVaultKey) {
        mVaultAccesses.get(0).mEncVaultKey = encVaultKey;
    }

    public String getEncrVaultKey() {
        return mVaultAccesses.get(0).mEncVaultKey;
    }

    /**
     * Adds a blank entry linked back to this vault, so the first-entry setters have a target.
     */
    public void addVaultAccess() {
        VaultAccess vaultAccess = new VaultAccess();
        vaultAccess.setParent(this);
        mVaultAccesses.add(vaultAccess);
    }

    /**
     * Links the given entry to this vault and appends it; only the first entry added is read by
     * the accessors.
     */
    public void setVaultAccess(VaultAccess access) {
        access.setParent(this);
        mVaultAccesses.add(access);
    }

    /**
     * Every other permission check except canCreate and canUpdate also requires the READ bit, so a
     * combined ACL lacking 0x20 denies all of them.
     */
    public boolean canRead() {
        return canDo(ACL_READ);
    }

    /**
     * With a combined ACL of 0xA0 (READ plus CREATE) this returns true; with 0x80 alone it returns
     * false.
     */
    public boolean canCreate() {
        return canRead() && canDo(ACL_CREATE);
    }

    public boolean canUpdate() {
        return canRead() && canDo(ACL_UPDATE);
    }

    public long getACL() {
        // Unlike canDo, this tolerates a missing list or no entries and then returns -999 instead
        // of throwing.
        return mVaultAccesses != null && !mVaultAccesses.isEmpty()? mVaultAccesses.get(0).mCombinedACL: -999;
    }

    public boolean canRevealPwd() {
        return canRead() ? canDo(ACL_REVEAL_PASSWORD) : false;
    }

    public boolean canArchive() {
        return canRead() ? canDo(ACL_ARCHIVE) : false;
    }

    public boolean canDelete() {
        return canRead() ? canDo(ACL_DELETE) : false;
    }

    public boolean canManage() {
        return canRead() ? canDo(ACL_MANAGE) : false;
    }

    public boolean canPrint() {
        return canRead() ? canDo(ACL_PRINT) : false;
    }

    public boolean canExport() {
        return canRead() ? canDo(ACL_EXPORT) : false;
    }

    public boolean canImport() {
        return canRead() ? canDo(ACL_IMPORT) : false;
    }

    public boolean canViewHistory() {
        return canRead() ? canDo(ACL_VIEW_HISTORY) : false;
    }

    public boolean canSendItem() {
        return canRead() ? canDo(ACL_SEND_ITEM) : false;
    }

    public boolean canRecoverAccess() {
        return canRead() ? canDo(ACL_RECOVER_ACCESS_BPOS) : false;
    }

    /**
     * Copying needs send, reveal and history bits; for example 0x100430 grants it, while moving
     * additionally requires the UPDATE bit 0x40.
     */
    public boolean canCopyItems() {
        return canSendItem() && canRevealPwd() && canViewHistory();
    }

    public boolean canMoveItems() {
        return canSendItem() && canRevealPwd() && canUpdate() && canViewHistory();
    }

    /**
     * Overwrites this vault's created and updated times with the account's, so account must be
     * non-null.
     */
    public void setParent(Account account) {
        mAccount = account;
        // update vault created & updated dates from parent account
        mCreatedAt = mAccount.mCreatedAt;
        mUpdatedAt = mAccount.mUpdatedAt;
    }

    public Account getParent() {
        return mAccount;
    }

    public String getColor() {
        return mColor;
    }

    /**
     * Stamps the vault id and timestamps onto the first entry before returning it, so the entry
     * carries current values when saved.
     */
    public VaultAccess getVaultAccess() {
        VaultAccess vau = mVaultAccesses.get(0);
        vau.mVaultId = mId;
        vau.mCreatedAt = mCreatedAt;
        vau.mUpdatedAt = mUpdatedAt;
        return mVaultAccesses.get(0);
    }

    @Override
    public boolean equals(Object obj) {
        // Identity is the uuid alone; a vault whose uuid is null is never equal to anything,
        // itself included.
        if (obj instanceof VaultB5) {
            final String objUuid = ((VaultB5) obj).mUuid;
            if (objUuid != null && objUuid.equals(mUuid)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same uuid as equals, with 0 for a null uuid, so equal vaults share a hash.
        return mUuid != null ? mUuid.hashCode() : 0;
    }

    public boolean isUnlocked() {
        // Unlocked means both decrypted attributes and non-empty key bytes are present; either
        // alone is not enough.
        return !TextUtils.isEmpty(mDecryptedAttrs) && mVaultKey != null && mVaultKey.getKey() != null && mVaultKey.getKey().getEncoded().length > 0;
    }

    public void setColor(String color) {
        mColor = color;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * Supplies a localized default name only for "P" and "E" vaults whose name is empty; other
     * types keep an empty name.
     */
    public void setNameIfNotSet(Context ctx) {
        if (TextUtils.isEmpty(mName)) {
            if ((isEveryone() || isPersonal())) {
                setName(ctx.getString(isPersonal() ? R.string.b5PersonalVaultName : R.string.b5EnterpriseVaultName));
            }
        }
    }

    public void setDescription(String desc) {
        mDescription = desc;
    }

    public boolean isPersonal() {
        return !TextUtils.isEmpty(mType) && mType.equalsIgnoreCase("P");
    }

    public boolean isEveryone() {
        return !TextUtils.isEmpty(mType) && mType.equalsIgnoreCase("E");
    }

    public Bitmap getRoundedIconWithBorder(Context ctx) {
        Bitmap bmp = getIconBitmap();
        // A stored color string is parsed with Color.parseColor, which throws
        // IllegalArgumentException for text it cannot parse; an empty color uses the light blue
        // resource.
        int borderColor = TextUtils.isEmpty(mColor) ? ContextCompat.getColor(ctx, R.color.bits_blue_light) : Color.parseColor(mColor);
        return B5Utils.getVaultBitmap(bmp, borderColor, ctx);
    }

    private boolean canDo(long acl) {
        // Tests a single mask against the first entry's combined ACL; any shared bit gives a
        // positive result, so 0x20 & 0x30 = 0x20 grants READ.
        return (acl & mVaultAccesses.get(0).mCombinedACL) > 0;
    }

}
