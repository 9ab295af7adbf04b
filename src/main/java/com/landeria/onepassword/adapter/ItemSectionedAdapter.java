package com.landeria.onepassword.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.landeria.onepassword.control.TagNode;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.support.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Sectioned item list with an optional leading tags section.
 */
public class ItemSectionedAdapter extends SectionedAdapter {

    // ------------------------------------------------------------------------
    // CONSTRUCTOR
    // ------------------------------------------------------------------------
    public ItemSectionedAdapter(final Context context, final List<GenericItemBase> items, final List<TagNode> tagList) {
        super(context);

        if ((tagList != null) && !tagList.isEmpty()) {
            // The tags section has no header text. mHideFirstHeader suppresses it.
            addSection( null, new TagsAdapter(context, tagList));
            mHideFirstHeader = true;
        }

        // Without items there is nothing more to add.
        if (items == null || items.isEmpty()){
            return;
        }

        // Group consecutive items into sections by the upper-cased first letter of their title;
        // titles that are empty or don't start with a letter go under '#'.

        char cUniqueLetter = '#';
        List<GenericItemBase> sectionList = new ArrayList<>();
        int totalItems = 0;
        char lastUppercaseFirstLetter = cUniqueLetter; // Starting off letter
        for (final GenericItemBase item : items) {
            if (item == null) {
                continue;
            }
            final String title = item.getDisplayListStrLine1();
            if (!TextUtils.isEmpty(title)) {
                // Take only the first character.
                final char cPrefixedChar = title.charAt(0);
                if (Character.isLetter(cPrefixedChar)) {
                    cUniqueLetter = Utils.getLocaleUpperCase(cPrefixedChar);
                } else {
                    cUniqueLetter = '#';
                }
                // The first titled item sets the starting letter, so no empty '#' section comes
                // before it.
                if (totalItems == 0) {
                    lastUppercaseFirstLetter = cUniqueLetter;
                }
            } else {
                cUniqueLetter = '#';
            }

            // A new section starts only when the letter differs from the previous item's letter.
            // Items must already be ordered by title to get one section per letter.
            if (cUniqueLetter != lastUppercaseFirstLetter) {
                // add a new view section for the list to this point
                addSection("" + lastUppercaseFirstLetter, new ItemListAdapter(context, sectionList, false));
                // allocate a new list
                sectionList = new ArrayList<>();
            }
            // put the item in the list
            sectionList.add(item);
            totalItems += 1;
            lastUppercaseFirstLetter = cUniqueLetter;
        }
        // add a final view section for the list
        if (!sectionList.isEmpty()) {
            // The final section takes the letter of the last item processed.
            addSection("" + cUniqueLetter, new ItemListAdapter(context, sectionList, false));
        }

        // Build the alpha indexer: each first letter maps to the index of its first item,
        // offset by the number of keys already indexed.
        for (int view_index = 0; view_index < items.size(); view_index++) {
            final GenericItemBase item = items.get(view_index);
            if (item == null) {
                continue;
            }
            final String title = item.getDisplayListStrLine1();
            char mapKeyForHash;
            if (TextUtils.isEmpty(title)) {
                mapKeyForHash = '#';
            } else {
                // Take only the first character.
                final char cPrefixedChar = title.charAt(0);
                if (Character.isLetter(cPrefixedChar)) {
                    mapKeyForHash = Utils.getLocaleUpperCase(cPrefixedChar);
                } else {
                    mapKeyForHash = '#';
                }
            }
            // The stored position is the item's index plus the number of keys already indexed,
            // which counts one header row per earlier section. Example: Apple, Avocado, Banana
            // gives A→0 and B→1+2=3.
            if (!mAlphaIndexer.containsKey("" + mapKeyForHash)) {
                // This section item was not found in the alpha indexer yet, so ADD it
                final int positionKey = mAlphaIndexer.size();
                mAlphaIndexer.put("" + mapKeyForHash, positionKey + view_index);
            }
        }

        // '#' is always present and points to 0 when no item produced it.
        if (!mAlphaIndexer.containsKey("#")) {
            mAlphaIndexer.put("#", 0);
        }
    }

}
