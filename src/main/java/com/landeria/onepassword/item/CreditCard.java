/*
 * Describes the credit card item type. The constructor sets its type name and id.
 * createFreshPropertiesList defines three groups of card fields ahead of the inherited fields.
 * getClippableProperty returns a digits-only copy of the card number. prepareForSave runs the
 * superclass first and then strips the "CCard_" prefix from the saved content. setSubtitleInternal
 * shows a masked card number.
 */
package com.landeria.onepassword.item;

import android.content.Context;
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

/**
 * The properties of a creditcard as stored in vault
 */
@Entity
@Table(name = "item")
public class CreditCard extends GenericItem {

    public CreditCard() {
        mTypeName = "wallet.financial.CreditCard";
        mTypeId = CategoryEnum.ITEM_TYPE_ID_CCARD;
    }

    @Override
    protected List<ItemProperty> createFreshPropertiesList() {
        // Three groups: cardholder through validFrom, bank through website, and pin through
        // issuenumber; dates use ItemPropertyDate, and cvv and pin pass false as their extra
        // argument.
        List<ItemProperty> properties = new ArrayList<>();
        properties.add(new ItemProperty("cardholder", R.string.lbl_CardHolderName));
        properties.add(new ItemProperty("type", R.string.lbl_Type, Enumerations.ItemPropertyTypeEnum.CCARD));
        properties.add(new ItemProperty("ccnum", R.string.lbl_Number));
        properties.add(new ItemPropertyPassword("cvv", R.string.lbl_VerificationNumber, false));
        properties.add(new ItemPropertyDate("expiry", R.string.lbl_ExpiryDate, false));
        properties.add(new ItemPropertyDate("validFrom", R.string.lbl_ValidFrom, false).setLastInGroup());
        properties.add(new ItemProperty("bank", R.string.lbl_IssuingBank));
        properties.add(new ItemProperty("phoneLocal", R.string.lbl_Phone_local, Enumerations.ItemPropertyTypeEnum.PHONE));
        properties.add(new ItemProperty("phoneTollFree",
                R.string.lbl_Phone_toll_free,
                Enumerations.ItemPropertyTypeEnum.PHONE));
        properties.add(new ItemProperty("phoneIntl",
                R.string.lbl_Phone_international,
                Enumerations.ItemPropertyTypeEnum.PHONE));
        properties.add(new ItemProperty("website",
                R.string.lbl_Website,
                Enumerations.ItemPropertyTypeEnum.LINK).setLastInGroup());
        properties.add(new ItemPropertyPassword("pin", R.string.lbl_Pin, false));
        properties.add(new ItemProperty("creditLimit", R.string.lbl_CreditLimit, Enumerations.ItemPropertyTypeEnum.TEXT));
        properties.add(new ItemProperty("cashLimit",
                R.string.lbl_CashWithdrawalLimit,
                Enumerations.ItemPropertyTypeEnum.TEXT));
        properties.add(new ItemProperty("interest", R.string.lbl_InterestRate));
        properties.add(new ItemProperty("issuenumber", R.string.lbl_IssueNumber).setLastInGroup());

        properties.addAll(super.createFreshPropertiesList());

        return properties;
    }

    @Override
    public ItemProperty getClippableProperty() {
        // A null or empty list, or a list without a "ccnum" key, yields null; otherwise the first
        // match is returned.
        if (mPropertiesList != null && !mPropertiesList.isEmpty()) {
            for (ItemProperty property : mPropertiesList) {
                String key = property.getKey();
                if (TextUtils.isEmpty(key) || !key.equals("ccnum")) {
                    continue;
                }

                // for credit card clip number stripping all non-digits
                return new ItemProperty(
                        property.getKey(),
                        R.string.lbl_Number,
                        property.getValue().replaceAll("[^\\d]", ""));
            }
        }

        return null;
    }

    @Override
    public boolean prepareForSave(Context context, String title) throws Exception {
        // The replacement runs on whatever text the superclass left in mSecureContent, and
        // String.replace removes every occurrence of "CCard_" anywhere in that text.
        boolean wasUpdated = super.prepareForSave(context, title);

        // remove 'CCard_' prefix from input field ids
        mSecureContent = mSecureContent.replace("CCard_", "");
        return wasUpdated;
    }

    @Override
    public void setSubtitleInternal(JSONObject detailsJSon) throws AppInternalError {
        // Starts from the "ccnum" field and then reduces it to digits and masks it.
        setSubtitleInternal(detailsJSon, "ccnum");

        if (!TextUtils.isEmpty(mSubtitle)) {

            // strip out all non-digits
            mSubtitle = mSubtitle.replaceAll("[^\\d]", "");

            // Fewer than 12 digits gives an empty subtitle; otherwise the first four digits, "
            // ***** " and the last four digits are joined, so "4111 1111 1111 1234" becomes "4111
            // ***** 1234".
            mSubtitle = mSubtitle.length() < 12 ?
                    "" :
                    mSubtitle.substring(0, 4) +
                            " ***** " +
                            mSubtitle.substring(mSubtitle.length() - 4);
        }
    }
}
