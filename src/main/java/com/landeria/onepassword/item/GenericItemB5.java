/*
 * Generic item that uses the generic label and icon and an undefined type name.
 */
package com.landeria.onepassword.item;

import com.landeria.onepassword.R;

public class GenericItemB5 extends GenericItem
{
	public GenericItemB5()
	{
		mItemNameResId = R.string.genericItemLbl;
		mIconResId = R.drawable.generic_template;
		mTypeName = "_%UNDEFINED%_";
	}
}
