/*
 * Defines the MobileMe item type. The constructor sets its type name and category id.
 * createFreshPropertiesList builds one group of account fields, with typed email, number and date
 * entries, and then appends the base class's properties. The subtitle is the account email.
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
public class MobileMe extends GenericItem {

    public MobileMe() {
        mTypeName = "wallet.onlineservices.DotMac";
        mTypeId = CategoryEnum.ITEM_TYPE_ID_DOTMAC;
    }

    @Override
    protected List<ItemProperty> createFreshPropertiesList() {

        List<ItemProperty> objProps = new ArrayList<>();

        objProps.add(new ItemProperty("email", R.string.lbl_UserName_email_id, Enumerations.ItemPropertyTypeEnum.EMAIL));
        objProps.add(new ItemProperty("member_name", R.string.lbl_MemberName));
        objProps.add(new ItemPropertyPassword("password", R.string.lbl_Pwd));
        // NUMBER typing marks the storage amount as numeric rather than free text.
        objProps.add(new ItemProperty("idisk_storage", R.string.lbl_AvailIDistStorage, Enumerations.ItemPropertyTypeEnum.NUMBER));
        objProps.add(new ItemPropertyDate("renewal_date", R.string.lbl_RenewalDate, true));
        objProps.add(new ItemProperty("activation_key", R.string.lbl_ActivationKey).setLastInGroup());

        objProps.addAll(super.createFreshPropertiesList());
        return objProps;
    }

    @Override
    public void setSubtitleInternal(JSONObject fields) {
        // This reads "email" directly with optString instead of using the base helper, so an
        // absent email gives an empty subtitle.
        mSubtitle = fields.optString("email");
    }
}
