/*
 * Describes a hunting licence record: the constructor sets its type name and id, the template
 * lists holder, validity dates, game, quota and region in one group ahead of the base class's
 * fields, and the holder name is the subtitle.
 */
package com.landeria.onepassword.item;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.enums.CategoryEnum;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.json.JSONObject;

@Entity
@Table(name = "item")
public class HuntingLicense extends GenericItem
{
	public HuntingLicense()
	{
		mTypeName = "wallet.government.HuntingLicense";
		mTypeId = CategoryEnum.ITEM_TYPE_ID_HUNTING_LICENSE;
	}

	@Override
	protected List<ItemProperty> createFreshPropertiesList()
	{
		List<ItemProperty> rv = new ArrayList<>();

		rv.add(new ItemProperty("name", R.string.lbl_FullName));
		rv.add(new ItemPropertyDate("valid_from", R.string.lbl_ValidFrom, true));
		rv.add(new ItemPropertyDate("expires", R.string.lbl_ExpiryDate, true));
		rv.add(new ItemProperty("game", R.string.lbl_ApprovedWildLife));
		rv.add(new ItemProperty("quota", R.string.lbl_MaximumQuota));
		rv.add(new ItemProperty("state", R.string.lbl_State));
		rv.add(new ItemProperty("country", R.string.lbl_Country).setLastInGroup());

		rv.addAll(super.createFreshPropertiesList());
		return rv;
	}

	@Override
	public void setSubtitleInternal(JSONObject details) throws AppInternalError
	{
		// Delegates to the base overload with the name key, and any AppInternalError it throws is
		// passed on to the caller.
		setSubtitleInternal(details, "name");
	}
}
