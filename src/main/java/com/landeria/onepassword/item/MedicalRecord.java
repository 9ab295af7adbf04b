/*
 * Defines the medical record item type and sets its type name and category id. Its subtitle is
 * built in two steps: the base helper reads the "date" field, and the result is then replaced by a
 * formatted date.
 */
package com.landeria.onepassword.item;

import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.enums.CategoryEnum;
import com.landeria.onepassword.support.Utils;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.json.JSONObject;

/**
 * Medical record item; its subtitle is the formatted record date.
 */
@Entity
@Table(name = "item")
public class MedicalRecord extends GenericItem {

    public MedicalRecord() {
        mTypeName = "b5.MedicalRecord";
        mTypeId = CategoryEnum.ITEM_TYPE_ID_MEDICAL_RECORD;
    }

    @Override
    public void setSubtitleInternal(JSONObject itemJsonFields) throws AppInternalError {
        setSubtitleInternal(itemJsonFields, "date");

        try {
            // The "date" text is parsed as a long and multiplied by 1000 before formatting, so
            // "1500" becomes 1500000. A null, empty or non-numeric value throws
            // NumberFormatException, which sends control to the creation-date branch.
            mSubtitle = Utils.getSystemLocaleFormattedDate(Long.parseLong(mSubtitle) * 1000L);
        } catch (NumberFormatException e) {
            // Date is not numeric: use mCreatedDate instead
            mSubtitle = Utils.getSystemLocaleFormattedDate(mCreatedDate * 1000L);
        }
    }
}
