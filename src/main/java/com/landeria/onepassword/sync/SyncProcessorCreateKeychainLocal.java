package com.landeria.onepassword.sync;

import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.mgr.EncryptionMgr;
import com.landeria.onepassword.mgr.FileMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.model.ExternalKeyRec;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.Utils;

import java.io.File;
import java.util.List;

/**
 * Performs uploading of records from local instance of 1Password to a local keychain folder.
 * Used for initial creation of the local keychain structure.
 *
 */
public class SyncProcessorCreateKeychainLocal extends SyncProcessorLocal {

    SyncProcessorCreateKeychainLocal(SyncTaskAbs syncTask){
        super(syncTask);
    }

    @Override
    public SyncResult performSync(String localKeychainPath) throws Exception {
        // Trailing slash is required because uploadItem joins the path and file name directly.
        String dataDefaultPath = localKeychainPath + "/data/default/";
        String[] msgs;

        msgs = getStringArr(R.string.CopyingFilesMsg);
        mSyncTask.updateProgress(msgs);

        // Create local directories: data and default
        File dataDirFile = new File(localKeychainPath, "data");
        // mkdir returns false when the directory already exists or cannot be made. The result is
        // only logged, not checked.
        boolean created = dataDirFile.mkdir();
        Utils.logMsg("directory " + dataDirFile.getAbsolutePath() + " created (" + created + ")");

        // Must follow creation of "data", because mkdir does not create parent directories.
        File dataDefaultDirFile = new File(localKeychainPath + "/data", "default");
        created = dataDefaultDirFile.mkdir();
        Utils.logMsg("directory " + dataDefaultDirFile.getAbsolutePath() + " created (" + created + ")");

        // Key files are derived from the master password, so creation cannot continue without it.
        if (!RecordMgr.getEncrKeyRec().isMasterPwdSet()) {
            throw new Exception("INTERNAL ERROR: master pwd is not set !");
        }

        // The master password is decrypted with the master key only to initialise the new external
        // key record.
        final String masterPwd = new String(EncryptionMgr.decrypt(RecordMgr.getEncrKeyRec().getMasterPwdAsBa(),
                RecordMgr.getEncrKeyRec().getMasterKeyBa()));
        Utils.logMsg("creating new External Key Rec");

        // ini external key record
        ExternalKeyRec externalKeyRec = (new ExternalKeyRec()).init(masterPwd);

        // upload encryptionKeys.js
        String encryptionKeysTemplate = new String(FileMgr.inputStreamToBa(mSyncTask.getListener().getContext().getAssets().open("templates/encryptionKeysTmpl.js")));
        // Key files come before the items, because the items are encrypted with this record.
        uploadEncryptionKeysFile(externalKeyRec, dataDefaultPath, encryptionKeysTemplate, "encryptionKeys.js");

        // upload 1password.keys
        String passwordKeysTemplate = new String(FileMgr.inputStreamToBa(mSyncTask.getListener().getContext().getAssets().open("templates/1passwordTmpl.keys")));
        uploadEncryptionKeysFile(externalKeyRec, dataDefaultPath, passwordKeysTemplate, "1password.keys");

        // upload (.)password.hint
        uploadHint(dataDefaultPath);

        //create external Key record
        msgs = getStringArr(R.string.SavingNewEncryptionKeyMsg);
        mSyncTask.updateProgress(msgs);
        // Saved locally only after the key files and the hint were written.
        mItemMgr.saveNewExternalKey(externalKeyRec);

        //find items that need to be uploaded to remote
        List<GenericItemBase> itemsToUpload = mSyncTask.getListener().getRecordMgr().getAllItems();

        //upload items to remote
        int noOfActualUploads=0;
        msgs = getStringArr(R.string.UploadingFilesIntoKeychainMsg);
        mSyncTask.updateProgress(msgs);
        // With no items, uploadItems is not called and noOfActualUploads stays 0.
        if(!itemsToUpload.isEmpty()){
            // Upload records, generate JSON files having the same names followed by suffix ".1password"
            noOfActualUploads = uploadItems(itemsToUpload, dataDefaultPath, externalKeyRec);
        }
        mSyncTask.updateProgress(getStringArr(R.string.UploadedTotalFilesMsg, noOfActualUploads + ""));

        // Update keychain path
        mSyncTask.updateProgress(getStringArr(R.string.SettingKeychainPathMsg, localKeychainPath));
        // Preferences point to the new keychain only after all steps ran; an exception earlier
        // keeps the old location.
        MyPreferencesMgr.setKeychainFileLocationEnum(mSyncTask.getListener().getContext(), CommonConstants.KeychainLocationEnum.KEYCHAIN_LOCALLY);
        MyPreferencesMgr.setKeychainFilePath(mSyncTask.getListener().getContext(), localKeychainPath);

        // Done
        mSyncTask.updateProgress(getStringArr(R.string.NewKeychainCreatedOkMsg));
        // Returns the generic DoneMsg as the final message and suppresses the completion
        // notification.
        return new SyncResult(CommonConstants.SyncStatusEnum.SUCCESS, getString(R.string.DoneMsg)).setIgnoreSyncCompletionNotification();
    }

    /**
     * Uploads a file encryptionKeys.js or 1password.keys that contain key for file encryption
     *
     * @param externalKeyRec    File content depends on the external keys stored in this parameter
     * @param dataDefaultPath   Path for the file, should have trailing slash
     * @param template          Template for the file
     * @param fileName          Name of the file; with fileName="1password.keys" a copy prefixed with "." is written too
     */
    private void uploadEncryptionKeysFile(ExternalKeyRec externalKeyRec, String dataDefaultPath, String template, String fileName) throws Exception {
        if(TextUtils.isEmpty(template)){
            throw new Exception("INTERNAL ERROR: cannot read template" + fileName);
        }

        String s = externalKeyRec.fillEncryptionKeysTemplate(template);
        Utils.logMsg(fileName + " generated=>" + s);
        // Save generated file
        uploadItem(dataDefaultPath, s.getBytes(), fileName);

        // Check if we need to generate and upload one more file with filename ".1password.keys"
        if(fileName.equals("1password.keys")) {
            // Writes an identical copy under the dot-prefixed name.
            uploadItem(dataDefaultPath, s.getBytes(), "." + fileName);
        }
    }

    /**
     * Uploads a file (.)password.hint that contain hint string for the master password
     *
     * @param dataDefaultPath   Path for the file, should have trailing slash
     */
    private void uploadHint(String dataDefaultPath) {
        final String hint = RecordMgr.getEncrKeyRec().mHint;
        // A null or empty hint writes no hint file.
        if(!TextUtils.isEmpty(hint)) {
            uploadItem(dataDefaultPath, hint.getBytes(), ".password.hint");
        }
    }
}
