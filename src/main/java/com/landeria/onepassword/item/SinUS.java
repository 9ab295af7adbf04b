/*
 * Defines the US social security item type, with a name and a number as its own properties and the
 * base-class properties after them; the subtitle comes from the "name" value.
 */
package com.landeria.onepassword.item;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.enums.CategoryEnum;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.json.JSONObject;

// A US social security number record.
@Entity
@Table(name ="item")
public class SinUS extends GenericItem {

    public SinUS() {
        super();
        this.mTypeName = "wallet.government.SsnUS";
        this.mTypeId = CategoryEnum.ITEM_TYPE_ID_SSN_US;
    }
    @Override
    protected List<ItemProperty> createFreshPropertiesList() {
        List<ItemProperty> retList = new ArrayList<>();
        retList.add(new ItemProperty("name", R.string.lbl_Name));
        // The number ends the only group of type-specific rows, and the inherited properties
        // follow it.
        retList.add(new ItemProperty("number", R.string.lbl_Number).setLastInGroup());
        retList.addAll(super.createFreshPropertiesList());
        return retList;
    }
    @Override
    public void setSubtitleInternal(JSONObject contents) throws AppInternalError {
        setSubtitleInternal(contents, "name");
    }
}
