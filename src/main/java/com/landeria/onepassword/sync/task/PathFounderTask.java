/*
 * Finds where the keychain lives in the user's Dropbox and reports KEYCHAIN_FOUND with the path,
 * or KEYCHAIN_NOT_FOUND. doInBackground runs the base step first and searches only on SUCCESS; an
 * exception during the search becomes a FAILED result with the stack trace as debug message. The
 * search reads a settings file at the Dropbox root if there is one, otherwise probes fixed
 * candidate folders. In both cases the chosen path must name an agilekeychain or opvault folder
 * that exists before it is reported.
 */
package com.landeria.onepassword.sync.task;

import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.mgr.FileMgr;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.DropboxUtils;
import com.landeria.onepassword.sync.action.SyncActionIface;
import com.landeria.onepassword.sync.result.SyncResult;

import java.io.InputStream;

public class PathFounderTask extends SyncTaskDropboxAbs {

	public PathFounderTask(SyncActionIface listener) {
		super(listener);
		mActionListener = listener;
	}

	@Override
	protected void onPreExecute() {
		mActionListener.onStartSync();
	}

	@Override
	protected SyncResult doInBackground(Void... params) {
		SyncResult result = super.doInBackground(params);
		if (result.getSyncStatus() == Enumerations.SyncStatusEnum.SUCCESS) {
			try {
				result = getOnePassKeychainRemotePath();
			} catch (Exception e) {
				updateProgress("Cannot locate keychain: " + Utils.getStacktraceString(e));
				result = new SyncResult(Enumerations.SyncStatusEnum.FAILED, null, Utils.getStacktraceString(e));
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(SyncResult result) {
		mActionListener.onFinishSync(result);
	}

	/**
	 * Unlike the file browser tasks, cancellation still calls onFinishSync with the result it
	 * receives.
	 */
	@Override
	protected void onCancelled(SyncResult result) {
		mActionListener.onFinishSync(result);
	}

	private SyncResult getOnePassKeychainRemotePath() throws Exception {

		InputStream inputStream = DropboxUtils.downloadFile(this, "/.ws.agile.1Password.settings");
		String result = "/Apps/1Password/1Password.opvault";
		if (inputStream == null) {
			LogUtils.logMsg(Utils.getStringWithParams(mActionListener.getContext().getString(R.string.SettingFileNotFoundMsg), new String[]{".ws.agile.1Password.settings"}));

			// probe the known default locations, up to three attempts
			for (int index = 0; index < 3; index++) {
				// Each pass tries the four candidates in this order and stops at the first that
				// has folder metadata; a pass that finds none sets the path to null and the next
				// pass repeats the same checks.
				result = "/1Password/1Password.agilekeychain";
				if (DropboxUtils.getFolderMetadata(this, result) != null) {
					break;
				}
				result = "/1Password.agilekeychain";
				if (DropboxUtils.getFolderMetadata(this, result) != null) {
					break;
				}
				result = "/Apps/1Password/1Password.agilekeychain";
				if (DropboxUtils.getFolderMetadata(this, result) != null) {
					break;
				}
				result = "/Apps/1Password/1Password.opvault";
				if (DropboxUtils.getFolderMetadata(this, result) != null) {
					break;
				}
				// Reached only when all four candidates are missing; after the third pass this
				// null leads to KEYCHAIN_NOT_FOUND.
				result = null;
			}
		} else {
			LogUtils.logMsg(mActionListener.getContext().getString(R.string.FoundSettingFileMsg));
			// the settings file holds the keychain path; normalise it to start and end with a slash
			result = FileMgr.inputStreamToString(inputStream);
			// Example: file content "1Password/1Password.opvault" becomes
			// "/1Password/1Password.opvault/", and the trailing slash is stripped again below
			// before the lookup.
			if (!result.startsWith("/")) {
				result = "/" + result;
			}
			if (!result.endsWith("/")) {
				result = result + "/";
			}
			LogUtils.logMsg(Utils.getStringWithParams(mActionListener.getContext().getString(R.string.FoundSettingFileDetailedMsg), result));
		}

		// A path without either keychain extension, compared case-insensitively, counts as not
		// found without any Dropbox call; for example "/Docs/" ends here.
		if (!TextUtils.isEmpty(result) && (result.toLowerCase().contains(".agilekeychain") || result.toLowerCase().contains(".opvault"))) {
			// Removes the slash added by normalisation so the lookup uses
			// "/1Password/1Password.opvault" rather than the form with a trailing slash.
			if(result.endsWith("/")) {
				result = result.substring(0, result.length() - 1);
			}
			// Even a path read from the settings file becomes not found if the folder has no
			// metadata.
			if (DropboxUtils.getFolderMetadata(this, result) == null) {
				LogUtils.logMsg("Keychain path does not exists.");
				result = null;
			}

			if (!TextUtils.isEmpty(result)) {
				return new SyncResult(Enumerations.SyncStatusEnum.KEYCHAIN_FOUND).setKeychainPath(result);
			}
			else {
				return new SyncResult(Enumerations.SyncStatusEnum.KEYCHAIN_NOT_FOUND);
			}
		} else {
			return new SyncResult(Enumerations.SyncStatusEnum.KEYCHAIN_NOT_FOUND);
		}
	}
}
