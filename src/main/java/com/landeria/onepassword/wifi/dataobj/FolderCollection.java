/*
 * Reads the "folders" array of a sync response, builds a FolderOpv for each entry and saves the
 * valid ones through the sync task's record manager, counting saved and trashed folders. When an
 * external profile is present the response is an export: each overview is decrypted with that
 * profile's key and re-encrypted with the local overview key before saving.
 */
package com.landeria.onepassword.wifi.dataobj;

import com.landeria.onepassword.R;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.wifi.sync.SyncTaskWiFi;

import org.json.JSONArray;
import org.json.JSONObject;

public class FolderCollection extends DataObjCollectionBase {

	public FolderCollection(LocalProfile lp, ExternalProfile ep, SyncTaskWiFi syncTask) {
		// Folders carry only an overview, so no master key is passed.
		super(lp.id, null, lp.mOverviewKeyDataBa, ep, syncTask);
	}

	@Override
	public void load(JSONObject jsonData) throws Exception {
		
		super.load(jsonData);
		
		if (jsonData.has("folders")) {

			JSONArray folderArr = jsonData.getJSONArray("folders");

			mSyncTask.updateProgress(null, "loading " + folderArr.length() + " folders");			

			for (int idx = 0; idx < folderArr.length(); idx++) {
				JSONObject folderJson = folderArr.getJSONObject(idx);

				FolderOpv folder = new FolderOpv(folderJson, mProfileId);

				if (mExternalProfile != null) {//is profile retrieved for export
					folder.decryptData(mExternalProfile != null ? mExternalProfile.mOverviewKeyBa : mOverviewKeyBa);
					String status = Utils.getStringWithParams(
							mSyncTask.getContext().getString(R.string.WiFiSyncLoadingFoldersMsg),
							"" + folderArr.length());

					mSyncTask.updateProgress(null, status);
					mSyncTask.updateProgress(null, null);
				}
				
				if (folder.isValid()) {

					try {

						if (mExternalProfile != null) {
							// this is Export/Import request -> re-encrypt item
							// data
							// by device profile keys
							folder.encryptData(mOverviewKeyBa);
						}

						mSyncTask.getRecordMgr().saveFolder(folder);
						mSyncTask.updateProgress(null, "saved folder " + folder.mUuid);

						// Trashed folders raise both counters, so the archive count is a subset of
						// the total.
						if (folder.mIsTrashed > 0)
							mRecordsArchiveDownloaded++;
						
						mRecordsDownloaded++;
						
					} catch (Exception e) {

						// A failed encryption or save is reported, and the loop goes on to the
						// next folder.
						mSyncTask.updateProgress(null, "ERROR: Cannot save folder uuid=" + folder.mUuid + "(" + Utils.getExceptionName(e) + ")");

					}
				} else {
					mSyncTask.updateProgress(null, "ERROR: Cannot load item from JSON");
				}

			}
			mSyncTask.updateProgress(null, "loaded");			
		}
		
	}
	
}
