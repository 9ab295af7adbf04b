/*
 * Maps a row of the categories table to a template whose display names, icon paths, state and
 * sections come from its stored JSON. The JSON constructor fills the column fields, keeps the
 * whole object in mJson and then derives the other fields through loadAttrsFromJsonInternal. An
 * instance read from the table holds only its columns, so the public
 * loadAttrsFromJsonInternal(Context) must run before the JSON-derived getters return anything but
 * defaults. getNameResId links the uuid to a built-in plural resource or to -999, and that result
 * decides whether names come from the raw JSON names, from localized JSON strings or from app
 * resources.
 */
package com.landeria.onepassword.b5.dataobj;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.dataobj.templates.Section;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.enums.EntityEnum;
import com.landeria.onepassword.enums.Enumerations.TemplateTypesEnum;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Entity
@Table(name = "categories")
public class Template implements EntityEnum {

    @Column(name = "id")
    @Id
    public long mId;
    @Column(name = "account_id")
    public long mAccountId;
    @Column(name = "uuid")
    public String mUuid;
    @Column(name = "created_at")
    public long mCreatedAt;
    @Column(name = "updated_at")
    public long mUpdatedAt;
    @Column(name = "singular_name")
    public String mSingularName;
    @Column(name = "plural_name")
    public String mPluralName;
    @Column(name = "json")
    public String mJson;
    // The following attribs. come from JSON
    private String mLocalized;
    private String mSingularNamei18;
    private String mPluralNamei18;
    private String mDesci18;
    private String mImgPath;
    private String mSourceIconPath;
    private String mState;
    private String mSubtitle;
    private int mActiveItemCount;
    private int mVersion;

    /**
     * Starts empty, so getSections never returns null; loadAttrsFromJsonInternal appends to this
     * list and does not clear it first.
     */
    private List<Section> mSections = new ArrayList<>();

    private Account mAccount;

    private boolean mIsDeletedTemplate;

    private Bitmap mIconBitmap;

    public String getDesci18() {
        return mDesci18;
    }

    public String getPluralNamei18() {
        // Falls back to the plural_name column when no localized plural was derived, for example
        // on a row whose JSON has not been loaded yet.
        return TextUtils.isEmpty(mPluralNamei18) ? mPluralName : mPluralNamei18;
    }

    public String getSingularNamei18() {
        return mSingularNamei18;
    }

    @Override
    public int getCaptionResId() {
        return 0;
    }

    @Override
    public int getIconResId() {
        // Returns 0 once a bitmap has been attached through setIconBitmap, so callers use the
        // bitmap; otherwise they get the generic template drawable.
        return mIconBitmap != null ? 0 : R.drawable.generic_template;
    }

    @Override
    public int getSortRanking() {
        return Utils.getSortRankingByCategoryUuid(mUuid);
    }

    @Override
    public String getLocalizedString() {
        // Unknown uuids (-999) and templates with no localized singular name both show the
        // singular_name column value.
        return getNameResId() == -999 || TextUtils.isEmpty(mSingularNamei18) ? mSingularName : mSingularNamei18;
    }

    @Override
    public void setLocalizedString(String str) {

    }

    @Override
    public boolean usePluralsForCaptionId() {
        return true;
    }

    @Override
    public Object getEnumValue() {
        return mUuid;
    }

    @Override
    public Bitmap getIconBitmap() {
        return mIconBitmap;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public String getState() {
        return mState;
    }

    public int getVersion() {
        return mVersion;
    }

    public String getSourceIconPath() {
        return mSourceIconPath;
    }

    public String getImgPath() {
        return mImgPath;
    }

    public int getActiveItemCount() {
        return mActiveItemCount;
    }

    public Template() {
    }

    /**
     * Builds a placeholder for a template known only by its uuid and flags it as deleted; it has
     * no names, JSON or sections.
     */
    public Template(String uuid) {
        mUuid = uuid;
        mIsDeletedTemplate = true;
    }

    public Template(JSONObject item, Context context) throws AppInternalError {
        try {
            mUuid = item.getString("uuid");
            mCreatedAt = Utils.dateFromISO8601(item.getString("createdAt")).getTime();
            String updatedAt = item.getString("updatedAt");
            // A timestamp beginning with "000" is stored as 0 rather than parsed, so a value such
            // as "0001-01-01T00:00:00Z" gives mUpdatedAt = 0.
            mUpdatedAt = updatedAt.startsWith("000") ? 0 : Utils.dateFromISO8601(updatedAt).getTime();
            mSingularName = item.getString("singularName");
            mPluralName = item.getString("pluralName");
            // The full object is kept so that the public loadAttrsFromJsonInternal(Context) can
            // later rebuild the non-column fields from the database copy.
            mJson = item.toString();

            loadAttrsFromJsonInternal(item, context);
        } catch (JSONException | ParseException ex) {
            // JSON and date-parse failures both surface as AppInternalError, carrying only the
            // exception name.
            throw new AppInternalError("Template:"+Utils.getExceptionName(ex));
        }
    }

    public void loadAttrsFromJsonInternal(Context context) throws AppInternalError {
        try {
            // Re-parses mJson. A null or malformed value ends up as AppInternalError, and so do
            // missing keys reported by the private overload.
            loadAttrsFromJsonInternal(new JSONObject(mJson), context);
        } catch (JSONException ex1) {
            throw new AppInternalError("loadAttrsFromJsonInternal :" + Utils.getExceptionName(ex1));
        }
    }

    private void loadAttrsFromJsonInternal(JSONObject item, Context context) throws AppInternalError {
        try {
            // activeItemCount, version, icon, sourceIcon, state and attrs are required; a missing
            // one throws JSONException and aborts the load.
            mActiveItemCount = item.getInt("activeItemCount");
            mVersion = item.getInt("version");
            mImgPath = item.getString("icon");
            mSourceIconPath = item.getString("sourceIcon");
            mState = item.getString("state");
            JSONObject attrsJson = item.getJSONObject("attrs");
            mSubtitle = attrsJson.optString("subtitle");
            // A missing "localized" attribute counts as "yes", which allows the fallback below.
            mLocalized = attrsJson.optString("localized", "yes");

            JSONObject localizedStrings = attrsJson.optJSONObject("localizedStrings");
            // The older "localization" key is tried only when "localizedStrings" is absent and the
            // template is not marked as non-localized.
            if (localizedStrings == null && mLocalized.equals("yes")) localizedStrings = attrsJson.optJSONObject("localization");

            boolean localizedJson = localizedStrings != null;
            // Raw names are used when the uuid has no built-in name resource (getNameResId
            // returns -999); built-in templates without localized strings use the resources.
            if (getNameResId() <= 0) {
                mSingularNamei18 = mSingularName;
                mPluralNamei18 = mPluralName;
            } else {
                if (localizedJson) {
                    // When localized strings exist, "__title__" and "__pluralTitle__" are
                    // required, but a missing "__description__" becomes "NONE".
                    mSingularNamei18 = localizedStrings.getString("__title__");
                    mPluralNamei18 = localizedStrings.getString("__pluralTitle__");
                    mDesci18 = localizedStrings.optString("__description__","NONE");
                } else {
                    int resId = getNameResId();
                    if (resId != -999) {
                        final Resources localizations = context.getResources();
                        try {
                            // Quantity 1 selects the singular form and quantity 2 the plural form
                            // of the plurals resource. A lookup failure is logged and rethrown
                            // with the resource id and uuid.
                            mSingularNamei18 = localizations.getQuantityString(resId, 1);
                            mPluralNamei18 = localizations.getQuantityString(resId, 2);
                        } catch (Exception ex) {
                            String msg = "loadAttrsFromJsonInternal() : cannot get resource for nameResId:" + resId + " templ:" + mUuid + "(" + mSingularName + ")";
                            LogUtils.logFrameworkMsg(msg);
                            throw new AppInternalError(msg);
                        }
                    }
                }
            }

            JSONArray sectionsJson = attrsJson.optJSONArray("contents");
            if (sectionsJson != null) {
                for (int inx = 0; inx < sectionsJson.length(); inx++) {
                    // Every section gets the same localizedStrings object, which is null when the
                    // template had none, so Section must handle both cases.
                    mSections.add(new Section(context, sectionsJson.getJSONObject(inx), localizedStrings));
                }
            }
        } catch (JSONException ex1) {
            throw new AppInternalError("cannot load template from Json :" + Utils.getExceptionName(ex1));
        }
    }

    public String printInfo() {
        String msg = "\n\n==== TEMPLATE "+mUuid + " " + mSingularName + " (" + mPluralName + ") =====";
        // Reports whether an icon bitmap is attached; when none is, it also adds the device's
        // default language.
        msg += "\ni18=>" + mSingularNamei18 + " (" + mPluralNamei18 + ") imgLoaded:"+ (mIconBitmap != null ? "TRUE" : "FALSE Local=>" + Locale.getDefault().getLanguage());
        for (Section section: mSections) msg += "\n" + section.printInfo();
        return msg;
    }

    public Account getParent() {
        return mAccount;
    }

    public void setParent(Account account) {
        mAccount = account;
    }

    public void setIconBitmap(Bitmap bitmap) {
        mIconBitmap = bitmap;
    }

    public boolean isDeletedTemplate() {
        return mIsDeletedTemplate;
    }

    public int getNameResId() {
        // Null, empty and tombstone uuids skip all the checks below and fall through to -999.
        if (!TextUtils.isEmpty(mUuid) && !mUuid.equals(TemplateTypesEnum.TOMBSTONE.getUuid())) {
            if (mUuid.equals(TemplateTypesEnum.LOGIN.getUuid())) return R.plurals.WebForm;
            if (mUuid.equals(TemplateTypesEnum.CCARD.getUuid())) return R.plurals.CreditCard;
            if (mUuid.equals(TemplateTypesEnum.SECURE_NOTE.getUuid())) return R.plurals.SecureNote;
            if (mUuid.equals(TemplateTypesEnum.IDENTITY.getUuid())) return R.plurals.Identity;
            if (mUuid.equals(TemplateTypesEnum.PASSWORD.getUuid())) return R.plurals.Password;
            if (mUuid.equals(TemplateTypesEnum.SW_LICENSE.getUuid())) return R.plurals.License;
            if (mUuid.equals(TemplateTypesEnum.BANK_ACCT.getUuid())) return R.plurals.BankAccount;
            if (mUuid.equals(TemplateTypesEnum.DATABASE.getUuid())) return R.plurals.Database;
            if (mUuid.equals(TemplateTypesEnum.DRIVERS_LICENSE.getUuid())) return R.plurals.DriversLicense;
            if (mUuid.equals(TemplateTypesEnum.OUTDOOR_LICENSE.getUuid())) return R.plurals.HuntingLicense;
            if (mUuid.equals(TemplateTypesEnum.MEMBERSHIP.getUuid())) return R.plurals.Membership;
            if (mUuid.equals(TemplateTypesEnum.PASSPORT.getUuid())) return R.plurals.Passport;
            if (mUuid.equals(TemplateTypesEnum.REWARDS.getUuid())) return R.plurals.RewardProgram;
            if (mUuid.equals(TemplateTypesEnum.SSN_US.getUuid())) return R.plurals.SsnUS;
            if (mUuid.equals(TemplateTypesEnum.ROUTER.getUuid())) return R.plurals.Router;
            if (mUuid.equals(TemplateTypesEnum.SERVER.getUuid())) return R.plurals.UnixServer;
            if (mUuid.equals(TemplateTypesEnum.EMAIL.getUuid())) return R.plurals.Email;
            if (mUuid.equals(TemplateTypesEnum.API_CREDENTIAL.getUuid())) return R.plurals.ApiCredential;
            if (mUuid.equals(TemplateTypesEnum.MEDICAL_RECORD.getUuid())) return R.plurals.MedicalRecord;
            if (mUuid.equals(TemplateTypesEnum.SSH_KEY.getUuid())) return R.plurals.SshKey;
        }
        // -999 means there is no built-in plural resource; loadAttrsFromJsonInternal and
        // getLocalizedString both test for it.
        return -999;
    }

    public List<Section> getSections() {
        return mSections;
    }
}
