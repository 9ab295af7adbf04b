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

import java.util.List;

/**
 * Performs uploading of records from local instance of 1Password to Dropbox folder.
 * Used for initial creation of the Dropbox structure.
 *
 */
public class SyncProcessorCreateKeychainDropbox extends SyncProcessorAbsDropbox {

    SyncProcessorCreateKeychainDropbox(SyncTaskCreateKeychainDropbox syncTask){
        super(syncTask);
    }

    @Override
    public SyncResult performSync(String dropboxRemotePath) throws Exception {
        // Trailing slash is required because uploadItem joins the path and file name without a
        // separator.
        String dataDefaultPath = dropboxRemotePath + "/data/default/";
        String[] msgs;

        msgs = getStringArr(R.string.CreatedFolderMsg);
        mSyncTask.updateProgress(msgs[0], msgs);
        // The folder must exist before any file is put into it.
        getApi().createFolder(dropboxRemotePath + "/data/default");

        msgs = getStringArr(R.string.CopyingFilesMsg);
        mSyncTask.updateProgress(msgs[0], msgs);

        // Key files are derived from the master password, so there is nothing to build without it.
        if (!RecordMgr.getEncrKeyRec().isMasterPwdSet()) {
            throw new Exception("INTERNAL ERROR: master pwd is not set !");
        }

        // The stored master password is kept encrypted and is decrypted with the master key only
        // to seed the new keys.
        final String masterPwd = new String(EncryptionMgr.decrypt(RecordMgr.getEncrKeyRec().getMasterPwdAsBa(),
                RecordMgr.getEncrKeyRec().getMasterKeyBa()));
        Utils.logMsg("creating new External Key Rec");

        //ini external key record
        ExternalKeyRec externalKeyRec = (new ExternalKeyRec()).init(masterPwd);

        //upload encryptionKeys.js
        String encryptionKeysTemplate = new String(FileMgr.inputStreamToBa(mSyncTask.getListener().getContext().getAssets().open("templates/encryptionKeysTmpl.js")));
        uploadEncryptionKeysFile(externalKeyRec, dataDefaultPath, encryptionKeysTemplate, "encryptionKeys.js");

        //upload 1password.keys
        String passwordKeysTemplate = new String(FileMgr.inputStreamToBa(mSyncTask.getListener().getContext().getAssets().open("templates/1passwordTmpl.keys")));
        uploadEncryptionKeysFile(externalKeyRec, dataDefaultPath, passwordKeysTemplate, "1password.keys");

        //upload (.)password.hint
        uploadHint(dataDefaultPath);

        //create external Key record
        msgs = getStringArr(R.string.SavingNewEncryptionKeyMsg);
        mSyncTask.updateProgress(msgs[0], msgs);
        // The new external key is saved locally only after both key files and the hint were
        // attempted.
        mItemMgr.saveNewExternalKey(externalKeyRec);

        //find items that need to be uploaded to remote
        List<GenericItemBase> itemsToUpload = mSyncTask.getListener().getRecordMgr().getAllItems();

        //upload items to remote
        int noOfActualUploads=0;
        msgs = getStringArr(R.string.UploadingFilesIntoKeychainMsg);
        mSyncTask.updateProgress(msgs);
        // With no items, uploadItems is skipped entirely, so contents.js is not written.
        if(!itemsToUpload.isEmpty()){
            noOfActualUploads = uploadItems(getApi(), itemsToUpload, dataDefaultPath, externalKeyRec);
        }
        mSyncTask.updateProgress(getStringArr(R.string.UploadedTotalFilesMsg, noOfActualUploads + ""));

        //update keychain path
        mSyncTask.updateProgress(getStringArr(R.string.SettingKeychainPathMsg, dropboxRemotePath));
        // Preferences switch to the new location only at the end; an exception earlier leaves the
        // previous keychain setting.
        MyPreferencesMgr.setKeychainFileLocationEnum(mSyncTask.getListener().getContext(), CommonConstants.KeychainLocationEnum.KEYCHAIN_DROPBOX);
        MyPreferencesMgr.setKeychainFilePath(mSyncTask.getListener().getContext(), dropboxRemotePath);

        msgs = getStringArr(R.string.NewKeychainCreatedOkMsg);
        mSyncTask.updateProgress(msgs);

        // Reports SUCCESS even if some item uploads failed. The completion notification is
        // suppressed.
        return new SyncResult(CommonConstants.SyncStatusEnum.SUCCESS, msgs[0]).setIgnoreSyncCompletionNotification();
    }

    @Override
    public SyncResult performSyncPwd(String dropboxRemotePath, String pwd, String hint) throws Exception {
        return null;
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
            uploadItem(getApi(), dataDefaultPath, hint.getBytes(), ".password.hint");
        }
    }

    /**
     * Uploads a file encryptionKeys.js or 1password.keys that contain key for file encryption
     *
     * @param externalKeyRec File content depends on the external keys stored in this parameter
     * @param dataDefaultPath   Path for the file, should have trailing slash
     * @param template          Template for the file
     * @param fileName          Name of the file; with fileName="1password.keys" a copy prefixed with "." is uploaded too
     */
    private void uploadEncryptionKeysFile(ExternalKeyRec externalKeyRec, String dataDefaultPath, String template, String fileName) throws Exception {
        // A missing or empty template aborts creation before any key file is written.
        if(TextUtils.isEmpty(template)){
            throw new Exception("INTERNAL ERROR: cannot read template" + fileName);
        }

        String s = externalKeyRec.fillEncryptionKeysTemplate(template);
        Utils.logMsg(fileName+" generated=>"+s);
        uploadItem(getApi(), dataDefaultPath, s.getBytes(), fileName);

        //check if we need to generate and upload one more file
        if(fileName.equals("1password.keys")) {
            // The same content is written under the dot-prefixed name as well.
            uploadItem(getApi(), dataDefaultPath, s.getBytes(), "." + fileName);
        }
    }

}
