/*
 * Shows a number property with a numeric keyboard.
 */
package com.landeria.onepassword.control;

import android.text.InputType;
import android.widget.LinearLayout;

import com.landeria.onepassword.item.ItemProperty;

/**
 * Edit node for a number property.
 */
public class EditNodeNumber extends EditNode {

	public EditNodeNumber(LinearLayout nodesHolder, final ItemProperty element) {
		super(nodesHolder, element);
		// The decimal flag allows a point, and without the signed flag the keyboard offers no
		// minus sign.
		mDataView.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	}

}
