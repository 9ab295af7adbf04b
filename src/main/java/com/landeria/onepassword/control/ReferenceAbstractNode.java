/*
 * Base for nodes that show a reference as an icon row. It shows the row icon, drops the inherited
 * long-click listener, and hides the label and its delimiter every time the enabled state changes.
 */
package com.landeria.onepassword.control;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.landeria.onepassword.R;
import com.landeria.onepassword.item.ItemProperty;

public abstract class ReferenceAbstractNode extends EditNode
{
    protected ImageView mRowIcon;

    public ReferenceAbstractNode(LinearLayout parentLayout, ItemProperty item)
    {
        super(parentLayout, item);
        mRowIcon = findViewById(R.id.rowIconView);
        mRowIcon.setVisibility(View.VISIBLE);
        mOnLongClickListener = null;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Runs after super.setEnabled, so hiding the label and delimiter is applied last, whatever
        // the base class set.
        super.setEnabled(enabled);

        // Hide the label and delimiter view for attachment/references nodes
        mLabelView.setVisibility(View.GONE);
        mLabelDelimiter.setVisibility(View.GONE);
    }
}
