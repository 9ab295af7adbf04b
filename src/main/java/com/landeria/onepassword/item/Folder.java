/*
 * Represents a folder record. It is built either empty as a regular folder, or from a FolderOpv
 * whose encrypted overview supplies the title. Callers link folders through mParentFolder, then
 * call setTagValue to build a slash-separated path of ancestor names. The child count is stored on
 * its own and read through isNotEmpty and getNoOfChildren.
 */
package com.landeria.onepassword.item;

import com.landeria.onepassword.enums.CategoryEnum;
import com.landeria.onepassword.mgr.RecordMgrOpv;
import com.landeria.onepassword.support.Base64;
import com.landeria.onepassword.wifi.dataobj.FolderOpv;
import com.landeria.onepassword.wifi.encryption.EncryptionUtils;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.json.JSONObject;

@Entity
@Table(name = "item")
public class Folder extends GenericItem
{
	int mNoOfChildren;
	String mTagValue;

	public Folder mParentFolder = null;

	public Folder(FolderOpv folder)
	{
		mCreatedDate = folder.mCreatedDate;
		mParentUuid = folder.mParentUuid;
		mUuId = folder.mUuid;
		mUpdatedDate = folder.mUpdatedDate;

		// A zero mIsSmartFolder makes a regular folder; any other value makes a saved-search
		// folder.
		mTypeName = folder.mIsSmartFolder == 0 ? "system.folder.Regular" : "system.folder.SavedSearch";
		try
		{
			// Base64-decodes and decrypts the overview with the current overview key, then parses
			// it as JSON. Any failure in these steps sets a fixed error title instead of throwing.
			String decrOverviewData = EncryptionUtils.decryptItemOverview(Base64.decodeBase64(folder.mOverviewRaw), RecordMgrOpv.getEncrKeyRec().getOverviewKeyBa());
			mTitle = new JSONObject(decrOverviewData).getString("title");
		}
		catch (Exception ex)
		{
			mTitle = "Error: cannot decrypt title !";
		}
	}

	public Folder()
	{
		mTypeName = "system.folder.Regular";
		mTypeId = CategoryEnum.ITEM_TYPE_ID_FOLDER;
	}

	@Override
	public void setSubtitleInternal(JSONObject details)
	{
	}

	public void setNoOfChildren(int aNoOfChildren)
	{
		mNoOfChildren = aNoOfChildren;
	}

	public boolean isNotEmpty()
	{
		return mNoOfChildren > 0;
	}

	public int getNoOfChildren()
	{
		return mNoOfChildren;
	}

	public String getTagValue()
	{
		return mTagValue;
	}

	public void setTagValue()
	{
		// Reads mParentFolder, so the links must be set before this call. Example: Home above Work
		// above Mail gives Mail the tag Home/Work/Mail. At most five ancestor levels are prefixed,
		// and anything higher is left out.
		Folder parentFolder = mParentFolder;
		if (parentFolder == null)
		{
			mTagValue = getDisplayListStrLine1();
		}
		else
		{
			mTagValue = parentFolder.getDisplayListStrLine1() + "/" + this.getDisplayListStrLine1();
			parentFolder = mParentFolder.mParentFolder;
			if (parentFolder != null)
			{
				addToTagValue(parentFolder);
				parentFolder = mParentFolder.mParentFolder.mParentFolder;
				if (parentFolder != null)
				{
					addToTagValue(parentFolder);
					parentFolder = mParentFolder.mParentFolder.mParentFolder.mParentFolder;
					if (parentFolder != null)
					{
						addToTagValue(parentFolder);
						parentFolder = mParentFolder.mParentFolder.mParentFolder.mParentFolder.mParentFolder;
						if (parentFolder != null)
						{
							addToTagValue(parentFolder);
						}
					}
				}
			}

		}
	}

	private void addToTagValue(Folder parent)
	{
		mTagValue = parent.getDisplayListStrLine1() + "/" + mTagValue;
	}
}
