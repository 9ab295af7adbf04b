/*
 * Describes an online-storage credential item. The constructor sets its type name and id.
 * createFreshPropertiesList puts path, email, password and two key fields ahead of the inherited
 * fields. The subtitle is the email address.
 */
package com.landeria.onepassword.item;

import com.landeria.onepassword.R;
import com.landeria.onepassword.enums.CategoryEnum;
import com.landeria.onepassword.enums.Enumerations;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.json.JSONObject;

@Entity
@Table(name = "item")
public class  AmazonS3 extends GenericItem {

    public AmazonS3() {
        mTypeName = "wallet.onlineservices.AmazonS3";
        mTypeId = CategoryEnum.ITEM_TYPE_ID_AMAZON;
    }

    @Override
    protected List<ItemProperty> createFreshPropertiesList() {
        // Both key fields are built as ItemPropertyPassword, like the password itself, and the
        // last one closes the group before the superclass fields.
        List<ItemProperty> properties = new ArrayList<>();
        properties.add(new ItemProperty("path", R.string.lbl_Path));
        properties.add(new ItemProperty("email", R.string.lbl_Email, Enumerations.ItemPropertyTypeEnum.EMAIL));
        properties.add(new ItemPropertyPassword("password", R.string.lbl_Pwd));
        properties.add(new ItemPropertyPassword("access_key_id", R.string.lbl_Access_key_id));
        properties.add(new ItemPropertyPassword("access_key", R.string.lbl_Access_key)
                .setLastInGroup());

        properties.addAll(super.createFreshPropertiesList());

        return properties;
    }

    @Override
    public void setSubtitleInternal(JSONObject detailsJSon) {
        // Reads the field directly with optString, which returns an empty string when "email" is
        // missing instead of throwing, so this override declares no AppInternalError.
        mSubtitle = detailsJSon.optString("email");
    }
}
