/*
 * Describes the driver's licence item type. The constructor sets its type name and id.
 * createFreshPropertiesList builds one group of personal and licence fields ending with the expiry
 * date, followed by the inherited fields. The subtitle is the licence number.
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
public class DriverLicense extends GenericItem {

    public DriverLicense() {
        mTypeName = "wallet.government.DriversLicense";
        mTypeId = CategoryEnum.ITEM_TYPE_ID_DRIVERS_LICENSE;
    }

    @Override
    protected List<ItemProperty> createFreshPropertiesList() {
        List<ItemProperty> properties = new ArrayList<>();
        // All eleven fields form one group closed by expiry_date; birthdate passes true to
        // ItemPropertyDate while expiry_date passes false.
        properties.add(new ItemProperty("fullname", R.string.lbl_FullName));
        properties.add(new ItemProperty("address", R.string.lbl_Address));
        properties.add(new ItemPropertyDate("birthdate", R.string.lbl_BirthDate, true));
        // The sex field uses the SEX property type, unlike the plain text fields around it.
        properties.add(new ItemProperty("sex", R.string.lbl_Sex, Enumerations.ItemPropertyTypeEnum.SEX));
        properties.add(new ItemProperty("height", R.string.lbl_Height));
        properties.add(new ItemProperty("number", R.string.lbl_Number));
        properties.add(new ItemProperty("class", R.string.lbl_LicenseClass));
        properties.add(new ItemProperty("conditions", R.string.lbl_Conditions));
        properties.add(new ItemProperty("state", R.string.lbl_State));
        properties.add(new ItemProperty("country", R.string.lbl_Country));
        properties.add(new ItemPropertyDate("expiry_date", R.string.lbl_ExpiryDate, false)
                .setLastInGroup());

        properties.addAll(super.createFreshPropertiesList());

        return properties;
    }

    @Override
    public void setSubtitleInternal(JSONObject detailsJSon) throws AppInternalError {
        // Subtitle comes from the "number" field through the inherited overload.
        setSubtitleInternal(detailsJSon, "number");
    }
}
