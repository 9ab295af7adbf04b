/*
 * Holds a menu-style property whose string label makes it custom, together with the list of
 * choices offered for it; the base asJson writes it with the MENU field type.
 */
package com.landeria.onepassword.item;

import com.landeria.onepassword.control.KeyValuePair;
import com.landeria.onepassword.enums.Enumerations;

import java.util.ArrayList;
import java.util.List;

public class ItemPropertyB5Selector extends ItemProperty {
    private List<KeyValuePair> mKeyValuePairs = new ArrayList<>();

    public ItemPropertyB5Selector(String key, String valueName, List<KeyValuePair> keyValuePairs) {
        super(key, valueName, Enumerations.ItemPropertyTypeEnum.B5_GENERIC_SELECTOR);

        mKeyValuePairs = keyValuePairs;
    }

    public List<KeyValuePair> getSelectorValues() {
        return mKeyValuePairs;
    }
}
