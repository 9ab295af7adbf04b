/*
 * Describes a generic login record whose template is just a user name and password group, placed
 * before the base class's fields, with the user name as subtitle.
 */
package com.landeria.onepassword.item;

import com.landeria.onepassword.R;
import com.landeria.onepassword.enums.CategoryEnum;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.json.JSONObject;

@Entity
@Table(name = "item")
public class GenericAccount extends GenericItem
{
	public GenericAccount()
	{
		mTypeName = "wallet.onlineservices.GenericAccount";
		mTypeId = CategoryEnum.ITEM_TYPE_ID_GENERIC_ACCT;
	}

	@Override
	protected List<ItemProperty> createFreshPropertiesList()
	{
		List<ItemProperty> rv = new ArrayList<>();

		rv.add(new ItemProperty("username", R.string.lbl_UserName));
		rv.add(new ItemPropertyPassword("password", R.string.lbl_Pwd).setLastInGroup());

		rv.addAll(super.createFreshPropertiesList());
		return rv;
	}

	@Override
	public void setSubtitleInternal(JSONObject details)
	{
		// A missing username gives an empty subtitle rather than null or an exception.
		mSubtitle = details.optString("username");
	}
}
