/*
 * Defines the passport item type. The constructor sets its type name and category id.
 * createFreshPropertiesList builds a single group of identity fields, typed for sex and dates, and
 * then appends the base class's properties. The subtitle is the passport number.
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
public class Passport extends GenericItem {

    public Passport() {
        mTypeName = "wallet.government.Passport";
        mTypeId = CategoryEnum.ITEM_TYPE_ID_PASSPORT;
    }

    @Override
    protected List<ItemProperty> createFreshPropertiesList() {

        List<ItemProperty> objProps = new ArrayList<>();

        objProps.add(new ItemProperty("type", R.string.lbl_Type));
        objProps.add(new ItemProperty("issuing_country", R.string.lbl_IssuingCountry));
        objProps.add(new ItemProperty("number", R.string.lbl_Number));
        objProps.add(new ItemProperty("fullname", R.string.lbl_FullName));
        // SEX typing gives this field its own property type instead of free text.
        objProps.add(new ItemProperty("sex", R.string.lbl_Sex, Enumerations.ItemPropertyTypeEnum.SEX));
        objProps.add(new ItemProperty("nationality", R.string.lbl_Nationality));
        objProps.add(new ItemProperty("issuing_authority", R.string.lbl_IssuingAuthority));
        // The birth, issue and expiry dates are date properties, all created with true as the
        // third argument.
        objProps.add(new ItemPropertyDate("birthdate", R.string.lbl_BirthDate, true));
        objProps.add(new ItemProperty("birthplace", R.string.lbl_BirthPlace));
        objProps.add(new ItemPropertyDate("issue_date", R.string.lbl_IssuedDate, true));
        // The expiry date closes the only passport group, so the base properties start a new
        // group.
        objProps.add(new ItemPropertyDate("expiry_date", R.string.lbl_ExpiryDate, true).setLastInGroup());

        objProps.addAll(super.createFreshPropertiesList());
        return objProps;
    }

    @Override
    public void setSubtitleInternal(JSONObject fields) throws AppInternalError {
        // Uses "number" as the subtitle key through the base helper.
        setSubtitleInternal(fields, "number");
    }
}
