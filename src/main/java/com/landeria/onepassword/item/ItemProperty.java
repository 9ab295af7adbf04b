/*
 * Models one field of an item: a key, a label given as a resource id or a string, a string value,
 * a fixed property type, optional attribute JSON and several UI flags. Which constructor is used
 * sets the flags: the int-label constructors leave a property built in, while the string-label
 * ones mark it custom. isReadOnly, canDeleteProperty and canEditLabel are all derived from those
 * flags and from the "guarded" attribute. asJson maps the type to a field-type string and writes
 * "t", "n", "k", "v", "a" and "inputTraits"; the address and reference subclasses override it.
 * Java serialization carries the transient attribute JSON as a string.
 */
package com.landeria.onepassword.item;

import android.text.TextUtils;

import com.landeria.onepassword.b5.dataobj.templates.InputTrait;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.enums.Enumerations.FieldTypeEnum;
import com.landeria.onepassword.enums.Enumerations.ItemPropertyTypeEnum;
import com.landeria.onepassword.support.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import static com.landeria.onepassword.enums.Enumerations.FieldTypeEnum.CCARD;
import static com.landeria.onepassword.enums.Enumerations.FieldTypeEnum.DATE;
import static com.landeria.onepassword.enums.Enumerations.FieldTypeEnum.EMAIL;
import static com.landeria.onepassword.enums.Enumerations.FieldTypeEnum.FILE;
import static com.landeria.onepassword.enums.Enumerations.FieldTypeEnum.MONTH_YEAR;
import static com.landeria.onepassword.enums.Enumerations.FieldTypeEnum.PASSWORD;
import static com.landeria.onepassword.enums.Enumerations.FieldTypeEnum.PHONE;
import static com.landeria.onepassword.enums.Enumerations.FieldTypeEnum.TEXT;
import static com.landeria.onepassword.enums.Enumerations.FieldTypeEnum.URL;

public class ItemProperty implements Serializable {
    private static final long serialVersionUID = -8820682382834643038L;
    protected String mKey;
    private int mLabelResId;
    String mLabelStr = null;
    protected InputTrait mInputTrait;
    String mPlaceholder = null;
    String mValue;
    private final ItemPropertyTypeEnum mType;
    boolean mIsCustom = false;
    private boolean mIsReference = false;
    private boolean mIsHighlighted = false;
    /**
     * Transient, so default serialization skips it; writeObject and readObject carry it as its
     * string form instead. asJson emits it as "a", and isGuarded and isEmailAlias read it.
     */
    transient JSONObject mAttributesJson = null;
    private boolean mLastInGroup;
    private boolean mIsDeleted;
    /**
     * Called by setDeleted only when the property is marked deleted, and it receives the key
     * current at that moment.
     */
    private OnDeleteListener mOnDeleteListener;
    /**
     * Set only by allowEditingLabel and never cleared here; once true, canEditLabel returns true
     * even for guarded or built-in properties.
     */
    private boolean allowEditingLabel = false;
    private OPVAttachment mOpvAttachment;

    public interface OnDeleteListener {
        void onPropertyDeleted(String key);
    }


    /**
     * The int-label constructors leave mIsCustom false, so such a property is built in and is
     * editable as long as labelResId is non-zero.
     */
    public ItemProperty(String key, int labelResId, String value, ItemPropertyTypeEnum type) {
        mLabelResId = labelResId;
        mValue = value;
        mType = type;
        mKey = key;
    }

    public ItemProperty(String key, int labelResId) {
        this(key, labelResId, null, ItemPropertyTypeEnum.TEXT);
    }

    public ItemProperty(String key, String labelStr, String value) {
        this(key, labelStr, value, ItemPropertyTypeEnum.TEXT);
    }

    /**
     * A string label always marks the property custom, so it is editable and deletable unless
     * guarded; setReadOnly or setAsReferenceProperty can undo this later.
     */
    public ItemProperty(String key, String labelStr, String value, ItemPropertyTypeEnum type) {
        mLabelStr = labelStr;
        mValue = value;
        mType = type;
        mKey = key;
        mLabelResId = 0;      // Non built-in property
        mIsCustom = true;
    }

    public ItemProperty(String key, String labelStr, ItemPropertyTypeEnum type) {
        this(key, labelStr, null, type);
    }

    /**
     * Passes a null key and label but still goes through the string-label path, so the property is
     * custom; setAsNewProperty can give it a key afterwards.
     */
    public ItemProperty(ItemPropertyTypeEnum type) {
        this(null, null, null, type);
    }

    public ItemProperty(String key, int labelResId, ItemPropertyTypeEnum type) {
        this(key, labelResId, null, type);
    }

    public ItemProperty(String key, int labelResId, String value) {
        this(key, labelResId, value, ItemPropertyTypeEnum.TEXT);
    }

    public String getLabel() {
        return mLabelStr;
    }

    public void setLabel(String labelStr) {
        mLabelStr = labelStr;
    }

    public boolean hasPlaceholder() {
        return !TextUtils.isEmpty(mPlaceholder);
    }

    public String getPlaceholder() {
        return mPlaceholder;
    }

    public void setPlaceholder(String placeholder) {
        this.mPlaceholder = placeholder;
    }

    /**
     * True only with no resource label, not custom and not a reference; setReadOnly clears the
     * first two, so a property flagged as a reference still stays editable after it.
     */
    public boolean isReadOnly() {
        return (mLabelResId == 0 && !mIsCustom && !mIsReference);
    }

    public boolean isCustom() {
        return mIsCustom;
    }

    /**
     * Any value other than the exact string "yes", or no attribute object at all, counts as not
     * guarded.
     */
    public boolean isGuarded() {
        return mAttributesJson != null &&
                mAttributesJson.optString("guarded").equals("yes");
    }

    /**
     * Creates the attribute object lazily, so even setGuarded(false) on a property without
     * attributes leaves an empty object that asJson then writes as "a".
     */
    public void setGuarded(boolean guarded) throws JSONException {
        if (mAttributesJson == null)
            mAttributesJson = new JSONObject();
        if (guarded)
            mAttributesJson.put("guarded", "yes");
        else {
            if (mAttributesJson.has("guarded"))
                mAttributesJson.remove("guarded");
        }
    }

    /**
     * Only a "provider" entry that is a JSON object counts; a string or other non-object value
     * under that name does not make an alias.
     */
    public boolean isEmailAlias() {
        if (mType == ItemPropertyTypeEnum.EMAIL && mAttributesJson != null && mAttributesJson.optJSONObject("provider") != null)
            return true;
        return false;
    }

    public boolean canDeleteProperty() {
        return isCustom() && !isGuarded();
    }

    public void allowEditingLabel() {
        allowEditingLabel = true;
    }

    public boolean canEditLabel() {
        // && binds tighter than ||, so this reads as allowEditingLabel, or custom and not guarded.
        return allowEditingLabel || isCustom() && !isGuarded();
    }

    public ItemProperty setReadOnly() {
        mLabelResId = 0;
        mIsCustom = false;
        return this;
    }

    public boolean isLastInGroup() {
        return mLastInGroup;
    }

    /**
     * Nothing here sets the flag back to false.
     */
    public ItemProperty setLastInGroup() {
        mLastInGroup = true;
        return this;
    }

    public String getKey() {
        return mKey;
    }

    public int getLabelResId() {
        return mLabelResId;
    }

    public ItemPropertyTypeEnum getType() {
        return mType;
    }

    public String getValue() {
        return mValue;
    }

    public ItemProperty setValue(String value) {
        mValue = value;
        return this;
    }

    /**
     * Copies the attachment's mAttachNameDecr into the value, so hasValue and asJson see that
     * name; a null attachment throws NullPointerException here.
     */
    public ItemProperty setOpvAttach(OPVAttachment opvAttachment) {
        mOpvAttachment = opvAttachment;
        mValue = opvAttachment.mAttachNameDecr;
        return this;
    }

    public OPVAttachment getOpvAttach() {
        return mOpvAttachment;
    }

    public boolean hasValue() {
        return !TextUtils.isEmpty(mValue);
    }

    public void setInputTrait(InputTrait inputTrait) {
        mInputTrait = inputTrait;
    }

    public ItemProperty setAttributesJson(JSONObject attributesJson) {
        mAttributesJson = attributesJson;
        return this;
    }

    public JSONObject asJson() throws AppInternalError {
        JSONObject jsonObject = new JSONObject();

        try {
            // Null and empty values both become "", so the replace and split calls below never see
            // null.
            String value = "";
            if (!TextUtils.isEmpty(mValue))
                value = mValue;

            String title = "";
            if (!TextUtils.isEmpty(getLabel()))
                title = getLabel();
            jsonObject.put("t", title);

            // "n" is left out when the key is null or empty, while "t" is always written, as "" if
            // there is no label.
            if (!TextUtils.isEmpty(getKey()))
                jsonObject.put("n", getKey());

            // propType stays null for any type not matched below; COMMENT and COMMENT_INLINE keep
            // it null on purpose.
            String propType = null;
            if (getType() == ItemPropertyTypeEnum.TEXT)
                propType = TEXT.getValue();
            else if (getType() == ItemPropertyTypeEnum.PHONE)
                propType = PHONE.getValue();
            else if (getType() == ItemPropertyTypeEnum.PWD ||
                     getType() == ItemPropertyTypeEnum.PWD_NO_GENERATOR ||
                     getType() == ItemPropertyTypeEnum.TOTP ||
                     getType() == ItemPropertyTypeEnum.PWD_NUMBER ||
                     getType() == ItemPropertyTypeEnum.PWD_NUMBER_NO_GENERATOR)
                propType = PASSWORD.getValue();
            else if (getType() == ItemPropertyTypeEnum.EMAIL)
                propType = EMAIL.getValue();
            else if (getType() == ItemPropertyTypeEnum.DATE) {
                // A DATE-typed property must be an ItemPropertyDate or this cast throws
                // ClassCastException; day-showing dates map to DATE, the others to MONTH_YEAR.
                FieldTypeEnum fieldType = (((ItemPropertyDate) this).showDay() ? DATE : MONTH_YEAR);
                propType = fieldType.getValue();
            } else if (getType() == ItemPropertyTypeEnum.CCARD) {
                propType = CCARD.getValue();
                // Removes every "CCard_" substring, e.g. "CCard_abc" is written as "abc".
                value = value.replace("CCard_", "");
            } else if (getType() == ItemPropertyTypeEnum.LINK)
                propType = URL.getValue();
            else if (getType() == ItemPropertyTypeEnum.NUMBER)
                propType = TEXT.getValue();
            else if (getType() == ItemPropertyTypeEnum.B5_GENERIC_SELECTOR ||
                    getType() == ItemPropertyTypeEnum.BANK_TYPE ||
                    getType() == ItemPropertyTypeEnum.DB_TYPE ||
                    getType() == ItemPropertyTypeEnum.WIRELESS_SECURITY_TYPE ||
                    getType() == ItemPropertyTypeEnum.POP_TYPE ||
                    getType() == ItemPropertyTypeEnum.AUTH_MTHD ||
                    getType() == ItemPropertyTypeEnum.YESNO ||
                    getType() == ItemPropertyTypeEnum.SECURITY ||
                    getType() == ItemPropertyTypeEnum.SEX)
                propType = FieldTypeEnum.MENU.getValue();
            else if (getType() == ItemPropertyTypeEnum.COUNTRY)
                propType = TEXT.getValue();
            else if (getType() == ItemPropertyTypeEnum.FILE)
                propType = FILE.getValue();
            else if (getType() == ItemPropertyTypeEnum.COMMENT) {
            } else if (getType() == ItemPropertyTypeEnum.COMMENT_INLINE) {
            }    // Skip

            // Any type left without a field type fails here, except the three label-only types;
            // for those the JSON ends with just "t" and possibly "n".
            if (propType == null && getType() != ItemPropertyTypeEnum.COMMENT && getType() != ItemPropertyTypeEnum.COMMENT_INLINE && getType() != ItemPropertyTypeEnum.SECTION_HEADER)
                throw new AppInternalError("ItemProperty.asJson(): cannot get property type for:" + getType() + " k:" + (!TextUtils.isEmpty(getKey()) ? getKey() : "NULL"));
            if (getType() != ItemPropertyTypeEnum.SECTION_HEADER && getType() != ItemPropertyTypeEnum.COMMENT && getType() != ItemPropertyTypeEnum.COMMENT_INLINE) {

                jsonObject.put("k", propType);
                // Month-year values are packed into digits: "2024-3" splits into "2024" and "3",
                // the month is padded to "03", and the result is "202403"; a value without a dash
                // such as "2024" is kept as it is.
                if (propType.equals(MONTH_YEAR.getValue())) {
                    String[] str = value.split("-");
                    if (str.length > 1) {
                        if (!TextUtils.isEmpty(str[1]) && str[1].length() < 2)
                            str[1] = "0" + str[1];
                        value = str[0] + (!TextUtils.isEmpty(str[1]) ? str[1] : "");
                    } else
                        value = str[0];
                }
                // A file value must be JSON object text; a parse failure comes out as
                // AppInternalError through the catch below.
                if (getType() == ItemPropertyTypeEnum.FILE && !TextUtils.isEmpty(value)) {
                    jsonObject.put("v", new JSONObject(value));
                } else if (getType() == ItemPropertyTypeEnum.DATE && TextUtils.isEmpty(value)) {
                     // "v" has not been put at this point, so this simply leaves the key out for
                     // empty dates.
                     jsonObject.remove("v");
                } else if (getType() == ItemPropertyTypeEnum.DATE && TextUtils.isDigitsOnly(value)) {
                    // Digit-only dates such as the packed "202403" are written as numbers;
                    // day-showing dates keep their dashes and are written as strings.
                    jsonObject.put("v", Long.valueOf(value));
                } else
                    jsonObject.put("v", value);

                if (mAttributesJson != null)
                    jsonObject.put("a", mAttributesJson);
                if (mInputTrait != null)
                    jsonObject.put("inputTraits", mInputTrait.asJson());
            }
            return jsonObject;
        } catch (JSONException err) {
            throw new AppInternalError("ItemProperty.asJson():" + Utils.getExceptionName(err));
        }
    }

    public boolean isDeleted() {
        return mIsDeleted;
    }

    /**
     * The listener fires only when the flag is set to true; clearing it notifies no one.
     */
    public void setDeleted(boolean deleted) {
        mIsDeleted = deleted;
        if (deleted && mOnDeleteListener != null) {
            mOnDeleteListener.onPropertyDeleted(mKey);
        }
    }

    /**
     * Replaces any existing key with a fresh short id, prefixed with "TOTP_" for TOTP properties.
     */
    public ItemProperty setAsNewProperty() throws AppInternalError {
        // Generate random key for the new field
        mKey = ItemPropertyTypeEnum.TOTP == mType ? ("TOTP_" + Utils.getShortUuid()) : Utils.getShortUuid();
        return this;
    }

    public void setOnDeleteListener(OnDeleteListener onDeleteListener) {
        mOnDeleteListener = onDeleteListener;
    }

    public ItemProperty setAsCustomProperty(boolean isCustom) {
        mIsCustom = isCustom;
        return this;
    }

    /**
     * The custom flag is cleared in both cases, so passing false leaves the property neither
     * custom nor a reference.
     */
    public ItemProperty setAsReferenceProperty(boolean isReference) {
        mIsReference = isReference;
        mIsCustom = false;
        return this;
    }

    public boolean isReferenceProperty() {
        return mIsReference;
    }

    public boolean isHighlighted() {
        return mIsHighlighted;
    }

    public ItemProperty setHighlight(boolean highlighted) {
        mIsHighlighted = highlighted;
        return this;
    }

    /**
     * The attribute JSON, or null, is written right after the default fields; readObject must read
     * it back in the same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(mAttributesJson != null ? mAttributesJson.toString() : null);
    }

    /**
     * Malformed attribute text becomes an IOException, so deserialization fails rather than yield
     * an object without its attributes.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String attributes = (String) in.readObject();
        try {
            mAttributesJson = attributes != null ? new JSONObject(attributes) : null;
        } catch (JSONException err) {
            throw new IOException(err);
        }
    }
}
