/*
 * A single row whose "add website" panel, when clicked, creates a new empty URL property, appends
 * it to the caller's list and inflates an editable EditNodeUrl for it into the content layout. The
 * new row is then focused and expanded with an animation. No property is bound to the row itself,
 * so the base class skips label, value and delete-listener setup. The row is shown only while
 * enabled, that is, in edit mode.
 */
package com.landeria.onepassword.control;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landeria.onepassword.R;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.item.ItemProperty;
import com.landeria.onepassword.support.Utils;

import java.util.List;

/**
 * Contains button used to add Website to the item in Item Activity
 */
public class AddWebsiteControl extends AbstractNode {

    private List<ItemProperty> mUrlList;
    private LinearLayout mContentLayout;

    public AddWebsiteControl(LinearLayout parentPanel, List<ItemProperty> urlList) {
        // A null property leaves the base constructor's label, hint and delete-listener code
        // unused.
        super(parentPanel, R.layout.custom_sections_control, null);

        mContentLayout = (LinearLayout) findViewById(R.id.contentLayout);
        // The list is shared with the caller, and each click appends to it.
        mUrlList = urlList;
        ((TextView)findViewById(R.id.addSectionText)).setText(mContext.getText(R.string.item_add_website));
        adjustMarginForAddingField((ImageView) findViewById(R.id.addPropertyIcon));

        findViewById(R.id.addContentPanel).setOnClickListener(new View.OnClickListener() {
            /**
             * Adds a new empty Website field to the item
             */
            @Override
            public void onClick(View v) {
                // The content layout is revealed on the first add and stays visible afterwards.
                mContentLayout.setVisibility(View.VISIBLE);
                final ItemProperty itemProperty = GenericItemBase.getItemPropertyForDefaultUrl(null, null, true);
                mUrlList.add(itemProperty);

                // The new row adds itself to mContentLayout through the AbstractNode constructor.
                EditNodeUrl newNode = new EditNodeUrl(mContentLayout, itemProperty, null);
                // Enabled puts the new row straight into edit mode, ready for typing.
                newNode.setEnabled(true);
                newNode.setFocus();

                Utils.animateExpandView(newNode, DEFAULT_ANIMATION_DURATION, null);
            }
        });
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // super runs first so the base edit-mode setup happens; then the whole control is hidden
        // outside edit mode.
        setVisibility(enabled ? View.VISIBLE : View.GONE);
    }
}
