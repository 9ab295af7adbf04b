/*
 * Defines the reward-program item type: the constructor sets its type name and id, and
 * createFreshPropertiesList lays out membership, date, phone and website fields ahead of the
 * base-class properties. The subtitle is taken from the "company_name" value, and the membership
 * number is the property offered for copying.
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
@Table(name ="item")
public class Rewards extends GenericItem {

    public Rewards() {
        super();
        this.mTypeName = "wallet.membership.RewardProgram";
        this.mTypeId = CategoryEnum.ITEM_TYPE_ID_REWARDS;
    }
    @Override
    protected List<ItemProperty> createFreshPropertiesList() {
        List<ItemProperty> retList = new ArrayList<>();
        retList.add(new ItemProperty("company_name", R.string.lbl_Type));
        retList.add(new ItemProperty("member_name", R.string.lbl_MemberName));
        retList.add(new ItemProperty("membership_no", R.string.lbl_MembershipNo));
        ItemPropertyPassword pin = new ItemPropertyPassword("pin", R.string.lbl_Pin, false);
        // The PIN closes the first group of four rows (company, member, membership number, PIN);
        // the remaining reward fields form a second group ending at the website.
        retList.add(pin.setLastInGroup());
        retList.add(new ItemPropertyDate("member_since", R.string.lbl_MembershipSince, false));
        retList.add(new ItemProperty("additional_no", R.string.lbl_MembershipNoAdditional));
        retList.add(new ItemProperty("customer_service_phone", R.string.lbl_PhoneCustService, Enumerations.ItemPropertyTypeEnum.PHONE));
        retList.add(new ItemProperty("reservations_phone", R.string.lbl_PhoneReservations, Enumerations.ItemPropertyTypeEnum.PHONE));
        retList.add(new ItemProperty("website", R.string.lbl_Website, Enumerations.ItemPropertyTypeEnum.LINK).setLastInGroup());
        // The inherited base properties are appended after the reward fields, so they always come
        // last in the list.
        retList.addAll(super.createFreshPropertiesList());
        return retList;
    }
    @Override
    public void setSubtitleInternal(JSONObject contents) throws AppInternalError {
        setSubtitleInternal(contents, "company_name");
    }
    @Override
    public ItemProperty getClippableProperty() {
        // Returns null for a null or empty list and also when no key matches; the isEmpty check
        // keeps equals from being called on a null key.
        if (mPropertiesList == null || mPropertiesList.isEmpty()) {
            return null;
        }
        for (ItemProperty p: mPropertiesList) {
            String key = p.getKey();
            if (!TextUtils.isEmpty(key) && key.equals("membership_no")) {
                return p;
            }
        }
        return null;
    }
}
