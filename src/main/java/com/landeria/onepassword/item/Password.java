/*
 * Defines the password item type, whose fresh fields are one password plus the base class's
 * properties. prepareForSave copies the strength of the property keyed "password" into
 * mPasswordStrength, and the B5 save path reuses it. fillProperties runs after the base fill: it
 * takes the password from the JSON in mSecureContent and places it first, then inserts the website
 * properties right after it. getClippableProperty returns the first password-typed property.
 */
package com.landeria.onepassword.item;

import android.content.Context;
import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.enums.CategoryEnum;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.support.Utils;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.json.JSONObject;

@Entity
@Table(name = "item")
public class Password extends GenericItem {

    public Password() {
        mTypeName = "passwords.Password";
        mTypeId = CategoryEnum.ITEM_TYPE_ID_PASSWORD;
    }

    @Override
    public String getDisplayListStrLine2() {
        // Falls back to the base second line when no creation-date subtitle was set.
        return !TextUtils.isEmpty(mSubtitle) ? mSubtitle : super.getDisplayListStrLine2();
    }

    @Override
    protected List<ItemProperty> createFreshPropertiesList() {

        List<ItemProperty> objProps = new ArrayList<>();

        objProps.add(new ItemPropertyPassword("password", R.string.lbl_Pwd).setLastInGroup());

        objProps.addAll(super.createFreshPropertiesList());
        return objProps;
    }

    @Override
    public boolean prepareForSave(Context ctx, String title) throws Exception {
        // The base result is ignored, so this returns true whenever neither call throws.
        super.prepareForSave(ctx, title);
        for(ItemProperty prop : mPropertiesList) {
            // Get item password strength
            if(!TextUtils.isEmpty(prop.getKey())
                    && (prop instanceof ItemPropertyPassword)
                    && "password".equalsIgnoreCase(prop.getKey())) {
                // Only the first property whose key is "password", ignoring case, is used.
                mPasswordStrength = ((ItemPropertyPassword)prop).getPasswordStrength();
                break;
            }
        }
        return true;
    }

    @Override
    public boolean prepareForSaveB5 (Context ctx, String title) throws Exception {
        // Both save paths share the strength capture above.
        return prepareForSave(ctx, title);
    }

    @Override
    public void setSubtitleInternal(JSONObject fields) {
        // Count subtitle as a creation date of the password
        if(mCreatedDate > 0L) {
            // The creation date is multiplied by 1000 before formatting. With a zero or negative
            // date the subtitle is left as it was, and fields is not read.
            mSubtitle = Utils.getSystemLocaleFormattedDateTime(mCreatedDate * 1000L);
        }
    }

    @Override
    public GenericItem fillProperties(Context context) throws AppInternalError {
        super.fillProperties(context);

        try {
            // A custom property that is not a section header makes the secure-content password get
            // applied even when the first property is already a filled password.
            boolean customFieldsFound = false;
            for(ItemProperty property : mPropertiesList) {
                if(property.mIsCustom
                        && (property.getType() != Enumerations.ItemPropertyTypeEnum.SECTION_HEADER)) {
                    customFieldsFound = true;
                    break;
                }
            }

            ItemProperty firstProperty = null;
            if(!mPropertiesList.isEmpty()) {
                firstProperty = mPropertiesList.get(0);
            }

            // The password is applied when custom fields exist or the first property is not a
            // filled password, and only when secure content exists. customFieldsFound implies a
            // non-empty list, so firstProperty is not null inside this block.
            if((customFieldsFound
                    || (firstProperty != null
                        && (firstProperty.getType() != Enumerations.ItemPropertyTypeEnum.PWD
                            || TextUtils.isEmpty(firstProperty.getValue()) )))
                            && !TextUtils.isEmpty(mSecureContent)) {


                JSONObject secureContObj = new JSONObject(mSecureContent);
                if(secureContObj.has("password")) {
                    String  secureContPwd = secureContObj.getString("password");
                    // If the first property is, for example, a custom text field, a new
                    // highlighted password is inserted before it; an existing first password
                    // property is overwritten instead.
                    if(firstProperty.getType() != Enumerations.ItemPropertyTypeEnum.PWD) {
                        // Just add password in the first position
                         ItemPropertyPassword passwordProp =
                                 new ItemPropertyPassword("password",
                                         R.string.lbl_Pwd);
                        passwordProp.setHighlight(true);
                        passwordProp.setValue(secureContPwd);

                        // Remember this actual password for password history
                        mPasswordHistoryProperty = new ItemProperty(passwordProp.getKey(),
                                passwordProp.getLabel(),
                                passwordProp.getValue());

                        mPropertiesList.add(0, passwordProp);
                    } else {
                        // We already have such property
                        firstProperty.setValue(secureContPwd)
                                .setHighlight(true);
                    }
                }
            }

            // Now add Websites if needed
            if(mPropertiesList != null) {
                // An item without website properties still gets one built from the overview-level
                // URL.
                if(mUrlPropertyList.isEmpty()) {
                    // No website url specified - use the url from the overview level
                    mUrlPropertyList.add(getItemPropertyForDefaultUrl(null, null, false));
                }
                // Websites go after a leading password, so a list [password, pin] becomes
                // [password, url, pin]; otherwise they go first.
                int insertPosition = ( !mPropertiesList.isEmpty()
                        && mPropertiesList.get(0).getType() == Enumerations.ItemPropertyTypeEnum.PWD) ? 1 : 0;
                mPropertiesList.addAll(insertPosition, mUrlPropertyList);
            }

            return this;

        } catch (Exception e) {
            // Any failure is rethrown with the item's uuid and id to identify the broken record.
            throw new AppInternalError("fillProperties() " + "uuid:" + mUuId + " (" + id + ")" + " => [" + Utils.getExceptionName(e) + "]");
        }
    }

    @Override
    public ItemProperty getClippableProperty() {
        // Returns null for an empty list or one without a PWD-typed property.
        if(mPropertiesList != null && !mPropertiesList.isEmpty()) {
            for(ItemProperty itemProp : mPropertiesList) {
                if(itemProp.getType() == Enumerations.ItemPropertyTypeEnum.PWD) {
                    return itemProp;
                }
            }
        }
        return null;
    }
}
