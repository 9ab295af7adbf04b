/*
 * Describes a bank account item. The constructor sets its type name and id.
 * createFreshPropertiesList builds two groups, account details ending with the telephone PIN and
 * then branch phone and address, and appends the inherited fields after them. The subtitle is the
 * bank name.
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
public class BankAccount extends GenericItem {

    public BankAccount() {
        mTypeName = "wallet.financial.BankAccountUS";
        mTypeId = CategoryEnum.ITEM_TYPE_ID_BANK_ACCT;
    }

    @Override
    protected List<ItemProperty> createFreshPropertiesList() {
        // Order here is the field order; setLastInGroup on telephonePin and on branchAddress
        // splits these fields into two groups ahead of the superclass fields.
        List<ItemProperty> properties = new ArrayList<>();
        properties.add(new ItemProperty("bankName", R.string.lbl_BankName));
        properties.add(new ItemProperty("owner", R.string.lbl_AccountName));
        properties.add(new ItemProperty("accountType",
                R.string.lbl_Account_type,
                Enumerations.ItemPropertyTypeEnum.BANK_TYPE));
        properties.add(new ItemProperty("routingNo", R.string.lbl_RoutingNumber));
        properties.add(new ItemProperty("accountNo", R.string.lbl_AccountNumber));
        properties.add(new ItemProperty("swift", R.string.lbl_SwiftCode));
        properties.add(new ItemProperty("iban", R.string.lbl_IbanNumber));
        // Passes false as the extra ItemPropertyPassword argument, as CreditCard does for cvv and
        // pin, while the other password fields use the two-argument form.
        properties.add(new ItemPropertyPassword("telephonePin", R.string.lbl_Pin, false)
                .setLastInGroup());
        properties.add(new ItemProperty("branchPhone",
                R.string.lbl_Phone,
                Enumerations.ItemPropertyTypeEnum.PHONE));
        properties.add(new ItemProperty("branchAddress", R.string.lbl_Address)
                .setLastInGroup());

        properties.addAll(super.createFreshPropertiesList());

        return properties;
    }

    @Override
    public void setSubtitleInternal(JSONObject detailsJSon) throws AppInternalError {
        // Subtitle comes from the "bankName" field through the inherited two-argument overload.
        setSubtitleInternal(detailsJSon, "bankName");
    }
}
