/*
 * Backs up the local records in the background. It creates a timestamped folder tree under the
 * configured backup location, then writes profile.js, one band_<name>.js per band, folders.js and
 * copies of the attachment files into the innermost folder. A SecurityException becomes
 * CANNOT_WRITE_EXTERNAL_STORAGE so the dialog can offer a new location, and any other exception
 * becomes FAILED with the stack trace in the message. A failed attachment copy is reported per
 * file and does not fail the backup.
 */
package com.landeria.onepassword.backup;

import android.net.Uri;

import com.landeria.onepassword.R;
import com.landeria.onepassword.mgr.FileMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.StorageAccessMgr;
import com.landeria.onepassword.support.Utils;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class BackupTaskOpv extends BackupTaskAbs {

    public BackupTaskOpv(BackupProgressDialog backupProgressDialog) {
        super(backupProgressDialog);
    }

    protected BackupActionResult doInBackground(Void... params) {
        BackupActionResult backupActionResult = super.doInBackground(params);

        // One timestamp in seconds is passed to the profile export for the whole run.
        long lastUpdatedAtSecs = System.currentTimeMillis() / 1000;

        // Work proceeds only on a SUCCESS seed; any other seed result is returned unchanged.
        if (backupActionResult.getActionStatus() == BackupActionResult.BackupActionStatusEnum.SUCCESS) {
            try {
            	// dataFolderUri is set only if all three nested directories are created. If any
            	// createDirectory returns false, it stays null and setDataFolder throws.
            	setDataFolder();

                String profileInfo = mRecordMgr.prepareProfileForExport(mContext, this, mBackupProgressDialog.getMasterPwd(), lastUpdatedAtSecs);
				StorageAccessMgr.createFileFromBsa(mContext, dataFolderUri, profileInfo.getBytes(), "profile.js", true);

                updateProgress(null, "Profile exported. Exporting items...");

                mRecordMgr.setBandOnItems();

                List<String> bands = mRecordMgr.getBandsForBackup();

                // With no bands, no band files are written, but folders and attachments are still
                // exported.
                if (bands == null || bands.isEmpty()) {
                    updateProgress(getString(R.string.BackupNoDataMsg), "No data to process");
                } else {
                    updateProgress(Utils.getStringWithParams(getString(R.string.BackupCreatingBandsMsg), "" + bands.size()),
                            "Creating " + bands.size() + " band(s)");
                    for (String bandName : bands) {
                        createBand(bandName);
                    }
                }

                createFolders();
                syncAttachments();

                // The success message names the timestamped backup folder, not the innermost data
                // folder.
                return new BackupActionResult(BackupActionResult.BackupActionStatusEnum.SUCCESS,
                        Utils.getStringWithParams(getString(R.string.BackupCreatedInDirectoryMsg), StorageAccessMgr.printPath(backupFolderUri)));
            } catch (Exception ex) {
				if (ex instanceof SecurityException) {
					return new BackupActionResult(BackupActionResult.BackupActionStatusEnum.CANNOT_WRITE_EXTERNAL_STORAGE, getString(R.string.ExportPermissionsErrorMsg));
				} else {

					return new BackupActionResult(BackupActionResult.BackupActionStatusEnum.FAILED, Utils.getStringWithParams(getString(R.string.BackupErrorMsg),
							Utils.getStacktraceString(ex)));
				}
            }
        } else {
            return backupActionResult;
        }
    }

	protected void setDataFolder() throws Exception {
		String dataFolderUriPath = MyPreferencesMgr.getBackupFilePath(mContext);
		// This local shadows the field, so this.dataFolderUri stays null until the innermost
		// folder exists. backupFolderUri may already be set when a deeper createDirectory fails.
		Uri dataFolderUri = Uri.parse(dataFolderUriPath);

		// <backup dir>/<mBackupFolderName>/1Password.opvault/default
	 	if (StorageAccessMgr.createDirectory(mContext, dataFolderUri, mBackupFolderName, true)) {
			backupFolderUri = StorageAccessMgr.getChildUri(mContext, dataFolderUri, mBackupFolderName);
			if (StorageAccessMgr.createDirectory(mContext, backupFolderUri, "1Password.opvault", true)) {
				Uri dataFolderUri2 = StorageAccessMgr.getChildUri(mContext, backupFolderUri, "1Password.opvault");
				if (StorageAccessMgr.createDirectory(mContext, dataFolderUri2, "default", true)) {
					this.dataFolderUri = StorageAccessMgr.getChildUri(mContext, dataFolderUri2, "default");
				}
			}
		}
		if (this.dataFolderUri == null) {
			throw new Exception("Unable to create backup data folder");
		}
	}

	/**
	 * create a js file with all the data for items in band.
	 * name = "band_" + bandNum + ".js"
	 *
	 * @param bandNum - name of a band
	 *
	 * @throws Exception - any exception
	 */
	private void createBand(String bandNum) throws Exception {
		// Deleted items are left out, yet a band with no remaining items still produces a file
		// containing ld({}).
		List<String> items = mRecordMgr.getItemsUuidForBandIgnoreDeleted(bandNum);

		JSONObject itemsInBandJson = new JSONObject();
		updateProgress(Utils.getStringWithParams(getString(R.string.BackupExportingBandMsg), new String[] {bandNum, "" + items.size()}),
				"Exporting band " + bandNum + " with " + items.size() + " items");
		for (String uuid : items) {
			JSONObject itemOpvAsJson = mRecordMgr.getItemOpvAsJson(uuid);
			// Entries are keyed by each item's own "uuid" value, so two items with the same uuid
			// leave only the later one.
			itemsInBandJson.put(itemOpvAsJson.getString("uuid"), itemOpvAsJson);
		}

		// The JSON is wrapped in a call, for example ld({"A":{...},"B":{...}}); for items A and B.
		// getBytes uses the platform default charset.
		byte[] bytes = ("ld(" + itemsInBandJson.toString() + ");").getBytes();
		StorageAccessMgr.createFileFromBsa(mContext, dataFolderUri, bytes, "band_" + bandNum + ".js", true);
		updateProgress(null, "Created file band_" + bandNum + ".js");
	}

	/**
	 * create file folders.js
	 *
	 * @throws Exception
	 */
	private void createFolders() throws Exception {
		List<String> foldersUuids = mRecordMgr.getFoldersUuids();

		JSONObject foldersJson = new JSONObject();
		// With no folders, folders.js is not written at all, unlike an empty band, which still
		// gets a file.
		if (foldersUuids != null && !foldersUuids.isEmpty()) {
			updateProgress(Utils.getStringWithParams(getString(R.string.BackupExportingFoldersMsg), "" + foldersUuids.size()),
					"Exporting " + foldersUuids.size() + " folders");
			for (String uuid : foldersUuids) {
				JSONObject folderOpvAsJson = mRecordMgr.geFolderOpvAsJson(uuid);
				foldersJson.put(folderOpvAsJson.getString("uuid"), folderOpvAsJson);
			}

			byte[] bytes = ("loadFolders(" + foldersJson.toString() + ");").getBytes();
			StorageAccessMgr.createFileFromBsa(mContext, dataFolderUri, bytes, "folders.js", true);
			updateProgress(null, "Created file folders.js");
		}
	}

	private void syncAttachments() {

		File appStorageDir = mContext.getFilesDir();
		if (appStorageDir == null) {
			updateProgress(null, "Unable to access attachments directory");
			return;
		}

		// Only the direct entries of files/attachments are copied, flat into the data folder under
		// their own names.
		File attachmentsDir = new File(appStorageDir.getAbsolutePath() + "/attachments");

		boolean attachmentsDirExists = attachmentsDir.exists() && attachmentsDir.isDirectory();
		boolean hasFilesToSync = false;
		File[] attachmentsFolder = null;

		if (attachmentsDirExists) {
			// Get the files
			attachmentsFolder = attachmentsDir.listFiles();
			hasFilesToSync = attachmentsFolder != null && attachmentsFolder.length > 0;
		}

		if (!hasFilesToSync) {
			updateProgress(null, "No attachments to export.");
		} else {
			updateProgress(Utils.getStringWithParams(getString(R.string.BackupAttachmentsMsg), "" + attachmentsFolder.length));
			for (int i = 0; i < attachmentsFolder.length; i++) {
				try {
					StorageAccessMgr.createFileFromBsa(mContext, dataFolderUri, FileMgr.localFileToByteArray(attachmentsFolder[i]),
							attachmentsFolder[i].getName(), true);
					updateProgress(null, "Exported file:" + attachmentsFolder[i].getName());
				} catch ( Exception e ) {
					// Each failure is caught per file so the remaining attachments are still
					// copied.
					updateProgress("INTERNAL ERROR: cannot export attachment " + attachmentsFolder[i] + " (" + Utils.getExceptionName(e) + ")");
				}
			}
		}
	}

}
