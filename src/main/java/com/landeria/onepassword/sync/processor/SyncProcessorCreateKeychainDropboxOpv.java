package com.landeria.onepassword.sync.processor;

import com.landeria.onepassword.R;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.sync.DropboxUtils;
import com.landeria.onepassword.sync.result.SyncResult;
import com.landeria.onepassword.sync.task.SyncTaskCreateKeychainDropboxOpv;

import java.io.File;

/**
 * Processor for OPV creation of a keychain (works only with Dropbox)
 */
public class SyncProcessorCreateKeychainDropboxOpv extends SyncProcessorAbsDropbox
{
    public SyncProcessorCreateKeychainDropboxOpv(SyncTaskCreateKeychainDropboxOpv syncTask)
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

		// For example, "/Vault" becomes "/Vault/" and then "/Vault/default".
		String keychainPrefix = dataFilesLocation + "default";

		String[] messages = getStringArr(R.string.CreatedFolderMsg);
		mSyncTask.updateProgress(messages[0], messages[1]);

		// If folder creation fails, no keys or items are written. The result is FAILED, with no
		// completion notification.
		boolean bSuccess = DropboxUtils.createFolder(mSyncTaskDropbox, keychainPrefix);

		if (bSuccess)
		{
			// upload new passkey and add sections to keychain
			SyncResult syncResult = SyncProcessorHelper.processCreateNewOpv(mSyncTask, mItemMgr, mItemMgrB5, dataFilesLocation, true);

			// sync successfully finished ?
			if (syncResult.getSyncStatus() == Enumerations.SyncStatusEnum.SUCCESS) {
				// Old key and legacy data are removed only after a successful creation, so a
				// failed attempt leaves them in place.
				mSyncTask.updateProgress(null, "Deleting legacy data");
				mItemMgr.deleteEncrKeyRec();
				mItemMgr.deleteLegacyData();
			}

			return syncResult;
		}

		SyncResult syncResult = new SyncResult(Enumerations.SyncStatusEnum.FAILED, messages[0], "Failed");
		syncResult.setIgnoreSyncCompletionNotification();
		return syncResult;
    }

	/**
	 * Not supported by this processor.
	 *
	 * @return always null
	 */
	@Override
	public SyncResult performSyncPwd(String path, String masterPwd, String masterPwdHint) throws Exception {
		// Callers get null, not a result.
		return null;
	}
}
