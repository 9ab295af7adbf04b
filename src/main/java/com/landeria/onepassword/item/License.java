/*
 * Defines the software license item type. The constructor sets its type name and category id.
 * createFreshPropertiesList lays out four field groups ahead of the base class's properties. The
 * subtitle is read from the "product_version" field and shown as the second list line when it is
 * not empty.
 */
package com.landeria.onepassword.item;

import android.text.TextUtils;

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
public class License extends GenericItem {

    public License() {
        mTypeName = "wallet.computer.License";
        mTypeId = CategoryEnum.ITEM_TYPE_ID_LICENSE;
    }

    @Override
    public String getDisplayListStrLine2() {
        // An item with no product version falls back to the base class's second line instead of
        // showing a blank line.
        return !TextUtils.isEmpty(mSubtitle) ? mSubtitle : super.getDisplayListStrLine2();
    }

    /**
     * Each setLastInGroup call closes a group, giving four groups: version and key; registration
     * and download link; publisher details; order details.
     */
    @Override
    protected List<ItemProperty> createFreshPropertiesList() {

        List<ItemProperty> objProps = new ArrayList<>();

        objProps.add(new ItemProperty("product_version", R.string.lbl_Prod_ver));
        objProps.add(new ItemProperty("reg_code", R.string.lbl_LicenseKey).setLastInGroup());
        objProps.add(new ItemProperty("reg_name", R.string.lbl_LicensedTo));
        objProps.add(new ItemProperty("reg_email", R.string.lbl_RegisteredEmaiil, Enumerations.ItemPropertyTypeEnum.EMAIL));
        objProps.add(new ItemProperty("company", R.string.lbl_Company));
        objProps.add(new ItemProperty("download_link", R.string.lbl_DownloadPage, Enumerations.ItemPropertyTypeEnum.LINK).setLastInGroup());

        objProps.add(new ItemProperty("publisher_name", R.string.lbl_Publisher));
        objProps.add(new ItemProperty("publisher_website", R.string.lbl_Website, Enumerations.ItemPropertyTypeEnum.LINK));
        objProps.add(new ItemProperty("retail_price", R.string.lbl_RetailPrice, Enumerations.ItemPropertyTypeEnum.TEXT));
        objProps.add(new ItemProperty("support_email", R.string.lbl_SupportEmail, Enumerations.ItemPropertyTypeEnum.EMAIL).setLastInGroup());

        objProps.add(new ItemPropertyDate("order_date", R.string.lbl_PurchaseDate, true));
        objProps.add(new ItemProperty("order_number", R.string.lbl_OrderNumber));
        objProps.add(new ItemProperty("order_total", R.string.lbl_OrderTotal, Enumerations.ItemPropertyTypeEnum.TEXT).setLastInGroup());

        // The base class's properties are appended after the license fields, so the license fields
        // appear first.
        objProps.addAll(super.createFreshPropertiesList());
        return objProps;
    }

    @Override
    public void setSubtitleInternal(JSONObject fields) throws AppInternalError {
        // Delegates to the base helper with "product_version", the key that the second display
        // line depends on.
        setSubtitleInternal(fields, "product_version");
    }
}
