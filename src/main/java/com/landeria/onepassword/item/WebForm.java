/*
 * Handles web-form login items, whose username and password are stored in the "fields" array of
 * the secure-content JSON and matched by "designation". createFreshPropertiesList rebuilds
 * mPropertiesList around fixed username, password and URL rows. fillProperties loads the base
 * data, runs that rebuild, highlights the first group, merges the JSON fields and notes into the
 * rows, and caches a wrapped copy of the JSON for autologin. prepareForSave does the reverse: it
 * writes row values back into the fields array and stores the result in mSecureContent.
 * setSubtitleInternal goes through fillProperties, so the subtitle normally comes from the
 * username field.
 */
package com.landeria.onepassword.item;

import android.content.Context;
import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.enums.CategoryEnum;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.json.JSONArray;
import org.json.JSONObject;

// The class for a regular web form using the pre-defined
// data structure of a URL, an username and a password field.
@Entity
@Table(name ="item")
public class WebForm extends GenericItem {

    private static final long serialVersionUID = 2021178407317581232L;

    /**
     * Read through getHtmlMethod, which returns "post" when this is null or empty.
     */
    private String          htmlMethod;
    /**
     * Set only by fillProperties when mSecureContent is non-empty; it stays null until then.
     */
    private String          mAutologinJsonString; // cached json string for autologin usage

    public WebForm () {
        super();
        this.mTypeName = "webforms.WebForm";
        this.mTypeId = CategoryEnum.ITEM_TYPE_ID_WEBFORM;
    }
    /**
     * Returns the value of the first property whose key equals "username" ignoring case, or null
     * if there is none. This expects mPropertiesList to be non-null.
     */
    public String getUsername() {
        for (ItemProperty p: mPropertiesList) {
            String key = p.getKey();
            if (!TextUtils.isEmpty(key) && key.equalsIgnoreCase("username")) {
                return p.getValue();
            }
        }
        return null;
    }
    @Override
    protected List<ItemProperty> createFreshPropertiesList() {
        // Becomes true only when an existing list is rebuilt, and is cleared again if a COMMENT
        // property survives the filter. A null or empty list takes the base-class list as it is
        // and gets no appended note.
        boolean bTrailingComment = false;
        if (!(mPropertiesList != null && !mPropertiesList.isEmpty())) {
            mPropertiesList = super.createFreshPropertiesList();
        } else {
            bTrailingComment = true;
            List<ItemProperty> retList = new ArrayList<>();
            for (ItemProperty p : mPropertiesList) {
                String key = p.getKey();

                // drop the fixed fields (they are re-added below), but keep the extended fields driver
                if (!(p instanceof ItemPropertyUnsupported)
                        && (TextUtils.isEmpty(p.getKey()) || key.equals("location") || key.equals("password") || key.equals("username"))
                        && p.getType() != Enumerations.ItemPropertyTypeEnum.WEBFORM_EXTENED_FLD_DRIVER) {
                    continue;
                }

                // Marks that a note row already exists, so no second one is appended below.
                if (p.getType() == Enumerations.ItemPropertyTypeEnum.COMMENT) {
                    bTrailingComment = false;
                }
                retList.add(p);
            }
            mPropertiesList = retList;
        }
        // The fixed rows always sit at the front: username at 0, password at 1, then the URL rows
        // from index 2. For example, a kept list [notes] becomes [username, password, url, notes].
        mPropertiesList.add(0, new ItemProperty("username", R.string.lbl_UserName));
        mPropertiesList.add(1, new ItemPropertyPassword("password", R.string.lbl_Pwd).setLastInGroup());
        // A default URL row is created when none exists, so the rebuilt list always has at least
        // one URL row.
        if (mUrlPropertyList.isEmpty()) {
            mUrlPropertyList.add(getItemPropertyForDefaultUrl(null, null, false));
        }
        mPropertiesList.addAll(2, mUrlPropertyList);
        if (bTrailingComment) {
            // no comment property found, append one at the end of the list.
            mPropertiesList.add(mPropertiesList.size(), new ItemProperty("notesPlain", R.string.lbl_Notes, Enumerations.ItemPropertyTypeEnum.COMMENT));
        }
        // This returns mPropertiesList itself and not a copy, so fillProperties' retList and
        // mPropertiesList are the same list.
        return mPropertiesList;
    }
    @Override
    public GenericItem fillProperties(Context context) throws AppInternalError {
        try {
            // Items with mVaultB5 are filled through fillPropertiesB5; all others use the
            // base-class fill.
            if (mVaultB5 != null) {
                fillPropertiesB5(context);
            } else {
                super.fillProperties(context);
            }
            Iterator itr;
            // Must run after the fill so that it restructures the properties just loaded.
            List<ItemProperty> retList = createFreshPropertiesList(); // rebuilds mPropertiesList
            ItemProperty p;
            // Highlight the first group
            boolean bHilightNext = true;
            boolean bIsNotEditable = false;
            // Highlights each row up to and including the first one marked last-in-group; after
            // the rebuild, that is username and password. The scan goes on after highlighting to
            // see whether any row is read-only, and stops as soon as both are settled, so
            // bIsNotEditable ends up true exactly when some row is read-only.
            for (itr = mPropertiesList.iterator(); itr.hasNext(); ) {
                p = (ItemProperty) itr.next();
                if (bHilightNext) {
                    p.setHighlight(true);
                    if (p.isLastInGroup()) bHilightNext = false;
                }
                if (p.isReadOnly()) {
                    bIsNotEditable = true;
                }
                if (!bHilightNext && bIsNotEditable) {
                    break;
                }
            }
            if (!TextUtils.isEmpty(mSecureContent)) {
                // The autologin cache wraps the stored JSON under "secureContents". A string that
                // is not valid JSON throws here and is wrapped as AppInternalError below.
                JSONObject contents = new JSONObject(mSecureContent);
                JSONObject secureContents = new JSONObject();
                secureContents.put("secureContents", contents);
                mAutologinJsonString = secureContents.toString();
                boolean bFireCategoryAdded = false;
                if (contents.has("fields")) {
                    JSONArray fieldsArray = contents.getJSONArray("fields");

                    if (fieldsArray != null && fieldsArray.length() > 0) {
                        for (int i = 0; i < fieldsArray.length(); i++) {
                            JSONObject jsonField = (JSONObject) fieldsArray.get(i);
                            String fieldName;
                            String value;
                            // "name" is preferred over "designation" as the field name; entries
                            // with neither, or without "value", are skipped.
                            if (jsonField.has("name") && jsonField.has("value")) {
                                fieldName = jsonField.getString("name");
                                value = jsonField.getString("value");
                            } else if (jsonField.has("designation") && jsonField.has("value")) {
                                fieldName = jsonField.getString("designation");
                                value = jsonField.getString("value");
                            } else {
                                continue;
                            }
                            // A designated field sets the value of every row whose key matches it,
                            // ignoring case. Each pass also refreshes mSubtitle from the username
                            // row and snapshots the password row into mPasswordHistoryProperty.
                            // For example, with fields
                            // [{designation:username,value:"ann"},{designation:password,value:"x"}],
                            // the first pass sets the subtitle to "ann", and the history snapshot
                            // holds "x" only after the second pass.
                            if (jsonField.has("designation")) {
                                for (itr = retList.iterator(); itr.hasNext(); ) {
                                    p = (ItemProperty) itr.next();
                                    String key = p.getKey();
                                    if (TextUtils.isEmpty(key)) {
                                        continue;
                                    }
                                    if (key.equalsIgnoreCase(jsonField.getString("designation"))) {
                                        p.setValue(value);
                                    }
                                    if (key.equalsIgnoreCase("username")) {
                                        mSubtitle = p.getValue();
                                    } else if (key.equalsIgnoreCase("password")) {
                                        mPasswordHistoryProperty = new ItemProperty(p.getKey(), p.getLabel(), p.getValue());
                                    }
                                }
                            } else {
                                // add extended fields unless read-only ones are already present; skip empty names
                                if (!bIsNotEditable && !TextUtils.isEmpty(fieldName)) {
                                    // The driver row is added once, before the first extended
                                    // field; fields with empty names add nothing.
                                    if (!bFireCategoryAdded) {
                                        mPropertiesList.add(new ItemProperty(Enumerations.ItemPropertyTypeEnum.WEBFORM_EXTENED_FLD_DRIVER));
                                        bFireCategoryAdded = true;
                                    }
                                    mPropertiesList.add(new ItemProperty(fieldName, fieldName, value).setReadOnly());
                                }
                            }
                        }
                    }
                }
                // The list is never empty here, because the rebuild always adds username and
                // password.
                int lastPropIndex = mPropertiesList.size() - 1;
                p = mPropertiesList.get(lastPropIndex);
                // When the last row is not a note, the first COMMENT row anywhere takes the
                // notesPlain value; if there is none, a new note row is appended. When the last
                // row is a note, it takes the value directly.
                if (p.getType() != Enumerations.ItemPropertyTypeEnum.COMMENT) {
                    if (contents.has("notesPlain")) {
                        boolean bIsNoteOverwritten = false;
                        for (itr = mPropertiesList.iterator(); itr.hasNext(); ) {
                            p = (ItemProperty) itr.next();
                            if (p.getType() == Enumerations.ItemPropertyTypeEnum.COMMENT) {
                                p.setValue(contents.getString("notesPlain"));
                                bIsNoteOverwritten = true;
                                break;
                            }
                        }
                        if (!bIsNoteOverwritten) {
                            p = new ItemProperty("notesPlain", R.string.lbl_Notes, Enumerations.ItemPropertyTypeEnum.COMMENT);
                            p.setValue(contents.getString("notesPlain"));
                            mPropertiesList.add(p);
                        }
                    }
                } else if (contents.has("notesPlain")) {
                    p.setValue(contents.getString("notesPlain"));
                }
            }
        } catch (AppInternalError e) {
            throw e;
        } catch (Exception e) {
            String msg = "fillProperties() uuid:" + mUuId + " (" + this.id + ") => [" + Utils.getExceptionName(e) + "]";
            throw new AppInternalError(msg);
        }
        return this;
    }

    @Override
    public boolean prepareForSaveB5(Context context, String title) throws Exception {
        // B5 items are saved through the same path as all other items.
        return prepareForSave(context, title);
    }

    @Override
    public boolean prepareForSave(Context context, String title) throws Exception {
        // The base-class preparation runs first. The fields array is then edited in place inside
        // contents, so the changes reach mSecureContent when it is serialized at the end.
        super.prepareForSave(context, title);
        try {
            JSONObject contents;
            if (TextUtils.isEmpty(mSecureContent)) {
                contents = new JSONObject();
            } else {
                contents = new JSONObject(mSecureContent);
            }
            if (!contents.has("fields")) {
                contents.put("fields", new JSONArray());
            }
            // Top-level username and password keys are dropped, so these values are stored only in
            // the fields array.
            contents.remove("username");
            contents.remove("password");
            if (!contents.has("fields")) {
                contents.put("fields", new JSONArray());
            }
            JSONArray fields = contents.getJSONArray("fields");
            JSONObject usernameFld = null;
            JSONObject passwordFld = null;
            // Finds the first field designated "username" and the first designated "password",
            // ignoring case, and stops once both are found. Missing ones are appended below with
            // both name and designation set.
            for (int i = 0; i < fields.length(); i++) {
                if (usernameFld != null && passwordFld != null) {
                    break;
                }
                JSONObject f = (JSONObject) fields.get(i);
                if (usernameFld == null && "username".equalsIgnoreCase(f.optString("designation"))) {
                    usernameFld = f;
                }
                if (passwordFld == null && "password".equalsIgnoreCase(f.optString("designation"))) {
                    passwordFld = f;
                }
            }
            if (usernameFld == null) {
                usernameFld = new JSONObject();
                usernameFld.put("name", "username");
                usernameFld.put("designation", "username");
                fields.put(usernameFld);
            }
            if (passwordFld == null) {
                passwordFld = new JSONObject();
                passwordFld.put("name", "password");
                passwordFld.put("designation", "password");
                fields.put(passwordFld);
            }
            boolean bSubSet = false;
            // Section headers and tags are not written out. Only the first row matching the
            // username designation sets the subtitle and the value with type "T". Each
            // password-class row matching the password designation records its strength and
            // history and overwrites the value with type "P", so the last such row wins. Custom
            // rows are written whether or not their key matched.
            for (ItemProperty p : mPropertiesList) {
                String itemKey = p.getKey();
                String itemValue = p.getValue();

                if (p.getType() == Enumerations.ItemPropertyTypeEnum.SECTION_HEADER || p.getType() == Enumerations.ItemPropertyTypeEnum.TAGS) {
                    continue;
                }
                if (!TextUtils.isEmpty(itemKey)) {
                    if (itemKey.equalsIgnoreCase(usernameFld.getString("designation")) && !bSubSet) {
                        mSubtitle = itemValue;
                        usernameFld.put("value", itemValue);
                        usernameFld.put("type", "T");
                        bSubSet = true;
                    } else if ((p instanceof ItemPropertyPassword) && itemKey.equalsIgnoreCase(passwordFld.getString("designation"))) {
                        mPasswordStrength = ((ItemPropertyPassword) p).getPasswordStrength();
                        checkAndRecordToPasswordHistory(p);
                        passwordFld.put("value", itemValue);
                        passwordFld.put("type", "P");
                    } else if (itemKey.equalsIgnoreCase("htmlAction")) {
                        contents.put("htmlAction", itemValue);
                    } else if (itemKey.equalsIgnoreCase("notesPlain")) {
                        contents.put("notesPlain", itemValue);
                    }
                }
                if (p.isCustom()) {
                    setCustomPropertyValue(contents, p);
                }
            }
            addCustomSectionsToJson(contents);
            JSONArray passwordHistoryArray = getPasswordHistoryJson();
            // The history array is written only when getPasswordHistoryJson returns non-null.
            if (passwordHistoryArray != null) {
                contents.put("passwordHistory", passwordHistoryArray);
            }
            mSecureContent = contents.toString();

            LogUtils.logMsg("Prepared for save:" + mUuId);
            return true;
        } catch (Exception e) {
            // The stack trace is logged and the same exception is rethrown to the caller.
            LogUtils.logMsg("Cannot prepare for save item:" + mUuId + " ex:" + Utils.getStacktraceString(e));
            throw e;
        }
    }
    public String getSecureContentsForAutologin() {
        return mAutologinJsonString;
    }
    public String getHtmlMethod() {
        // An unset or empty method defaults to "post".
        if (TextUtils.isEmpty(htmlMethod)) {
            return "post";
        }
        return htmlMethod;
    }
    public void setHtmlMethod(String method) {
        htmlMethod = method;
    }

    @Override
    public void setSubtitleInternal(JSONObject contents) throws AppInternalError {

        // The contents become the item's secure content and are parsed by a full fillProperties
        // call with a null context, which normally sets mSubtitle from the username field. If that
        // leaves it empty, the first email-alias row supplies the subtitle; failing that, it is an
        // em dash.
        mSecureContent = contents.toString();
        fillProperties(null);
        if (TextUtils.isEmpty(mSubtitle)) {
            for (ItemProperty p : mPropertiesList) {
                if (p.isEmailAlias()) {
                    mSubtitle = p.getValue();
                    break;
                }
            }
            if (TextUtils.isEmpty(mSubtitle)) {
                mSubtitle = "\u2014";
            }
        }
    }
    @Override
    public ItemProperty getClippableProperty() {
        // Without reveal permission nothing is offered. Otherwise the result is the first row
        // whose key is exactly "password" (a case-sensitive match, unlike getUsername), or null if
        // there is none.
        if (!hasRevealPasswordPermission()) {
            return null;
        }
        if (mPropertiesList == null || mPropertiesList.isEmpty()) {
            return null;
        }
        for (ItemProperty p : mPropertiesList) {
            String key = p.getKey();
            if (!TextUtils.isEmpty(key) && key.equals("password")) {
                return p;
            }
        }
        return null;
    }
}
