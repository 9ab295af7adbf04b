/*
 * Wraps a property JSON as a reference, taking its "n" and "t" as key and label with an empty
 * value; asJson returns that same object unchanged, so value edits are never written out.
 */
package com.landeria.onepassword.item;

import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.enums.Enumerations;

import org.json.JSONObject;

public class ItemPropertyReference extends ItemProperty {
    private JSONObject mPopertyJson;

    public ItemPropertyReference(JSONObject propertyJson) {
        super(propertyJson.has("n") ? propertyJson.optString("n") : "",
              propertyJson.has("t") ? propertyJson.optString("t") : "", "", Enumerations.ItemPropertyTypeEnum.REFERENCE);

        mPopertyJson = propertyJson;
        setAsReferenceProperty(true);
    }

    public JSONObject asJson() throws AppInternalError {
        return mPopertyJson;
    }
}
