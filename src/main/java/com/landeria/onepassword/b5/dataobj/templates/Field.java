/*
 * Builds one item-template field from its JSON description, resolving titles, menu labels and the
 * placeholder through an optional localization JSON object. The constructor reads "type" and
 * "name" (both required), then "title", "menuitems", "inputTraits" and "attributes"; everything
 * later is read through the is-predicates, which classify the field by comparing mType with field
 * type enumeration values and, for text fields, by the input trait. printInfo builds a debug
 * string from the same predicates.
 */
package com.landeria.onepassword.b5.dataobj.templates;

import android.content.Context;
import android.text.TextUtils;

import com.landeria.onepassword.enums.Enumerations;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Item field
 */
public class Field {

    public String mType;

    public String mName;

    public String mNameI18;   // field localized title

    /**
     * Stays null when the JSON has no "menuitems" array; an empty array gives an empty list, which
     * isMenu still treats as not a menu.
     */
    private List<MenuItem> mMenuItems = null; // could be null

    private InputTrait mInputTrait;

    public String mPlaceholder = null;

    private JSONObject mAttributesJson = null;

    /**
     * i18nJson may be null, in which case every label falls back to the raw names and no
     * placeholder is set.
     */
    public Field(Context ctx, JSONObject json, JSONObject i18nJson) throws JSONException {
        // getString throws JSONException when "type" or "name" is absent, so the constructor fails
        // for such fields.
        mType = json.getString("type");
        mName = json.getString("name");   // field name

        mNameI18 = json.optString("title");// field localized title
        if (TextUtils.isEmpty(mNameI18)) {
            // Title lookup order: the field's own "title", then the localization entry keyed by
            // the field name, then the field name itself.
            mNameI18 = (i18nJson == null || !i18nJson.has(mName)) ? mName : i18nJson.getString(mName);
        }

        JSONArray menuItems = json.optJSONArray("menuitems");
        if (menuItems != null)  {
            if (mMenuItems == null) {
                mMenuItems = new ArrayList<>();
            }
            if (menuItems.length() > 0) {
                for (int i = 0; i < menuItems.length(); i++) {
                    final String menuName = menuItems.getString(i);
                    // Menu labels are looked up under "menu.<field>.<item>"; for field "country"
                    // and item "us" the key is "menu.country.us", falling back to "us" when
                    // absent.
                    String menuI18 = (i18nJson == null || !i18nJson.has("menu." + mName + "." + menuName)) ? null : i18nJson.getString("menu." + mName + "." + menuName);
                    menuI18 = menuI18 == null ? menuName : menuI18;
                    mMenuItems.add(new MenuItem(i, menuName, menuI18));
                }
            }
        }

        final JSONObject inputTraits = json.optJSONObject("inputTraits");
        if (inputTraits != null) {
            mInputTrait = new InputTrait(inputTraits);
        }

        // The "placeholder" attribute holds a localization key, not text; if that key is missing
        // from i18nJson the placeholder becomes an empty string.
        mAttributesJson = json.optJSONObject("attributes");
        if (mAttributesJson != null) {
            final String placeholderSource = mAttributesJson.optString("placeholder");
            if (!TextUtils.isEmpty(placeholderSource) && i18nJson != null) {
                mPlaceholder = i18nJson.optString(placeholderSource);
            }
        }
    }

    public List<MenuItem> getMenuItems() {
        return mMenuItems;
    }

    public String printInfo() {
        String info = "--\nField Type:" + mType + " Name:" + mName + " i18=>\"" + mNameI18 + "\"";
        String type = null;

        // The first matching predicate wins, so the order decides the tag; isEmail, isCCard and
        // isText have no tag here.
        if (isAddress()) {
            type = "ADDRESS";
        } else if (isDate()) {
            type = "DATE";
        } else if (isMenu()) {
            type = "MENU";
        } else if (isNumeric()) {
            type = "NUMERIC";
        } else if (isMonthYear()) {
            type = "MONTHYEAR";
        } else if (isPhone()) {
            type = "PHONE";
        } else if (isUrl()) {
            type = "URL";
        } else if (isPwd()) {
            type = "PWD";
        } else if (isGender()) {
            type = "SEX";
        }

        if (!TextUtils.isEmpty(type)) {
            info += " [" + type + "]";
        }

        if (mMenuItems != null) {
            info += "\nMenu GetItems";
            for (MenuItem item : mMenuItems) {
                info += "\n" + item.printInfo();
            }
        }

        return info;
    }

    public boolean isPwd() {
        return mType.equals(Enumerations.FieldTypeEnum.PASSWORD.getValue());
    }

    public boolean isGender() {
        return mType.equals(Enumerations.FieldTypeEnum.SEX.getValue());
    }

    /**
     * A MENU type alone is not enough; at least one parsed menu item is required.
     */
    public boolean isMenu() {
        return mType.equals(Enumerations.FieldTypeEnum.MENU.getValue()) && mMenuItems != null && !mMenuItems.isEmpty();
    }

    public boolean isDate() {
        return mType.equals(Enumerations.FieldTypeEnum.DATE.getValue());
    }

    public boolean isUrl() {
        // Only the URL check ignores case; every other type comparison is exact.
        return mType.equalsIgnoreCase(Enumerations.FieldTypeEnum.URL.getValue());
    }

    public boolean isPhone() {
        return mType.equals(Enumerations.FieldTypeEnum.PHONE.getValue());
    }

    public boolean isMonthYear() {
        return mType.equals(Enumerations.FieldTypeEnum.MONTH_YEAR.getValue());
    }

    public boolean isEmail() {
        // A TEXT field also counts as email when its input trait says so.
        return mType.equals(Enumerations.FieldTypeEnum.EMAIL.getValue()) || (mType.equals(Enumerations.FieldTypeEnum.TEXT.getValue()) && mInputTrait != null && mInputTrait.isEmail());
    }

    public boolean isNumeric() {
        return mType.equals(Enumerations.FieldTypeEnum.TEXT.getValue()) && mInputTrait != null && mInputTrait.isKbNumeric();
    }

    public boolean isCCard() {
        return mType.equals(Enumerations.FieldTypeEnum.CCARD.getValue());
    }

    public boolean isText() {
        // A TEXT field with no input trait counts as plain text; with a trait, only its text or
        // URL setting makes it so.
        return mType.equals(Enumerations.FieldTypeEnum.TEXT.getValue()) && (mInputTrait == null || mInputTrait.isText() || mInputTrait.isUrl());
    }

    public boolean isAddress() {
        return mType.equals(Enumerations.FieldTypeEnum.ADDRESS.getValue());
    }

    public InputTrait getInputTrait() {
        return mInputTrait;
    }

    public JSONObject getAttributesJson() {
        return mAttributesJson;
    }

}
