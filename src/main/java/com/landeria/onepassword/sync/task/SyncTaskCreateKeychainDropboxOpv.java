/*
 * Builds a new OPVault keychain at a given Dropbox path once the base step succeeds: it creates
 * the folder and passes the rest to SyncProcessorCreateKeychainDropboxOpv, whose result is
 * returned as is.
 */
package com.landeria.onepassword.sync.task;

import com.landeria.onepassword.R;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.DropboxUtils;
import com.landeria.onepassword.sync.action.SyncActionOpvIface;
import com.landeria.onepassword.sync.processor.SyncProcessorCreateKeychainDropboxOpv;
import com.landeria.onepassword.sync.result.SyncResult;

/**
 * Creates the keychain folder on Dropbox and sets up a new OPVault keychain in it.
 */
public class SyncTaskCreateKeychainDropboxOpv extends SyncTaskDropboxOpv {

	private String mKeychainPath;

	public SyncTaskCreateKeychainDropboxOpv(SyncActionOpvIface listener, String keychainPath) {
		super(listener);
		mKeychainPath = keychainPath;
	}

	@Override
	protected SyncResult doInBackground(Void... params) {

		SyncResult result = super.doInBackground(params);

		if (result.getSyncStatus() == Enumerations.SyncStatusEnum.SUCCESS) {

			// Stays FAILED; the fallback result below is used when folder creation returns false
			// or throws, and it suppresses the completion notification.
			Enumerations.SyncStatusEnum syncStatusEnum= Enumerations.SyncStatusEnum.FAILED;
			String dateString = Utils.getCurrentDateTimeString();
			String finalMsg = Utils.getStringWithParams(getString(R.string.StartSyncMsg), dateString);
			updateProgress(getStringArr(R.string.StartSyncMsg, dateString));
			try {
				// Only the second entry of the resource array is published, as both short and
				// detail message.
				updateProgress(getStringArr(R.string.LookingForDefaultKeychainMsg)[1]);
				if(DropboxUtils.createFolder(this, mKeychainPath)){
					SyncProcessorCreateKeychainDropboxOpv syncProcessor = new SyncProcessorCreateKeychainDropboxOpv(this);
					return syncProcessor.performSync(mKeychainPath);
				}
			}
			catch (final Exception e) {
				updateProgress(getStringArr(R.string.NewKeychainCreationInternalErrorMsg, Utils.getStacktraceString(e)));
			}

			return new SyncResult(syncStatusEnum, finalMsg).setIgnoreSyncCompletionNotification();
		}
		else{
			// A non-SUCCESS base result is returned without trying to create anything.
			return result;
		}
	}
}
