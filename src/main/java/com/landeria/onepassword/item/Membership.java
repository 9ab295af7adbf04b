/*
 * Defines the membership item type. The constructor sets its type name and category id.
 * createFreshPropertiesList builds one group of organisation, contact, member and date fields,
 * ending with a PIN, and then appends the base class's properties. The subtitle is the member
 * name.
 */
package com.landeria.onepassword.item;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.enums.CategoryEnum;
import com.landeria.onepassword.enums.Enumerations;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.json.JSONObject;

@Entity
@Table(name = "item")
public class Membership extends GenericItem {

    public Membership() {
        mTypeName = "wallet.membership.Membership";
        mTypeId = CategoryEnum.ITEM_TYPE_ID_MEMBERSHIP;
    }

    @Override
    protected List<ItemProperty> createFreshPropertiesList() {

        List<ItemProperty> objProps = new ArrayList<>();

        objProps.add(new ItemProperty("org_name", R.string.lbl_Company));
        objProps.add(new ItemProperty("website", R.string.lbl_Website, Enumerations.ItemPropertyTypeEnum.LINK));
        objProps.add(new ItemProperty("phone", R.string.lbl_Phone, Enumerations.ItemPropertyTypeEnum.PHONE));
        objProps.add(new ItemProperty("member_name", R.string.lbl_MemberName));
        objProps.add(new ItemProperty("membership_no", R.string.lbl_MembershipNo));
        // Both dates pass false as the third argument, whereas the license and passport dates pass
        // true.
        objProps.add(new ItemPropertyDate("member_since", R.string.lbl_MembershipSince, false));
        objProps.add(new ItemPropertyDate("expiry_date", R.string.lbl_ExpiryDate, false));
        // The PIN is built as a password property, so it is handled like any other password field,
        // and it carries the generic password label. It also closes the membership group.
        objProps.add(new ItemPropertyPassword("pin", R.string.lbl_Pwd).setLastInGroup());

        objProps.addAll(super.createFreshPropertiesList());
        return objProps;
    }

    @Override
    public void setSubtitleInternal(JSONObject fields) throws AppInternalError {
        // Uses the base helper with "member_name", so lists show the member rather than the
        // organisation.
        setSubtitleInternal(fields, "member_name");
    }
}
