package com.landeria.onepassword.item;

import com.landeria.onepassword.enums.Enumerations;

import org.json.JSONObject;

/**
 * Field of an unknown type. Keeps the original field json as is.
 */
public class ItemPropertyUnsupported extends ItemProperty {

    JSONObject mFieldJson;

    /**
     * No key or label; asJson hands back this exact json, so the field keeps its original form.
     */
    ItemPropertyUnsupported(JSONObject fieldJson) {
        super(null, 0);
        mFieldJson = fieldJson;
    }

    @Override
    public Enumerations.ItemPropertyTypeEnum getType() {
        return Enumerations.ItemPropertyTypeEnum.UNKNOWN;
    }

    @Override
    public JSONObject asJson() {
        return mFieldJson;
    }
}
