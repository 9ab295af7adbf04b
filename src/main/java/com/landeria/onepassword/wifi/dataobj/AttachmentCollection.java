/*
 * Reads the "attachments" array of a sync response into Attachment records, decrypting each
 * overview with the local profile's overview key and reporting progress per record; the base load
 * runs first to pick up session and timestamp.
 */
package com.landeria.onepassword.wifi.dataobj;

import com.landeria.onepassword.wifi.sync.SyncTaskWiFi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttachmentCollection extends DataObjCollectionBase {

	List<Attachment> mAttachments = new ArrayList<Attachment>(); 
	
	public AttachmentCollection(LocalProfile lp, ExternalProfile ep, SyncTaskWiFi syncTask) {
		super(lp.id, lp.mMasterKeyDataBa, lp.mOverviewKeyDataBa, ep, syncTask);
	}

	@Override
	public void load(JSONObject jsonData) throws Exception {

		super.load(jsonData);
		
		if (jsonData.has("attachments")) {

			JSONArray attachmentArr = jsonData.getJSONArray("attachments");

			mSyncTask.updateProgress(null, "loading " + attachmentArr.length() + " attachments");			

			for (int idx = 0; idx < attachmentArr.length(); idx++) {
				JSONObject attachmentJson = attachmentArr.getJSONObject(idx);

				// Every record is added to mAttachments whether or not it is valid, and the
				// download counters are not changed here.
				Attachment a = new Attachment(attachmentJson);

				a.decryptData(mOverviewKeyBa);
				mAttachments.add(a);
				if (a.isValid())
					mSyncTask.updateProgress(null, "loaded attachment " + a.printData());
				else
					mSyncTask.updateProgress(null, "ERROR: Cannot load item from JSON");
			}
			mSyncTask.updateProgress(null, "loaded");			
		}
		
	}
	
}
