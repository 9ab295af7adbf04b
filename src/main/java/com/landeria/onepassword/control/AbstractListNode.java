/*
 * Base for list-style fields whose value is picked rather than typed. The property icon becomes a
 * "more" button that is shown only while the field is enabled for editing. The data view stays
 * disabled in every state. Copying and dragging take their text from mDataCpyView instead of the
 * data view.
 */
package com.landeria.onepassword.control;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.landeria.onepassword.R;
import com.landeria.onepassword.item.ItemProperty;

abstract public class AbstractListNode extends EditNode {
    protected ImageView mPopupBtn;
    protected BaseAdapter mAdapter;

    // Constructor is supporting common functionality of all descendants
    public AbstractListNode(LinearLayout parentPanel, ItemProperty itemProperty) {
        super(parentPanel, itemProperty);

        mPopupBtn = (ImageView) findViewById(R.id.propertyIcon);
        mPopupBtn.setImageResource(R.drawable.ic_more_vert_grey_24dp);
        mPopupBtn.setContentDescription(getContext().getString(R.string.accessibility_list_show));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mDataView.setEnabled(false);                                                                // value is never typed in; the popup button is shown in Edit mode instead
        // GONE rather than INVISIBLE, so the button takes no space outside edit mode.
        mPopupBtn.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    protected String getCopyValue() {
        // Long-click copy and drag read this, so they use mDataCpyView's text, not mDataView's.
        return mDataCpyView.getText().toString();
    }
}
