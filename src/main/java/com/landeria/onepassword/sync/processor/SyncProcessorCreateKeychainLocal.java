package com.landeria.onepassword.sync.processor;

import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.mgr.EncryptionMgr;
import com.landeria.onepassword.mgr.FileMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.model.ExternalKeyRec;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.result.SyncResult;
import com.landeria.onepassword.sync.task.SyncTaskAbs;

import java.io.File;
import java.util.List;

/**
 * Processor for creation of a keychain (works only with external storage)
 */
public class SyncProcessorCreateKeychainLocal extends SyncProcessorLocal
{
    public SyncProcessorCreateKeychainLocal(SyncTaskAbs syncTask)
	{
    	super(syncTask);
    }

	/**
	 * Create a new keychain under the given path
	 *
	 * @param path path where the keychain is created
	 *
	 * @return SyncResult
	 */
	@SuppressWarnings("ResultOfMethodCallIgnored")
	@Override
	public SyncResult performSync(String path) throws Exception {
		// For example, "/sdcard/1P" gives "/sdcard/1P/data/default/". The trailing slash lets file
		// names be appended directly.
		String keychainPrefix = path + "/data/default/";

		mSyncTask.updateProgress(getStringArr(R.string.CopyingFilesMsg));

		// create 'data folder' with keychain located on external storage
		File f = new File(path, "data");
		// mkdir does not create parents, so "data" must exist before "default". The result is only
		// logged, and false is also returned when the folder already exists, so an existing folder
		// is reused.
		boolean fCreated = f.mkdir();
		LogUtils.logMsg("directory " + f.getAbsolutePath() + " created (" + fCreated + ")");

		f = new File(path + "/data", "default");
		fCreated = f.mkdir();
		LogUtils.logMsg("directory " + f.getAbsolutePath() + " created (" + fCreated + ")");

		// generate new keys, upload them and add Items sections to keychain
		if (!RecordMgr.getEncrKeyRec().isMasterPwdSet())
			throw new Exception("INTERNAL ERROR: master pwd is not set !");

		// The stored master password is decrypted with the master key so the new external key
		// record can be initialized from it.
		String masterPwd = new String(EncryptionMgr.decrypt(RecordMgr.getEncrKeyRec().getMasterPwdAsBa(), RecordMgr.getEncrKeyRec().getMasterKeyBa()));

		LogUtils.logMsg("creating new External Key Rec");
		ExternalKeyRec externalKeyRec = new ExternalKeyRec().init(masterPwd);

		// generate keys files Eg 1password.keys
		uploadEncryptionKeysFile(externalKeyRec,
				keychainPrefix,
				new String(FileMgr.inputStreamToBa(mSyncTask.getListener().getContext().getAssets().open("templates/encryptionKeysTmpl.js"))),
				"encryptionKeys.js");
		// The keys file is written after encryptionKeys.js, and uploadEncryptionKeysFile also
		// writes its hidden ".1password.keys" copy.
		uploadEncryptionKeysFile(externalKeyRec,
				keychainPrefix,
				new String(FileMgr.inputStreamToBa(mSyncTask.getListener().getContext().getAssets().open("templates/1passwordTmpl.keys"))),
				"1password.keys");

		// upload password hint, if any
		uploadHint(keychainPrefix);

		// The new key is saved only after all key files are written. If an upload throws, the
		// database keeps its previous key.
		mSyncTask.updateProgress(getStringArr(R.string.SavingNewEncryptionKeyMsg));

		// save the new encryption key
		mItemMgr.saveNewExternalKey(externalKeyRec);

		// read items from DB
		List<GenericItemBase> items = DbAdapter.getDbAdapter(mSyncTask.getContext()).getRecordMgr().getAllItems();

		mSyncTask.updateProgress(getStringArr(R.string.UploadingFilesIntoKeychainMsg));

		int uploadedItemsCnt = 0;
		// With no items, the upload is skipped and the reported count is 0.
		if (!items.isEmpty())
			uploadedItemsCnt = uploadItems(items, keychainPrefix, externalKeyRec);

		mSyncTask.updateProgress(getStringArr(R.string.UploadedTotalFilesMsg, ""+uploadedItemsCnt));

		SyncResult syncResult;

		mSyncTask.updateProgress(getStringArr(R.string.SettingKeychainPathMsg, path));

		mSyncTask.updateProgress(Utils.getStringWithParams(getString(R.string.NewKeychainCreatedOkMsg), path));

		syncResult = new SyncResult(Enumerations.SyncStatusEnum.SUCCESS, getString(R.string.DoneMsg));

		// setIgnoreSyncCompletionNotification returns the result itself, which allows chaining the
		// path setter.
		syncResult.setIgnoreSyncCompletionNotification().setKeychainPath(path);// don't need to show sync completion notification

		return syncResult;
	}


	/**
	 * Generate encryption keys file by merging template with keys and upload it
	 *
	 * @param externalKeyRec key record used to fill the template
	 * @param keychainPrefix keychain folder to upload into
	 * @param fileTemplInAssets template content
	 * @param desFileName destination encryption key file name Eg "encryptionKeys.js"
	 */
	@SuppressWarnings("ConstantConditions")
	private void uploadEncryptionKeysFile(ExternalKeyRec externalKeyRec, String keychainPrefix, String fileTemplInAssets, String desFileName) throws Exception {
		// A null or empty template stops creation before any file for it is written.
		if (TextUtils.isEmpty(fileTemplInAssets))
			throw new Exception("INTERNAL ERROR: cannot read template" + desFileName);

		String encryptionKeysJsTemplate = externalKeyRec.fillEncryptionKeysTemplate(fileTemplInAssets);
		LogUtils.logMsg(desFileName + " generated encryption keys");

		// getBytes() encodes with the platform default charset.
		uploadItem(keychainPrefix, encryptionKeysJsTemplate.getBytes(), desFileName);

		// copy "1password.keys" into a hidden version under "." Eg ".1password.keys"
		if (desFileName.equals("1password.keys"))
			uploadItem(keychainPrefix, encryptionKeysJsTemplate.getBytes(), "." + desFileName);
	}

	/**
	 * Upload password hint
	 */
	private void uploadHint(String keychainPrefix) {
		// A null or empty hint writes no ".password.hint" file.
		String hint = RecordMgr.getEncrKeyRec().mHint;
		if (!TextUtils.isEmpty(hint))
			uploadItem(keychainPrefix, hint.getBytes(), ".password.hint");
	}
}
