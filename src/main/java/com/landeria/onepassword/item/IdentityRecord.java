/*
 * Describes an identity record: the constructor sets its type name and id, and the template lists
 * personal, address, phone and online details in groups ahead of the base class's fields. The
 * subtitle is built from the first and last name keys. fixAddressFldIfNeeded rewrites a details
 * JSON in place, and does nothing when the second section already starts with an address field.
 */
package com.landeria.onepassword.item;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.dataobj.templates.InputTrait;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.enums.CategoryEnum;
import com.landeria.onepassword.enums.Enumerations.ItemPropertyTypeEnum;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.json.JSONArray;
import org.json.JSONObject;

@Entity
@Table(name = "item")
public class IdentityRecord extends GenericItem
{
	public IdentityRecord()
	{
		mTypeName = "identities.Identity";
		mTypeId = CategoryEnum.ITEM_TYPE_ID_IDENTITY;
	}

	@Override
	protected List<ItemProperty> createFreshPropertiesList()
	{
		// Four groups end with setLastInGroup; the user name and reminder entries carry no end
		// marker, so they share the group that forumsig closes.
		List<ItemProperty> rv = new ArrayList<>();

		rv.add(new ItemProperty("firstname", R.string.lbl_FirstName));
		rv.add(new ItemProperty("initial", R.string.lbl_Initial));
		rv.add(new ItemProperty("lastname", R.string.lbl_LastName));
		rv.add(new ItemProperty("sex", R.string.lbl_Sex, ItemPropertyTypeEnum.SEX));
		rv.add(new ItemPropertyDate("birthdate", R.string.lbl_BirthDate, true));
		rv.add(new ItemProperty("occupation", R.string.lbl_Occupation));
		rv.add(new ItemProperty("company", R.string.lbl_Company));
		rv.add(new ItemProperty("department", R.string.lbl_Department));
		rv.add(new ItemProperty("jobtitle", R.string.lbl_JobTitle).setLastInGroup());

		rv.add(new ItemProperty("street", R.string.lbl_Street));		
		rv.add(new ItemProperty("city", R.string.lbl_CityTownSuburb));
		rv.add(new ItemProperty("zip", R.string.lbl_PostalZip));
		rv.add(new ItemProperty("state", R.string.lbl_State));
		rv.add(new ItemProperty("country", R.string.lbl_Country, ItemPropertyTypeEnum.COUNTRY).setLastInGroup());

		rv.add(new ItemProperty("defphone", R.string.lbl_Phone_local, ItemPropertyTypeEnum.PHONE));
		rv.add(new ItemProperty("homephone", R.string.lbl_PhoneHome, ItemPropertyTypeEnum.PHONE));
		rv.add(new ItemProperty("cellphone", R.string.lbl_PhoneCell, ItemPropertyTypeEnum.PHONE));
		rv.add(new ItemProperty("busphone", R.string.lbl_PhoneBusiness, ItemPropertyTypeEnum.PHONE).setLastInGroup());

		rv.add(new ItemProperty("username", R.string.lbl_UserName));
		rv.add(new ItemProperty("reminderq", R.string.lbl_ReminderQuestion));
		rv.add(new ItemProperty("remindera", R.string.lbl_ReminderAnswer));

		rv.add(new ItemProperty("email", R.string.lbl_Email, ItemPropertyTypeEnum.EMAIL));
		rv.add(new ItemProperty("website", R.string.lbl_Website, ItemPropertyTypeEnum.LINK));
		rv.add(new ItemProperty("icq", R.string.lbl_ICQ));
		rv.add(new ItemProperty("skype", R.string.lbl_Skype));
		rv.add(new ItemProperty("aim", R.string.lbl_Aol));
		rv.add(new ItemProperty("yahoo", R.string.lbl_Yahoo));
		rv.add(new ItemProperty("msn", R.string.lbl_Msn));
		rv.add(new ItemProperty("forumsig", R.string.lbl_ForumSignature).setLastInGroup());

		rv.addAll(super.createFreshPropertiesList());
		return rv;
	}

	@Override
	public void setSubtitleInternal(JSONObject details) throws AppInternalError
	{
		// Passes both name keys to the base overload that sets the subtitle.
		setSubtitleInternal(details, "firstname", "lastname");
	}

	// Replaces the separate street/city/zip/state/country fields of the second section with one address field
	public void fixAddressFldIfNeeded(JSONObject details)
	{
		if (details.has("sections"))
		{
			JSONArray sections = details.optJSONArray("sections");
			// At least two sections are needed because only index 1 is examined and rewritten.
			if (sections != null && sections.length() > 1)
			{
				JSONObject section = sections.optJSONObject(1);
				JSONArray fields;
				if (section != null && section.has("fields"))
				{
					fields = section.optJSONArray("fields");
					if (fields != null && fields.length() > 0)
					{
						JSONObject field = fields.optJSONObject(0);
						// An address-kind first field means the conversion has already happened,
						// so the method returns without changes.
						if ("address".equals(field.optString("k", "")))
						{
							return;
						}

						String street = "";
						// Each of the five slots is read by fixed position and used only if its n
						// name matches, otherwise it contributes an empty string. Example: fields
						// [street, city, state] keep street and city, but zip, state and country
						// end up empty, because state sits at index 2, where zip is expected.
						if (field != null && "street".equals(field.optString("n")))
						{
							street = field.optString("v");
						}

						String city = "";
						field = fields.optJSONObject(1);
						if (field != null && "city".equals(field.optString("n")))
						{
							city = field.optString("v");
						}

						String zip = "";
						field = fields.optJSONObject(2);
						if (field != null && "zip".equals(field.optString("n")))
						{
							zip = field.optString("v");
						}

						String state = "";
						field = fields.optJSONObject(3);
						if (field != null && "state".equals(field.optString("n")))
						{
							state = field.optString("v");
						}

						String country = "";
						field = fields.optJSONObject(4);
						if (field != null && "country".equals(field.optString("n")))
						{
							country = field.optString("v");
						}

						// If building or serializing the field throws, the exception is swallowed
						// and the section keeps its original fields.
						try
						{
							ItemPropertyAddress addrFld = new ItemPropertyAddress("address");
							// The new field is marked guarded and given sentence
							// autocapitalization before being serialized.
							addrFld.init(street, city, zip, state, country, new JSONObject().put("guarded", "yes"));
							addrFld.setInputTrait(new InputTrait(new JSONObject().put("autocapitalization", "Sentences")));

							// Replaces the whole fields array with one element, so any other
							// fields in the section are dropped too.
							section.put("fields", new JSONArray().put(addrFld.asJson()));
						}
						catch (Exception ex)
						{
						}
					}
				}
			}
		}
	}
}
