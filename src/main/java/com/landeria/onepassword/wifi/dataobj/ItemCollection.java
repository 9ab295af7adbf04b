/*
 * Reads the "items" array of a sync response into ItemOpv records, decrypts each with the master
 * key, and saves the valid ones through the record manager while counting saved and trashed items.
 * When an external profile is set, as in an export, its keys are used for decryption, and items
 * are re-encrypted with the local overview and master keys before saving.
 */
package com.landeria.onepassword.wifi.dataobj;

import com.landeria.onepassword.R;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.wifi.sync.SyncTaskWiFi;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemCollection extends DataObjCollectionBase {

	public ItemCollection(LocalProfile lp, ExternalProfile ep, SyncTaskWiFi syncTask) {
		super(lp.id, lp.mMasterKeyDataBa, lp.mOverviewKeyDataBa, ep, syncTask);
	}
	
	@Override
	public void load(JSONObject jsonData) throws Exception {

		super.load(jsonData);

		if (jsonData.has("items")) {

			JSONArray itemArr = jsonData.getJSONArray("items");

			String[] status = Utils.getStringArrWithStringParam(mSyncTask.getContext(), R.string.WiFiSyncLoadingItemsMsg,
					"" + itemArr.length());
			mSyncTask.updateProgress(status[0], status[1]);

			for (int idx = 0; idx < itemArr.length(); idx++) {

				JSONObject itemJson = itemArr.getJSONObject(idx);
				// The overview key goes to the constructor; the master key is used afterwards in
				// decryptData.
				ItemOpv rec = new ItemOpv(itemJson, mExternalProfile != null ? mExternalProfile.mOverviewKeyBa : mOverviewKeyBa, mProfileId);

				if (rec.isValid()) {

					rec.decryptData(mExternalProfile != null ? mExternalProfile.mMasterKeyBa : mMasterKeyBa);
					// A decryption failure is reported and the item is skipped without saving.
					if (!rec.isValid()) {
						mSyncTask.updateProgress(null, rec.printData(), "ERROR: Cannot decrypt item uuid=" + rec.mUuid);
						continue;
					}
					mSyncTask.updateProgress(null, null, "=====>saving item:" + rec.printData());

					try {

						if (mExternalProfile != null) {// this is Export/Import
														// request -> re-encrypt
														// item data by device
														// profile keys
							rec.encryptData(mOverviewKeyBa, mMasterKeyBa);
						}

						mSyncTask.getRecordMgr().saveItem(rec);
						mSyncTask.updateProgress(null, "saved item " + rec.mUuid);

						// Trashed items count toward both totals.
						if (rec.mIsTrashed > 0)
							mRecordsArchiveDownloaded++;
						
						mRecordsDownloaded++;
						
					} catch (Exception e) {

						// A failed re-encryption or save is reported, and the loop continues with
						// the next item.
						mSyncTask.updateProgress(null, "ERROR: Cannot save item uuid=" + rec.mUuid + "(" + Utils.getExceptionName(e) + ")");
					}

				} else {
					mSyncTask.updateProgress(null, rec.printData(), "ERROR: Cannot load item from JSON");
				}

			}
			mSyncTask.updateProgress(null, "loaded");
		}

	}
}
