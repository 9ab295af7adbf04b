/*
 * Represents a section header as an item property with no value. It keeps two latched flags: one
 * for whether the section holds properties with values, and one for whether it holds guarded
 * fields. It serialises itself as a name and title pair. A section counts as custom only when it
 * has a real key other than "extra", and a new section gets a random key.
 */
package com.landeria.onepassword.item;

import android.text.TextUtils;

import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.support.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents section
 *
 */
public class PropertySection extends ItemProperty {

    private static final long serialVersionUID = -7763330084681266309L;

    // Names used for saving section only

    public static final String JSON_SECTIONS_KEY = "sections";

    public static final String JSON_FIELDS_KEY = "fields";
    public static final String JSON_NAME_KEY = "name";

    /**
     * Once set to true, this flag is never cleared.
     */
    private boolean mHasPropertiesWithValues;

    // This property has no value but indicates if this section contains
    // properties with guarded field (password)
    private boolean mHasGuardedFields = false;

    public PropertySection(String name, int titleId) {
        super(name, titleId, null, Enumerations.ItemPropertyTypeEnum.SECTION_HEADER);
    }

    public PropertySection(String name, String title) {
        super(name, title, null, Enumerations.ItemPropertyTypeEnum.SECTION_HEADER);
    }

    public void setHasPropertyWithValuesFlag(boolean value) {
        // A false argument never resets the flag, so callers can report each child property in
        // turn.
        if (!mHasPropertiesWithValues && value) {
            mHasPropertiesWithValues = true;
        }
    }

    public boolean hasPropertiesWithValues() {
        return mHasPropertiesWithValues;
    }

    @Override
    public boolean canEditLabel() {
        // Only custom sections, as defined by isCustom below, allow their label to be edited.
        return isCustom();
    }

    @Override
    public JSONObject asJson() throws AppInternalError {

        try {
            // Only the key and the label are written; the section's child fields are not included
            // here.
            return new JSONObject()
                    .put(JSON_NAME_KEY, getKey())
                    .put("title", getLabel());
        } catch (JSONException e) {
            throw new AppInternalError("PropertySection.asJson():" + Utils.getExceptionName(e));
        }
    }

    @Override
    public boolean isCustom() {
        // This property is treated as non-custom if its key is empty or equals "extra"
        return super.isCustom()
                && !TextUtils.isEmpty(mKey)
                && !mKey.equals("extra");
    }

    @Override
    public ItemProperty setAsNewProperty() throws AppInternalError {
        // Give the new section a unique key
        mKey = "Section_"+ Utils.getShortUuid();
        return this;
    }

    @Override
    public boolean isGuarded() {
        // A section counts as guarded when any guarded field has been reported to it, or when the
        // base property is guarded.
        return mHasGuardedFields || super.isGuarded();
    }

    @Override
    public void setGuarded(boolean newValue) throws JSONException {
        mHasGuardedFields = true;
    }
}
