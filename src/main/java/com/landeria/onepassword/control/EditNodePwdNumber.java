/*
 * Makes the same password row take digits only, replacing the text input type with a number
 * keyboard that shows no suggestions.
 */
package com.landeria.onepassword.control;

import android.text.InputType;
import android.widget.LinearLayout;

import com.landeria.onepassword.item.ItemPropertyPassword;

public class EditNodePwdNumber extends EditNodePwd {

	public EditNodePwdNumber(LinearLayout dataParentPanelListView, ItemPropertyPassword itemProperty) {
		super(dataParentPanelListView, itemProperty);
		mDataView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	}

}
