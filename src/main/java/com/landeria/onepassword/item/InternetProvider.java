/*
 * Describes an internet service account: the constructor sets its type name and id, the template
 * has a login group and a provider contact group ahead of the base class's fields, and the
 * subtitle is the user id.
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
public class InternetProvider extends GenericItem
{
	public InternetProvider()
	{
		mTypeName = "wallet.onlineservices.ISP";
		mTypeId = CategoryEnum.ITEM_TYPE_ID_ISP;
	}

	@Override
	protected List<ItemProperty> createFreshPropertiesList()
	{
		// The login group ends at dialup_number and the contact group at phone_tollfree, each
		// marked by setLastInGroup, with the base fields following.
		List<ItemProperty> rv = new ArrayList<>();

		rv.add(new ItemProperty("userid", R.string.lbl_UserName_email_id));
		rv.add(new ItemPropertyPassword("password", R.string.lbl_Pwd));
		rv.add(new ItemProperty("pin", R.string.lbl_Pin, ItemPropertyTypeEnum.NUMBER));
		rv.add(new ItemProperty("dialup_number", R.string.lbl_DialupAccessNo, ItemPropertyTypeEnum.PHONE).setLastInGroup());

		rv.add(new ItemProperty("website", R.string.lbl_Website, ItemPropertyTypeEnum.LINK));
		rv.add(new ItemProperty("phone", R.string.lbl_Phone_local, ItemPropertyTypeEnum.PHONE));
		rv.add(new ItemProperty("phone_tollfree", R.string.lbl_Phone_toll_free, ItemPropertyTypeEnum.PHONE).setLastInGroup());

		rv.addAll(super.createFreshPropertiesList());
		return rv;
	}

	@Override
	public void setSubtitleInternal(JSONObject details)
	{
		// Uses the userid key, not the username key of the similar account types; an absent key
		// gives an empty string.
		mSubtitle = details.optString("userid");
	}
}
