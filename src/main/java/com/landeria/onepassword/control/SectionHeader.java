/*
 * A section heading row, built entirely by AbstractNode from the shared property_section layout
 * using the given view mode name and header item.
 */
package com.landeria.onepassword.control;

import android.widget.LinearLayout;

import com.landeria.onepassword.R;
import com.landeria.onepassword.item.ItemProperty;

public class SectionHeader extends AbstractNode
{
    public SectionHeader(LinearLayout parentLayout, String viewModeName, ItemProperty headerItem)
    {
        super(parentLayout, R.layout.property_section, viewModeName, headerItem);
    }
}
