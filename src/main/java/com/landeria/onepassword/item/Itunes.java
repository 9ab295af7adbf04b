/*
 * Defines the iTunes item type. The constructor sets its type name and category id.
 * createFreshPropertiesList builds Apple ID, password, security question and answer fields, ends
 * the group after the answer, and then appends the base class's properties. The list subtitle is
 * the "username" field.
 */
package com.landeria.onepassword.item;

import com.landeria.onepassword.R;
import com.landeria.onepassword.enums.CategoryEnum;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.json.JSONObject;

@Entity
@Table(name = "item")
public class Itunes extends GenericItem {

    public Itunes() {
        mTypeName = "wallet.onlineservices.iTunes";
        mTypeId = CategoryEnum.ITEM_TYPE_ID_ITUNES;
    }

    @Override
    protected List<ItemProperty> createFreshPropertiesList() {

        List<ItemProperty> objProps = new ArrayList<>();

        objProps.add(new ItemProperty("username", R.string.lbl_AppleId));
        objProps.add(new ItemPropertyPassword("password", R.string.lbl_Pwd));
        objProps.add(new ItemProperty("question", R.string.lbl_SecurityQuestion));
        objProps.add(new ItemProperty("answer", R.string.lbl_SecurityAnswer).setLastInGroup());

        objProps.addAll(super.createFreshPropertiesList());
        return objProps;
    }

    @Override
    public void setSubtitleInternal(JSONObject fields) {
        // optString yields an empty string when "username" is absent, so the subtitle is set even
        // for items without that field.
        mSubtitle = fields.optString("username");
    }
}
