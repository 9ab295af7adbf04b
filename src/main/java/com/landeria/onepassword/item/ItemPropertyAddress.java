/*
 * Groups five address lines into one property. init builds child ItemProperty objects for street,
 * city, state, zip and country, and the UI edits them through getAddressPropertyList. hasValue and
 * setDeleted fan out over these children. asJson collapses them into one "address" entry whose "v"
 * object is keyed by each child key, and the JSON constructor reads the same keys back.
 */
package com.landeria.onepassword.item;

import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.support.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemPropertyAddress extends ItemProperty {
    private List<ItemProperty> mAddressPropertyList;

    /**
     * Address labels are fixed, whatever the custom flag, guarded state or allowEditingLabel say
     * in the base class.
     */
    public boolean canEditLabel() {
        return false;
    }

    /**
     * The int-label super constructor leaves the property non-custom, but init then sets
     * mIsCustom, so every address is custom.
     */
    public ItemPropertyAddress(String key) {
        super(key, R.string.lbl_Address, Enumerations.ItemPropertyTypeEnum.ADDRESS);
        init("", "", "", "", "", null);
    }

    /**
     * A missing "n" gives an empty key and a missing "t" a null label; a missing "v" gives empty
     * children, since optString returns "" for absent keys.
     */
    public ItemPropertyAddress(JSONObject propJson) {
        super(propJson.optString("n"), R.string.lbl_Address, Enumerations.ItemPropertyTypeEnum.ADDRESS);
        JSONObject valueJson = propJson.optJSONObject("v");
        if (valueJson == null)
            valueJson = new JSONObject();
        mLabelStr = propJson.optString("t", null);
        init(valueJson.optString("street"), valueJson.optString("city"),
             valueJson.optString("zip"), valueJson.optString("state"),
             valueJson.optString("country"), propJson.optJSONObject("a"));
    }

    /**
     * Parameters come as street, city, zip, state, while the list holds street, city, state, zip,
     * so callers must pass zip before state. Each child shares this one attribute object, so later
     * puts on it show in all of them, but a null here leaves every child without one.
     */
    public void init(String street, String city, String zip, String state, String country, JSONObject attributesJson) {
        mIsCustom = true;
        mAttributesJson = attributesJson;
        mAddressPropertyList = new ArrayList<>();
        mAddressPropertyList.add(new ItemProperty("street", R.string.lbl_Street, street).setAttributesJson(mAttributesJson));
        mAddressPropertyList.add(new ItemProperty("city", R.string.lbl_CityTownSuburb, city).setAttributesJson(mAttributesJson));
        mAddressPropertyList.add(new ItemProperty("state", R.string.lbl_State, state).setAttributesJson(mAttributesJson));
        mAddressPropertyList.add(new ItemProperty("zip", R.string.lbl_PostalZip, zip).setAttributesJson(mAttributesJson));
        mAddressPropertyList.add(new ItemProperty("country", R.string.lbl_Country, country, Enumerations.ItemPropertyTypeEnum.COUNTRY).setAttributesJson(mAttributesJson));
    }

    public List<ItemProperty> getAddressPropertyList() {
        return mAddressPropertyList;
    }

    /**
     * True as soon as any child has a non-empty value; the parent's own mValue is never checked.
     */
    public boolean hasValue() {
        for (ItemProperty field : mAddressPropertyList) {
            if (!TextUtils.isEmpty(field.getValue()))
                return true;
        }
        return false;
    }

    @Override
    public void setDeleted(boolean deleted) {
        // The parent's listener fires first with the address key, then each child's listener, if
        // any, with that child's key.
        super.setDeleted(deleted);
        for (ItemProperty field : mAddressPropertyList) {
            field.setDeleted(deleted);
        }
    }

    @Override
    public JSONObject asJson() throws AppInternalError {
        JSONObject propertyJson = new JSONObject();
        JSONObject valuesJson = new JSONObject();

        try {
            propertyJson.put("n", getKey());

            propertyJson.put("k", "address");
            // Falls back to the title "address", so an address loaded without "t" is written back
            // with that title.
            propertyJson.put("t", !TextUtils.isEmpty(getLabel()) ? getLabel() : "address");
            if (mAttributesJson != null)
                propertyJson.put("a", mAttributesJson);

            for (ItemProperty field : mAddressPropertyList) {
                String value = field.getValue();
                String key = field.getKey();
                if (TextUtils.isEmpty(value)) {
                    // This covers null values too, so all five keys are always present in "v".
                    value = "";  // Empty fields are stored as empty strings
                }
                valuesJson.put(key, value);
            }
            propertyJson.put("v", valuesJson);
            if (mInputTrait != null)
                propertyJson.put("inputTraits", mInputTrait.asJson());

        } catch (JSONException err) {
            throw new AppInternalError("ItemPropertyAddress.asJson():" + Utils.getExceptionName(err));
        }
        return propertyJson;
    }
}
