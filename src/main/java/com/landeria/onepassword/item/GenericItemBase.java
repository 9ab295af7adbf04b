/*
 * Builds the list-level record of a password-manager item from either an account-vault item
 * (ItemB5) or an item read through RecordMgrOpv (ItemOpv). Each constructor decrypts the item's
 * overview JSON and fills title, primary URL, password strength, app identifiers, URL properties
 * and tags through shared parse helpers that write straight into instance fields.
 * initSpecificInstance later turns this base object into a category-specific GenericItem by
 * copying those fields across. Whether mVaultB5 is set decides between the vault path and the
 * file-based path in isWebForm, initSpecificInstance, getAttachmentCount and
 * hasRevealPasswordPermission. Equality and hashing depend only on the UUID, compared
 * case-insensitively.
 */
package com.landeria.onepassword.item;

import android.content.Context;
import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.b5.dataobj.ItemB5;
import com.landeria.onepassword.b5.dataobj.Template;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.core.XplatformUtils;
import com.landeria.onepassword.enums.CategoryEnum;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.mgr.RecordMgrOpv;
import com.landeria.onepassword.support.Base64;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.PasswordStrength;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.wifi.dataobj.ItemOpv;
import com.landeria.onepassword.wifi.encryption.EncryptionUtils;

import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Entity
@Table(name = "item")
public class GenericItemBase implements Comparable<GenericItemBase>, Serializable {
    protected static final long serialVersionUID = 995965208297710998L;
    /**
     * Prefix that setAsMigrationItem puts before a short UUID and that isMigrationItem looks for.
     */
    private static final String MIGRATION_ITEM_PREFIX = "1password_migration_information_";
    /**
     * Stays -1 until a constructor copies the source row id.
     */
    @Column(name = "_id")
    @Id
    public long id = -1;

    // --- fields persisted to DB as columns
    @Column(name = "typeId")
    public int mTypeId = -999;
    @Column(name = "updatedAt")
    public long mUpdatedDate;
    /**
     * Dates are held in seconds: the constructors multiply mCreatedDate by 1000 before formatting
     * it as a date.
     */
    @Column(name = "createdAt")
    public long mCreatedDate;
    /**
     * Any non-empty value means favorite. The constructors store the source index as a decimal
     * string when it is above 0 and null otherwise, so an index of 3 becomes "3".
     */
    @Column(name = "favIndex")
    public String mFavIndex;
    @Column(name = "location")
    public String mPrimaryUrl;
    /**
     * The naked-domain key for mPrimaryUrl. setPrimaryUrl and decryptLocation set it; neither
     * constructor does.
     */
    @Column(name = "locationKey")
    public String mPrimaryUrlKey;
    @Column(name = "typeName")
    public String mTypeName;
    @Column(name = "uuId")
    public String mUuId;
    @Column(name = "title")
    public String mTitle;
    @Column(name = "subtitle")
    public String mSubtitle;
    @Column(name = "folderUuid")
    public String mParentUuid;
    /**
     * toJSonArrj reads this as a state: below 1 is "N", 2 is "D", and any other value is "Y".
     * setTombstoned stores 2.
     */
    @Column(name = "isTrashed")
    public int mIsTrashed;
    @Column(name = "keyId")
    public String mKeyId;
    @Column(name = "securityLevel")
    public String mSecurityLevel;

    /**
     * 0 means not yet resolved; getItemNameResId fills this and mIconResId lazily from mTypeName.
     */
    protected int mItemNameResId = 0;
    protected int mIconResId = 0;
    /**
     * Only the account-vault constructor sets this.
     */
    protected int mItemVersion = 0;

    // --- fields NOT persisted to DB --------------------------
    protected transient PasswordStrength mPasswordStrength;
    /**
     * Holds the decrypted overview. It stays null for tombstones and when decryption fails before
     * parsing.
     */
    public transient JSONObject mOverviewJson;

    /**
     * When non-null, this marks a vault-based item, and type and template checks go through
     * mTemplate instead of mTypeName.
     */
    protected transient VaultB5 mVaultB5;
    protected String mTemplateUuid;
    protected transient Template mTemplate;
    /**
     * Null until an overview is parsed or addAppId creates the list.
     */
    public transient List<AppIdentifier> mAppIds;

    /**
     * Null when the overview carried no tags.
     */
    private Set<String> mTags;
    List<ItemProperty> mUrlPropertyList;
    /**
     * Set only for logins in a personal vault whose overview names the account's own user.
     */
    private boolean mIsUserAccountLogin = false;
    private String mSubtitleDecrypted;

    /**
     * Leaves every field at its default; initSpecificInstance relies on this when it builds a
     * subclass through reflection and then copies fields in.
     */
    public GenericItemBase() {
        mAppIds = null;
        mTags = null;
        mUrlPropertyList = new ArrayList<>();
        mOverviewJson = null;
    }

    public GenericItemBase(ItemB5 in) throws AppInternalError {
        mAppIds = null;
        mTags = null;
        mUrlPropertyList = new ArrayList<>();
        mOverviewJson = null;
        mVaultB5 = in.getParent();
        mUuId = in.mItemUuid;

        // A tombstone gets only its UUID, vault and type name here; every other field keeps its
        // default.
        if (Enumerations.TemplateTypesEnum.TOMBSTONE.getUuid().equalsIgnoreCase(in.mTemplateUuid)) {
            mTypeName = "system.Tombstone";
        } else {
            try {
                // The flag passed is true only when the object being built is a plain base
                // instance and not a GenericItem subclass.
                in.decrypt(!(this instanceof GenericItem));
                mOverviewJson = new JSONObject(in.getOverview());
                mTitle = mOverviewJson.getString("title");
                mPrimaryUrl = mOverviewJson.optString("url");
                mItemVersion = in.mItemVersion;
                // These parsers run after mPrimaryUrl is set because parseUrlsFromJson falls back
                // to that URL when the overview has no URL list.
                parsePasswordStrengthFromOverview(mOverviewJson);
                parseAppIdsFromOverview(mOverviewJson);
                parseUrlsFromJson(mOverviewJson);
                // set tag list
                setTags();

                if (in.getParent().isPersonal() &&
                        in.mTemplateUuid.equals(Enumerations.TemplateTypesEnum.LOGIN.getUuid())) {
                    mIsUserAccountLogin =
                            mOverviewJson.has("b5UserUUID") &&
                                    mOverviewJson.getString("b5UserUUID").equals(
                                            in.getParent().getParent().mUserUuid);
                }
            } catch (AppInternalError e) {
                // Errors from decrypt or parseAppIdsFromOverview propagate to the caller. Any
                // other failure only replaces the title, so the item still lists, and fields set
                // before the failure are kept.
                throw e;
            } catch (Exception e) {
                mTitle = "Error: cannot decrypt overviewJson!";
            }

            try {
                // An unknown template UUID gives -999 and "_%UNDEFINED%_"; initSpecificInstance
                // maps that type name to GenericItemB5 for vault items.
                mTypeId = CategoryEnum.getItemTypeIdForCategoryUuid(in.mTemplateUuid);
                mTypeName = CategoryEnum.getItemTypeNameForCategoryUuid(in.mTemplateUuid);
            } catch (Exception e) {
                mTypeId = -999;
                mTypeName = "_%UNDEFINED%_";
            }
            mUpdatedDate = in.mUpdatedAt;
            mCreatedDate = in.mCreatedAt;
            mFavIndex = in.mFavIndex > 0 ? "" + in.mFavIndex : null;
            mIsTrashed = in.mIsTrashed;
            id = in.mId;
            mTemplateUuid = in.mTemplateUuid;
            // The template is looked up in the owning account's map. When none is found, the item
            // falls back to the generic template icon.
            Template template = mVaultB5.getParent().getTemplates().get(in.mTemplateUuid);
            if (template != null) {
                mTemplate = template;
            } else {
                mIconResId = R.drawable.generic_template;
            }
            mVaultB5 = in.getParent();
            // Password items show their creation date (seconds × 1000 gives milliseconds) as the
            // subtitle. Other items show the overview's "ainfo", or null when the overview was
            // never parsed.
            mSubtitle = Enumerations.TemplateTypesEnum.PASSWORD.getUuid().equals(in.mTemplateUuid) ?
                            Utils.getSystemLocaleFormattedDateTime(mCreatedDate * 1000l)
                            : (mOverviewJson != null ? mOverviewJson.optString("ainfo") : null);
            mSubtitleDecrypted = mSubtitle;
        }
    }

    public GenericItemBase(ItemOpv in) throws AppInternalError {
        mAppIds = null;
        mTags = null;
        mUrlPropertyList = new ArrayList<>();
        mOverviewJson = null;
        mTypeName = CategoryEnum.getItemTypeNameForCategoryUuid(in.mCategory);
        try {
            // -999 is left in place when the category cannot be mapped.
            mTypeId = CategoryEnum.getItemTypeIdForCategoryUuid(in.mCategory);
        } catch (AppInternalError e) {
            // an unknown category keeps -999, as in the account vault's constructor
        }
        mUpdatedDate = in.mUpdatedDate;
        mCreatedDate = in.mCreatedDate;
        mFavIndex = in.mFavIndex > 0 ? "" + in.mFavIndex : null;
        mUuId = in.mUuid;
        mParentUuid = in.mParentUuid;
        mIsTrashed = in.mIsTrashed;
        id = in.id;

        // isTombstoned reads mTypeName, which was set above, so tombstones skip decryption
        // entirely.
        if (!isTombstoned()) {
            try {
                // The overview is Base64-decoded and then decrypted with the overview key from
                // RecordMgrOpv's encryption key record.
                byte[] overviewKeyBa = RecordMgrOpv.getEncrKeyRec().getOverviewKeyBa();
                String decryptedOverview = EncryptionUtils.decryptItemOverview(Base64.decodeBase64(in.mOverviewRaw), overviewKeyBa);
                mOverviewJson = new JSONObject(decryptedOverview);
                mSubtitle = mTypeName.equals("passwords.Password") ?
                        Utils.getSystemLocaleFormattedDateTime(mCreatedDate * 1000l) : mOverviewJson.optString("ainfo");
                mSubtitleDecrypted = mSubtitle;
                mTitle = mOverviewJson.getString("title");
                mPrimaryUrl = mOverviewJson.optString("url");
                parsePasswordStrengthFromOverview(mOverviewJson);
                parseAppIdsFromOverview(mOverviewJson);
                parseUrlsFromJson(mOverviewJson);
            } catch (Exception e) {
                // Fields assigned before the failure, such as the subtitle, are kept; only the
                // title is replaced.
                mTitle = "Error: cannot decrypt title !";
            }
            // This runs even when decryption failed, and then does nothing because mOverviewJson
            // is null. A JSON error is wrapped in AppInternalError together with the overview
            // text.
            try {
                // set tag list
                setTags();
            } catch (JSONException e) {
                throw new AppInternalError("Cannnot set tags (" +
                        Utils.getExceptionName(e) + ") overview:" +
                        (mOverviewJson != null ? mOverviewJson.toString() : "null"));
            }
        }
    }

    /**
     * Treats mSubtitle as a Base64 encrypted overview and refreshes the URL, URL key, strength,
     * app ids and URL list from it, but only for web forms. Any failure is only logged, which can
     * leave these fields partly updated.
     */
    public void decryptLocation() {
        // no need to do this unless item is a website login
        if (isWebForm()) {
            byte[] overviewKeyBa;
            String decryptedOverview;
            try {
                overviewKeyBa = RecordMgrOpv.getEncrKeyRec().getOverviewKeyBa();
                decryptedOverview = EncryptionUtils.decryptItemOverview(Base64.decodeBase64(mSubtitle), overviewKeyBa);
                JSONObject overviewJson = new JSONObject(decryptedOverview);
                setSubtitleDecrypted(overviewJson.optString("title", "UNKNOWN_TITLE"));
                mPrimaryUrl = overviewJson.optString("url", "");
                mSubtitleDecrypted = overviewJson.optString("ainfo");
                parsePasswordStrengthFromOverview(overviewJson);
                parseAppIdsFromOverview(overviewJson);
                parseUrlsFromJson(overviewJson);
                // The naked-domain key is skipped only for the literal "UNKNOWN_URL".
                if (!mPrimaryUrl.equals("UNKNOWN_URL")) {
                    mPrimaryUrlKey = XplatformUtils.INSTANCE.getNakedDomainForUrl(mPrimaryUrl);
                }
            } catch (Exception e) {
                LogUtils.logMsg("ERROR: unable to decrypt overview itemUuid=" + mUuId + "(" +
                        Utils.getExceptionName(e) + ")");
            }
        }
    }

    /*
     * GETTER/SETTERS
     */
    public int getItemVersion() {
        return mItemVersion;
    }

    public boolean isFavorite() {
        return !TextUtils.isEmpty(mFavIndex);
    }

    public void setFavorite() {
        mFavIndex = "1";
    }

    public String getSubtitleDecrypted() {
        // Trims the stored text and returns null instead of an empty string.
        return TextUtils.isEmpty(mSubtitleDecrypted) ? null : mSubtitleDecrypted.trim();
    }

    public void setSubtitleDecrypted(String mSubtitleDecrypted) {
        this.mSubtitleDecrypted = mSubtitleDecrypted;
    }

    /**
     * When parseURIFromUrl yields a URI, its host replaces the raw value, even if that host is
     * null. Otherwise mPrimaryUrl is returned unchanged, and it may itself be null.
     */
    public String getPrimaryUrlHostForDisplay() {
        String primaryUrlHostForDisplay = mPrimaryUrl;

        // There are 3 variants of URL:
        // 1. plain non-URI - just return it - we will try to display a favicon for it
        // 2. URI without a scheme -  try to display a favicon for the host part
        // 3. URI with scheme - display the host part
        URI parsedUri = Utils.parseURIFromUrl(mPrimaryUrl);
        // for URI display only the host part
        if (parsedUri != null) {
            primaryUrlHostForDisplay = parsedUri.getHost();
        }

        return primaryUrlHostForDisplay;
    }

    public String getPrimaryUrlHostForSorting() {
        // Reduces the display host to its naked domain; a null host passes through unchanged.
        String primaryUrlHostForDisplay = getPrimaryUrlHostForDisplay();
        return primaryUrlHostForDisplay != null
                ? XplatformUtils.INSTANCE.getNakedDomainForHost(primaryUrlHostForDisplay) : primaryUrlHostForDisplay;
    }

    public void removeFromFavorites() {
        mFavIndex = null;
    }

    public boolean isFolder() {
        return !TextUtils.isEmpty(mTypeName) && isRecordType(mTypeName, "system.folder.Regular");
    }

    final public boolean isWebForm() {
        // Vault items count as web forms only when their template is the LOGIN template. Other
        // items are checked by the type name "webforms.WebForm".
        return !TextUtils.isEmpty(mTypeName) &&
                (mVaultB5 != null
                        ? mTemplate != null && mTemplate.mUuid.equals(Enumerations.TemplateTypesEnum.LOGIN.getUuid())
                        : mTypeName.equals("webforms.WebForm"));
    }

    final public boolean isPassword() {
        return !TextUtils.isEmpty(mTypeName) && mTypeName.equals("passwords.Password");
    }

    final public boolean isSecureNote() {
        return !TextUtils.isEmpty(mTypeName) && mTypeName.equals("securenotes.SecureNote");
    }

    final public boolean isExpiringType() {
        return !TextUtils.isEmpty(mTypeName) &&
                (mTypeName.equals("wallet.financial.CreditCard") ||
                        mTypeName.equals("wallet.government.DriversLicense") ||
                        mTypeName.equals("wallet.government.Passport") ||
                        mTypeName.equals("wallet.membership.Membership"));
    }

    public String getParentUuid() {
        // An empty parent UUID is reported as null.
        return !TextUtils.isEmpty(mParentUuid) ? mParentUuid : null;
    }

    /**
     * Derives the template UUID from mTypeId and resolves it in the account's template map. A
     * missing template is logged and mTemplate is left as it was; a null vault only clears
     * mVaultB5.
     */
    public void setB5Vault(VaultB5 in) throws AppInternalError {
        mVaultB5 = in;
        if (mVaultB5 != null) {
            mTemplateUuid = CategoryEnum.getCategoryUuidForItemTypeId(mTypeId);
            if (!TextUtils.isEmpty(mTemplateUuid)) {
                Map<String, Template> templates = mVaultB5.getParent().getTemplates();
                if (templates.containsKey(mTemplateUuid)) {
                    mTemplate = templates.get(mTemplateUuid);
                } else {
                    LogUtils.logFrameworkMsg("setB5Vault: cannot get template " + mTemplateUuid + " for acct " +
                            mVaultB5.getParent().mUuid + " item: " + mUuId + " (" + id + ")");
                }
            }
        }
    }

    public boolean hasClippableProperty() {
        // Exactly four type names qualify; a null mTypeName yields false.
        return "wallet.membership.RewardProgram".equals(mTypeName)
                || "wallet.financial.CreditCard".equals(mTypeName)
                || "passwords.Password".equals(mTypeName)
                || "webforms.WebForm".equals(mTypeName);
    }

    /**
     * Goes through getUrlPropertyList so the lazily built primary-URL entry is included; entries
     * without a value are skipped.
     */
    public List<String> getStringUrlList() {
        List<String> sUrlList = new ArrayList<>();
        for (ItemProperty urlProperty : getUrlPropertyList()) {
            if (urlProperty.getValue() != null) {
                sUrlList.add(urlProperty.getValue());
            }
        }
        return sUrlList;
    }

    public void setUrlPropertyList(List<ItemProperty> list) {
        // The incoming list must be non-null; each entry is rebuilt as a location property with
        // the same label, value and custom flag.
        mUrlPropertyList = copyDefaultUrlPropertyList(list);
    }

    /*
     * OVERRIDE METHODS
     */
    public String getDisplayListStrLine2() {
        // The base class offers no second display line.
        return null;
    }

    // override
    public int compareTo(GenericItemBase other) {
        // Orders items by their first display line, which for the base class is the title or "".
        return Utils.compareTitles(getDisplayListStrLine1(), other.getDisplayListStrLine1());
    }

    final public int getIconResId() {
        return mIconResId;
    }

    public String getDisplayListStrLine1() {
        return !TextUtils.isEmpty(mTitle) ? mTitle : "";
    }

    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Lowercases with Locale.ROOT so the hash agrees with equalsIgnoreCase in equals. A null
        // UUID gives 31 × 1 + 0 = 31.
        result = prime * result + ((mUuId == null) ? 0 : mUuId.toLowerCase(Locale.ROOT).hashCode());
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || !(obj instanceof GenericItemBase)) {
            return false;
        }
        GenericItemBase other = (GenericItemBase) obj;
        // A null UUID is never equal to another object; only the identity check above matches it.
        if (mUuId == null || !mUuId.equalsIgnoreCase(other.mUuId)) {
            return false;
        }
        return true;
    }

    /*
    * LOCAL METHODS
    */
    final public int getItemNameResId() {
        // Resolution is repeated while either id is still 0 or below, so a missing icon forces the
        // name lookup to run again too.
        if (mItemNameResId <= 0 || mIconResId <= 0) {
            mItemNameResId = CategoryEnum.getNameResIdForCategoryType(mTypeName);
            mIconResId = CategoryEnum.getIconResIdForCategoryType(mTypeName);
        }
        return mItemNameResId;
    }

    public boolean isTombstoned() {
        // The type name comparison ignores case here, unlike the other type checks.
        return !TextUtils.isEmpty(mTypeName) && mTypeName.equalsIgnoreCase("system.Tombstone");
    }

    public void setAsMigrationItem() throws AppInternalError {
        mUuId = MIGRATION_ITEM_PREFIX + Utils.getShortUuid();
    }

    public boolean isMigrationItem() {
        return mUuId.startsWith(MIGRATION_ITEM_PREFIX);
    }

    /**
     * Clears the record's content and sets the trash state to 2, which toJSonArrj reports as "D".
     * Returns this so calls can be chained.
     */
    public GenericItemBase setTombstoned() {
        mTypeName = "system.Tombstone";
        mIsTrashed = 2;
        mTitle = "empty";
        mSubtitle = "";
        mParentUuid = "";
        mFavIndex = "";
        mKeyId = "";
        mPrimaryUrlKey = "";
        mPrimaryUrl = "";
        mUpdatedDate = 0;
        mSecurityLevel = "SL5";
        mTypeId = 0;
        return this;
    }

    /**
     * Element order: UUID, type, title, URL key or "", updated date, parent UUID or "", a constant
     * 0, then the state flag.
     */
    public JSONArray toJSonArrj() throws Exception {
        JSONArray retArray = new JSONArray();
        retArray.put(mUuId);
        retArray.put(mTypeName);
        retArray.put(mTitle);
        retArray.put(!TextUtils.isEmpty(mPrimaryUrlKey) ? mPrimaryUrlKey : "");
        retArray.put(mUpdatedDate);
        retArray.put(!TextUtils.isEmpty(mParentUuid) ? mParentUuid : "");
        retArray.put(0);
        // State flag examples: mIsTrashed 0 on a live item gives "N", 1 gives "Y", and 2 or any
        // tombstone gives "D".
        retArray.put(mIsTrashed < 1 && !isTombstoned() ? "N" : (isTombstoned() || mIsTrashed == 2) ? "D" : "Y");
        return retArray;
    }

    public Template getTemplate() {
        return mTemplate;
    }

    public void setTemplate(Template mTemplate) {
        this.mTemplate = mTemplate;
    }

    /**
     * Picks the subclass first: GenericItemB5 for undefined vault types, otherwise a new instance
     * of the class of CategoryEnum's prototype for the type. A DOCUMENT template overrides this
     * choice with DocumentB5. Any failure in the first step is logged and rethrown.
     */
    public GenericItem initSpecificInstance() throws Exception {
        GenericItem ret = null;
        try {
            if (mVaultB5 != null && mTypeName.equals("_%UNDEFINED%_")) {
                ret = new GenericItemB5();
            } else {
                ret = CategoryEnum.getItemForType(mTypeName).getClass().newInstance();
            }
        } catch (Exception e) {
            LogUtils.logMsg("cannot create an instance of record:" + mTypeName + ":" + Utils.getStacktraceString(e));
            throw e;
        }

        if (mTemplate != null && mTemplate.mUuid.equals(Enumerations.TemplateTypesEnum.DOCUMENT.getUuid())) {
            ret = new DocumentB5();
        }

        if (ret != null) {
            if (mTypeName.equals("system.Tombstone")) {
                // Runs before the field copies so the copied values overwrite what setTombstoned
                // cleared.
                ret.setTombstoned();
            }
            ret.mTypeName = mTypeName;
            ret.mCreatedDate = mCreatedDate;
            ret.mUpdatedDate = mUpdatedDate;
            ret.id = id;
            ret.mKeyId = mKeyId;
            ret.mTitle = mTitle;
            ret.mUuId = mUuId;
            ret.mParentUuid = mParentUuid;
            ret.mPrimaryUrl = mPrimaryUrl;
            ret.mPrimaryUrlKey = mPrimaryUrlKey;
            ret.mSecurityLevel = mSecurityLevel;
            ret.mFavIndex = mFavIndex;
            ret.mIsTrashed = mIsTrashed;
            ret.mSubtitle = mSubtitle;
            // The app-id list, URL list and tag set are shared with this object, not copied.
            // mVaultB5, mTemplate, mOverviewJson and mItemVersion are not assigned here.
            ret.mAppIds = mAppIds;
            ret.mPasswordStrength = mPasswordStrength;
            ret.mUrlPropertyList = mUrlPropertyList;
            ret.getItemNameResId();
            // The new instance has no tags yet, so with reset false it stores this object's tag
            // set by reference.
            ret.addTags(getTags(), false);
        } else {
            LogUtils.logMsg("ERROR: unsupported record type: " + mTypeName);
        }

        return ret;
    }

    public VaultB5 getVaultB5() {
        return mVaultB5;
    }

    public Set<String> getTags() {
        return mTags;
    }

    public boolean hasTags() {
        return mTags != null && !mTags.isEmpty();
    }

    public void addTags(Set<String> xtags, boolean reset) {
        // Replaces the set, keeping the caller's instance, when there are no tags yet or reset is
        // true; otherwise merges non-empty input into the existing set.
        if (mTags == null || mTags.isEmpty() || reset) {
            mTags = xtags;
        } else {
            if (xtags != null && !xtags.isEmpty()) {
                mTags.addAll(xtags);
            }
        }
    }

    public void setTags() throws JSONException {
        // load tags only if they are available
        if (mOverviewJson != null && mOverviewJson.has("tags") && mOverviewJson.getJSONArray("tags").length() > 0) {
            mTags = new HashSet<>();
            JSONArray tagsJArr = mOverviewJson.getJSONArray("tags");
            for (int i = 0; i < tagsJArr.length(); i++) {
                mTags.add(tagsJArr.getString(i));
            }
        }
    }

    public boolean hasRevealPasswordPermission() {
        // Items outside a vault are always allowed to reveal passwords.
        return mVaultB5 == null || mVaultB5.canRevealPwd();
    }

    public boolean isUserAccountLogin() {
        return mIsUserAccountLogin;
    }

    public List<AppIdentifier> getAllAppIds() {
        return mAppIds;
    }

    public void addAppId(String name, String type, String id) {
        AppIdentifier appId = new AppIdentifier(name, type, id);
        if (mAppIds == null) {
            mAppIds = new ArrayList<>();
        }
        mAppIds.add(appId);
    }

    /**
     * Removes the first entry whose type and id both match; the name is ignored.
     */
    public void removeAppId(String type, String id) {
        if (mAppIds == null) {
            return;
        }

        AppIdentifier targetAppId = null;
        for (AppIdentifier appId : mAppIds) {
            if (appId.getType().equals(type) && appId.getId().equals(id)) {
                targetAppId = appId;
                break;
            }
        }
        if (targetAppId != null) {
            mAppIds.remove(targetAppId);
        }
    }

    private static boolean isRecordType(final String otherType, final String mainType) {
        return otherType.equals(mainType);
    }

    /**
     * Always installs a new list, which stays empty when "appIds" is absent. A malformed entry
     * raises AppInternalError: the vault constructor rethrows it, while the other constructor's
     * catch turns it into an error title.
     */
    private void parseAppIdsFromOverview(JSONObject overviewJson) throws AppInternalError {
        mAppIds = new ArrayList<>();
        JSONArray appIdsArr = overviewJson.optJSONArray("appIds");
        if (appIdsArr != null) {
            for (int i = 0; i < appIdsArr.length(); i++) {
                try {
                    mAppIds.add(new AppIdentifier(appIdsArr.getJSONObject(i)));
                } catch (JSONException e) {
                    throw new AppInternalError("Failed to parse app id from json: " + Utils.getStacktraceString(e));
                }
            }
        }
    }

    /**
     * Builds a single non-custom entry from mPrimaryUrl when the list is null or empty.
     */
    public List<ItemProperty> getUrlPropertyList() {
        //lazy constructor for all appropriate records
        if ((mUrlPropertyList == null || mUrlPropertyList.isEmpty()) &&
                !TextUtils.isEmpty(mPrimaryUrl)) {
            mUrlPropertyList = new ArrayList<>();
            mUrlPropertyList.add(getItemPropertyForDefaultUrl(null, mPrimaryUrl, false));
        }
        return mUrlPropertyList;
    }

    /**
     * Accepts short keys "l"/"u" or long keys "label"/"url", preferring the short ones. Only index
     * 0 is non-custom, and skipped non-object entries still advance the index, so if entry 0 is
     * not an object, entry 1 is still marked custom.
     */
    public void parseUrlsFromJson(JSONObject overviewJson) {
        mUrlPropertyList = new ArrayList<>();
        JSONArray urlsJsonArr = overviewJson.optJSONArray("URLs");
        if (urlsJsonArr != null) {
            for (int i = 0; i < urlsJsonArr.length(); i++) {
                JSONObject urlObj = urlsJsonArr.optJSONObject(i);
                if (urlObj == null) {
                    continue;
                }
                String urlLabel = null;
                if (urlObj.has("l")) {
                    urlLabel = urlObj.optString("l");
                } else if (urlObj.has("label")) {
                    urlLabel = urlObj.optString("label");
                }

                String urlValue = null;
                if (urlObj.has("u")) {
                    urlValue = urlObj.optString("u");
                } else if (urlObj.has("url")) {
                    urlValue = urlObj.optString("url");
                }
                mUrlPropertyList.add(getItemPropertyForDefaultUrl(urlLabel, urlValue, i != 0));
            }
        }
        // Falls back to the primary URL when the array gave no entries.
        if (mUrlPropertyList.isEmpty() && !TextUtils.isEmpty(mPrimaryUrl)) {
            mUrlPropertyList.add(getItemPropertyForDefaultUrl(null, mPrimaryUrl, false));
        }
    }

    public static List<ItemProperty> copyDefaultUrlPropertyList(List<ItemProperty> inList) {
        List<ItemProperty> outList = new ArrayList<>();
        for (ItemProperty urlProperty : inList) {
            outList.add(getItemPropertyForDefaultUrl(urlProperty.getLabel(), urlProperty.getValue(), urlProperty.isCustom()));
        }
        return outList;
    }

    /**
     * Every URL becomes a LINK property named "location" with the default URL label. An empty
     * label or value keeps the defaults, and only non-custom entries get an editable label.
     */
    public static ItemProperty getItemPropertyForDefaultUrl(String label, String value, boolean isCustomField) {
        ItemProperty itemProperty = new ItemProperty("location", R.string.lbl_Url,
                Enumerations.ItemPropertyTypeEnum.LINK);
        if (!TextUtils.isEmpty(label)) {
            itemProperty.setLabel(label);
        }
        if (!TextUtils.isEmpty(value)) {
            itemProperty.setValue(value);
        }
        itemProperty.setAsCustomProperty(isCustomField);
        if (!isCustomField) {
            itemProperty.allowEditingLabel();
        }
        return itemProperty;
    }

    public void setPrimaryUrl(String url) {
        mPrimaryUrl = url;
        // Keeps the URL and its naked-domain key in step.
        mPrimaryUrlKey = XplatformUtils.INSTANCE.getNakedDomainForUrl(mPrimaryUrl);
    }

    public PasswordStrength getPasswordStrength() {
        return mPasswordStrength;
    }

    private void parsePasswordStrengthFromOverview(JSONObject overviewJson) {
        //support new and old formats
        if (overviewJson != null &&
                ((overviewJson.has("pgrng") && overviewJson.has("pbe")) ||
                        overviewJson.has("ps"))) {
            //either new or old format contains at least one of the appropriate keys
            mPasswordStrength = new PasswordStrength(
                    overviewJson.optBoolean("pgrng"),
                    (float) overviewJson.optDouble("pbe", 0.0d),
                    overviewJson.optInt("ps"));
        }
    }

    public boolean hasAttachment(Context con) {
        return getAttachmentCount(con) > 0;
    }

    /**
     * Vault items always report 0. Otherwise, in OPV format the count is the files in the shared
     * attachments folder whose names start with the UUID; in the other format it is every file in
     * a per-UUID folder.
     */
    public int getAttachmentCount(Context context) {
        int attchNum = 0;
        if (getVaultB5() == null) {
            File attachmentDir = new File(
                    context.getFilesDir().getAbsolutePath() + "/attachments/" + mUuId);
            if (OnePassApp.isOpvFormat()) {
                attachmentDir = new File(context.getFilesDir(), "/attachments");
            }
            if (attachmentDir.exists() && attachmentDir.isDirectory()) {
                if (OnePassApp.isOpvFormat()) {
                    attchNum = attachmentDir.listFiles((dir, filename) -> filename.startsWith(mUuId)).length;
                } else {
                    attchNum = attachmentDir.listFiles().length;
                }
            }
        }
        return attchNum;
    }

    /**
     * Creates the overview on first use; an existing key is replaced.
     */
    public void addToOverview(String xkey, JSONObject xvalue) throws JSONException {
        if (mOverviewJson == null) {
            mOverviewJson = new JSONObject();
        }
        mOverviewJson.put(xkey, xvalue);
    }

    public boolean canEditItemType() {
        // Editing is refused for any type id listed in CategoryEnum.READ_ONLY_ITEM_TYPE_IDS.
        return !ArrayUtils.contains(CategoryEnum.READ_ONLY_ITEM_TYPE_IDS, mTypeId);
    }

    /*
    * INNER CLASSES
    */
    public class AppIdentifier {
        private String mName;
        private String mType;
        private String mId;

        public AppIdentifier(String name, String type, String id) {
            mName = name;
            mType = type;
            mId = id;
        }

        public AppIdentifier(JSONObject json) throws JSONException {
            mName = json.getString("name");
            mType = json.getString("type");
            mId = json.getString("id");
        }

        public String getName() {
            return mName;
        }

        public String getType() {
            return mType;
        }

        public String getId() {
            return mId;
        }

        public JSONObject toJsonObject() throws JSONException {
            return new JSONObject()
                    .put("name", mName)
                    .put("type", mType)
                    .put("id", mId);
        }
    }
}
