/*
 * Holds an item whose details live as a JSON string in mSecureContent, and turns that JSON into an
 * ordered list of ItemProperty objects for display and editing, then back into JSON on save.
 * fillProperties reads the classic layout of top-level keys plus sections; it hands vault items
 * other than web forms to fillPropertiesB5, which reads sections only. prepareForSave and
 * prepareForSaveB5 run the reverse path through getSecureContentJSon or getSecureContentJSonB5.
 * mPropertiesList is the state shared by these paths and by bindRecordToUI, which creates one UI
 * node per property, while mCustomSectionList groups custom sections and mPasswordHistoryList
 * collects replaced passwords. The password seen while filling is kept in
 * mPasswordHistoryProperty, so a fill must come before a save for a changed password to reach the
 * history. toJSonObj and init1Pass encrypt and decrypt the content for the export form, and
 * performConflictResolution merges a second copy of an item into this one.
 */
package com.landeria.onepassword.item;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.util.Pair;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.b5.dataobj.ItemB5;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.dataobj.templates.Field;
import com.landeria.onepassword.b5.dataobj.templates.FieldNameToLabelMapping;
import com.landeria.onepassword.b5.dataobj.templates.InputTrait;
import com.landeria.onepassword.b5.dataobj.templates.MenuItem;
import com.landeria.onepassword.b5.dataobj.templates.Section;
import com.landeria.onepassword.b5.files.FileAttributes;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.control.AbstractNode;
import com.landeria.onepassword.control.AddWebsiteControl;
import com.landeria.onepassword.control.AttachmentNode;
import com.landeria.onepassword.control.CustomSectionControl;
import com.landeria.onepassword.control.DocumentNameNode;
import com.landeria.onepassword.control.EditNode;
import com.landeria.onepassword.control.EditNodeAddress;
import com.landeria.onepassword.control.EditNodeAppId;
import com.landeria.onepassword.control.EditNodeDate;
import com.landeria.onepassword.control.EditNodeEmail;
import com.landeria.onepassword.control.EditNodeFile;
import com.landeria.onepassword.control.EditNodeNumber;
import com.landeria.onepassword.control.EditNodePhone;
import com.landeria.onepassword.control.EditNodePwd;
import com.landeria.onepassword.control.EditNodePwdNumber;
import com.landeria.onepassword.control.EditNodeSshKey;
import com.landeria.onepassword.control.EditNodeTotp;
import com.landeria.onepassword.control.EditNodeUrl;
import com.landeria.onepassword.control.ExtendedFldDriver;
import com.landeria.onepassword.control.KeyValuePair;
import com.landeria.onepassword.control.ListNodeIconView;
import com.landeria.onepassword.control.ListNodeView;
import com.landeria.onepassword.control.NotesControl;
import com.landeria.onepassword.control.NotesControlInline;
import com.landeria.onepassword.control.ReferenceItemNode;
import com.landeria.onepassword.control.SectionHeader;
import com.landeria.onepassword.control.TagsControl;
import com.landeria.onepassword.enums.CategoryEnum;
import com.landeria.onepassword.enums.CcardEnum;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.mgr.EncryptionMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgrB5;
import com.landeria.onepassword.model.ExternalKeyRec;
import com.landeria.onepassword.support.Base64;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.OpenContensHelper;
import com.landeria.onepassword.support.TypedArrayHash;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.wifi.dataobj.ItemOpv;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only secureContent and openContents are mapped as columns here; the transient lists below hold
 * the parsed, editable form of that content and must be rebuilt (fillProperties or
 * preparePropertyList) after loading a row.
 */
@Entity
@Table(name = "item")
public class GenericItem extends GenericItemBase {

    /**
     * Order carries meaning: a section header is followed by its fields, the last field of a group
     * may be flagged last-in-group, and highlighted properties go to the highlighted panel.
     * preparePropertyList, fillProperties and fillPropertiesB5 replace or refill this list, so
     * references taken earlier can go stale.
     */
    protected transient List<ItemProperty> mPropertiesList = new ArrayList<>();
    /**
     * Each entry pairs a custom section header with its fields. It is rebuilt from mPropertiesList
     * by fillCustomSections and by bindRecordToUI, and written back into the sections JSON by
     * addCustomSectionsToJson during save.
     */
    public transient List<SectionFieldsMap> mCustomSectionList;
    /**
     * Pairs of (password value, time in seconds), read from the "passwordHistory" array and
     * written back by getPasswordHistoryJson; both fill methods reset it to an empty list before
     * loading.
     */
    public transient List<Pair<String, Long>> mPasswordHistoryList;
    /**
     * Snapshot of the first password field that had a non-empty value when the item was filled.
     * checkAndRecordToPasswordHistory compares it with the property of the same key at save time;
     * it is not refreshed after recording.
     */
    public ItemProperty mPasswordHistoryProperty;

    @Column(name = "secureContent")
    public String mSecureContent;

    @Column(name = "openContents")
    public String mOpenContents;

    /**
     * Key bytes of this item; getPropertiesForAttachment needs them to read OPV attachments, and
     * init() passes them on to the specific instance.
     */
    private byte[] mItemKeyBa;

    /**
     * Set to true only by prepareForCopy; nothing in this class clears it, so callers read it
     * through preserveDatesOnSave.
     */
    private boolean mPreserveDatesOnSave;
    /**
     * Key of the synthetic header that groups app ids; addAppIdsToPropertyList adds a header with
     * this key and preparePropertiesListForSave removes it again by the same key before the list
     * is serialized.
     */
    private static String SECTION_NAME_APP_ID = "Section_OYApplicationIds";

    public GenericItem() {
    }

    /**
     * The base constructor copies the common fields; the secure content is taken as ItemB5 returns
     * it, so it is still a JSON string that fillProperties can parse.
     */
    public GenericItem(ItemB5 b5Item) throws AppInternalError {
        super(b5Item);
        mSecureContent = b5Item.getSecureContent();
    }

    /**
     * Unlike the ItemB5 constructor, no secure content is set here; it comes later, for example
     * through init1Pass or an init call.
     */
    public GenericItem(ItemOpv opv) throws AppInternalError {
        super(opv);
    }

    /**
     * Returns the live list, not a copy, so callers that add or remove entries change this item
     * directly.
     */
    public List<ItemProperty> getPropertiesList() {
        return mPropertiesList;
    }


    /*
    Sets the subtitle from the secure content using the specific item instance
     */
    public void setSubtitle() throws Exception {
        // A specific subclass instance is created so its own setSubtitleInternal override runs;
        // its result is copied back into this object. With empty secure content nothing changes,
        // and a JSON parse error is only logged, leaving the previous subtitle in place, while
        // AppInternalError from the override propagates.
        try {
            if (!TextUtils.isEmpty(mSecureContent)) {
                // initSpecificInstance produces a separate object, so the vault has to be copied
                // onto it; it is used in the log lines of setSubtitleInternal.
                GenericItem item = initSpecificInstance();
                if (mVaultB5 != null) {
                    item.setB5Vault(mVaultB5);
                }
                item.setSubtitleInternal(new JSONObject(mSecureContent));
                // Only the subtitle is taken from the helper instance; the helper itself is
                // discarded.
                mSubtitle = item.mSubtitle;

                //Make sure that nulls are correctly processed
                if (TextUtils.isEmpty(mSubtitle)) {
                    mSubtitle = null;
                }
            }
        } catch (JSONException e) {
            LogUtils.logMsg("Warning : cannot set subtitle for  item: " + this.getClass().getSimpleName() + "  mUuid:" + mUuId
                    + " ex:" + Utils.getExceptionName(e));
        }
    }


    /*
    Default implementation - specific items set their own subtitle
     */
    public void setSubtitleInternal(JSONObject json) throws AppInternalError {

        // Base behavior for item types without their own subtitle: null marks "no subtitle" and a
        // warning is logged.
        mSubtitle = null;
        LogUtils.logMsg("WARNING: subtitle not set for item:" + this.getClass().getSimpleName() + "  mUuid:" + mUuId);
    }

    /*
    Builds the subtitle from the section field values with the given names
     */
    public void setSubtitleInternal(JSONObject json, String... keys) throws AppInternalError {
        // Looks up each named field across all sections of the secure content JSON and joins the
        // found values with single spaces, in the order the keys were passed. Example: keys
        // ("firstname", "lastname") and fields n=lastname v="Doe", then n=firstname v="Jane" give
        // "Jane Doe".
        try {
            mSubtitle = "";

            // A LinkedHashMap keeps the argument order for the final join regardless of where the
            // fields sit in the JSON; empty keys are left out and a repeated key collapses into
            // one entry.
            Map<String, String> searchMap = new LinkedHashMap<>();
            for (String key : keys) {
                if (!TextUtils.isEmpty(key)) {
                    searchMap.put(key, "");
                }
            }

            // Counts the keys still without a value so both loops can stop early once each key has
            // been matched.
            int valueNotFilled = searchMap.size();
            if (json.has("sections")) {
                JSONArray sectionArray = json.getJSONArray("sections");
                if (sectionArray.length() > 0) {

                    for (int k = 0; k < sectionArray.length(); k++) {
                        if (valueNotFilled <= 0) {
                            break;
                        }
                        JSONObject section = sectionArray.getJSONObject(k);
                        if (section.has("fields")) {
                            JSONArray fldArray = section.getJSONArray("fields");
                            if (fldArray.length() > 0) {
                                for (int j = 0; j < fldArray.length(); j++) {
                                    if (valueNotFilled <= 0) {
                                        break;
                                    }
                                    JSONObject fld = fldArray.getJSONObject(j);
                                    // optString returns "" for a missing name or value, so fields
                                    // without "n" never match a key and a field without "v" stores
                                    // an empty value.
                                    String name = fld.optString("n");
                                    String value = fld.optString("v");
                                    // Only an entry that is still empty is replaced, so the first
                                    // field with a non-empty value for a name is the one shown.
                                    if (searchMap.containsKey(name) && TextUtils.isEmpty(searchMap.get(name))) {
                                        searchMap.put(name, value);
                                        valueNotFilled--;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Empty values are skipped, and a space is only inserted before a value when something
            // was already appended.
            for (String key : searchMap.keySet()) {
                String value = searchMap.get(key);
                if (!TextUtils.isEmpty(value)) {
                    mSubtitle += (TextUtils.isEmpty(mSubtitle) ? value : " " + value);
                }
            }
            // Logs go to the framework log in both cases; the vault is shown as "Primary" when the
            // item has no vault.
            if (TextUtils.isEmpty(mSubtitle)) { // To indicate no subtitle set
                mSubtitle = null;
                LogUtils.logFrameworkMsg("WARNING: Subtitle not set for item:" + this.getClass().getSimpleName() + "  vault:" + (mVaultB5 == null ? "Primary" : mVaultB5.mUuid));
            } else {
                LogUtils.logFrameworkMsg("Subtitle set for item:" + this.getClass().getSimpleName() + " vault:" + (mVaultB5 == null ? "Primary" : mVaultB5.mUuid));
            }
        } catch (Exception e) {
            // Any failure, including a section or field entry that is not a JSON object, is
            // reported as AppInternalError with the uuid and vault.
            throw new AppInternalError("setSubtitleInternal() : uuid:" + mUuId + " vault:" + (mVaultB5 != null ? mVaultB5.mUuid : "Primary") + "[" + Utils.getExceptionName(e) + "]");
        }
    }

    /**
     * Returns the raw value of the first property keyed "expiry", "expiry_date" or "expires", or
     * null when none exists; the value is not parsed as a date.
     */
    public String getExpireDate() {
        String result = null;
        for (ItemProperty property : mPropertiesList) {
            String key = property.getKey();
            if (key != null && (key.equals("expiry") || key.equals("expiry_date") || key.equals("expires"))) {
                result = property.getValue();
                break;
            }
        }
        return result;
    }

    /**
     * Builds the export object for one item: plain metadata at top level, the open contents
     * object, and the secure content encrypted under the key chosen by security level. init1Pass
     * reads the same attribute names back.
     */
    public JSONObject toJSonObj(ExternalKeyRec keyRec) throws Exception {
        JSONObject itemDef = new JSONObject();
        itemDef.put("uuid", mUuId);
        itemDef.put("createdAt", mCreatedDate);
        itemDef.put("updatedAt", mUpdatedDate);
        itemDef.put("title", mTitle);
        itemDef.put("typeName", mTypeName);
        itemDef.put("locationKey", mPrimaryUrlKey);
        itemDef.put("location", mPrimaryUrl);

        // keyID and folderUuid are written only when set, so an empty string never reaches the
        // export.
        if (!TextUtils.isEmpty(mKeyId)) {
            itemDef.put("keyID", mKeyId);
        }

        itemDef.put("securityLevel", mSecurityLevel);

        if (!TextUtils.isEmpty(mParentUuid)) {
            itemDef.put("folderUuid", mParentUuid);
        }

        // Only the value 1 exports as trashed; other non-zero values, such as the 2 that init1Pass
        // sets for tombstones, are not written here.
        if (mIsTrashed == 1) {
            itemDef.put("trashed", true);
        }

        // The helper builds the open contents from this item; the same object is then edited
        // below, so the faveIndex change lands inside the exported openContents.
        JSONObject openContents = OpenContensHelper.getOpenContentsJSon(this);
        itemDef.put("openContents", openContents);

        if (!TextUtils.isEmpty(mFavIndex)) {
            openContents.put("faveIndex", mFavIndex);
            //Add this attribute into top level as well
            try {
                // The index is stored as a string in the open contents but as a number at top
                // level; a value that does not parse is logged and only the top-level copy is
                // missing.
                itemDef.put("faveIndex", Long.parseLong(mFavIndex));
            } catch (Exception e) {
                LogUtils.logMsg("ERROR: cannot parse favIndex:" + mFavIndex + ":" + Utils.getExceptionName(e));
            }
        } else {
            // Clearing both places keeps an old favourite index from surviving an export after it
            // was removed from the item.
            openContents.remove("faveIndex");
            itemDef.remove("faveIndex");
        }
        // getString throws JSONException if the helper's object has no contentsHash; the method
        // passes that to the caller.
        itemDef.put("contentsHash", openContents.getString("contentsHash"));

        // mSecurityLevel must be non-null here; prepareForSave defaults it to "SL5". "SL5" in any
        // letter case selects the SL5 keys and every other value the SL3 keys.
        byte[] keys = mSecurityLevel.equalsIgnoreCase("SL5") ? keyRec.getEncrKeyArraySL5() : keyRec.getEncrKeyArraySL3();
        String encSecureContent = EncryptionMgr.encrypt(mSecureContent, keys);
        // strip line breaks from the encrypted object
        encSecureContent = encSecureContent.replace("\r\n", "");
        itemDef.put("encrypted", encSecureContent);
        return itemDef;
    }

    /**
     * Without a template the base list is used and its leading properties, up to and including the
     * first one marked last-in-group, are highlighted; with a template the list comes from the
     * template sections. In both cases the previous list is replaced.
     */
    public GenericItem preparePropertyList() {
        if (mTemplate == null) {
            mPropertiesList = createFreshPropertiesList();

            //Pre-highlight the properties list
            boolean lastInGroup;
            // With the base list, which holds only the notes property, the single entry is
            // highlighted and the loop ends with the list.
            for (ItemProperty itemProperty : mPropertiesList) {
                itemProperty.setHighlight(true);
                lastInGroup = itemProperty.isLastInGroup();
                if (lastInGroup) {
                    break;
                }
            }
        } else {
            mPropertiesList = createFreshPropertyListFromTemplate();
        }
        return this;
    }

    /**
     * Creates empty properties from the template: a header per section followed by one property
     * per field of a known kind, then item-type extras, a notes property and a tags property.
     */
    protected List<ItemProperty> createFreshPropertyListFromTemplate() {
        List<ItemProperty> propertiesList = new ArrayList<>();

        // For web forms, passwords and secure notes this starts as true, so none of their template
        // sections is highlighted; for other types only the first section header is highlighted
        // and its fields inherit that through setHighlight below.
        boolean hasMainSection = (this instanceof WebForm) || (this instanceof Password) || (this instanceof SecureNoteRecord);
        for (Section section : mTemplate.getSections()) {
            PropertySection sectionHeaderProperty = new PropertySection(section.getName(), section.getLabeli18());
            if (!hasMainSection) {
                sectionHeaderProperty.setHighlight(true);
                hasMainSection = true;
            }
            propertiesList.add(sectionHeaderProperty);
            for (Field sectionField : section.getFields()) {
                ItemProperty newProperty = null;
                // The checks run in this order and the first match wins; a field of any other kind
                // produces no property and is only logged.
                if (sectionField.isText()) {
                    newProperty = new ItemProperty(sectionField.mName, sectionField.mNameI18, Enumerations.ItemPropertyTypeEnum.TEXT);
                } else if (sectionField.isCCard()) {
                    newProperty = new ItemProperty(sectionField.mName, sectionField.mNameI18, Enumerations.ItemPropertyTypeEnum.CCARD);
                } else if (sectionField.isPhone()) {
                    newProperty = new ItemProperty(sectionField.mName, sectionField.mNameI18, Enumerations.ItemPropertyTypeEnum.PHONE);
                } else if (sectionField.isPwd()) {
                    // Password fields use the generator unless the field attributes say
                    // "generate": "off", which selects the no-generator type.
                    Enumerations.ItemPropertyTypeEnum pwdType = Enumerations.ItemPropertyTypeEnum.PWD;
                    JSONObject obj = sectionField.getAttributesJson();
                    if (obj != null) {
                        String generateAttr = obj.optString("generate");
                        if (generateAttr.equals("off")) {
                            pwdType = Enumerations.ItemPropertyTypeEnum.PWD_NO_GENERATOR;
                        }
                    }
                    newProperty = new ItemPropertyPassword(sectionField.mName, sectionField.mNameI18, pwdType);
                } else if (sectionField.isEmail()) {
                    newProperty = new ItemProperty(sectionField.mName, sectionField.mNameI18, Enumerations.ItemPropertyTypeEnum.EMAIL);
                } else if (sectionField.isDate()) {
                    // The boolean picks full date (true) versus month-year (false) handling in
                    // ItemPropertyDate.
                    newProperty = new ItemPropertyDate(sectionField.mName, sectionField.mNameI18, true);
                } else if (sectionField.isMonthYear()) {
                    newProperty = new ItemPropertyDate(sectionField.mName, sectionField.mNameI18, false);
                } else if (sectionField.isMenu()) {
                    // Menu entries keep their stored value as key and the localized text as label,
                    // in template order.
                    List<KeyValuePair> selectorValues = new ArrayList<>();
                    for (MenuItem item : sectionField.getMenuItems()) {
                        selectorValues.add(new KeyValuePair(item.mValue, item.mValueI18));
                    }
                    newProperty = new ItemPropertyB5Selector(sectionField.mName, sectionField.mNameI18, selectorValues);
                } else if (sectionField.isNumeric()) {
                    newProperty = new ItemProperty(sectionField.mName, sectionField.mNameI18, Enumerations.ItemPropertyTypeEnum.NUMBER);
                } else if (sectionField.isAddress()) {
                    newProperty = new ItemPropertyAddress(sectionField.mName);
                } else if (sectionField.isUrl()) {
                    newProperty = new ItemProperty(sectionField.mName, sectionField.mNameI18, Enumerations.ItemPropertyTypeEnum.LINK);
                }

                //Other specific properties:
                // - set property input trait
                // - set field attributes
                // - set property placeholder

                if (newProperty != null) {
                    // Trait and attributes are only copied when the template defines them, so the
                    // property defaults stay otherwise.
                    InputTrait trait = sectionField.getInputTrait();
                    if (trait != null) {
                        newProperty.setInputTrait(trait);
                    }
                    JSONObject attributes = sectionField.getAttributesJson();
                    if (attributes != null) {
                        newProperty.setAttributesJson(attributes);

                    }
                    newProperty.setPlaceholder(sectionField.mPlaceholder);

                    // Secure notes never keep a field as guarded; for other items one guarded
                    // field marks the whole section header as guarded. setGuarded works on the
                    // JSON attributes and may throw JSONException, which is logged while the
                    // property is still added.
                    try {
                        if (isSecureNote() && newProperty.isGuarded()) {
                            newProperty.setGuarded(false);
                        } else if (!isSecureNote() && newProperty.isGuarded() && !sectionHeaderProperty.isGuarded()) {
                            sectionHeaderProperty.setGuarded(true);
                        }
                    } catch (JSONException e) {
                        LogUtils.logMsg("Failed to enforce guarded attr for property: " + Utils.getStacktraceString(e));
                    }
                    // The field inherits the highlight of its header, so a highlighted section
                    // shows entirely in the highlighted panel.
                    newProperty.setHighlight(sectionHeaderProperty.isHighlighted());
                    propertiesList.add(newProperty);
                } else  if (!sectionField.isAddress()) {
                    LogUtils.logFrameworkMsg("createFreshPropertyListFromTemplate(): WARNING: don't have item property for field:" + sectionField.printInfo());
                }

            }
        }

        //Create properties that are specific to classic item templates
        if (!(this instanceof GenericItemB5)) {
            // User name and password for B5 are not created here
            if (isPassword()) {
                // For classic password items the password field is appended after all template
                // sections and highlighted.
                ItemPropertyPassword fieldReference = new ItemPropertyPassword("password", R.string.lbl_Pwd);
                fieldReference.setHighlight(true);
                propertiesList.add(fieldReference);
            } else if (isWebForm()) {
                // For classic web forms username, password and the default URL are inserted at
                // positions 0, 1 and 2, ahead of every template section header.
                ItemProperty userNameRefField = new ItemProperty("username", R.string.lbl_UserName);
                userNameRefField.setHighlight(true);
                propertiesList.add(0, userNameRefField);

                ItemPropertyPassword fieldReference = new ItemPropertyPassword("password", R.string.lbl_Pwd);
                fieldReference.setHighlight(true);
                propertiesList.add(1, fieldReference);

                // The URL property comes from the base class helper; it is not highlighted here.
                ItemProperty webFormUrlField = getItemPropertyForDefaultUrl(null, null, false);
                propertiesList.add(2, webFormUrlField);
            }
        }

        //Notes property: inline for classic secure notes, a notes box otherwise
        ItemProperty notesPropertyItem;
        // B5 items and every non-note item get a notes box labelled as notes; only classic secure
        // notes get the highlighted inline note.
        if (this instanceof GenericItemB5 || !isSecureNote()) {
            notesPropertyItem = new ItemProperty("notesPlain", R.string.lbl_Notes, Enumerations.ItemPropertyTypeEnum.COMMENT);
        } else {
            notesPropertyItem = new ItemProperty("notesPlain", R.string.YourNoteMsg, Enumerations.ItemPropertyTypeEnum.COMMENT_INLINE).setHighlight(true);
        }
        propertiesList.add(notesPropertyItem);

        //Always adds tags
        ItemPropertyTags tagsProperty = new ItemPropertyTags(null);
        // Passing null creates the tags property with no tags; fillProperties later builds it from
        // getTags().
        propertiesList.add(tagsProperty);

        return propertiesList;
    }

    /**
     * Base list for items without a template: a single notes property. preparePropertyList
     * highlights it as the first group.
     */
    protected List<ItemProperty> createFreshPropertiesList() {

        List<ItemProperty> propertiesList = new ArrayList<>();
        ItemProperty notesPropertyItem = new ItemProperty("notesPlain", R.string.lbl_Notes, Enumerations.ItemPropertyTypeEnum.COMMENT);
        propertiesList.add(notesPropertyItem);
        return propertiesList;
    }

    /**
     * This method prepares existing item for save(update). It validates property fields and create secure content in JSON format
     */
    public boolean prepareForSave(Context cxt, String title) throws Exception {
        // An empty uuid marks a new item: the uuid format follows the vault (OPV format without a
        // vault, short format with one), the key id is cleared and the creation time is set in
        // seconds.
        if (TextUtils.isEmpty(mUuId)) { // add new record
            if (mVaultB5 == null) { //set OPV uuid of item for new items only
                mUuId = Utils.getOPVItemUuid();
            } else { //item has set mVaultB5, set Uuid to B5 format
                mUuId = Utils.getShortUuid();
            }
            mKeyId = null;
            mCreatedDate = System.currentTimeMillis() / 1000L;
        }
        // Items that never had a security level are saved as "SL5"; toJSonObj relies on this value
        // being present.
        if (TextUtils.isEmpty(mSecurityLevel)) {
            mSecurityLevel = "SL5";
        }
        // The order matters: app ids and tags are stripped and labels filled before serialization,
        // and the URLs are cleaned so the primary URL is set before the content is built.
        preparePropertiesListForSave(cxt);
        prepareUrlsForSave(cxt);
        // Web forms keep their current mSecureContent here; for the other types it is regenerated
        // from the properties, and a JSON error shows a dialog and returns false without changing
        // the title.
        if (!(this instanceof WebForm)) {
            try {
                JSONObject secureContentObj = getSecureContentJSon();
                mSecureContent = secureContentObj.toString();
            } catch (JSONException e) {
                ActivityHelper.showErrorDialog(cxt, e, Utils.getStringWithParams(cxt.getString(R.string.SaveItemFailMsg), Utils.getStacktraceString(e)));
                return false;
            }
        }
        // The title is applied only after the content was built successfully.
        mTitle = title;

        return true;
    }

    /*
    Copy operation:
    - item is modified with a new uuid, and favouriteId is cleared
    ---- the uuid format depends on the target vault
    - item id is set to -1 so to simulate item creation, the target vault is assigned with setB5Vault
    */
    public void prepareForCopy(VaultB5 vault) throws AppInternalError {
        // If the item has sections without a name - fix it before item is duplicated
        if (!TextUtils.isEmpty(mSecureContent) && mVaultB5 == null) {
            // Only classic items (no vault) with content are checked; any section without a name
            // gets "Section_" plus a short uuid so the copy has named sections for later lookups.
            try {
                LogUtils.logMsg("checking secure content structure before copying for item " + mUuId + "(" + id + ")");
                JSONObject deserializedSecuredContent = new JSONObject(mSecureContent);
                // getJSONArray throws when "sections" is missing; that case is logged and the copy
                // still proceeds with the content unchanged.
                JSONArray sectionArray = deserializedSecuredContent.getJSONArray("sections");
                boolean isAdjustmentCreated = false;
                for (int k = 0; k < sectionArray.length(); k++) {
                     JSONObject section = sectionArray.getJSONObject(k);
                     if (!section.has("name") || TextUtils.isEmpty(section.getString("name"))) {
                         section.put("name", "Section_" + Utils.getShortUuid());
                         isAdjustmentCreated = true;
                     }
                }
                // The content string is rewritten only when at least one section got a name, so
                // content without unnamed sections is left byte for byte.
                if (isAdjustmentCreated) {
                    mSecureContent = deserializedSecuredContent.toString();
                    LogUtils.logMsg("adjustment is made");
                } else {
                    LogUtils.logMsg("no adjustment is made");
                }
            } catch (JSONException e) {
                LogUtils.logMsg("prepareForCopy item:" + mUuId + " (" + id + ") " + Utils.getExceptionName(e));
            }
        }
        // The target vault is applied first; the uuid below is then chosen by the same vault
        // argument, OPV format when it is null and short format otherwise.
        setB5Vault(vault);
        mFavIndex = null;
        id = -1; // see why above doc
        // A copy always starts at "SL5", loses its favourite index and keeps its dates on save.
        mSecurityLevel = "SL5";
        setPreserveDatesOnSave();
        if (vault == null) {
            mUuId = Utils.getOPVItemUuid();
        } else {
            mUuId = Utils.getShortUuid();
        }
    }

    /**
     * Same preparation as prepareForSave, but the content is always rebuilt by
     * getSecureContentJSonB5 from the properties alone, including for web forms.
     */
    public boolean prepareForSaveB5(Context cxt, String title) throws Exception {
        if (TextUtils.isEmpty(mUuId)) { // add new record
            if (mVaultB5 == null) { //set OPV uuid of item for new items only
                mUuId = Utils.getOPVItemUuid();
            } else { //item has set mVaultB5, set Uuid to B5 format
                mUuId = Utils.getShortUuid();
            }
            mKeyId = null;
            mCreatedDate = System.currentTimeMillis() / 1000L;
        }
        if (TextUtils.isEmpty(mSecurityLevel)) {
            mSecurityLevel = "SL5";
        }

        preparePropertiesListForSave(cxt);
        prepareUrlsForSave(cxt);

        //Create secure content from property values
        try {
            // AppInternalError is rethrown so it can be reported, while other failures show a
            // dialog and return false with the title unchanged.
            JSONObject secureContentObj = getSecureContentJSonB5(cxt);
            mSecureContent = secureContentObj.toString();
        } catch (AppInternalError e) {
            // When throwing AppInternalError throw exception again so it can be reported
            throw e;
        } catch (Exception e) {
            ActivityHelper.showErrorDialog(cxt, e, Utils.getStringWithParams(cxt.getString(R.string.SaveItemFailMsg), Utils.getStacktraceString(e)));
            return false;
        }
        mTitle = title;
        return true;
    }

    /**
     * This method performs data merge from given item. Conflicting fields are moved to the conflicts section
     */
    public GenericItem performConflictResolution(GenericItem idContent) throws AppInternalError {
        // Both lists are rebuilt from the properties; thisSectionList is the same list object as
        // this item's mCustomSectionList, so sections appended below become part of this item
        // directly.
        List<SectionFieldsMap> thisSectionList = fillCustomSections();
        List<SectionFieldsMap> sectionList = idContent.fillCustomSections();

        // An existing section keyed "conflicts" is reused; otherwise a new one is created and only
        // attached at the end if it received fields.
        SectionFieldsMap conflictSection = null;
        for (SectionFieldsMap section : thisSectionList) {
            if (section.mPropertySection.getKey() != null && section.mPropertySection.getKey().equals("conflicts")) {
                conflictSection = section;
                break;
            }
        }
        if (conflictSection == null) {
            conflictSection = new SectionFieldsMap(new PropertySection("conflicts", "Conflicts"));
        }
        // The incoming trashed state wins only when it is positive, so merging never untrashes
        // this item.
        if (idContent.mIsTrashed > 0) {
            mIsTrashed = idContent.mIsTrashed;
        }

        // Note merge: an empty local note takes the incoming text; an incoming text that contains
        // the local one replaces it; otherwise both are joined. Example: local "x", incoming "y"
        // gives "x", a blank line, "===", a blank line, then "y".
        if (isSecureNote()) {
            ItemProperty notesProperty = getPropertyForKey("notesPlain");
            ItemProperty notesPropertyFrom = idContent.getPropertyForKey("notesPlain");
            if (notesPropertyFrom != null) {
                String notesVal = notesProperty == null ? null : notesProperty.mValue;
                String notesValFrom = notesPropertyFrom.getValue();

                if (TextUtils.isEmpty(notesVal) && !TextUtils.isEmpty(notesValFrom)) {
                    notesProperty.setValue(notesValFrom);
                } else if (!TextUtils.isEmpty(notesVal) && !TextUtils.isEmpty(notesValFrom)) {
                    if (notesValFrom.contains(notesVal)) {
                        notesProperty.setValue(notesValFrom);
                    } else {
                        notesVal += "\n\n===\n\n" + notesValFrom;
                        notesProperty.setValue(notesVal);
                    }
                }
            }
        } else if (isWebForm()) {
            // A differing incoming username is not applied; it is added to the conflicts section
            // as a new property with an empty key and the label "username".
            ItemProperty userNameProperty = getPropertyForKey("username");
            ItemProperty userNamePropertyFrom = idContent.getPropertyForKey("username");
            if (userNamePropertyFrom != null) {
                String userNameValFrom = userNamePropertyFrom.getValue();
                if (userNameProperty == null || !TextUtils.equals(userNameProperty.getValue(), userNameValFrom)) {
                    ItemProperty itemProperty = new ItemProperty("", "username", userNameValFrom).setAsNewProperty();
                    conflictSection.mFieldPropertyList.add(itemProperty);
                }
            }

            ItemProperty passwordProperty = getPropertyForKey("password");
            ItemProperty passwordPropertyFrom = idContent.getPropertyForKey("password");
            if (passwordPropertyFrom != null) {
                String passwordValFrom = passwordPropertyFrom.getValue();
                // A differing incoming password is recorded in history with this item's update
                // time unless that value is already in the history at any time.
                if (passwordProperty == null || (!TextUtils.equals(passwordProperty.getValue(), passwordValFrom) && !isRecordedInPasswordHistory(passwordValFrom, null))) {
                    recordToPasswordHistory(mUpdatedDate, passwordValFrom);
                }
            }
        }

        // url list merge
        if (idContent.mUrlPropertyList != null) {
            // Incoming URLs are matched by value only; each one with no equal value here is
            // appended as the same object, not a copy.
            if (mUrlPropertyList == null) {
                mUrlPropertyList = new ArrayList<>();
            }

            boolean isUrlMissing;
            for (ItemProperty urlProperty : idContent.mUrlPropertyList) {
                isUrlMissing = true;
                for (ItemProperty item : mUrlPropertyList) {
                    if (item != null) {
                        if (TextUtils.equals(item.getValue(), urlProperty.getValue())) {
                            isUrlMissing = false;
                            break;
                        }
                    }
                }
                if (isUrlMissing) {
                    mUrlPropertyList.add(urlProperty);
                }
            }
        }

        // Incoming sections are matched by non-empty key; a section with no match, or with an
        // empty key, is appended whole to this item's sections.
        if (sectionList != null) {
            for (SectionFieldsMap fromSection : sectionList) {
                boolean isFieldExists = false;
                String fromPropertyKey = fromSection.mPropertySection.getKey();
                SectionFieldsMap toSection = null;

                if (!TextUtils.isEmpty(fromPropertyKey)) {
                    for (SectionFieldsMap item : thisSectionList) {
                        if (TextUtils.equals(fromPropertyKey, item.mPropertySection.getKey())) {
                            toSection = item;
                            isFieldExists = true;
                            break;
                        }
                    }
                }

                //Merge section
                if (isFieldExists) {
                    // For each incoming field the loop looks for a field with the same key and
                    // notes whether another field of the target section already holds the same
                    // non-empty value.
                    for (ItemProperty fromItemField : fromSection.mFieldPropertyList) {
                        String fromFieldKey = fromItemField.getKey();
                        String fromFieldValue = fromItemField.getValue();

                        ItemProperty toFieldItemField = null;
                        boolean hasSameValues = false;
                        if (!TextUtils.isEmpty(fromFieldKey)) {
                            for (ItemProperty item : toSection.mFieldPropertyList) {
                                if (TextUtils.equals(fromFieldKey, item.getKey())) {
                                    toFieldItemField = item;
                                } else {
                                    if (!TextUtils.isEmpty(fromFieldValue) && TextUtils.equals(fromFieldValue, item.getValue())) {
                                        hasSameValues = true;
                                    }
                                }
                                if (toFieldItemField != null && hasSameValues) {
                                    break;
                                }
                            }
                        }
                        //Merge section fields

                        if (toFieldItemField != null) {
                            // A same-key field with a different value goes to the conflicts
                            // section, unless that value already exists under another key. Its new
                            // key counts earlier conflict keys that start with the field key: with
                            // "pin_conflict_1" present, "pin" becomes "pin_conflict_2".
                            if (!hasSameValues) {
                                if (!TextUtils.equals(fromItemField.getValue(), toFieldItemField.getValue())) {
                                    int postFix = 1;
                                    // The conflict copy is made unguarded; a JSON failure while
                                    // doing so is ignored and the field is still added.
                                    if (fromItemField.isGuarded()) {
                                        try {
                                            fromItemField.setGuarded(false);
                                        } catch (JSONException e) {
                                            // Nothing to do
                                        }
                                    }
                                    for (ItemProperty i : conflictSection.mFieldPropertyList) {
                                        if (i.getKey() != null && i.getKey().startsWith(fromItemField.getKey())) {
                                            postFix++;
                                        }
                                    }
                                    fromItemField.mKey = fromFieldKey + "_conflict_" + postFix;
                                    conflictSection.mFieldPropertyList.add(fromItemField);
                                }
                            }
                        } else {
                            // Incoming fields whose key is not in the target section, including
                            // fields with an empty key, are appended to it unchanged.
                            toSection.mFieldPropertyList.add(fromItemField);
                        }
                    }
                } else {
                    thisSectionList.add(fromSection);
                }
            }
        }

        //Password history merge
        if (idContent.mPasswordHistoryList != null) {
            // Incoming history entries are added unless the same value with the same time is
            // already recorded.
            for (Pair<String, Long> history : idContent.mPasswordHistoryList) {
                if (!isRecordedInPasswordHistory(history.first, history.second)) {
                    recordToPasswordHistory(history.second, history.first);
                }
            }
        }

        // The conflicts section is appended to mCustomSectionList only when it received at least
        // one field.
        if (!conflictSection.mFieldPropertyList.isEmpty()) {
            if (mCustomSectionList == null) {
                mCustomSectionList = new ArrayList<>();
            }
            mCustomSectionList.add(conflictSection);
        }

        return this;
    }

    /**
     * Groups custom properties: a custom header opens a group, custom fields join it, and the
     * group closes when the next property is a header, is not custom, or the list ends. Example:
     * [custom header A, custom f1, custom f2, notes] yields one group A with f1 and f2. The result
     * replaces mCustomSectionList.
     */
    private List<SectionFieldsMap> fillCustomSections() {
        SectionFieldsMap customSection = null;

        mCustomSectionList = new ArrayList<>();
        for (int i = 0; i < mPropertiesList.size(); i++) {
            ItemProperty property = mPropertiesList.get(i);
            Enumerations.ItemPropertyTypeEnum itemPropertyType = property.getType();
            // Non-custom headers never open a group, so fields that follow them are not collected.
            if (property.isCustom()) {
                if (itemPropertyType == Enumerations.ItemPropertyTypeEnum.SECTION_HEADER) {
                    customSection = new SectionFieldsMap((PropertySection) property);
                } else if (customSection != null && customSection != null && property.isCustom()) {
                    customSection.mFieldPropertyList.add(property);
                }
            }

            if (customSection != null) {
                if (i == mPropertiesList.size() - 1 ||
                        (mPropertiesList.get(i + 1).getType() == Enumerations.ItemPropertyTypeEnum.SECTION_HEADER || !mPropertiesList.get(i + 1).isCustom())) {
                    mCustomSectionList.add(customSection);
                    customSection = null;
                }
            }
        }

        return mCustomSectionList;
    }

    // Secure content without sections is in obsolete format
    public boolean inObsoleteDataFormat() throws JSONException {
        // Only outside the OPV format; a content string that is not valid JSON throws
        // JSONException to the caller.
        return (!OnePassApp.isOpvFormat() && !TextUtils.isEmpty(mSecureContent) && !new JSONObject(mSecureContent).has("sections"));
    }

    /**
     * Builds secure content from mPropertiesList only; stored content is not read. Each
     * non-header, non-notes property is added to the fields of the latest section header, or of an
     * unnamed section when no header comes before it.
     */
    protected JSONObject getSecureContentJSonB5(Context cxt) throws AppInternalError {
        // The result always carries a "sections" array, even when no property produces a section.
        JSONObject itemDef = new JSONObject();
        try {
            JSONArray sections = new JSONArray();
            itemDef.put("sections", sections);
            JSONArray fldCollector = null;
            JSONObject section = null;
            for (int i = 0; i < mPropertiesList.size(); i++) {
                ItemProperty property = mPropertiesList.get(i);

                // Deleted properties are skipped entirely, so a deleted header or field is simply
                // absent from the new content.
                if (!property.isDeleted()) {
                    // A header starts a new section object and a new field array; an empty key or
                    // label is written as "".
                    if (property.getType() == Enumerations.ItemPropertyTypeEnum.SECTION_HEADER) {
                        section = new JSONObject();
                        fldCollector = new JSONArray();
                        section.put("fields", fldCollector);
                        section.put("name", TextUtils.isEmpty(property.getKey()) ? "" : property.getKey());
                        section.put("title", TextUtils.isEmpty(property.getLabel()) ? "" : property.getLabel());
                        sections.put(section);
                    } else if (property.getType() == Enumerations.ItemPropertyTypeEnum.COMMENT) {
                        // Notes go to top-level notesPlain and not into a section; if several
                        // COMMENT properties exist, the last one wins.
                        itemDef.put("notesPlain", property.getValue());
                    } else {
                        // Fields that come before any header are placed in one unnamed section,
                        // created the first time such a field appears.
                        if (section == null) {
                            section = new JSONObject();
                            if (fldCollector == null) {
                                fldCollector = new JSONArray();
                            }
                            section.put("fields", fldCollector);
                            section.put("name", "");
                            sections.put(section);
                        }
                        // Each field writes its own JSON form through asJson and is then compared
                        // with the password snapshot taken at fill time.
                        fldCollector.put(property.asJson());

                        //If item is a password then try to put into password history
                        checkAndRecordToPasswordHistory(property);
                    }
                }
            }

            //Add custom properties section
            addCustomSectionsToJson(itemDef);

            //Note item keeps inline note in contents object
            if (!(this instanceof GenericItemB5)) {
                // For classic secure notes the inline note is written to notesPlain, and empty
                // "sections" and "fields" arrays are ensured.
                if (isSecureNote()) {
                    if (!itemDef.has("sections")) {
                        itemDef.put("sections", new JSONArray());
                    }

                    if (!itemDef.has("fields")) {
                        itemDef.put("fields", new JSONArray());
                    }
                    for (ItemProperty property : mPropertiesList) {
                        if (property.getType() == Enumerations.ItemPropertyTypeEnum.COMMENT_INLINE) {
                            itemDef.put("notesPlain", property.getValue());
                        }
                    }
                }
            }

            // passwordHistory is written only when the history has entries; getPasswordHistoryJson
            // returns null otherwise.
            JSONArray passwordHistoryJson = getPasswordHistoryJson();
            if (passwordHistoryJson != null) {
                itemDef.put("passwordHistory", passwordHistoryJson);
            }
        } catch (AppInternalError e) {
            // When throwing AppInternalError throw exception again so it can be reported
            throw e;
        } catch (Exception e) {
            // Any other failure is wrapped with uuid, id and the number of properties so the
            // report shows the item size.
            throw new AppInternalError("getSecureContentJSonB5() uuid:" + mUuId + "(" + id + ") properties:" + mPropertiesList.size() + " [" + Utils.getExceptionName(e));
        }

        return itemDef;
    }


    /*
         The purpose of this method is to create mSecureContent JSON object for an entity
         Main method for item save
    */
    private JSONObject getSecureContentJSon() throws JSONException, AppInternalError {
        // Starts from the stored content so existing sections keep their fields and are updated in
        // place; with no content an empty object is used.
        JSONObject itemDef = TextUtils.isEmpty(mSecureContent) ? new JSONObject() : new JSONObject(mSecureContent);

        boolean isFirst = false;
        JSONArray sections = new JSONArray();
        boolean isCustom = false;


        // Content without sections gets one untitled section. isFirst then means every property
        // is also written as a field into sections.
        if (!itemDef.has("sections")) {
            // The new default section has empty name and title, and the removal step at the end
            // can drop it again when nothing is written into it.
            itemDef.put("sections", sections);
            JSONObject section = new JSONObject();
            section.put("title", "");
            section.put("name", "");
            section.put("fields", new JSONArray());
            sections.put(section);
            isFirst = true;
        }

        for (int i = 0; i < mPropertiesList.size(); i++) {
            ItemProperty property = mPropertiesList.get(i);
            // Headers are skipped: in this layout the sections come from the stored content or
            // from the last-in-group splitting below.
            if (property.getType() == Enumerations.ItemPropertyTypeEnum.SECTION_HEADER) {
                continue;
            }

            //If item is a password then try to put into password history
            checkAndRecordToPasswordHistory(property);

            //Custom properties are stored in different section
            if (property.isCustom()) {
                // Custom properties are written only inside their section entry by
                // setCustomPropertyValue and never as top-level keys.
                setCustomPropertyValue(itemDef, property);
                isCustom = true;
                continue;
            }

            String key = property.getKey();
            // A property without a value is written as "" at top level.
            String val = property.hasValue() ? property.getValue() : "";

            try {
                if (property instanceof ItemPropertyDate) {
                    ((ItemPropertyDate) property).addPropertyToJSon(itemDef);
                } else {
                    if (!TextUtils.isEmpty(key)) {
                        // Stored menu values drop their resource prefixes, so "Country_de" is
                        // written as "de" and "CCard_visa" as "visa".
                        if (key.equals("country")) {
                            val = val.replace("Country_", "");
                        } else if (key.equals("type")) {
                            val = val.replace("CCard_", "");
                        }
                        // Most of these top-level keys are removed again by
                        // removeObsoleteTopLevelAttrs at the end; only its list of kept attributes
                        // survives.
                        itemDef.put(key, val);
                    }
                }

                //Without sections, put the fields into the created default sections
                if (isFirst && !"notesPlain".equals(key)) {
                    // Each field goes into the last section; a property marked last-in-group opens
                    // a new empty section unless it is the final property. Example: [a, b (last in
                    // group), c] gives sections {a, b} and {c}.
                    int lastIndex = sections.length() - 1;
                    JSONArray lastSectionFields = ((JSONObject) sections.get(lastIndex)).getJSONArray("fields");
                    lastSectionFields.put(lastSectionFields.length(), property.asJson());

                    if (property.isLastInGroup() && (i < mPropertiesList.size() - 1)) {
                        JSONObject newSection = new JSONObject();
                        newSection.put("title", "");
                        newSection.put("name", "");
                        newSection.put("fields", new JSONArray());
                        sections.put(sections.length(), newSection);
                    }
                }
            } catch (JSONException e) {
                // The failure is logged and rethrown, so prepareForSave shows its error dialog.
                LogUtils.logMsg("cannot add property to secure content");
                throw e;
            }

            //Update the matching section field values when sections already existed
            if (!isFirst && mTypeId != CategoryEnum.ITEM_TYPE_ID_PASSWORD) {
                // Password items skip this because their sections are reset below unless custom
                // properties exist.
                updateSectionValue(key, val, itemDef);
            }
        }

        // A password item without custom properties ends with an empty sections array, so only its
        // top-level values remain.
        if (mTypeId == CategoryEnum.ITEM_TYPE_ID_PASSWORD && !isCustom && itemDef.has("sections")) {
            itemDef.put("sections", new JSONArray());
        }

        // Custom groups are merged last so they replace the matching section entries by name or
        // are appended.
        if (mCustomSectionList != null && !mCustomSectionList.isEmpty()) {
            addCustomSectionsToJson(itemDef);
        }

        JSONArray passwordHistoryJson = getPasswordHistoryJson();
        if (passwordHistoryJson != null) {
            itemDef.put("passwordHistory", passwordHistoryJson);
        }

        // Clean up section list (remove last section, if no value specified)
        int sectionCount = 0;
        // optJSONArray returns null when "sections" is missing or not an array, and then nothing
        // is removed.
        JSONArray sectionArray = itemDef.optJSONArray("sections");
        if (sectionArray!=null) {
            sectionCount = sectionArray.length();
        }

        // Only the final section is checked: it is removed when untitled and without fields.
        // Example: [a (last in group), notesPlain] leaves a new empty section after a, since notes
        // are never written into sections, and that section is removed here.
        if (sectionCount > 0) {
            int lastSectionIndex = sectionCount - 1;
            JSONObject lastSection = sectionArray.getJSONObject(lastSectionIndex);
            if (TextUtils.isEmpty(lastSection.optString("title"))
                    && (!lastSection.has("fields") || lastSection.getJSONArray("fields").length() == 0)) {
                sectionArray.remove(lastSectionIndex);
            }
        }

        //For identity fix the address field if needed
        if ((this instanceof IdentityRecord) && mVaultB5 == null) {
            ((IdentityRecord) this).fixAddressFldIfNeeded(itemDef);
        }

        // Runs after the identity address fix so that fix works on the full object before unknown
        // top-level keys are stripped.
        removeObsoleteTopLevelAttrs(itemDef);

        return itemDef;
    }


    /**
     * Writes a value into the first section field whose name ("n", or "t" when the name is empty)
     * equals the key, and returns after that match.
     */
    private void updateSectionValue(String key, String val, JSONObject itemDef) throws JSONException {
        if (itemDef.has("sections")) {
            JSONArray sectionArray = itemDef.getJSONArray("sections");

            for (int i = 0; i < sectionArray.length(); i++) {
                JSONObject section = sectionArray.getJSONObject(i);
                if (section.has("fields")) {
                    JSONArray fieldArray = section.getJSONArray("fields");

                    for (int j = 0; j < fieldArray.length(); j++) {
                        JSONObject fld = fieldArray.getJSONObject(j);
                        String name = fld.optString("n");
                        String type = fld.optString("k");

                        if (TextUtils.isEmpty(name)) {
                            name = fld.optString("t");
                        }

                        // A field without a kind ends the search for this key, including in later
                        // sections.
                        if (TextUtils.isEmpty(type)) {
                            return;
                        }

                        if (name.equals(key)) {
                            Object value = val;
                            if (!TextUtils.isEmpty(val)) {
                                // Month-year values lose their dashes and, when only digits
                                // remain, are stored as a number: "2024-05" becomes 202405. A
                                // digits-only date value is stored as a number too.
                                boolean isStandardDate = type.equals(Enumerations.FieldTypeEnum.MONTH_YEAR.getValue());
                                if(isStandardDate){
                                    val = val.replaceAll("-", "");
                                    value = val;
                                }
                                if ((isStandardDate || type.equals(Enumerations.FieldTypeEnum.DATE.getValue())) && TextUtils.isDigitsOnly(val)) {
                                    value = Long.valueOf(val);
                                }
                                fld.put("v", value);
                            } else {
                                // An empty value removes "v" instead of writing an empty string.
                                fld.remove("v");
                            }
                            return;
                        } else if (type.equals(Enumerations.FieldTypeEnum.ADDRESS.getValue()) && !TextUtils.isEmpty(val) && (key.equals("street") || key.equals("country") || key.equals("city") || key.equals("state") || key.equals("zip"))) {
                            JSONObject addr = fld.optJSONObject("v");
                            if (addr == null) {
                                fld.put("v", new JSONObject().put(key, val));
                            } else {
                                addr.put(key, val);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds mPropertiesList only from the sections of the stored JSON, creating a typed
     * property for each field kind, then appends notes, tags, app ids and the linked-items block.
     */
    protected GenericItem fillPropertiesB5(Context ctx) throws AppInternalError {
        List<ItemProperty> blockItemPropertyList = new ArrayList<>();
        mPasswordHistoryList = new ArrayList<>();
        mPasswordHistoryProperty = null;

        // A new item (negative id) with no content returns with its list untouched; an existing
        // item with empty content ends with an empty list because the list is cleared below and
        // nothing is added.
        if (TextUtils.isEmpty(mSecureContent) && id < 0) {
            return this;
        }

        //Check and clear in case it has properties
        if (!mPropertiesList.isEmpty()) {
            LogUtils.logFrameworkMsg("WARNING: fillPropertiesB5() list already contains " + mPropertiesList.size() + " properties. uuid:" + mUuId + " (" + id + ")");
            mPropertiesList.clear();
        }

        if (!TextUtils.isEmpty(mSecureContent)) {
            try {
                JSONObject itemContentJson = new JSONObject(mSecureContent);

                if (itemContentJson.has("sections")) {
                    JSONArray sectionArray = itemContentJson.getJSONArray("sections");

                    // Same highlight rule as the template path: web forms, passwords and secure
                    // notes have no highlighted section, other types highlight their first
                    // section.
                    boolean hasMainSection = (this instanceof WebForm) || (this instanceof Password) || (this instanceof SecureNoteRecord);
                    // Print values into properties
                    for (int i = 0; i < sectionArray.length(); i++) {
                        Object sectionObj = sectionArray.get(i);
                        // A non-object entry stops the fill: a toast is shown and the list is left
                        // empty, without notes or tags.
                        if (!(sectionObj instanceof JSONObject)) {
                            ActivityHelper.showToast(ctx, "corrupted secure content for item:" + mUuId);
                            mPropertiesList.clear();
                            return this;
                        }
                        JSONObject section = sectionArray.getJSONObject(i);

                        // An entry holding both "name" and "value" is a named value rather than a
                        // section and is skipped.
                        if (section.has("name") && section.has("value")) {
                            continue;
                        }

                        String sectionTitle = section.has("title") ? section.getString("title") : "";
                        String sectionName = section.has("name") ? section.getString("name") : "";

                        ItemProperty itemProperty = new PropertySection(sectionName, sectionTitle);
                        // The "linked items" section is held aside with the reference fields and
                        // is only added at the end, after notes and tags.
                        if (!sectionName.equals("linked items")) {
                            if (!hasMainSection) {
                                itemProperty.setHighlight(true);
                                hasMainSection = true;
                            }
                            mPropertiesList.add(itemProperty);
                        } else {
                            blockItemPropertyList.add(itemProperty);
                        }

                        if (section.has("fields")) {

                            JSONArray fieldsList = section.getJSONArray("fields");
                            for (int j = 0; j < fieldsList.length(); j++) {

                                JSONObject field = fieldsList.getJSONObject(j);
                                // Fields without a kind are ignored completely.
                                if (field.has("k")) {
                                    String fldType = field.getString("k");
                                    // Address fields are built from the whole field JSON and skip
                                    // the common handling below: no value, attributes, highlight
                                    // or password snapshot.
                                    if (fldType.equals(Enumerations.FieldTypeEnum.ADDRESS.getValue())) {
                                        ItemPropertyAddress addressField = new ItemPropertyAddress(field);
                                        mPropertiesList.add(addressField);
                                        continue;
                                    }

                                    String key = field.has("n") ? field.optString("n") : "";
                                    String title = field.has("t") ? field.optString("t") : "";
                                    ItemProperty newProperty = null;
                                    Enumerations.ItemPropertyTypeEnum valueType = null;
                                    if (fldType.equals(Enumerations.FieldTypeEnum.TEXT.getValue())) {
                                        valueType = Enumerations.ItemPropertyTypeEnum.TEXT;
                                        // A text field named ccnum is shown as a number field.
                                        if (!TextUtils.isEmpty(key) && key.equals("ccnum")) {
                                            valueType = Enumerations.ItemPropertyTypeEnum.NUMBER;
                                        }
                                    } else if (fldType.equals(Enumerations.FieldTypeEnum.NUMBER.getValue())) {
                                        valueType = Enumerations.ItemPropertyTypeEnum.NUMBER;
                                    } else if (fldType.equals(Enumerations.FieldTypeEnum.PHONE.getValue())) {
                                        valueType = Enumerations.ItemPropertyTypeEnum.PHONE;
                                    } else if (fldType.equals(Enumerations.FieldTypeEnum.EMAIL.getValue())) {
                                        valueType = Enumerations.ItemPropertyTypeEnum.EMAIL;
                                    } else if (fldType.equals(Enumerations.FieldTypeEnum.DATE.getValue())) {
                                        // true gives full-date handling and false month-year
                                        // handling.
                                        newProperty = new ItemPropertyDate(key, field.optString("t"), true);
                                    } else if (fldType.equals(Enumerations.FieldTypeEnum.MONTH_YEAR.getValue())) {
                                        newProperty = new ItemPropertyDate(key, field.optString("t"), false);
                                    } else if (fldType.equals(Enumerations.FieldTypeEnum.URL.getValue())) {
                                        valueType = Enumerations.ItemPropertyTypeEnum.LINK;
                                    } else if (fldType.equals(Enumerations.FieldTypeEnum.SEX.getValue())) {
                                        valueType = Enumerations.ItemPropertyTypeEnum.SEX;
                                    } else if (fldType.equals(Enumerations.FieldTypeEnum.CCARD.getValue())) {
                                        valueType = Enumerations.ItemPropertyTypeEnum.CCARD;
                                    } else if (fldType.equals(Enumerations.FieldTypeEnum.PASSWORD.getValue())) {
                                        // Password fields named TOTP... are TOTP fields
                                        if (key.startsWith("TOTP")) {
                                            // TOTP fields use the plain property type and get no
                                            // generator setting.
                                            valueType = Enumerations.ItemPropertyTypeEnum.TOTP;
                                        } else {
                                            Enumerations.ItemPropertyTypeEnum pwdType = Enumerations.ItemPropertyTypeEnum.PWD;
                                            // Generator is on unless the field attributes set
                                            // "generate" to "off".
                                            JSONObject obj = field.optJSONObject("a");
                                            if (obj != null) {
                                                String generateAttr = obj.optString("generate");
                                                if (generateAttr.equals("off")) {
                                                    pwdType = Enumerations.ItemPropertyTypeEnum.PWD_NO_GENERATOR;
                                                }
                                            }
                                            newProperty = new ItemPropertyPassword(key, field.optString("t"), pwdType);
                                            valueType = newProperty.getType();
                                        }
                                    } else if (fldType.equals(Enumerations.FieldTypeEnum.MENU.getValue()) && ctx != null) {
                                        List<KeyValuePair> selectorValues = new ArrayList<>();
                                        // Menu values come first from the template field with the
                                        // same name; the search over sections stops once one
                                        // section yielded values.
                                        if( getTemplate() != null) {
                                            //Menu values from the template
                                            for (Section sectionTmp : getTemplate().getSections()) {
                                                for (Field sectionField : sectionTmp.getFields()) {
                                                    if (sectionField.isMenu()) {
                                                        if (sectionField.mName.equals(key)) {
                                                            for (MenuItem item : sectionField.getMenuItems()) {
                                                                selectorValues.add(new KeyValuePair(item.mValue, item.mValueI18));
                                                            }
                                                            break;
                                                        }
                                                    }
                                                }
                                                if (!selectorValues.isEmpty()) {
                                                    break;
                                                }
                                            }
                                        }

                                        if (selectorValues.isEmpty()) {
                                            // Only when the template gave nothing, a resource
                                            // array mapped from the field name is used; a result
                                            // other than -999 is needed for that.
                                            int arrayId = FieldNameToLabelMapping.getArrayResId(key);
                                            if (arrayId != -999) {
                                                List<String> menuValues = TypedArrayHash.getTypeArrayValues(arrayId, ctx);
                                                //Initialize selector properties
                                                for (int k = 0; k < menuValues.size(); k++) {
                                                    String menuValue = menuValues.get(k);
                                                    String localizedValue;
                                                    try {
                                                        // getIdentifier returns 0 for an unknown name, which
                                                        // makes getString throw Resources.NotFoundException;
                                                        // the raw menu value is then used as its own label.
                                                        localizedValue = ctx.getString(ctx.getResources().getIdentifier(menuValue, "string", ctx.getPackageName()));
                                                    } catch (Resources.NotFoundException e) {
                                                        localizedValue = menuValue;
                                                    }
                                                    selectorValues.add(new KeyValuePair(menuValue, localizedValue));
                                                }
                                            }
                                        }
                                        // The selector may end up with an empty value list when
                                        // neither source knew the field.
                                        newProperty = new ItemPropertyB5Selector(key, title, selectorValues);
                                    } else if (fldType.equals(Enumerations.FieldTypeEnum.REFERENCE.getValue())) {
                                        // References go to the linked-items block and are excluded
                                        // from the main list further down.
                                        newProperty = new ItemPropertyReference(field);
                                        blockItemPropertyList.add(newProperty);
                                    } else if (fldType.equals(Enumerations.FieldTypeEnum.FILE.getValue())) {
                                        // A file field needs an object value; without one no
                                        // property is made and the field becomes unsupported.
                                        JSONObject attrJson = field.optJSONObject("v");
                                        if (attrJson != null) {
                                            valueType = Enumerations.ItemPropertyTypeEnum.FILE;
                                            FileAttributes attributes = new FileAttributes(attrJson.toString(), key);
                                            newProperty = new ItemPropertyFile(key, fldType, attributes);
                                        }
                                    } else if (fldType.equals(Enumerations.FieldTypeEnum.SSH_KEY.getValue())) {
                                        valueType = Enumerations.ItemPropertyTypeEnum.SSH_KEY;
                                        newProperty = new ItemPropertySshKey(field, ctx);
                                    }

                                    if (newProperty == null) { // no specific type creation, create defaults or leave property for unsupported field type
                                        if (valueType == null) {
                                            newProperty = new ItemPropertyUnsupported(field);
                                            LogUtils.logFrameworkMsg("fillPropertiesB5(): " + mUuId + " no property for field");
                                        } else {
                                            newProperty = new ItemProperty(key, title, valueType);
                                            //Add placeholders if they exists to all other fields
                                            String placeholderVal = null;

                                            // The placeholder comes from the template field with
                                            // the same name; without a break, the last match
                                            // across all sections wins.
                                            if( getTemplate() != null) {
                                                for (Section sectionTmp : getTemplate().getSections()) {
                                                    for (Field sectionField : sectionTmp.getFields()) {
                                                        if(sectionField.mName.equals(key)) {
                                                            placeholderVal = sectionField.mPlaceholder;
                                                        }
                                                    }
                                                }
                                            }
                                            newProperty.setPlaceholder(placeholderVal);
                                        }
                                    }
                                    if (field.has("v")) {
                                        // The value is read with getString, so JSON strings are
                                        // taken as they are.
                                        newProperty.setValue(field.getString("v"));
                                    }
                                    if (field.has("a")) {
                                        newProperty.setAttributesJson(field.getJSONObject("a"));
                                        // enforce guarded attr for secure content properties
                                        if (isSecureNote() && newProperty.isGuarded()) {
                                            // Same guarded rule as for templates: cleared for
                                            // secure notes, propagated to the section header for
                                            // other items.
                                            newProperty.setGuarded(false);
                                        } else if (!isSecureNote() && newProperty.isGuarded() && !itemProperty.isGuarded()) {
                                            itemProperty.setGuarded(true);
                                        }
                                    }
                                    if (field.has("inputTraits")) {
                                        JSONObject traits = field.getJSONObject("inputTraits");
                                        newProperty.setInputTrait(new InputTrait(traits));
                                    }
                                    // Fields of a custom section are marked custom, which later
                                    // routes them through the custom-section save path.
                                    if (itemProperty.isCustom()) {
                                        newProperty.setAsCustomProperty(true);
                                    }
                                    // Fields share the highlight of their section header.
                                    newProperty.setHighlight(itemProperty.isHighlighted());
                                    if (!(newProperty instanceof ItemPropertyReference)) {
                                        mPropertiesList.add(newProperty);
                                    }
                                    // Only the first password field with a value becomes the
                                    // snapshot; the copy holds the value as it was when loaded.
                                    if (mPasswordHistoryProperty == null && fldType.equals(Enumerations.FieldTypeEnum.PASSWORD.getValue())) {
                                        String val = newProperty.getValue();
                                        if (!TextUtils.isEmpty(val)) {
                                            mPasswordHistoryProperty = new ItemProperty(newProperty.getKey(), newProperty.getLabel(), val);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Missing "value" becomes "" and missing "time" becomes 0 through the opt getters;
                // non-object entries are skipped.
                if (itemContentJson.has("passwordHistory")) {
                    JSONArray passwordHistoryArr = itemContentJson.getJSONArray("passwordHistory");
                    if (passwordHistoryArr != null) {
                        for (int i = 0; i < passwordHistoryArr.length(); i++) {
                            JSONObject item = passwordHistoryArr.optJSONObject(i);
                            if (item != null) {
                                mPasswordHistoryList.add(new Pair(item.optString("value"), item.optLong("time")));
                            }
                        }
                    }
                }

                ItemProperty notesPropertyItem;
                // Secure notes get an inline, highlighted note at the top; other items get a notes
                // box at the end of the list.
                if (isSecureNote()) {
                    notesPropertyItem = new ItemProperty("notesPlain", R.string.lbl_Notes, Enumerations.ItemPropertyTypeEnum.COMMENT_INLINE).setHighlight(true);
                    mPropertiesList.add(0, notesPropertyItem);
                } else {
                    notesPropertyItem = new ItemProperty("notesPlain", R.string.lbl_Notes, Enumerations.ItemPropertyTypeEnum.COMMENT);
                    mPropertiesList.add(notesPropertyItem);
                }

                if (itemContentJson.has("notesPlain")) {
                    notesPropertyItem.setValue(itemContentJson.getString("notesPlain"));
                }

                // Tags and app ids follow notes, so they come after all section properties.
                ItemPropertyTags tagsProperty = new ItemPropertyTags(getTags());
                mPropertiesList.add(tagsProperty);

                // Attach app id properties
                addAppIdsToPropertyList();

                // Attach reference properties
                if (blockItemPropertyList.size() > 1) {
                    // The block is added only when it holds more than one entry; its header is
                    // flagged as having values so it is not hidden in view mode, and each entry is
                    // marked as a reference property.
                    for (ItemProperty i : blockItemPropertyList) {
                        if (i instanceof PropertySection) {
                            PropertySection ps = (PropertySection) i;
                            ps.setHasPropertyWithValuesFlag(true);
                        }
                        i.setAsReferenceProperty(true);
                        mPropertiesList.add(i);
                    }
                }

                LogUtils.logFrameworkMsg("filled properties for item " + mUuId + " (" + id + ") ] props:" + mPropertiesList.size());

            } catch (Exception e) {
                // Failures carry the full stack trace in the AppInternalError message.
                String msg = "fillProperties() uuid:" + mUuId + " (" + id + ") => [" + Utils.getStacktraceString(e) + "]";
                throw new AppInternalError(msg);
            }
        }

        return this;
    }

    public GenericItem fillProperties(Context cxt) throws AppInternalError {
        //Branch for B5 items that are not web forms
        if ((mVaultB5 == null || isWebForm())) {
            // Taken by items without a vault and by web forms in any vault; other vault items go
            // to fillPropertiesB5 below.
            try {
                mPasswordHistoryList = new ArrayList<>();
                mPasswordHistoryProperty = null;

                ItemProperty noteProperty = null;
                // The list already present, usually built by preparePropertyList, is stripped of
                // app ids and tags and gets its labels; its properties are then filled from
                // top-level keys of the content.
                preparePropertiesListForSave(cxt);

                if (!TextUtils.isEmpty(mSecureContent)) {
                    JSONObject secContJson = new JSONObject(mSecureContent);

                    Iterator<ItemProperty> iterator = mPropertiesList.iterator();
                    while (iterator.hasNext()) {
                        ItemProperty property = iterator.next();
                        String key = property.getKey();

                        // Vault web forms read only their notes box from top level; their other
                        // values come from the sections.
                        if ((mVaultB5 != null && !(this instanceof SecureNoteRecord))) {
                            if ((property.getType() == Enumerations.ItemPropertyTypeEnum.COMMENT)) {
                                if (secContJson.has(key)) {
                                    property.setValue(secContJson.getString(key));
                                }
                            }
                        } else {
                            // A phone without a top-level value is put together from split parts.
                            // Example: country "1", area "555", exchange "123", local "4567" gives
                            // "1 (555) 123-4567"; only local "4567" gives "4567".
                            if (property.getType() == Enumerations.ItemPropertyTypeEnum.PHONE) {
                                if (!TextUtils.isEmpty(key)) {
                                    if (secContJson.has(key)) {
                                        property.setValue(secContJson.getString(key));
                                    } else {
                                        String country = secContJson.optString(key + "_country", "");
                                        String area = secContJson.optString(key + "_area", "");
                                        String exchange = secContJson.optString(key + "_exchange", "");
                                        String local = secContJson.optString(key + "_local", "");
                                        String phonePrefix = country + (area.equals("") ? "" : " (" + area + ")") + (exchange.equals("") ? "" : " " + exchange);
                                        String newPhone = phonePrefix + (phonePrefix.equals("") ? "" : "-") + local;
                                        property.setValue(newPhone);
                                    }
                                }
                            } else if (property instanceof ItemPropertyDate) {
                                ((ItemPropertyDate) property).setValue(secContJson);
                            } else {
                                // Values come from the top-level key of the same name; "street"
                                // falls back to address1 and address2, joined by a newline when
                                // both exist.
                                if (!TextUtils.isEmpty(key)) {
                                    if (secContJson.has(key)) {
                                        property.setValue(secContJson.getString(key));
                                    } else if (key.equals("street")) {
                                        String a1 = secContJson.optString("address1", "");
                                        String a2 = secContJson.optString("address2", "");
                                        if (!a1.equals("") && !a2.equals("")) {
                                            a1 += "\n";
                                        }
                                        String newAddress = a1 + a2;
                                        property.setValue(newAddress);
                                    }
                                }
                            }
                            // Attachments are loaded as properties - remove them here
                            if (property.getType() == Enumerations.ItemPropertyTypeEnum.ATTACHMENT) {
                                // Removal through the iterator avoids a
                                // ConcurrentModificationException while looping.
                                iterator.remove();
                            }
                        }

                        // The notes property is remembered so it can be placed into the rebuilt
                        // list below.
                        if ("notesPlain".equals(key)) {
                            noteProperty = property;
                        }
                    }

                    //Load for sections
                    if (secContJson.has("sections")) {
                        // A new list is built section by section and replaces mPropertiesList;
                        // properties matched by key move from the old list into it, so old
                        // properties that match no section field, other than notes, are dropped.
                        List<ItemProperty> propertiesList = new ArrayList<>();
                        JSONArray sectionsArray = secContJson.getJSONArray("sections");
                        boolean isMainSec = (this instanceof WebForm) || (this instanceof Password) || (this instanceof SecureNoteRecord);
                        for (int s = 0; s < sectionsArray.length(); s++) {
                            JSONObject section = sectionsArray.getJSONObject(s);

                            // Sections without fields add nothing, not even a header.
                            if (!section.has("fields")) {
                                continue;
                            }

                            JSONArray fieldsArray = section.getJSONArray("fields");
                            // getString throws when the section has no "name"; that ends the fill
                            // with an AppInternalError.
                            PropertySection sectionProperty = new PropertySection(section.getString("name"), section.optString("title"));
                            if (!isMainSec) {
                                sectionProperty.setHighlight(true);
                                isMainSec = true;
                            }
                            propertiesList.add(sectionProperty);
                            for (int i = 0; i < fieldsArray.length(); i++) {
                                JSONObject field = fieldsArray.getJSONObject(i);
                                String key = field.optString("n");
                                String type = field.getString("k");
                                // A field without a name is identified by its title.
                                if (TextUtils.isEmpty(key)) {
                                    key = field.optString("t");
                                }

                                // The snapshot uses the field name as both key and label.
                                if(mPasswordHistoryProperty == null && type.equals(Enumerations.FieldTypeEnum.PASSWORD.getValue()) ) {
                                    if(!TextUtils.isEmpty(field.optString("v"))){
                                        mPasswordHistoryProperty = new ItemProperty(key, key, field.optString("v"));
                                    }
                                }

                                boolean isFound = false;
                                for (Iterator<ItemProperty> it = mPropertiesList.iterator(); it.hasNext(); ) {
                                    ItemProperty itemProperty = it.next();
                                    // Old header properties are removed while scanning, since the
                                    // rebuilt list makes its own headers.
                                    if (itemProperty instanceof PropertySection) {
                                        it.remove();
                                        continue;
                                    }
                                    String propertyKey = itemProperty.getKey();
                                    // A match takes the field title as label; a non-address
                                    // property keeps a top-level value and only takes the field
                                    // value when it is empty, then moves to the new list. An
                                    // address match stays in the old list, and a new
                                    // ItemPropertyAddress is built from the field below.
                                    if (!TextUtils.isEmpty(propertyKey) && propertyKey.equals(key)) {
                                        itemProperty.setLabel(field.optString("t"));
                                        if (!type.equals(Enumerations.FieldTypeEnum.ADDRESS.getValue())) {
                                            if (field.has("v")) {
                                                if (TextUtils.isEmpty(itemProperty.getValue())) {
                                                    itemProperty.setValue(field.getString("v"));

                                                    if(itemProperty instanceof ItemPropertyDate && field.has("k")){
                                                        // A month-year value stored without a dash is
                                                        // reshaped: "202405" becomes "2024-05", a
                                                        // one-character value becomes null, and lengths 2 to
                                                        // 4 stay as they are.
                                                        if(field.get("k").equals(Enumerations.FieldTypeEnum.MONTH_YEAR.getValue()) && !itemProperty.getValue().contains("-")){
                                                            String dateStr = itemProperty.getValue();
                                                            if(!TextUtils.isEmpty(dateStr) && dateStr.length()>4){
                                                                itemProperty.setValue(dateStr.substring(0,4)+"-"+dateStr.substring(4));
                                                            } else if(!TextUtils.isEmpty(dateStr) && dateStr.length()<2){
                                                                itemProperty.setValue(null);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            it.remove();
                                            propertiesList.add(itemProperty);
                                            isFound = true;
                                        }
                                        break;
                                    }
                                }

                                if (!isFound) {
                                    ItemProperty newProperty = null;
                                    if (type.equals(Enumerations.FieldTypeEnum.ADDRESS.getValue())) {
                                        newProperty = new ItemPropertyAddress(field);
                                    } else if (type.equals(Enumerations.FieldTypeEnum.DATE.getValue())) {
                                        newProperty = new ItemPropertyDate(key, field.optString("t"), field.optString("v"), true);
                                    } else if (type.equals(Enumerations.FieldTypeEnum.MONTH_YEAR.getValue())) {
                                        newProperty = new ItemPropertyDate(key, field.optString("t"), field.optString("v"), false);
                                    } else {
                                        String value = null;
                                        if (field.has("v")) {
                                            value = field.getString("v");
                                        }

                                        // Kinds not listed here are shown as text.
                                        Enumerations.ItemPropertyTypeEnum typeEnum = Enumerations.ItemPropertyTypeEnum.TEXT; // Default if type is unknown (use text)
                                        if (type.equals( Enumerations.FieldTypeEnum.EMAIL.getValue())) {
                                            typeEnum = Enumerations.ItemPropertyTypeEnum.EMAIL;
                                        } else if (type.equals(Enumerations.FieldTypeEnum.PASSWORD.getValue())) {
                                            // TOTP is recognized by the "n" value prefix, not by
                                            // the title fallback.
                                            if (field.optString("n").startsWith("TOTP")) {
                                                typeEnum = Enumerations.ItemPropertyTypeEnum.TOTP;
                                            } else {
                                                typeEnum = Enumerations.ItemPropertyTypeEnum.PWD;
                                            }
                                        } else if (type.equals(Enumerations.FieldTypeEnum.URL.getValue())) {
                                            typeEnum = Enumerations.ItemPropertyTypeEnum.LINK;
                                        } else if (type.equals(Enumerations.FieldTypeEnum.PHONE.getValue())) {
                                            typeEnum = Enumerations.ItemPropertyTypeEnum.PHONE;
                                        }
                                        // Password and TOTP types get an ItemPropertyPassword so
                                        // the password controls can work with them.
                                        if (typeEnum.isPasswordType()) {
                                            newProperty = new ItemPropertyPassword(key, field.optString("t"), typeEnum).setValue(value);
                                        } else {
                                            newProperty = new ItemProperty(key, field.optString("t"), value, typeEnum);
                                        }
                                    }

                                    if (newProperty != null) {
                                        if (sectionProperty.isCustom()) {
                                            newProperty.setAsCustomProperty(true);
                                        }
                                        newProperty.setHighlight(sectionProperty.isHighlighted());
                                        if (field.has("a")) {
                                            newProperty.setAttributesJson(field.getJSONObject("a"));
                                            // enforce guarded attr for secure content properties
                                            if (isSecureNote() && newProperty.isGuarded()) {
                                                newProperty.setGuarded(false);
                                            } else if (!isSecureNote() && newProperty.isGuarded() && !sectionProperty.isGuarded()) {
                                                sectionProperty.setGuarded(true);
                                            }
                                        }
                                        // The header flag is set from each new field in turn;
                                        // address fields always count as having values.
                                        sectionProperty.setHasPropertyWithValuesFlag(newProperty.hasValue() || type.equals(Enumerations.FieldTypeEnum.ADDRESS.getValue()));
                                        propertiesList.add(newProperty);
                                    }
                                }
                            }
                            if (!propertiesList.isEmpty()) {
                                // The property added last, which is the header itself when the
                                // section added nothing new, closes the group.
                                propertiesList.get(propertiesList.size() - 1).setLastInGroup();
                            }
                        }
                        if (noteProperty != null) {
                            // Notes go first for secure notes or when the sections gave no
                            // properties, and last otherwise.
                            if (isSecureNote() || propertiesList.isEmpty()) {
                                propertiesList.add(0, noteProperty);
                            } else {
                                propertiesList.add(noteProperty);
                            }
                        }
                        mPropertiesList = propertiesList;
                    }

                    // History is read in both cases, even when the content has no sections.
                    if (secContJson.has("passwordHistory")) {
                        JSONArray passwordHistoryArr = secContJson.getJSONArray("passwordHistory");
                        if (passwordHistoryArr != null) {
                            for (int i = 0; i < passwordHistoryArr.length(); i++) {
                                JSONObject item = passwordHistoryArr.optJSONObject(i);
                                if (item != null) {
                                    mPasswordHistoryList.add(new Pair(item.optString("value"), item.optLong("time")));
                                }
                            }
                        }
                    }
                }

                // Tags and app ids are appended in every case; with empty content the result is
                // the prepared list plus these.
                ItemPropertyTags tagsProperty = new ItemPropertyTags(getTags());
                mPropertiesList.add(tagsProperty);
                addAppIdsToPropertyList();
            } catch (Exception e) {
                // Only the exception name is kept in the message here, unlike fillPropertiesB5.
                throw new AppInternalError("fillProperties() uuid:" + mUuId + " (" + id + ") => [" + Utils.getExceptionName(e) + "]");
            }
            return this;
        } else {
            return fillPropertiesB5(cxt);
        }
    }

    /**
     * Reads one item from the export format that toJSonObj writes: metadata first, then open
     * contents, and finally the secure content decrypted with the key set chosen by security
     * level.
     */
    public GenericItem init1Pass(JSONObject itemDef, ExternalKeyRec externalKeyRec) throws Exception {
        mTitle = Utils.getJsonProperty(itemDef, "title");
        mUuId = Utils.getJsonProperty(itemDef, "uuid");
        LogUtils.logMsg("init1Pass rec: " + mUuId);
        mParentUuid = Utils.getJsonProperty(itemDef, "folderUuid");
        mPrimaryUrl = Utils.getJsonProperty(itemDef, "location");
        mPrimaryUrlKey = Utils.getJsonProperty(itemDef, "locationKey");
        mSecureContent = Utils.getJsonProperty(itemDef, "encrypted");
        mKeyId = Utils.getJsonProperty(itemDef, "keyID");
        mTypeName = Utils.getJsonProperty(itemDef, "typeName");

        // A trashed item whose type name ends with "system.Tombstone" is stored as 2, any other
        // trashed item as 1.
        if (itemDef.has("trashed") && itemDef.getBoolean("trashed")) {
            mIsTrashed = mTypeName.endsWith("system.Tombstone") ? 2 : 1;
        } else {
            mIsTrashed = 0;
        }
        // Dates are parsed with Long.parseLong, so a value that is not a plain number throws and
        // ends the import.
        mCreatedDate = Long.parseLong(Utils.getJsonProperty(itemDef, "createdAt"));
        mUpdatedDate = Long.parseLong(Utils.getJsonProperty(itemDef, "updatedAt"));

        JSONObject openContentsJson = null;
        if (itemDef.has("openContents")) {
            openContentsJson = itemDef.getJSONObject("openContents");
            mOpenContents = openContentsJson.toString();
        }

        // When openContents lacks contentsHash, the top-level hash is added to it. When
        // openContents already has one and a top-level hash exists, the top-level hash replaces
        // it.
        if (TextUtils.isEmpty(mOpenContents) || !mOpenContents.contains("contentsHash")) {
            // The contains check works on the raw string, so "contentsHash" appearing anywhere in
            // it counts as present.
            if (itemDef.has("contentsHash")) {
                mOpenContents = TextUtils.isEmpty(mOpenContents) ? new JSONObject().put("contentsHash", itemDef.get("contentsHash")).toString() : itemDef.getJSONObject("openContents").put("contentsHash", itemDef.get("contentsHash")).toString();
            }
        } else {
            if (itemDef.has("contentsHash")) {
                JSONObject contentsHashObj = new JSONObject(mOpenContents);
                contentsHashObj.put("contentsHash", itemDef.get("contentsHash"));
                mOpenContents = contentsHashObj.toString();
            }
        }

        // A top-level faveIndex is preferred; the one inside openContents is only a fallback.
        if (itemDef.has("faveIndex")) {
            mFavIndex = Utils.getJsonProperty(itemDef, "faveIndex");
        } else if (openContentsJson != null) {
            if (openContentsJson.has("faveIndex")) {
                mFavIndex = Utils.getJsonProperty(openContentsJson, "faveIndex");
            }
        }

        mSecurityLevel = Utils.getJsonProperty(itemDef, "securityLevel");
        // The level comes from the top level, else from openContents, else "SL5".
        mSecurityLevel = TextUtils.isEmpty(mSecurityLevel) ? (openContentsJson != null && openContentsJson.has("securityLevel")) ? openContentsJson.getString("securityLevel") : "SL5" : mSecurityLevel; // set securityLevel from openContents if not set in main attributes

        // "SL5" in any letter case selects the SL5 key array; every other level uses SL3.
        byte[] keys = "SL5".equalsIgnoreCase(mSecurityLevel) ? externalKeyRec.getEncrKeyArraySL5() : externalKeyRec.getEncrKeyArraySL3();
        String result = mSecureContent.replaceAll("0000$", ""); // strip trailing "0000" if present
        // The encrypted string is replaced by the decrypted JSON, from which the URL list is then
        // parsed.
        mSecureContent = EncryptionMgr.decrypt(result, keys);
        if (!TextUtils.isEmpty(mSecureContent)) {
            JSONObject secureContentJson = new JSONObject(mSecureContent);
            parseUrlsFromJson(secureContentJson);
        }

        LogUtils.logMsg("uuId=" + mUuId + " favIndex=" + mFavIndex);
        LogUtils.logMsg("end init1Pass record");
        return this;
    }

    /**
     * Creates the specific subclass instance and fills it with decrypted content; a tombstoned or
     * null result is returned without decryption.
     */
    public GenericItem init(byte[] keys) throws Exception {
        GenericItem result = this.initSpecificInstance();
        if ((result != null) && !result.isTombstoned()) {
            if (!TextUtils.isEmpty(mSecureContent)) {
                // The stored content is Base64 text; it is decoded, decrypted with the given keys
                // and read as UTF-8.
                result.mSecureContent = new String(EncryptionMgr.decrypt(Base64.decodeBase64(mSecureContent), keys), CommonConstants.UTF_8);
                JSONObject secureContentJson = new JSONObject(result.mSecureContent);
                // URLs are parsed into this object and the resulting list is then handed to the
                // specific instance.
                parseUrlsFromJson(secureContentJson);
                result.mUrlPropertyList = getUrlPropertyList();
            }

            if (!TextUtils.isEmpty(mOpenContents)) {
                result.mOpenContents = mOpenContents;

                // The open contents stay plain JSON; they are copied as a string and also parsed
                // into the overview object.
                result.mOverviewJson = new JSONObject(mOpenContents);
            }

            // The subtitle is decrypted from this object's stored value only when the instance
            // already carries a non-empty one.
            if (!TextUtils.isEmpty(result.mSubtitle)) {
                result.mSubtitle = new String(EncryptionMgr.decrypt(Base64.decodeBase64(mSubtitle), keys), CommonConstants.UTF_8);
            }

            result.setTags();

        }
        return result;
    }

    /**
     * Unlike init(keys), nothing is decrypted: content and overview are copied as they are and the
     * subtitle comes from "ainfo" in the open contents.
     */
    public GenericItem init() throws Exception {
        GenericItem result = this.initSpecificInstance();
        if ((result != null) && !result.isTombstoned()) {
            result.mOpenContents = mOpenContents;
            result.mSecureContent = mSecureContent;
            result.mOverviewJson = mOverviewJson;

            if (!TextUtils.isEmpty(mOpenContents)) {
                JSONObject overviewJson = new JSONObject(mOpenContents);
                result.mSubtitle = overviewJson.optString("ainfo", null);
            }
        }
        // Vault, item key, template and version are copied after the tombstone check, so the
        // instance keeps them even when tombstoned.
        if (mVaultB5 != null) {
            result.mVaultB5 = mVaultB5;
        }

        if (getItemKeyBa() != null) {
            result.setItemKeyBa(getItemKeyBa());
        }
        result.setTemplate(getTemplate());
        result.mItemVersion = this.mItemVersion;

        return result;
    }

    /*
     Updating item is actually updating values of existing item (binary copy) by values from opItem
     */
    public GenericItemBase updateValues(GenericItem opItem) {
        // Id, uuid, creation date and the property list are not copied, so the caller keeps its
        // identity; a tombstoned source only marks this item as tombstoned and leaves the other
        // fields as they were.
        if (!opItem.isTombstoned()) {
            mTitle = opItem.mTitle;
            mParentUuid = opItem.mParentUuid;
            mPrimaryUrl = opItem.mPrimaryUrl;
            mPrimaryUrlKey = opItem.mPrimaryUrlKey;
            mIsTrashed = opItem.mIsTrashed;
            mSecureContent = opItem.mSecureContent;
            mKeyId = opItem.mKeyId;
            mUpdatedDate = opItem.mUpdatedDate;
            mSecurityLevel = opItem.mSecurityLevel;
            mOpenContents = opItem.mOpenContents;
            mOverviewJson = opItem.mOverviewJson;
            mFavIndex = opItem.mFavIndex;
            mAppIds = opItem.mAppIds;
            mPasswordStrength = opItem.mPasswordStrength;
            mCustomSectionList = opItem.mCustomSectionList;
            mUrlPropertyList = opItem.mUrlPropertyList;
            mTypeId = opItem.mTypeId;
            mTypeName = opItem.mTypeName;
        } else {
            setTombstoned();
        }
        return this;
    }

    public List<AbstractNode> bindRecordToUI(LinearLayout rootView, Enumerations.LaunchTypeEnum launchType, RecordMgrB5 recordMgr) {

        // Both panels must exist in rootView; they are cleared first so repeated calls do not
        // stack nodes.
        LinearLayout highlightedPanel = (LinearLayout) rootView.findViewById(R.id.highlightedPanel);
        LinearLayout propertyPanel = (LinearLayout) rootView.findViewById(R.id.propertyPanel);

        Context ctx = rootView.getContext();

        if (highlightedPanel.getChildCount() > 0) {
            highlightedPanel.removeAllViews();
        }

        if (propertyPanel.getChildCount() > 0) {
            propertyPanel.removeAllViews();
        }

        // Attachment properties from an earlier call are replaced by a fresh set.
        Iterator<ItemProperty> attachIterator = mPropertiesList.iterator();
        // Attachments are read from disk on every call and appended at the end of the list.
        while (attachIterator.hasNext()) {
            if (attachIterator.next().getType() == Enumerations.ItemPropertyTypeEnum.ATTACHMENT) {
                attachIterator.remove();
            }
        }
        List<ItemProperty> propertiesList = getPropertiesForAttachment(ctx, launchType);
        mPropertiesList.addAll(propertiesList);

        AbstractNode propertyNode = null;
        List<AbstractNode> nodesList = new ArrayList<>();
        // In view mode a document gets a disabled name node in the highlighted panel, only when
        // its file attributes are valid.
        if (launchType == Enumerations.LaunchTypeEnum.VIEW && (this instanceof DocumentB5)) {
            DocumentB5 documentB5 = (DocumentB5) this;
            FileAttributes attributes = documentB5.getDocumentAttributes();
            if (attributes != null && attributes.isValid()) {
                propertyNode = new DocumentNameNode(highlightedPanel, attributes, this);
                nodesList.add(propertyNode);
                propertyNode.setEnabled(false);
            }
        }

        // The custom groups are rebuilt while the nodes are created, the same way
        // fillCustomSections groups them.
        mCustomSectionList = new ArrayList<>();
        // In edit and add mode one control for adding custom sections is inserted: before the
        // notes box for most items, after the inline note for secure notes.
        boolean isCustomSectionCreated = (launchType == Enumerations.LaunchTypeEnum.EDIT || launchType == Enumerations.LaunchTypeEnum.ADD);

        // The add-website control is shown once for web forms and passwords
        boolean isAddWebsitePending = (this instanceof WebForm) || (this instanceof Password);
        SectionFieldsMap customSection = null;
        for (int i = 0; i < mPropertiesList.size(); i++) {
            ItemProperty property = mPropertiesList.get(i);
            // Highlighted properties go to the highlighted panel and all others to the property
            // panel.
            LinearLayout parentPanel = property.isHighlighted() ? highlightedPanel : propertyPanel;

            switch (property.getType()) {
                case TEXT:
                    propertyNode = new EditNode(parentPanel, property);
                    break;
                case EMAIL:
                    propertyNode = new EditNodeEmail(parentPanel, property);
                    break;
                case PHONE:
                    propertyNode = new EditNodePhone(parentPanel, property);
                    break;
                case NUMBER:
                    propertyNode = new EditNodeNumber(parentPanel, property);
                    break;
                case DATE:
                    propertyNode = new EditNodeDate(parentPanel, property);
                    break;
                case LINK:
                    propertyNode = new EditNodeUrl(parentPanel, property, this);
                    break;
                case COMMENT:
                    if (isCustomSectionCreated && !(this instanceof SecureNoteRecord)) {
                        CustomSectionControl customSectionControl = new CustomSectionControl(propertyPanel, mCustomSectionList, this);
                        customSectionControl.setEnabled(true);
                        isCustomSectionCreated = false;
                    }
                    propertyNode = new NotesControl(parentPanel, property);
                    break;
                case CCARD:
                    // An older card value without the prefix becomes "CCard_" plus the value, but
                    // only when that name is among the values to save.
                    if (property.hasValue() && !property.getValue().startsWith("CCard_")) {
                        String oldCcardName = "CCard_" + property.getValue();
                        if (CcardEnum.getValuesToSave().contains(oldCcardName)) {
                            property.setValue(oldCcardName);
                        }
                    }
                    // CcardEnum.GENERIC is passed as the fallback entry for the card list.
                    propertyNode = new ListNodeIconView(parentPanel, R.string.SelectCcardCap, CcardEnum.getValues(), CcardEnum.GENERIC, property);
                    break;
                case B5_GENERIC_SELECTOR:
                    ItemPropertyB5Selector pps = (ItemPropertyB5Selector)property;
                    propertyNode = new ListNodeView( parentPanel, property.getLabel(), pps.getSelectorValues(), null, property);
                    break;
                case BANK_TYPE:
                    propertyNode = new ListNodeView(parentPanel, R.string.SelectBankTypeMsg, TypedArrayHash.getTypeArrayValues(
                            R.array.bankTypesArr, ctx), null, R.string.UnknownBankTypeLbl, property);
                    break;
                case SEX:
                    propertyNode = new ListNodeView(parentPanel, R.string.SelectSexMsg, TypedArrayHash.getTypeArrayValues(R.array.sexArr, ctx),
                            null, R.string.UnknownGenericLbl, property);
                    break;
                case WIRELESS_SECURITY_TYPE:
                    propertyNode = new ListNodeView(parentPanel, R.string.SelectWirelessSecurityMsg,
                            TypedArrayHash.getTypeArrayValues(R.array.wirelessSecurityArr, ctx), null, R.string.UnknownWirelessSecurityTypeLbl,
                            property);
                    break;
                case YESNO:
                    propertyNode = new ListNodeView(parentPanel, R.string.SelectYesNoMsg, TypedArrayHash.getTypeArrayValues(R.array.yesNoArr, ctx),
                            null, R.string.UnknownGenericLbl, property);
                    break;
                case AUTH_MTHD:
                    propertyNode = new ListNodeView(parentPanel, R.string.SelectAuthMsg, TypedArrayHash.getTypeArrayValues(R.array.authMthdArr, ctx),
                            null, R.string.UnknownGenericLbl, property);
                    break;
                case SECURITY:
                    propertyNode = new ListNodeView(parentPanel, R.string.lbl_UsesSSL, TypedArrayHash.getTypeArrayValues(R.array.securityArr, ctx),
                            null, R.string.UnknownGenericLbl, property);
                    break;
                case POP_TYPE:
                    propertyNode = new ListNodeView(parentPanel, R.string.SelectPopTypeMsg, TypedArrayHash.getTypeArrayValues(R.array.popTypeArr, ctx),
                            null, R.string.UnknownGenericLbl, property);
                    break;
                case COUNTRY:
                    propertyNode = new ListNodeView(parentPanel, R.string.SelectCountryMsg, TypedArrayHash.getTypeArrayValues(R.array.countriesArr, ctx),
                            null, R.string.UnknownGenericLbl, property);
                    break;
                case DB_TYPE:
                    propertyNode = new ListNodeView(parentPanel, R.string.SelectDbTypeMsg, TypedArrayHash.getTypeArrayValues(R.array.dbTypesArr, ctx),
                            null, R.string.UnknownGenericLbl, property);
                    break;
                case ACCT_TYPE:
                    propertyNode = new ListNodeView(parentPanel, R.string.SelectAcctTypeMsg, TypedArrayHash.getTypeArrayValues(R.array.msgrAcctTypeArr, ctx),
                            null, R.string.UnknownGenericLbl, property);
                    break;
                case PWD:
                case PWD_NO_GENERATOR:
                    ItemPropertyPassword pp = (ItemPropertyPassword) property;

                    // The password node shows the item-level strength and is wired for auditing
                    // through the record manager.
                    pp.setPasswordStrength(mPasswordStrength);
                    propertyNode = new EditNodePwd(parentPanel, pp).setForAuditing(this, recordMgr);
                    break;
                case PWD_NUMBER_NO_GENERATOR:
                case PWD_NUMBER:
                    propertyNode = new EditNodePwdNumber(parentPanel, (ItemPropertyPassword) property).setForAuditing(this, recordMgr);
                    break;
                case TOTP:
                    propertyNode = new EditNodeTotp(parentPanel, property);
                    break;
                case APP_ID:
                    propertyNode = new EditNodeAppId(parentPanel, property);
                    break;
                case COMMENT_INLINE:
                    propertyNode = new NotesControlInline(parentPanel, property);

                    if (isCustomSectionCreated && (this instanceof SecureNoteRecord)) {
                        new CustomSectionControl(propertyPanel, mCustomSectionList, this).setEnabled(true);
                        isCustomSectionCreated = false;
                    }
                    break;
                case TAGS:
                    propertyNode = new TagsControl(parentPanel, (ItemPropertyTags) property);
                    break;
                case WEBFORM_EXTENED_FLD_DRIVER:
                    propertyNode = new ExtendedFldDriver(parentPanel);
                    break;
                case ATTACHMENT:
                    // OPV attachments carry their attachment object; the other layout passes the
                    // file name stored as value.
                    if(property.getOpvAttach() != null) {
                        propertyNode = new AttachmentNode(parentPanel, mUuId, property.getOpvAttach());
                    } else {
                        propertyNode = new AttachmentNode(parentPanel, mUuId, property.getValue());
                    }
                    break;
                case ADDRESS:
                    propertyNode = new EditNodeAddress(parentPanel, (ItemPropertyAddress) property);
                    break;
                case REFERENCE:
                    propertyNode = new ReferenceItemNode(parentPanel, property, recordMgr, getVaultB5());
                    break;
                case FILE:
                    propertyNode = new EditNodeFile(parentPanel, ( ItemPropertyFile ) property, this);
                    break;
                case SSH_KEY:
                    propertyNode = new EditNodeSshKey(parentPanel, ( ItemPropertySshKey ) property, this, recordMgr);
                    break;
                case SECTION_HEADER:
                    // The title falls back to the label resource when the property has no text
                    // label.
                    String sectionTitle = property.getLabel();
                    if (TextUtils.isEmpty(sectionTitle) && property.getLabelResId() > 0) {
                        sectionTitle = ctx.getString(property.getLabelResId());
                    }

                    propertyNode = new SectionHeader(parentPanel, sectionTitle, property);
                    // In view mode with a template, a header is flagged when any property before
                    // the next header has a value; the view rules below hide headers without that
                    // flag.
                    if (launchType == Enumerations.LaunchTypeEnum.VIEW && mTemplate != null) {
                        for (int j = i + 1; j < mPropertiesList.size(); j++) {
                            ItemProperty fieldProperty = mPropertiesList.get(j);
                            if (fieldProperty != property && fieldProperty.getType() != Enumerations.ItemPropertyTypeEnum.SECTION_HEADER) {
                                if (fieldProperty.hasValue()) {
                                    ((PropertySection)property).setHasPropertyWithValuesFlag(true);
                                    break;
                                }
                            } else if (fieldProperty.getType() == Enumerations.ItemPropertyTypeEnum.SECTION_HEADER) {
                                break;
                            }
                        }
                    }
                    // A custom header opens a group and keeps its visibility; a non-custom header
                    // with no title is hidden.
                    if (property.isCustom()) {
                        customSection = new SectionFieldsMap((PropertySection) property);
                        break;
                    } else if (TextUtils.isEmpty(sectionTitle)) {
                        propertyNode.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
            if (propertyNode == null) {
                continue;
            }

            nodesList.add(propertyNode);

            CustomSectionControl customSectionControl = null;
            // When the current property closes a custom group, a control for that group is placed
            // after its last node.
            if (customSection != null) {
                if (property.getType() != Enumerations.ItemPropertyTypeEnum.SECTION_HEADER && property.isCustom()) {
                    customSection.mFieldPropertyList.add(property);
                }

                if (i == mPropertiesList.size() - 1 ||
                        (mPropertiesList.get(i + 1).getType() == Enumerations.ItemPropertyTypeEnum.SECTION_HEADER || !mPropertiesList.get(i + 1).isCustom())) { // Finish Custom section here
                    mCustomSectionList.add(customSection);
                    customSectionControl = new CustomSectionControl(parentPanel, mCustomSectionList, false, this);
                    customSection = null;
                }
            }

            switch (launchType) {
                case FILLING:
                    // Filling mode disables opening URLs and hides every node that is not an
                    // EditNode, then applies the read-only rules below.
                    if (propertyNode instanceof EditNodeUrl) {
                        ((EditNodeUrl) propertyNode).setOpenUrlEnabled(false);
                    } else if (!(propertyNode instanceof EditNode)) {
                        propertyNode.setVisibility(View.GONE);
                    }
                    break;
                case VIEW:
                    break;
                case EDIT:
                case ADD:
                    // Edit and add mode hide attachments, references, read-only properties and the
                    // extended field driver, and enable the rest; continue skips the read-only
                    // rules below.
                    if (property.getType() == Enumerations.ItemPropertyTypeEnum.ATTACHMENT || property.isReferenceProperty() || property.isReadOnly() || property.getType() == Enumerations.ItemPropertyTypeEnum.WEBFORM_EXTENED_FLD_DRIVER) {
                        propertyNode.setVisibility(View.GONE);
                    } else {
                        propertyNode.setEnabled(true);
                    }
                    if (customSectionControl != null) {
                        customSectionControl.setEnabled(true);
                    }
                    // Display web site input if current property is location or password and next property is not URL
                    if (isAddWebsitePending && ("location".equalsIgnoreCase(property.getKey()) || "password".equalsIgnoreCase(property.getKey()))
                            && ( (i == mPropertiesList.size() - 1) || !"location".equalsIgnoreCase(mPropertiesList.get(i + 1).getKey()))) {
                        // The add-website control is shown once, after the location or password
                        // property when the next property is not a location.
                        AddWebsiteControl addWebsiteControl = new AddWebsiteControl(propertyPanel, mUrlPropertyList);
                        addWebsiteControl.setEnabled(true);
                        isAddWebsitePending = false;
                    }
                    continue;
                default:
                    continue;
            }

            //Read-only modes: hide empty properties, show the others disabled
            boolean hasValue = property.hasValue();
            // Inline notes and section headers stay shown even when empty.
            boolean isAlwaysShown = (propertyNode instanceof NotesControlInline) || (propertyNode instanceof SectionHeader);
            if ((!hasValue && !isAlwaysShown) || property.isReadOnly()) {
                // The extended field driver stays visible when the preference for extended login
                // properties is on.
                if (!(propertyNode instanceof ExtendedFldDriver) || !MyPreferencesMgr.showExtendedPropertiesForLogin(parentPanel.getContext())) {
                    propertyNode.setVisibility(View.GONE);
                }
            } else {
                propertyNode.setEnabled(false);
            }
            // A section header flagged as having no values is hidden even when its own title is
            // set.
            if (property instanceof PropertySection && !((PropertySection) property).hasPropertiesWithValues()) {
                propertyNode.setVisibility(View.GONE);
            }
            if (customSectionControl != null) {
                customSectionControl.setEnabled(false);
            }
        }
        return nodesList;
    }

    /**
     * Writes one custom property into the first section field with the same name ("n", else "t"),
     * then stops. A property without a matching field is not added here; addCustomSectionsToJson
     * handles whole custom sections.
     */
    protected void setCustomPropertyValue(JSONObject itemDef, ItemProperty property) throws JSONException, AppInternalError {
        if (TextUtils.isEmpty(property.getKey()) || itemDef == null || TextUtils.isEmpty(itemDef.toString()) || !itemDef.has("sections")) {
            return;
        }

        JSONArray sections = itemDef.getJSONArray("sections");
        for (int k = 0; k < sections.length(); k++) {
            JSONObject section = sections.getJSONObject(k);
            // A deleted custom section header removes the section whose "n" equals its key.
            if ((property instanceof PropertySection) && property.isDeleted() && property.mKey.equals(section.optString("n"))) {
                sections.remove(k);
                 return;
            }

            JSONArray fldArray;
            if (section.has("fields")) {
                fldArray = section.getJSONArray("fields");
            } else {
                continue;
            }

            for (int j = 0; j < fldArray.length(); j++) {
                JSONObject fld = fldArray.getJSONObject(j);
                String propertyKey = property.getKey();
                String propertyVal = property.getValue();
                String sectionKey = null;

                if (fld.has("n")) {
                    sectionKey = fld.getString("n");
                } else if (fld.has("t")) {
                    sectionKey = fld.getString("t");
                }

                if (!TextUtils.isEmpty(propertyKey) && !TextUtils.isEmpty(sectionKey) && sectionKey.equals(propertyKey)) {
                    // A deleted field is removed and an empty value removes "v"; a date drops its
                    // dashes and is stored digits-only when possible: "2024-05-01" becomes
                    // "20240501".
                    if ( property.isDeleted() ) {
                        fldArray.remove(j);
                    } else if (TextUtils.isEmpty(propertyVal)) {
                        fld.remove("v");
                    } else if (property.getType() == Enumerations.ItemPropertyTypeEnum.DATE) {
                        String dateVal = propertyVal.replace("-", "");
                        if ( TextUtils.isDigitsOnly(dateVal)) {
                            fld.put("v", dateVal);
                        } else { //keep values that are not digits only as they are
                            fld.put("v", propertyVal);
                        }
                    } else if (property instanceof ItemPropertyAddress) {
                        // Address properties replace the whole field JSON with their own asJson
                        // output.
                        fldArray.put(j, property.asJson());
                    } else {
                        fld.put("v", propertyVal);
                    }
                    // A top-level copy with the same key is kept in step, and removed when the
                    // value becomes empty.
                    if (itemDef.has(propertyKey)) {
                        if (!TextUtils.isEmpty(propertyVal)) {
                            itemDef.put(propertyKey, propertyVal);
                        } else {
                            itemDef.remove(propertyKey);
                        }
                    }
                    // Phones also update a "_local" top-level copy if one exists.
                    if (property.getType() == Enumerations.ItemPropertyTypeEnum.PHONE) {
                        String localKey = propertyKey + "_local";
                        if (itemDef.has(localKey)) {
                            if (!TextUtils.isEmpty(propertyVal)) {
                                itemDef.put(localKey, propertyVal);
                            } else {
                                itemDef.remove(localKey);
                            }
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * Stores the array reference as given, so later changes to the caller's array show through
     * here.
     */
    public void setItemKeyBa(byte[] itemKeyBa) {
        mItemKeyBa = itemKeyBa;
    }

    public byte[] getItemKeyBa() {
        return mItemKeyBa;
    }

    /**
     * True only while ATTACHMENT properties are in the list; bindRecordToUI adds them and
     * fillProperties removes them.
     */
    public boolean hasAttachments() {
        boolean result = false;
        for (ItemProperty property : mPropertiesList) {
            if (property.getType() == Enumerations.ItemPropertyTypeEnum.ATTACHMENT) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Checks only mPropertiesList; file properties of custom groups are found by
     * getFileProperties.
     */
    public boolean hasFile() {
        boolean result = false;
        for (ItemProperty property : mPropertiesList) {
            if (property.getType() == Enumerations.ItemPropertyTypeEnum.FILE) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Requires both a password type and a key containing "password", so TOTP fields and password
     * fields with other keys do not count.
     */
    public boolean hasPasswordField() {
        boolean result = false;
        for (ItemProperty property : mPropertiesList) {
            if (property.getType().isPasswordType() && property.getKey() != null && property.getKey().contains("password")) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Only the first location property whose value equals oldValue is changed.
     */
    public void updatePrimaryUrl(String oldValue, String newValue) {
        for (ItemProperty property : mPropertiesList) {
            if (property.getKey() != null && property.getKey().equals("location")) {
                if (property.getValue().equals(oldValue)) {
                    property.setValue(newValue);
                    break;
                }
            }
        }
    }

    /**
     * Only a TOTP property with a non-empty value counts.
     */
    public boolean hasTotpField() {
        boolean result = false;
        for (ItemProperty property : mPropertiesList) {
            if (property.getType() == Enumerations.ItemPropertyTypeEnum.TOTP && !TextUtils.isEmpty(property.getValue())) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Reports the flag set by prepareForCopy; what it affects is decided by callers.
     */
    public boolean preserveDatesOnSave() {
        return mPreserveDatesOnSave;
    }

    public void setPreserveDatesOnSave() {
        mPreserveDatesOnSave = true;
    }

    /**
     * Returns the first property whose key equals the given one exactly, or null; properties with
     * a null key never match.
     */
    public ItemProperty getPropertyForKey(String key) {
        ItemProperty result = null;
        for (ItemProperty item : mPropertiesList) {
            if (item.getKey() != null && item.getKey().equals(key)) {
                result = item;
                break;
            }
        }
        return result;
    }

    /**
     * Reads the value field directly rather than through getValue.
     */
    public String getPropertyValueForKey(String key) {
        String result = null;
        ItemProperty property = getPropertyForKey(key);
        if (property != null) {
            result = property.mValue;
        }
        return result;
    }

    // Determine if an item has a password type property
    public boolean hasAuditableProperties() {
        // Any password type counts here, including TOTP if isPasswordType includes it, unlike
        // hasPasswordField, which also checks the key.
        boolean result = false;
        if (mPropertiesList != null && !mPropertiesList.isEmpty()) {
            for (ItemProperty itemProperty : mPropertiesList) {
                if (itemProperty.getType().isPasswordType()) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Appends a header keyed SECTION_NAME_APP_ID and one APP_ID property per app id; the header is
     * flagged as having values so view mode keeps it, and the last app id closes the group.
     */
    private void addAppIdsToPropertyList() {
        if (mAppIds != null && !mAppIds.isEmpty()) {
            PropertySection appIdSection = new PropertySection(SECTION_NAME_APP_ID, R.string.openyolo_app_id_section);
            appIdSection.setHasPropertyWithValuesFlag(true);
            mPropertiesList.add(appIdSection);

            for (int i = 0; i < mAppIds.size(); i++) {
                AppIdentifier appId = mAppIds.get(i);
                ItemProperty appIdProperty = new ItemProperty(appId.getId(), appId.getType(), appId.getName(), Enumerations.ItemPropertyTypeEnum.APP_ID);
                if (i == mAppIds.size() - 1) {
                    appIdProperty.setLastInGroup();
                }
                mPropertiesList.add(appIdProperty);
            }
        }
    }

    /**
     * Two layouts: outside OPV format the files of a per-item folder are listed, sorted with the
     * default collator, and only in view mode; in OPV format, with an item key, files in the
     * shared folder whose names start with the uuid are read and decrypted.
     */
    public List<ItemProperty> getPropertiesForAttachment(Context ctx, Enumerations.LaunchTypeEnum launchType) {
        List<ItemProperty> list = new ArrayList<>();
        File dir = ctx.getFilesDir();
        if (dir != null) {
            if (!OnePassApp.isOpvFormat()) {
                File file = new File(dir.getAbsolutePath() + "/attachments/" + mUuId);

                if (file.exists() && launchType == Enumerations.LaunchTypeEnum.VIEW) {
                    // Each file name becomes the value of one ATTACHMENT property.
                    List<String> files = Arrays.asList(file.list());
                    Collections.sort(files, OnePassApp.getCollatorDefault());
                    for (String fileName : files) {
                        list.add(new ItemProperty(Enumerations.ItemPropertyTypeEnum.ATTACHMENT).setValue(fileName));
                    }
                }
            } else if (getItemKeyBa() != null) {

                File attachFolder = new File(dir, "/attachments");
                if (attachFolder.exists() && attachFolder.isDirectory()) {
                    List<OPVAttachment> opvAttachmentList = new ArrayList<>();
                    File[] files = attachFolder.listFiles();
                    if (files != null) {
                        for (File attachFile : files) {
                            if (attachFile.getName().startsWith(mUuId)) {
                                LogUtils.logAttachMsg("Loading attach file...");
                                try {
                                    OPVAttachment opvAttachment = new OPVAttachment();
                                    opvAttachment.loadAttachmentOverview(ctx, attachFile.getName(), getItemKeyBa());
                                    // Attachments that fail to load are reported by toast and
                                    // skipped; only those valid to list are kept.
                                    if (opvAttachment.isValidToList()) {
                                        opvAttachmentList.add(opvAttachment);
                                    }
                                } catch (Exception e) {
                                    ActivityHelper.showToastLong(ctx, "Unable to load attachment (" + Utils.getExceptionName(e) + ")");
                                }
                            }
                        }
                    }

                    if (!opvAttachmentList.isEmpty()) {
                        // OPV attachments are sorted by their decrypted name, ignoring case.
                        Collections.sort(opvAttachmentList, (o1, o2) -> o1.mAttachNameDecr.compareToIgnoreCase(o2.mAttachNameDecr));
                        for (OPVAttachment opvAttachment : opvAttachmentList) {
                            list.add(new ItemProperty(Enumerations.ItemPropertyTypeEnum.ATTACHMENT).setOpvAttach(opvAttachment));
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * The null check recreates the list when a subclass or caller set it to null.
     */
    public void addItemProperty(ItemProperty itemProperty) {
        if (mPropertiesList == null) {
            mPropertiesList = new ArrayList<>();
        }
        mPropertiesList.add(itemProperty);
    }

    /**
     * Returns null for an empty history so callers leave out the "passwordHistory" attribute; each
     * entry becomes an object with "value" and "time".
     */
    protected JSONArray getPasswordHistoryJson() throws JSONException {
        JSONArray passwordHistoryJson = null;
        if (mPasswordHistoryList != null && !mPasswordHistoryList.isEmpty()) {
            passwordHistoryJson = new JSONArray();
            JSONObject historyEventObj;
            for (Pair<String, Long> event : mPasswordHistoryList) {
                historyEventObj = new JSONObject();
                historyEventObj.put("value", event.first);
                historyEventObj.put("time", event.second.longValue());
                passwordHistoryJson.put(historyEventObj);
            }
        }
        return passwordHistoryJson;
    }

    /**
     * When the property has the snapshot's key and a different value, the old snapshot value is
     * recorded with the current time in seconds. Example: snapshot "old", property "new" adds
     * ("old", now).
     */
    protected void checkAndRecordToPasswordHistory(ItemProperty property) {
        if (mPasswordHistoryProperty != null) {
            String savedKey = mPasswordHistoryProperty.getKey();
            String savedValue = mPasswordHistoryProperty.getValue();

            if (!TextUtils.isEmpty(savedKey) && !TextUtils.isEmpty(savedValue) && savedKey.equals(property.getKey())) {
                if (!savedValue.equals(property.getValue())) {
                    recordToPasswordHistory(System.currentTimeMillis() / 1000L, mPasswordHistoryProperty.getValue());
                }
            }
        }
    }

    /**
     * Appends without checking for duplicates; the pair stores the value first and the time
     * second, the reverse of the parameter order.
     */
    void recordToPasswordHistory(Long modificationTime, String passwordValue) {
        if (mPasswordHistoryList == null) {
            mPasswordHistoryList = new ArrayList<>();
        }
        mPasswordHistoryList.add(new Pair<>(passwordValue, modificationTime));
    }

    /**
     * A null time matches the value at any time; otherwise value and time must both match.
     */
    protected boolean isRecordedInPasswordHistory(String passwordValue, Long modificationTime) {
        boolean isPasswordRecorded = false;
        if (mPasswordHistoryList != null) {
            for (Pair<String, Long> p : mPasswordHistoryList) {
                if (passwordValue.equals(p.first)) {
                    if (modificationTime != null) {
                        if (modificationTime.equals(p.second)) {
                            isPasswordRecorded = true;
                            break;
                        }
                    } else {
                        isPasswordRecorded = true;
                        break;
                    }
                }
            }
        }
        return isPasswordRecorded;
    }

    /**
     * For each custom group with a key, the section with the same "name" is removed when the group
     * is deleted, or rebuilt from the non-deleted fields and put at its old index or appended.
     */
    protected void addCustomSectionsToJson(JSONObject itemDefJson) throws AppInternalError, JSONException {
        if (mCustomSectionList != null && !mCustomSectionList.isEmpty()) {
            JSONObject sectionDef;
            JSONArray fldCollector;
            PropertySection section;
            for (SectionFieldsMap sectionFieldsMap : mCustomSectionList) {
                try {
                    section = sectionFieldsMap.mPropertySection;
                    if (TextUtils.isEmpty(section.mKey)) {
                        continue;
                    }
                    JSONArray sections;
                    // Without a "sections" array a new one is created; it is stored on the object
                    // only when a non-deleted section is written.
                    if (itemDefJson.has("sections")) {
                        sections = itemDefJson.getJSONArray("sections");
                    } else {
                        sections = new JSONArray();
                    }

                    int index = -1;
                    for (int i = 0; i < sections.length(); i++) {
                        if (sections.getJSONObject(i).optString("name").equals(section.getKey())) {
                            index = i;
                            break;
                        }
                    }
                    if (section.isDeleted()) {
                        if (index != -1) {
                            sections.remove(index);
                        }
                    } else {
                        sectionDef = section.asJson();
                        fldCollector = new JSONArray();
                        for (ItemProperty field : sectionFieldsMap.mFieldPropertyList) {
                            if (field != null && !field.isDeleted()) {
                                fldCollector.put(field.asJson());
                            }
                        }
                        sectionDef.put("fields", fldCollector);
                        if (index == -1) {
                            sections.put(sectionDef);
                        } else {
                            sections.put(index, sectionDef);
                        }
                        itemDefJson.put("sections", sections);
                    }
                } catch (JSONException ex) {
                    // Only the exception name is kept in the new message.
                    throw new JSONException("Failed to add section: " + Utils.getExceptionName(ex));
                }
            }
        }
    }

    /**
     * Removes app id and tags properties and fills missing labels of the properties list
     */
    private void preparePropertiesListForSave(Context cxt) {
        // An empty list is left alone. App ids and their header are removed, deleted app ids are
        // also removed from the item, tags are removed, and non-custom properties without a label
        // get their resource label.
        if (mPropertiesList == null || mPropertiesList.isEmpty()) {
            return;
        }
        Iterator<ItemProperty> iterator = mPropertiesList.iterator();
        while (iterator.hasNext()) {
            ItemProperty item = iterator.next();
            if (item.getType() == Enumerations.ItemPropertyTypeEnum.APP_ID || (item.getType() == Enumerations.ItemPropertyTypeEnum.SECTION_HEADER && SECTION_NAME_APP_ID.equals(item.getKey()))) {
                if (item.isDeleted()) {
                    removeAppId(item.getLabel(), item.getKey());
                }
                iterator.remove();
            } else if (item.getType() == Enumerations.ItemPropertyTypeEnum.TAGS) {
                iterator.remove();
            } else {
                //Set label from resource for non custom properties without label
                if (item.isCustom() || item.getLabelResId() <= 0 || !TextUtils.isEmpty(item.getLabel())) {
                    continue;
                }
                item.setLabel(cxt.getString(item.getLabelResId()));
            }
        }
    }

    private void prepareUrlsForSave(Context cxt) {

        // The localized URL label in lower case marks an untouched placeholder entry.
        String title = cxt.getResources().getString(R.string.lbl_Url).toLowerCase();
        if (mUrlPropertyList != null && !mUrlPropertyList.isEmpty()) {
            Iterator<ItemProperty> iterator = mUrlPropertyList.iterator();
            while (iterator.hasNext()) {
                ItemProperty itemProperty = iterator.next();
                String label = itemProperty.getLabel();
                // Deleted URLs are dropped, and so are empty ones whose label is empty or still
                // the default URL label.
                if (itemProperty.isDeleted() || (TextUtils.isEmpty(itemProperty.getValue()) && (TextUtils.isEmpty(label) || label.equals(title)))) {
                    iterator.remove();
                }
            }
        }

        if (mUrlPropertyList != null && !mUrlPropertyList.isEmpty()) {
            ItemProperty property = mUrlPropertyList.get(0);
            // The first remaining URL becomes the primary one: it is no longer custom and its
            // label can be edited.
            property.setAsCustomProperty(false);
            property.allowEditingLabel();
            
            setPrimaryUrl(property.getValue());
        } else {
            setPrimaryUrl(null);
        }
    }

    /*
    This method converts old item formats to the sections format:
      - objects in JSON with .sections attribute and fields
      - object in JSON in top level with attributes
      - object in JSON in top level with date attributes (_dd, _mm, _yy), phone, website and server attributes
     */
    public void convertObsoleteSecureContent(Context cxt) {
        // Empty content is left as it is; JSON errors, including a missing date part, are logged
        // and the content is not changed.
        if (TextUtils.isEmpty(mSecureContent)) {
            return;
        }
        try {
            JSONObject contentJson = new JSONObject(mSecureContent);
            JSONObject newContentJson = new JSONObject();

            boolean hasSections = contentJson.has("sections"); // Set this flag before sections object is created in code below

            //Read main attributes
            if (contentJson.has("notesPlain")) {
                newContentJson.put("notesPlain", contentJson.get("notesPlain"));
            }

            // Username and password move into a "fields" array with type "P" or "T" and a matching
            // designation.
            if (contentJson.has("password") || contentJson.has("username")) {
                JSONArray fieldsArray = new JSONArray();
                if (contentJson.has("password")) {
                    JSONObject fieldObj = new JSONObject();
                    fieldObj.put("value", contentJson.get("password"));
                    fieldObj.put("name", "password");
                    fieldObj.put("type", "P");
                    fieldObj.put("designation", "password");
                    fieldsArray.put(fieldObj);
                }
                if (contentJson.has("username")) {
                    JSONObject fieldObj = new JSONObject();
                    fieldObj.put("value", contentJson.get("username"));
                    fieldObj.put("name", "username");
                    fieldObj.put("type", "T");
                    fieldObj.put("designation", "username");
                    fieldsArray.put(fieldObj);
                }
                newContentJson.put("fields", fieldsArray);
            }

            //Write new sections
            boolean recreateFields = true;
            // Only one new section with a random "Section_" name is created, on the first key,
            // since recreateFields is never set back to true.
            JSONArray sections = null;
            JSONArray fldCollector = new JSONArray();

            JSONObject dates = new JSONObject();
            Iterator<?> keys = contentJson.keys();
            while (keys.hasNext()) {
                if (recreateFields) {
                    sections = new JSONArray();
                    JSONObject section = new JSONObject();
                    section.put("name", "Section_" + Utils.getShortUuid());
                    section.put("title", "");
                    sections.put(section);
                    fldCollector = new JSONArray();
                    section.put("fields", fldCollector);
                    recreateFields = false;
                }

                String key = (String) keys.next();

                //Ignore attributes of the sections format
                if (key.equalsIgnoreCase("sections") || key.equalsIgnoreCase("fields") || key.equalsIgnoreCase("passwordHistory") ||
                        key.equalsIgnoreCase("htmlName") || key.equalsIgnoreCase("htmlID") || key.equalsIgnoreCase("htmlAction")) {
                    continue;
                }

                if (key.equals("password") || key.equals("username") || key.equals("notesPlain")) {
                    // These were handled above and are not copied into the section.
                    continue;
                }

                String obj = contentJson.getString(key);

                boolean skipThis = false;
                String fieldType = "string";
                JSONObject newFieldObject = new JSONObject();
                // The field kind is guessed from the key: exactly "email", containing "phone" or
                // "dialup", containing "website" or "server", or containing "date".
                if (key.equals("email")) {
                    fieldType = "email";
                } else if (key.contains("phone") || key.contains("dialup")) {
                    fieldType = "phone";
                } else if (key.contains("website") || key.contains("server")) {
                    fieldType = "URL";
                } else if (key.contains("date")) {
                    fieldType = "date";
                    // The three parts of a date are merged under the base key: "issue_date_dd" =
                    // "5", "_mm" = "3", "_yy" = "99" become "1999-03-05" under "issue_date". The
                    // map makes the second and third part skip.
                    String tempKey = key.replace("_dd", "").replace("_mm", "").replace("_yy", "");
                    if (!dates.has(tempKey)) {
                        String dd = contentJson.getString(tempKey + "_dd");
                        String mm = contentJson.getString(tempKey + "_mm");
                        String yy = contentJson.getString(tempKey + "_yy");
                        yy = yy.length() < 4 ? "19" + yy : yy;
                        mm = mm.length() < 2 ? "0" + mm : mm;
                        dd = dd.length() < 2 ? "0" + dd : dd;
                        obj = yy + "-" + mm + "-" + dd;
                        key = tempKey;
                        dates.put(key, obj);
                    } else {
                        skipThis = true;
                    }
                }

                if (!skipThis) {
                    newFieldObject.put("k", fieldType);
                    newFieldObject.put("n", key);
                    // The label comes from the property with that key when it has a resource
                    // label, otherwise the key itself.
                    key = getLabelForKey(cxt, key);
                    newFieldObject.put("t", key);
                    newFieldObject.put("v", obj);

                    fldCollector.put(newFieldObject);
                }
            }
            if (sections != null) {
                newContentJson.put("sections", sections);
            }

            removeObsoleteTopLevelAttrs(newContentJson);
            // Without existing sections the new content replaces the old one; otherwise the new
            // fields are merged into the existing sections below.
            if (!hasSections) {
                mSecureContent = newContentJson.toString();
            } else {
                if (fldCollector.length() > 0) {
                    // Fields are matched by name ignoring case; a matching date field with a
                    // digits-only new value takes the number, other fields take a differing value,
                    // and unmatched fields go into the first section.
                    for (int i = 0; i < fldCollector.length(); i++) {
                        JSONObject newFld = (JSONObject) fldCollector.get(i);
                        JSONArray sectionsArray = contentJson.getJSONArray("sections");
                        boolean isFound = false;
                        for (int j = 0; j < sectionsArray.length(); j++) {
                            JSONObject section = sectionsArray.getJSONObject(j);
                            JSONArray currFldArray = section.getJSONArray("fields");
                            for (int k = 0; k < currFldArray.length(); k++) {
                                JSONObject currFld = currFldArray.optJSONObject(k);
                                if (currFld.getString("n").equalsIgnoreCase(newFld.getString("n"))) {
                                    if (currFld.getString("k").equalsIgnoreCase("date") && TextUtils.isDigitsOnly(newFld.getString("v"))) {
                                        long oldTime = currFld.getLong("v");
                                        long newTime = newFld.getLong("v");
                                        if (oldTime != newTime) {
                                            currFld.put("v", newTime);
                                        }
                                    } else if (!currFld.getString("v").equalsIgnoreCase(newFld.getString("v"))) {
                                        currFld.put("v", newFld.getString("v"));
                                    }
                                    isFound = true;
                                    break;
                                }
                            }
                        }
                        if (!isFound) {
                            JSONObject section = contentJson.getJSONArray("sections").getJSONObject(0);
                            JSONArray currFldArray = section.getJSONArray("fields");
                            currFldArray.put(newFld);
                        }
                    }
                }

                // Unknown top-level keys are removed, and the rebuilt username and password fields
                // are added when there are any.
                removeObsoleteTopLevelAttrs(contentJson);
                JSONArray fields = newContentJson.optJSONArray("fields");
                if(fields!=null && fields.length() > 0) {
                    contentJson.put("fields", fields);
                }

                mSecureContent = contentJson.toString();
            }
        } catch (JSONException | AppInternalError e) {
            LogUtils.logMsg("convertObsoleteSecureContent=> Exception:" + Utils.getExceptionName(e));
        }
    }

    /**
     * Removes every top-level key except those of the sections format; username and password stay
     * only for web forms and passwords.
     */
    private void removeObsoleteTopLevelAttrs(JSONObject contentJson) throws JSONException {
        // Delete top level elements
        JSONArray obsoleteElements;
        // names() returns a separate array, so removing keys during the loop does not skip any; an
        // empty object gives null.
        obsoleteElements = contentJson.names();
        if(obsoleteElements !=null) {
        for (int i = 0; i < obsoleteElements.length(); i++) {
            String key = obsoleteElements.getString(i);
            //Keep attributes of the sections format
            if (key.equalsIgnoreCase("sections") || key.equalsIgnoreCase("fields") || key.equalsIgnoreCase("passwordHistory") ||
                    key.equalsIgnoreCase("htmlName") || key.equalsIgnoreCase("htmlID") || key.equalsIgnoreCase("htmlAction") || key.equalsIgnoreCase("password") || key.equalsIgnoreCase("username") ||
                    key.equalsIgnoreCase("notesPlain") || key.equalsIgnoreCase("migrationInformation")) {
                if ((key.equalsIgnoreCase("password") || key.equalsIgnoreCase("username")) && !(this instanceof WebForm) && !(this instanceof Password)) {
                    contentJson.remove(key);
                }
            } else {
                contentJson.remove(key);
            }
        }
        }
    }

    /**
     * The first property whose key matches, ignoring case, decides: without a resource id its
     * label is not used and the key is returned.
     */
    private String getLabelForKey(Context cxt, String key) {
        String label = null;
        if (mPropertiesList != null && !mPropertiesList.isEmpty()) {
            for (ItemProperty itemProperty : mPropertiesList) {
                if (key.equalsIgnoreCase(itemProperty.mKey)) {
                    int resourceId = itemProperty.getLabelResId();
                    if (resourceId > 0) {
                        label = cxt.getString(resourceId);
                    }
                    break;
                }
            }
        }

        return TextUtils.isEmpty(label) ? key : label;
    }

    /**
     * Returns the first TOTP property's value even when it is empty, or null when there is none.
     */
    public String getPrimaryTotpSecret() {
        String totpSecretValue = null;
        if (mPropertiesList != null && !mPropertiesList.isEmpty()) {
            for (ItemProperty itemProperty : mPropertiesList) {
                if (itemProperty.getType() == Enumerations.ItemPropertyTypeEnum.TOTP) {
                    totpSecretValue = itemProperty.getValue();
                    break;
                }
            }
        }

        return totpSecretValue;
    }

    /**
     * put replaces an existing entry with the same name; only null starts a fresh object, any
     * other content must parse as JSON or JSONException reaches the caller.
     */
    public void addToSecureContent(String subject, JSONObject value) throws JSONException {
        JSONObject secContJson;
        if (mSecureContent != null) {
            secContJson = new JSONObject(mSecureContent);
        } else {
            secContJson = new JSONObject();
        }
        secContJson.put(subject, value);
        mSecureContent = secContJson.toString();
    }

    /**
     * Collects file properties from the main list and then from the custom groups.
     */
    public List<ItemPropertyFile> getFileProperties() {
        List<ItemPropertyFile> properties = new ArrayList<>();
        if (mPropertiesList != null) {
            for (ItemProperty property : mPropertiesList) {
                if (property instanceof ItemPropertyFile) {
                    properties.add(( ItemPropertyFile ) property);
                }
            }
        }

        if (mCustomSectionList != null && !mCustomSectionList.isEmpty()) {
            for (SectionFieldsMap sectionFieldsMap : mCustomSectionList) {
                for (ItemProperty property : sectionFieldsMap.mFieldPropertyList) {
                    if (property instanceof ItemPropertyFile) {
                        properties.add(( ItemPropertyFile ) property);
                    }
                }
            }
        }
        return properties;
    }

    /**
     * Only vault items can report pending uploads; a document's own file is checked before the
     * file fields.
     */
    public boolean hasPendingFilesForUpload() {
        boolean hasPending = false;
        if (getVaultB5() != null) {
            if ((this instanceof DocumentB5) && ((DocumentB5) this).getDocumentAttributes().isPendingUpload()) {
                return true;
            }

            List<ItemPropertyFile> files = getFileProperties();
            for (ItemPropertyFile file : files) {
                if (file.getFileAttribute().isPendingUpload()) {
                    hasPending = true;
                    break;
                }
            }
        }
        return hasPending;
    }

    /**
     * The base class offers no property to clip and returns null.
     */
    public ItemProperty getClippableProperty() {
        return null;
    }

}
