/*
 * Describes an email account record. The constructor sets its type name and type id.
 * createFreshPropertiesList builds an ordered field template: incoming (pop_) mail settings, then
 * outgoing (smtp_) settings, then provider contacts, with the base class's fields after them. The
 * list subtitle comes from the incoming user name, and saving switches the stored type name.
 */
package com.landeria.onepassword.item;

import android.content.Context;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.enums.CategoryEnum;
import com.landeria.onepassword.enums.Enumerations.ItemPropertyTypeEnum;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.json.JSONObject;

@Entity
@Table(name = "item")
public class EmailAccount extends GenericItem
{
	public EmailAccount()
	{
		mTypeName = "wallet.onlineservices.Email";
		mTypeId = CategoryEnum.ITEM_TYPE_ID_EMAIL;
	}

	@Override
	protected List<ItemProperty> createFreshPropertiesList()
	{
		// Order here is display order: three groups, each closed by setLastInGroup, with the base
		// list's entries appended at the end.
		List<ItemProperty> rv = new ArrayList<>();

		rv.add(new ItemProperty("pop_type", R.string.lbl_Type, ItemPropertyTypeEnum.POP_TYPE));
		rv.add(new ItemProperty("pop_username", R.string.lbl_UserName));
		rv.add(new ItemProperty("pop_server", R.string.lbl_Server));
		rv.add(new ItemProperty("pop_port", R.string.lbl_Port, ItemPropertyTypeEnum.NUMBER));
		rv.add(new ItemPropertyPassword("pop_password", R.string.lbl_Pwd));
		rv.add(new ItemProperty("pop_security", R.string.lbl_UsesSSL, ItemPropertyTypeEnum.SECURITY));
		rv.add(new ItemProperty("pop_authentication", R.string.lbl_AuthenticationMethod, ItemPropertyTypeEnum.AUTH_MTHD).setLastInGroup());

		rv.add(new ItemProperty("smtp_server", R.string.lbl_Server));
		rv.add(new ItemProperty("smtp_port", R.string.lbl_Port, ItemPropertyTypeEnum.NUMBER));
		rv.add(new ItemProperty("smtp_username", R.string.lbl_UserName));
		rv.add(new ItemPropertyPassword("smtp_password", R.string.lbl_Pwd));
		rv.add(new ItemProperty("smtp_security", R.string.lbl_UsesSSL, ItemPropertyTypeEnum.SECURITY));
		rv.add(new ItemProperty("smtp_authentication", R.string.lbl_AuthenticationMethod, ItemPropertyTypeEnum.AUTH_MTHD).setLastInGroup());

		rv.add(new ItemProperty("provider", R.string.lbl_Provider));
		rv.add(new ItemProperty("provider_website", R.string.lbl_Provider_Website, ItemPropertyTypeEnum.LINK));
		rv.add(new ItemProperty("phone", R.string.lbl_Phone_local, ItemPropertyTypeEnum.PHONE));
		rv.add(new ItemProperty("phone_tollfree", R.string.lbl_Phone_toll_free, ItemPropertyTypeEnum.PHONE).setLastInGroup());

		rv.addAll(super.createFreshPropertiesList());
		return rv;
	}

	@Override
	public void setSubtitleInternal(JSONObject details) throws AppInternalError
	{
		// Delegates to the base overload with the pop_username key, so the subtitle shows the
		// incoming-mail login.
		setSubtitleInternal(details, "pop_username");
	}

	@Override
	public boolean prepareForSave(Context context, String title) throws Exception
	{
		// Set before delegating so that the record is saved under the .v2 type name, even though
		// the constructor assigns the name without that suffix.
		mTypeName = "wallet.onlineservices.Email.v2";
		return super.prepareForSave(context, title);
	}
}
