/*
 * Builds a SectionedAdapter with a tag section followed by an item section, each added only when
 * its list is non-null and non-empty; both captions are null, and the first header's caption is
 * hidden.
 */
package com.landeria.onepassword.adapter;

import android.content.Context;

import com.landeria.onepassword.control.TagNode;
import com.landeria.onepassword.item.GenericItemBase;

import java.util.List;

public class TagSectionedAdapter extends SectionedAdapter
{
    public TagSectionedAdapter(Context context, List<GenericItemBase> aItems, List<TagNode> aTags, boolean isWCGroup)
    {
        super(context);

        mHideFirstHeader = true;

        if (aTags != null && !aTags.isEmpty())
            addSection(null, new TagsAdapter(context, aTags));

        if (aItems != null && !aItems.isEmpty())
            addSection(null, new ItemListAdapter(context, aItems, isWCGroup));
    }
}
