/*
 * Subclass of EditNode that adds nothing; construction passes the layout and property straight to
 * EditNode.
 */
package com.landeria.onepassword.control;

import android.widget.LinearLayout;

import com.landeria.onepassword.item.ItemProperty;

public class EditNodeAmt extends EditNode {

    public EditNodeAmt(LinearLayout editNodeLayout, ItemProperty property) {
        super(editNodeLayout, property);
    }
}
