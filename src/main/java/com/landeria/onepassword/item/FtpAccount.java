/*
 * Describes an FTP account record: the constructor sets its type name and id, the template lists
 * connection details and then provider contacts ahead of the base class's fields, and the subtitle
 * is the user name.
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
public class FtpAccount extends GenericItem
{
	public FtpAccount()
	{
		mTypeName = "wallet.onlineservices.FTP";
		mTypeId = CategoryEnum.ITEM_TYPE_ID_FTP;
	}

	@Override
	protected List<ItemProperty> createFreshPropertiesList()
	{
		// Two groups, each ended by setLastInGroup, with the base fields appended after them.
		List<ItemProperty> rv = new ArrayList<>();

		rv.add(new ItemProperty("server", R.string.lbl_Server));
		rv.add(new ItemProperty("path", R.string.lbl_Path));
		rv.add(new ItemProperty("username", R.string.lbl_UserName));
		rv.add(new ItemPropertyPassword("password", R.string.lbl_Pwd).setLastInGroup());

		rv.add(new ItemProperty("provider", R.string.lbl_Provider));
		rv.add(new ItemProperty("provider_website", R.string.lbl_Provider_Website, ItemPropertyTypeEnum.LINK));
		rv.add(new ItemProperty("phone", R.string.lbl_Phone_local, ItemPropertyTypeEnum.PHONE));
		rv.add(new ItemProperty("phone_tollfree", R.string.lbl_Phone_toll_free, ItemPropertyTypeEnum.PHONE).setLastInGroup());

		rv.addAll(super.createFreshPropertiesList());
		return rv;
	}

	@Override
	public void setSubtitleInternal(JSONObject details)
	{
		// optString yields an empty string when username is absent, so the subtitle is not null
		// here.
		mSubtitle = details.optString("username");
	}
}
