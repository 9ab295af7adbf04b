/*
 * Holds an item's tags as a TAGS property keyed "tags". The constructor copies the given set into
 * an internal HashSet and ignores null. hasValue is true only when at least one tag is present,
 * and JSON export always throws AppInternalError.
 */
package com.landeria.onepassword.item;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.enums.Enumerations;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class ItemPropertyTags extends ItemProperty {

    private final Set<String> mTagsList = new HashSet<>();

    public ItemPropertyTags(Set<String> tagsList) {
        super("tags", R.string.TagsLbl, null, Enumerations.ItemPropertyTypeEnum.TAGS);
        if (tagsList != null) {
            mTagsList.addAll(tagsList);
        }
    }

    /**
     * Returns the internal set itself, so a caller's changes alter this property.
     */
    public Set<String> getTags() {
        return mTagsList;
    }

    @Override
    public boolean hasValue() {
        return mTagsList != null && !mTagsList.isEmpty();
    }

    @Override
    public JSONObject asJson() throws AppInternalError {
        // Not supported. Can't save tags as json
        throw new AppInternalError("Can't get tags as json. Unsupported feature.");
    }
}
