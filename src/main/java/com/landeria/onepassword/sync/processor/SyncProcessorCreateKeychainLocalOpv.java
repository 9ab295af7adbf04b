package com.landeria.onepassword.sync.processor;

import com.landeria.onepassword.R;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.sync.result.SyncResult;
import com.landeria.onepassword.sync.task.SyncTaskAbs;

import java.io.File;

/**
 * Processor for OPV creation of a keychain (works only with external storage)
 */
public class SyncProcessorCreateKeychainLocalOpv extends SyncProcessorLocal
{
    public SyncProcessorCreateKeychainLocalOpv(SyncTaskAbs syncTask)
	{
    	super(syncTask);
    }

	/**
	 * sync process to create new data keychain
	 *
	 * @param dataFilesLocation path where keychain to create
	 *
	 * @return SyncResult
	 */
    @Override
	public SyncResult performSync(String dataFilesLocation) throws Exception {
		// ensure path ends with a separator
		if (!dataFilesLocation.endsWith(File.separator))
			dataFilesLocation += File.separator;

		// For example, "/sdcard/1P" becomes "/sdcard/1P/default".
		String keychainPrefix = dataFilesLocation + "default";

		String[] messages = getStringArr(R.string.CreatedFolderMsg);
		mSyncTask.updateProgress(messages[0], messages[1]);

		File keychainFolder = new File(keychainPrefix);
		if (keychainFolder.exists())
			keychainFolder.delete();	// silently delete destination folder if it exists
		// mkdirs also creates missing parents. Its result is not checked.
		keychainFolder.mkdirs();

		// upload new passkey and add sections to keychain
		SyncResult syncResult = SyncProcessorHelper.processCreateNewOpv(mSyncTask, mItemMgr, mItemMgrB5, dataFilesLocation, false);

		// sync successfully finished ?
		if (syncResult.getSyncStatus() == Enumerations.SyncStatusEnum.SUCCESS) {
			// Old key and legacy data are removed only on success, so a failed creation keeps
			// them.
			mSyncTask.updateProgress(null, "Deleting legacy data");
			mItemMgr.deleteEncrKeyRec();
			mItemMgr.deleteLegacyData();
		}

		return syncResult;
    }
}
