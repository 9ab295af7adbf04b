/*
 * Describes an instant messenger account record: the constructor sets its type name and id, the
 * template holds account type, login, password, server and port as one group ahead of the base
 * class's fields, and the login is the subtitle.
 */
package com.landeria.onepassword.item;

import com.landeria.onepassword.R;
import com.landeria.onepassword.enums.CategoryEnum;
import com.landeria.onepassword.enums.Enumerations.ItemPropertyTypeEnum;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.json.JSONObject;

@Entity
@Table(name = "item")
public class InstantMessenger extends GenericItem
{
	public InstantMessenger()
	{
		mTypeName = "wallet.onlineservices.InstantMessenger";
		mTypeId = CategoryEnum.ITEM_TYPE_ID_INSTANT_MGR;
	}

	@Override
	protected List<ItemProperty> createFreshPropertiesList()
	{
		List<ItemProperty> rv = new ArrayList<>();

		rv.add(new ItemProperty("account_type", R.string.lbl_Account_type, ItemPropertyTypeEnum.ACCT_TYPE));
		rv.add(new ItemProperty("username", R.string.lbl_UserName_email_id, ItemPropertyTypeEnum.EMAIL));
		rv.add(new ItemPropertyPassword("password", R.string.lbl_Pwd));
		rv.add(new ItemProperty("server", R.string.lbl_Server));
		rv.add(new ItemProperty("port", R.string.lbl_Port, ItemPropertyTypeEnum.NUMBER).setLastInGroup());

		rv.addAll(super.createFreshPropertiesList());
		return rv;
	}

	@Override
	public void setSubtitleInternal(JSONObject details)
	{
		// Reads the username key, which the template types as an email; an absent key yields an
		// empty subtitle.
		mSubtitle = details.optString("username");
	}
}
