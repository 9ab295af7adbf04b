/*
 * Pairs one property section with the list of properties that belong to it.
 */
package com.landeria.onepassword.item;

import java.util.ArrayList;
import java.util.List;

public class SectionFieldsMap {
    public PropertySection mPropertySection;
    /**
     * Starts as an empty list, never null.
     */
    public List<ItemProperty> mFieldPropertyList = new ArrayList<>();

    public SectionFieldsMap(PropertySection section) {
        mPropertySection = section;
    }
}
