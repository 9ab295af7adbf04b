/*
 * Builds a new Dropbox keychain under a given folder path and makes it the app's keychain
 * location. performSync creates the data/default folder, decrypts the stored master key with the
 * master password, builds a fresh ExternalKeyRec from it, fills two asset templates with that key
 * and uploads them along with the password hint, saves the new key through the item manager,
 * uploads the existing items using it, and finally stores the Dropbox location and path in
 * preferences. Progress messages go to the sync task between stages, and the returned result
 * suppresses the usual sync completion notification.
 */
package com.landeria.onepassword.sync.processor;

import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.mgr.EncryptionMgr;
import com.landeria.onepassword.mgr.FileMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.model.ExternalKeyRec;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.sync.result.SyncResult;
import com.landeria.onepassword.sync.task.SyncTaskCreateKeychainDropbox;

import java.util.List;

/**
 * Create a keychain in Dropbox:
 *  create "data/default" folder in keychain folder
 *  create encryption keys and hint
 *  upload all items
 */
public class SyncProcessorCreateKeychainDropbox extends SyncProcessorAbsDropbox{

    public SyncProcessorCreateKeychainDropbox(SyncTaskCreateKeychainDropbox task) {
        super(task);
    }


    /**
     * Fills one key template from externalKeyRec and uploads it to dataFolder under fileName; for
     * 1password.keys a dot-prefixed copy is also uploaded, so that name causes two uploads.
     */
    private void uploadEncryptionKeysFile(ExternalKeyRec externalKeyRec, String dataFolder, String fileContentTemplate, String fileName)
            throws Exception {
        // An empty template stops the whole creation with an exception before this file is
        // uploaded.
        if(TextUtils.isEmpty(fileContentTemplate))
            throw new Exception("INTERNAL ERROR: cannot read template" + fileName);

        String encryptionKeysTemplate = externalKeyRec.fillEncryptionKeysTemplate(fileContentTemplate);
        LogUtils.logMsg(fileName + " generated encryption keys");

        mSyncTaskDropbox.uploadItem(dataFolder, encryptionKeysTemplate.getBytes(), fileName);

        if(fileName.equals("1password.keys")) {
            // also upload a copy named '.1password.keys'
            mSyncTaskDropbox.uploadItem(dataFolder, encryptionKeysTemplate.getBytes(), ".".concat(fileName));
        }
    }


    /**
     * Uploads the hint as .password.hint only when one is set; with no hint no file is written.
     */
    private void uploadHint(String dataFolder) throws Exception {
        String hint = RecordMgr.getEncrKeyRec().mHint;
        if (!TextUtils.isEmpty(hint))
            mSyncTaskDropbox.uploadItem(dataFolder, hint.getBytes(), ".password.hint");
    }


    @Override
    public SyncResult performSync(String folderPath) throws Exception {
        // Upload target with a trailing slash; the folder creation below uses the same path
        // without it.
        String   dataFolder = folderPath + "/data/default/";
        String[] createdFolderMsg = getStringArr(R.string.CreatedFolderMsg);
        mSyncTask.updateProgress(createdFolderMsg[0], createdFolderMsg[1]);

        // If the folder cannot be created, no other step runs and a FAILED result carrying the
        // folder message is returned.
        if(mSyncTaskDropbox.createFolder(folderPath + "/data/default")) {
            String[] copyingFilesMsg = getStringArr(R.string.CopyingFilesMsg);
            mSyncTask.updateProgress(copyingFilesMsg[0], copyingFilesMsg[1]);

            //get clear encryption key
            byte[] decryptedKey;

            // Without a master password the plain master key cannot be recovered, so creation
            // stops with an exception even though the folder already exists.
            if (RecordMgr.getEncrKeyRec().isMasterPwdSet())
                decryptedKey = EncryptionMgr.decrypt(RecordMgr.getEncrKeyRec().getMasterPwdAsBa(), RecordMgr.getEncrKeyRec().getMasterKeyBa());
            else
                throw new Exception("INTERNAL ERROR: master pwd is not set !");

            LogUtils.logMsg("creating new External Key Rec");
            ExternalKeyRec externalKeyRec = new ExternalKeyRec().init(new String(decryptedKey));

            String fileContentTemplateWebPassword = new String(FileMgr.inputStreamToBa(mSyncTask.getListener().getContext().getAssets().open("templates/encryptionKeysTmpl.js")));
            uploadEncryptionKeysFile(externalKeyRec, dataFolder, fileContentTemplateWebPassword, "encryptionKeys.js");
            String fileContentTemplateAndroidPassword = new String(FileMgr.inputStreamToBa(mSyncTask.getListener().getContext().getAssets().open("templates/1passwordTmpl.keys")));
            uploadEncryptionKeysFile(externalKeyRec, dataFolder, fileContentTemplateAndroidPassword, "1password.keys");
            uploadHint(dataFolder);

            String[] savingKeyMsg = getStringArr(R.string.SavingNewEncryptionKeyMsg);
            mSyncTask.updateProgress(savingKeyMsg[0], savingKeyMsg[1]);

            // Runs only after both key files and the hint uploaded; an upload exception earlier
            // skips this save.
            mItemMgr.saveNewExternalKey(externalKeyRec);

            List items = mSyncTask.getListener().getRecordMgr().getAllItems();

            int filesCount = 0;

            String[] uploadingFilesMsg = getStringArr(R.string.UploadingFilesIntoKeychainMsg);
            mSyncTask.updateProgress(uploadingFilesMsg[0], uploadingFilesMsg[1]);

            // With no stored items the upload is skipped and the reported count stays 0.
            if(!items.isEmpty()){ // there are already some items saved to the db
                filesCount = mSyncTaskDropbox.uploadItems(items, dataFolder, externalKeyRec);
            }

            String[] uploadedTotalMsg = getStringArr(R.string.UploadedTotalFilesMsg, String.valueOf(filesCount));
            mSyncTask.updateProgress(uploadedTotalMsg[0], uploadedTotalMsg[1]);

            String[] settingPathMsg = getStringArr(R.string.SettingKeychainPathMsg, folderPath);
            mSyncTask.updateProgress(settingPathMsg[0], settingPathMsg[1]);

            // Preferences switch to Dropbox only at the end, so any earlier exception leaves them
            // untouched by this method.
            MyPreferencesMgr.setKeychainFileLocationEnum(mSyncTask.getListener().getContext(), Enumerations.KeychainLocationEnum.KEYCHAIN_DROPBOX);
            MyPreferencesMgr.setKeychainFilePath(mSyncTask.getListener().getContext(), folderPath);
            String[] newKeychainMsg = getStringArr(R.string.NewKeychainCreatedOkMsg);
            mSyncTask.updateProgress(newKeychainMsg[0], newKeychainMsg[1]);
            return new SyncResult(Enumerations.SyncStatusEnum.SUCCESS, newKeychainMsg[0]).setIgnoreSyncCompletionNotification();

        }else
            return new SyncResult(Enumerations.SyncStatusEnum.FAILED, createdFolderMsg[0], "Failed").setIgnoreSyncCompletionNotification();

    }


    @Override
    public SyncResult performSyncPwd(String folderPath, String masterPwd, String masterPwdHint) throws Exception {
        return null;
    }
}
