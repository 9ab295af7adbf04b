package com.landeria.onepassword.enums;

import android.graphics.Bitmap;

/**
 * An entry shown in the icon pick lists (item categories, card types, B5 templates): an icon
 * (resource or bitmap), a caption resource, a localized caption cache, a sort ranking and the
 * value that is stored when the entry is picked.
 */
public interface EntityEnum {

    int getIconResId();

    /**
     * A non-null bitmap is drawn instead of getIconResId().
     */
    Bitmap getIconBitmap();

    String getLocalizedString();

    void setLocalizedString(String localizedString);

    int getCaptionResId();

    /**
     * True when getCaptionResId() names a plurals resource instead of a string.
     */
    boolean usePluralsForCaptionId();

    int getSortRanking();

    Object getEnumValue();
}
