/*
 * Drives the steps of an OPV keychain sync for Dropbox and local storage tasks: loading the remote
 * profile.js and checking the master password against it, choosing which band files to fetch,
 * merging downloaded items and folders into local storage, uploading changed bands, mirroring
 * attachment files, changing the keychain password and creating a new keychain. Every method takes
 * the running task or processor and reports through its updateProgress. State is shared through
 * RecordMgr's static encryption key record, MyPreferencesMgr timestamps and flags, and the task's
 * paused, cancelled, master password and merge flags. The Handler from getSyncTaskHandler sets
 * those task flags from the UI thread while loadProfile polls them. Remote and local band times
 * are compared in seconds.
 */
package com.landeria.onepassword.sync.processor;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.b5.autofillpreview.AutofillPreviewPreferenceMgr;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.enums.CategoryEnum;
import com.landeria.onepassword.enums.Enumerations.SyncStatusEnum;
import com.landeria.onepassword.enums.Enumerations.TemplateTypesEnum;
import com.landeria.onepassword.item.Folder;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.mgr.BiometricAuthMgr;
import com.landeria.onepassword.mgr.EncryptionMgr;
import com.landeria.onepassword.mgr.FileMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.mgr.RecordMgrB5;
import com.landeria.onepassword.mgr.RecordMgrOpv;
import com.landeria.onepassword.mgr.StorageAccessMgr;
import com.landeria.onepassword.model.EncrKeyRec;
import com.landeria.onepassword.support.Base64;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.DropboxUtils;
import com.landeria.onepassword.sync.dataobj.Band;
import com.landeria.onepassword.sync.result.LoadProfileResult;
import com.landeria.onepassword.sync.result.SyncDataResult;
import com.landeria.onepassword.sync.result.SyncResult;
import com.landeria.onepassword.sync.task.SyncTaskAbs;
import com.landeria.onepassword.sync.task.SyncTaskDropboxAbs;
import com.landeria.onepassword.sync.task.SyncTaskDropboxOpv;
import com.landeria.onepassword.sync.task.SyncTaskLocal;
import com.landeria.onepassword.sync.task.TaskControlIface;
import com.landeria.onepassword.wifi.dataobj.ExternalProfile;
import com.landeria.onepassword.wifi.dataobj.FolderOpv;
import com.landeria.onepassword.wifi.dataobj.InvalidDataException;
import com.landeria.onepassword.wifi.dataobj.ItemOpv;
import com.landeria.onepassword.wifi.dataobj.LocalProfile;
import com.landeria.onepassword.wifi.encryption.EncryptionUtils;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; every member is static and works on the task and manager objects passed
 * in.
 */
@SuppressWarnings("FieldCanBeLocal")
public class SyncProcessorHelper {

    /**
     * Loads remote profile data, validates the master password against it and updates the local profile and encryption keys.
     *
     * @param profileData      string containing profile data
     * @param bandTimestamp    profile timestamp to be stored
     * @return result of the profile load and the local profile
     * @throws Exception         pretty much anything bad can happen
     */
    public static LoadProfileResult loadProfile(final SyncProcessorAbs syncProcessorAbs, final String profileData, final long bandTimestamp) throws Exception {

        // The task supplies the Context used for string resources and preferences, while the
        // processor supplies the OPV and B5 record managers.
        Context context = syncProcessorAbs.getSyncTask().getContext();
        RecordMgrOpv itemMgrOpv = syncProcessorAbs.getItemMgrOpv();
        RecordMgrB5 itemMgrB5 = syncProcessorAbs.getItemMgrB5();

        SyncTaskAbs syncTask = syncProcessorAbs.getSyncTask();

        // The task's password is captured once here; for an existing profile the stored password
        // is tried first, and masterPwd is only used after that attempt fails.
        String masterPwd = syncTask.getMasterPwd();
        // profileData is the "var profile=...;" text; profileStrToProfileJson removes that
        // wrapper, and validateData runs before any local lookup or write.
        ExternalProfile externalProfile = new ExternalProfile(profileStrToProfileJson(profileData));
        externalProfile.validateData();

        // passwordsMatch starts true, so a profile with no local copy reaches the validation
        // branch below without a prompt; it becomes false only when the stored password cannot
        // open the remote keys.
        boolean passwordsMatch = true;
        boolean localProfileExists = false;
        SyncResult result = null;
        String msg = "Loaded remote profile";
        // The lookup uses the remote profile's uuid, so null means no profile with that uuid is
        // stored locally.
        LocalProfile localProfile = itemMgrOpv.getLocalProfile(externalProfile.mUuid);

        syncTask.updateProgress(msg);
        if (localProfile != null) {
            // The found profile receives the master and overview keys of the current key record
            // before its uuid and password are checked.
            localProfile.setKeysFromEncrKeyRec(RecordMgr.getEncrKeyRec().getMasterKeyBa(), RecordMgr.getEncrKeyRec().getOverviewKeyBa());
            localProfileExists = true;

            // A different profile uuid is refused by throwing rather than by returning a result,
            // so it reaches the caller's exception handling.
            if (!localProfile.mUuid.equals(externalProfile.mUuid)) {
                String message = context.getString(R.string.WiFiSyncSwitchingProfilesNotSupportedMsg);
                throw new Exception(message);
            }
            // verify password
            // check if remote password is empty or is different from local
            try {
                // The saved master password is kept encrypted under the master key. Decrypting it
                // and using it to open the remote keys tests whether the remote profile still
                // accepts it; on success the stored profile timestamp is refreshed and
                // passwordsMatch stays true, so the prompt loop below is skipped.
                EncrKeyRec encrKeyRec = RecordMgr.getEncrKeyRec();
                String localMasterPassword = EncryptionUtils.decryptItemSecureData(encrKeyRec.getMasterPwdAsBa(), encrKeyRec.getMasterKeyBa());
                msg = "localProfile.mUpdatedDate:" + localProfile.mUpdatedDate + " externalProfile.mUpdatedAt:" + externalProfile.mUpdatedAt;
                syncTask.updateProgress(msg);
                syncTask.updateProgress("Validating existing password...");
                externalProfile.decryptKeys(localMasterPassword);
                syncTask.updateProgress("Validated Ok.");
                MyPreferencesMgr.setProfileTimestamp(context, bandTimestamp);
                syncTask.updateProgress("Updated stored timestamp to " + bandTimestamp);
            } catch (InvalidDataException e) {
                // decryptKeys signals a wrong password with InvalidDataException, so this means
                // the remote profile no longer opens with the stored password and the user must be
                // asked.
                passwordsMatch = false;
                syncTask.updateProgress("Remote password is changed");
            }
        }

        // The loop ends when a password is accepted (break), when a new profile fails validation
        // (break), or when the task is cancelled; each failed attempt on an existing profile goes
        // round again with a new prompt.
        if (!passwordsMatch || !localProfileExists) {
            while (!syncTask.isCancelled()) {
                if (!passwordsMatch) {
                    // The password token asks the UI for the password dialog with the remote hint;
                    // the task then pauses and polls every 500 ms until the Handler from
                    // getSyncTaskHandler stores the typed password and clears the pause.
                    syncTask.updateProgress(context.getString(R.string.WiFiSyncAskForMasterPwdMsg));
                    // send token to display dialog for pwd input
                    syncTask.updateProgress("_%PASSWORD_TOKEN%_", externalProfile.mPwdHint);
                    syncTask.setPaused(true);
                    // wait until and if user provides password
                    while (syncTask.isPaused()) {
                        syncTask.sleep(500L);
                    }
                }
                // process user input, user input is injected by mTaskHandler from UI thread
                /** password is still blank, user cancelled the process */
                if (syncTask.isCancelled()) {
                    // A cancel during the prompt becomes an INVALID_LOGIN result; the while
                    // condition then ends the loop and that result is returned.
                    msg = context.getString(R.string.WiFiSyncMasterPwdReqMsg);
                    syncTask.updateProgress(msg);
                    result = new SyncResult(SyncStatusEnum.INVALID_LOGIN, msg);
                } else {
                    try {
                        /** save new key info */
                        if (!localProfileExists) {
                            // check if there are items if OPV already
                            List<GenericItemBase> items = null;
                            List<GenericItem> existingItems = null;

                            // Old items can only be read when a key record already exists. The
                            // merge question is asked whenever any item exists, even when every
                            // one is trashed and existingItems stays null.
                            if (RecordMgr.hasValidEncrKeyRec()) {
                                // look for potential keychain overwrite
                                items = itemMgrOpv.getAllItems();
                                if (items != null && !items.isEmpty()) {
                                    for (GenericItemBase item : items) {
                                        // Only items whose mIsTrashed is not 1 are loaded in full,
                                        // so they can be saved again once the new keys replace the
                                        // current ones.
                                        if (item.mIsTrashed != 1) {
                                            if (existingItems == null) {
                                                existingItems = new ArrayList<>();
                                            }
                                            syncTask.updateProgress(null, "Have existing item " + printUuid(item.mUuId));
                                            GenericItem fullItem = itemMgrOpv.getItem(item.mUuId);
                                            existingItems.add(fullItem);
                                        }
                                    }
                                    // have existing items, need to ask user
                                    syncTask.updateProgress("_%ASK_FOR_MERGE_TOKEN%_");
                                    // The pause waits for the merge dialog: the confirm token sets
                                    // mIsMergeConfirmed, the reject token cancels the task, and
                                    // either one clears the pause.
                                    syncTask.setPaused(true);
                                    // wait for user's merge decision
                                    while (syncTask.isPaused()) {
                                        syncTask.sleep(500L);
                                    }
                                    if (syncTask.isCancelled()) {
                                        msg = context.getString(R.string.WiFiSyncTaskCancelledSimpleMsg);
                                        syncTask.updateProgress(msg);
                                        return new LoadProfileResult(new SyncResult(SyncStatusEnum.CANCELLED, msg), null);
                                    }
                                }
                            }
                            // do not proceed if sync is cancelled
                            if (syncTask.isCancelled()) {
                                // This second check also covers runs that never showed the merge
                                // prompt; the result reuses whatever text msg last held.
                                return new LoadProfileResult(new SyncResult(SyncStatusEnum.CANCELLED, msg), null);
                            }
                            // validate password
                            syncTask.updateProgress(context.getString(R.string.ValidatingPwdMsg));
                            // masterPwd is the password the task held on entry; no prompt has run
                            // for a new profile, so a wrong password ends the loop through the
                            // catch with INVALID_LOGIN.
                            externalProfile.decryptKeys(masterPwd);// validation is performed at the decryption level, if decryption fails exception is thrown
                            syncTask.updateProgress(context.getString(R.string.PwdValidatedMsg));
                            // save record if all good
                            MyPreferencesMgr.setProfileTimestamp(context, bandTimestamp);

                            syncTask.updateProgress(null, "Loaded master key (" + externalProfile.getMasterKeyBa().length + " bytes) Loaded overview key (" + externalProfile.getOverviewKeyBa().length + " bytes)");

                            // The new local profile is built from the decrypted remote profile and
                            // saved first, then the key record is derived from it; the master
                            // password is stored inside that record encrypted under its new master
                            // key.
                            localProfile = new LocalProfile();
                            localProfile.prepareForSave(syncTask.getMasterPwd(), externalProfile);
                            long profileId = itemMgrOpv.saveLocalProfile(localProfile);
                            EncrKeyRec encrKeyRec = localProfile.createEncryptionKeyRec();
                            encrKeyRec.setMasterPwd(EncryptionUtils.encryptItemSecureData(syncTask.getMasterPwd(), encrKeyRec.getMasterKeyBa()));
                            // update account logins if needed
                            if (AccountsCollection.hasAccounts()) {
                                msg = itemMgrB5.updateAccountLogins(encrKeyRec.getMasterKeyBa());
                                syncTask.updateProgress(null, msg);
                            }
                            // From here RecordMgr serves the new keys, the profile uuid is kept in
                            // preferences and OPV format is switched on; the id from
                            // saveLocalProfile is copied onto the in-memory profile because that
                            // object is returned to the caller.
                            RecordMgr.setEncrKeyRec(encrKeyRec);

                            RecordMgr.setLocalProfileAttrs(localProfile);
                            MyPreferencesMgr.setProfileUuid(context, localProfile.mUuid);
                            OnePassApp.setOpvFormat(true);
                            localProfile.id = profileId;

                            msg = Utils.getStringWithParams(context.getString(R.string.WiFiSyncSavedLocaleProfileMsg), new String[]{profileId + ""});
                            syncTask.updateProgress(null, msg);
                            // save existing items if user confirmed merge
                            if (items != null && !items.isEmpty()) {
                                if (existingItems != null && !existingItems.isEmpty()) {
                                    if (syncTask.mIsMergeConfirmed) {
                                        syncTask.updateProgress(null, "Found " + items.size() + " items, updating format...");
                                        if (existingItems.size() > 0) {
                                            for (GenericItem fullItem : existingItems) {
                                                itemMgrOpv.saveItem(fullItem);
                                                syncTask.updateProgress(null, "saved converted item " + printUuid(fullItem.mUuId));
                                            }
                                        }
                                    }
                                }
                            }
                            itemMgrOpv.deleteLegacyData();
                            // protect master pwd with biometrics
                            BiometricAuthMgr.updateMasterPwdFromEncrKeyRec(context);
                        } else {
                            // Existing profile whose stored password failed: the password typed
                            // into the dialog is checked here.
                            syncTask.updateProgress(context.getString(R.string.ValidatingPwdMsg));
                            /** make sure that saved password value is not blank */
                            if (TextUtils.isEmpty(masterPwd)) {
                                // After a failed attempt the catch sets masterPwd to null, so each
                                // retry takes the password the Handler last stored on the task.
                                masterPwd = syncTask.getMasterPwd();
                            }
                            if (TextUtils.isEmpty(masterPwd)) {
                                throw new Exception("INTERNAL ERROR: password cannot be empty!");
                            } else {
                                externalProfile.decryptKeys(masterPwd); // validation is performed at the decryption level if decryption fails, exception is thrown and pwd input process is run again
                                syncTask.updateProgress(context.getString(R.string.PwdValidatedMsg));
                                // update stored password with new valid one
                                localProfile.mUpdatedDate = externalProfile.mUpdatedAt;
                                localProfile.mPwdHint = externalProfile.mPwdHint;
                                localProfile.mSalt = externalProfile.mSalt;
                                localProfile.prepareForSave(masterPwd, null);

                                itemMgrOpv.saveLocalProfile(localProfile);
                                RecordMgr.setLocalProfileAttrs(localProfile);
                                MyPreferencesMgr.setProfileTimestamp(context, bandTimestamp);
                                // update keychain keys to be consistent with keychain contents
                                EncrKeyRec recordEncryptionKey = localProfile.createEncryptionKeyRec();
                                recordEncryptionKey.setMasterPwd(EncryptionUtils.encryptItemSecureData(masterPwd, recordEncryptionKey.getMasterKeyBa()));
                                RecordMgr.setEncrKeyRec(recordEncryptionKey);
                                // Clearing result drops the INVALID_LOGIN left by an earlier
                                // failed attempt, so the method goes on to the key check and
                                // reports success.
                                result = null;
                                // protect master pwd with biometrics
                                BiometricAuthMgr.updateMasterPwdFromEncrKeyRec(context);
                            }
                        }
                        // exit loop
                        break;
                    } catch (InvalidDataException ex) {
                        // A wrong password for a new profile ends the sync with INVALID_LOGIN; for
                        // an existing profile the password is cleared and passwordsMatch set false
                        // so the next pass prompts again, and the result stays set until a later
                        // success clears it.
                        msg = context.getString(R.string.WiFiSyncMasterPwdInvalidMsg);
                        syncTask.updateProgress(msg);
                        result = new SyncResult(SyncStatusEnum.INVALID_LOGIN, msg);
                        if (!localProfileExists) {
                            break;
                        }
                        masterPwd = null;
                        passwordsMatch = false;
                    }
                }
            }
            // Only a cancelled or rejected login reaches here with a result, and such runs return
            // no profile.
            if (result != null) {
                return new LoadProfileResult(result, null);
            }
        }
        // make sure encryption key is loaded
        if (RecordMgr.hasValidEncrKeyRec()) {
            syncTask.updateProgress(null, "Master key " + RecordMgr.getEncrKeyRec().getMasterKeyBa().length + " bytes. " + "Overview key " + RecordMgr.getEncrKeyRec().getOverviewKeyBa().length + " bytes");
        } else {
            result = new SyncResult(SyncStatusEnum.FAILED, "Encryption key is not loaded");
        }
        if (result == null) {
            result = new SyncResult(SyncStatusEnum.SUCCESS);
        }
        return new LoadProfileResult(result, localProfile);
    }

    /**
     * This method returns band timestamp in seconds since epoch.
     * Note: timestamp MUST NOT be in milliseconds !
     */
    public static long getRemoteTime(Date remoteValue) {
        // convert to seconds
        return remoteValue.getTime() / 1000;
    }

    /**
     * Receives file name and returns true if file is a band file or if it is folders.js file and false if not.
     */
    public static boolean isValidDataFile(String fileName) {
        // Pattern.matches needs the whole name to match: "band_", one character from 0-9 or a-f,
        // any single character, then "js". So "band_a.js" and "folders.js" pass, while
        // "band_10.js" does not.
        return Pattern.matches("band_[0-9a-f].js", fileName) || fileName.equals("folders.js");
    }

    /**
     * Shortens uuids longer than 8 characters to their first and last four, e.g.
     * "0123456789ABCDEF" becomes "(0123...CDEF)"; shorter ones are kept whole and null yields an
     * empty string, so the result can be appended to log lines directly.
     */
    public static String printUuid(String uuid) {
        if (!TextUtils.isEmpty(uuid)) {
            if (uuid.length() > 8) {
                uuid = uuid.substring(0, 4) + "..." + uuid.substring(uuid.length() - 4, uuid.length());
            }
        }
        // it is log msg, uuid can be null
        return uuid != null ? "(" + uuid + ")" : "";
    }

    /**
     * Adds a band file to the download set if it is not known locally or if the remote copy is newer than the local one.
     */
    public static void addBandForDownload(Map<String, Band> localBands, Set<Band> bandsToBeDownloaded, String fileName, long updatedAt, String revision, boolean skipFolders) {
        // Files that fail isValidDataFile are ignored without any log.
        if (isValidDataFile(fileName)) {
            Band band = null;
            Band localBand = null;
            if (localBands != null && !localBands.isEmpty()) {
                // Local bands are keyed by the upper-cased text between "band_" and ".js", e.g.
                // "band_a.js" looks up "A" and "folders.js" looks up "FOLDERS".
                localBand = localBands.get(fileName.replace("band_", "").replace(".js", "").toUpperCase(Locale.US));
            }
            // An unknown band gets a new Band with the remote revision and time. A known band is
            // queued only when its stored time is older: stored 100 with remote 150 updates the
            // local entry in place to 150 and queues it, while remote 100 or less queues nothing.
            if (localBand == null) {
                band = new Band(fileName, revision, updatedAt);
            } else if (localBand.mUpdatedAt < updatedAt) {
                localBand.mUpdatedAt = updatedAt;
                localBand.mRevision = revision;
                band = localBand;
            }
            // skipFolders keeps the folders band out of the set, although its local entry has
            // already been updated above.
            if (band != null && (!band.isFolders() || !skipFolders)) {
                bandsToBeDownloaded.add(band);
            }
        }
    }

    /**
     * Converts folders into tags of the items they contain, then erases folders locally and in the remote folders.js.
     */
    public static void processFolderToOpvConversion(SyncTaskAbs mSyncTaskAbs, RecordMgrOpv mItemMgrOpv, String appDataUri) throws Exception {
        // get folders list
        List<FolderOpv> folders = mItemMgrOpv.getFolders();
        // Each folder summary is reloaded in full; the cast requires getFolder to return Folder
        // instances here.
        List<Folder> foldersFull = new ArrayList<>();
        if (folders != null && !folders.isEmpty()) {
            mSyncTaskAbs.updateProgress(null, "Converting " + folders.size() + " folders to tags...");
            for (FolderOpv folderOpv : folders) {
                Folder folder = (Folder) mItemMgrOpv.getFolder(folderOpv.mUuid);
                foldersFull.add(folder);
            }
            if (!foldersFull.isEmpty()) {
                // processing subfolder information
                for (Folder subFolder : foldersFull) {
                    // Parent links are resolved for all folders before any tag is computed, so
                    // mParentFolder is already set on every folder when setTagValue runs in the
                    // next loop; a parent uuid with no matching folder leaves the link null.
                    if (!TextUtils.isEmpty(subFolder.getParentUuid())) {
                        for (Folder folder : foldersFull) {
                            if (subFolder.getParentUuid().equals(folder.mUuId)) {
                                subFolder.mParentFolder = folder;
                                break;
                            }
                        }
                    }
                }
                // having folder hierarchy setting up tags
                for (Folder folder : foldersFull) {
                    // calculate and set tag value
                    folder.setTagValue();
                    // scroll through items inside folder and add folder tag to them
                    mSyncTaskAbs.updateProgress(null, "Folder:" + folder.mUuId);
                    // Only non-folder children are tagged: each keeps its existing tags plus this
                    // folder's tag, loses its parent folder and is saved with its dates kept.
                    List<GenericItem> folderContent = mItemMgrOpv.getChildrenExcludeFolders(folder.mUuId);
                    if (folderContent != null && !folderContent.isEmpty()) {
                        mSyncTaskAbs.updateProgress(null, "Found " + folderContent.size() + " items inside");
                        for (GenericItem item : folderContent) {
                            mSyncTaskAbs.updateProgress(null, "Item:" + item.mUuId);
                            // save item with newly added folder
                            Set<String> itemTags = item.getTags();
                            if (itemTags == null) {
                                itemTags = new HashSet<>();
                            }
                            itemTags.add(folder.getTagValue());
                            // save tag as decrypted string into item
                            item.addTags(itemTags, false);
                            // blank out folder as it is no longer needed
                            item.mParentUuid = null;
                            // make sure that dates are preserved
                            item.setPreserveDatesOnSave();
                            mItemMgrOpv.saveItem(item);
                        }
                    } else {
                        mSyncTaskAbs.updateProgress(null, "Folder:" + folder.mUuId + " is empty");
                    }
                }
            }
            // erase all folders from local storage
            String msg = mItemMgrOpv.deleteAllFolders();
            mSyncTaskAbs.updateProgress(null, msg);

            // The remote folders.js is replaced with an empty loadFolders({}); list, which
            // downloadOpvFolders later reads as zero folders and takes as a finished conversion.
            byte[] foldersJsData = "loadFolders({});".getBytes();
            msg = "Erased data from remote folders.js";
            if (mSyncTaskAbs instanceof SyncTaskDropboxAbs) {
                // Dropbox writes under appDataUri + "default/"; a plain path writes
                // appDataUri/default/folders.js, but a content Uri writes folders.js directly into
                // the tree that appDataUri names.
                FileMetadata foldersMetadata = DropboxUtils.uploadItem(mSyncTaskAbs, appDataUri + "default" + File.separator, foldersJsData, "folders.js");
                long timestamp = getRemoteTime(foldersMetadata.getServerModified());
                // The server timestamp is only known, and logged, for the Dropbox upload.
                msg += (" tstamp:" + timestamp + ")");
            } else {
                // check if path is content uri or regular file
                if (StorageAccessMgr.isContentUri(appDataUri)) {
                    Uri itemUri = Uri.parse(appDataUri);
                    StorageAccessMgr.createFileFromBsa(mSyncTaskAbs.getContext(), itemUri, foldersJsData, "folders.js", true);
                } else {
                    FileMgr.byteArrayToLocalFile(foldersJsData, new File(appDataUri + File.separator + "default", "folders.js"), System.currentTimeMillis());
                }
            }
            mSyncTaskAbs.updateProgress(null, msg);

            // The completion flag is set after a conversion and also when there are no folders, so
            // either way the step counts as done.
            MyPreferencesMgr.setFoldersToTagsConversionCompleted(mSyncTaskAbs.getContext());
            mSyncTaskAbs.updateProgress(null, "Folder to tags conversion completed.");
        } else {
            MyPreferencesMgr.setFoldersToTagsConversionCompleted(mSyncTaskAbs.getContext());
        }
    }

    /**
     * Builds the closing result: FAILED with a generic report message when hasErrors is set, and
     * syncDataResult is not read then; otherwise SUCCESS with a summary message and a logged
     * breakdown.
     */
    public static SyncResult getFinalSyncResult(SyncTaskAbs mSyncTaskAbs, boolean hasErrors, boolean repeatSyncRequired, SyncDataResult syncDataResult) {
        Context context = mSyncTaskAbs.getContext();
        SyncResult result = new SyncResult(!hasErrors ? SyncStatusEnum.SUCCESS : SyncStatusEnum.FAILED);
        String finalMsg;
        if (hasErrors) {
            finalMsg = mSyncTaskAbs.getContext().getString(R.string.SyncErrorForwardReportMsg);
        } else {
            // Folder counts are added to item counts, so a sync that moved only folders still
            // counts as a transfer. Example: 3 items and 1 folder down, 2 items up gives "4" and
            // "2" in SyncFinalResultMsg.
            int uploaded = syncDataResult.mItemsUploaded + syncDataResult.mFoldersUploaded;
            int downloaded = syncDataResult.mItemsDownloaded + syncDataResult.mFoldersDownloaded;
            String details;
            if (uploaded > 0) {
                finalMsg = Utils.getStringWithParams(context.getString(R.string.SyncFinalResultMsg), new String[]{"" + downloaded, "" + uploaded});
                details = "----Sync result---\nItemsDown:" + syncDataResult.mItemsDownloaded
                        + "\nItemsUp:" + syncDataResult.mItemsUploaded
                        + "\nFoldersDown:" + syncDataResult.mFoldersDownloaded
                        + "\nFoldersUp:" + syncDataResult.mFoldersUploaded;
            } else if (downloaded > 0) {
                // With nothing uploaded the message shows only the item download count, e.g. 3 for
                // the example above, while the details also list folders.
                finalMsg = Utils.getStringWithParams(context.getString(R.string.SyncFinalResultNoUploadsMsg), new String[]{"" + syncDataResult.mItemsDownloaded});
                details = "----Sync result---\nItemsDown:" + syncDataResult.mItemsDownloaded
                        + "\nFoldersDown:" + syncDataResult.mFoldersDownloaded;
            } else {
                finalMsg = context.getString(R.string.SyncFinalResultNothingToSyncMsg);
                details = "----Sync result---\n" + finalMsg;
            }
            details += "\n--------";
            // The repeat-sync notice is appended on a new line to both the user message and the
            // logged details.
            if (repeatSyncRequired) {
                String repeatSyncMsg = "\n" + context.getString(R.string.RepeatSyncReqMsg);
                finalMsg += repeatSyncMsg;
                details += repeatSyncMsg;
            }
            mSyncTaskAbs.updateProgress(null, details);
        }
        result.setFinalMsg(finalMsg);
        return result;
    }

    /**
     * Logs the local band keys in map iteration order separated by commas, or notes that all bands
     * will be loaded when the map is null or empty.
     */
    public static void printBandsInfo(SyncTaskAbs mSyncTaskAbs, Map<String, Band> bands) {
        String msg;
        if (bands != null && !bands.isEmpty()) {
            msg = "Have " + bands.size() + " bands [";
            Iterator<String> iterator = bands.keySet().iterator();
            while (iterator.hasNext()) {
                msg += iterator.next();
                if (iterator.hasNext()) {
                    msg += ",";
                }
            }
            msg += "]";
        } else {
            msg = "Loading all bands from the keychain";
        }
        mSyncTaskAbs.updateProgress(null, msg);
    }

    /**
     * Logs the names of the bands about to be processed; bands must not be null, since its size is
     * read directly.
     */
    public static void printDownloadedBandsInfo(SyncTaskAbs mSyncTaskAbs, Set<Band> bands) {
        String msg = "Processing " + bands.size() + " bands [";
        Iterator<Band> iterator = bands.iterator();
        while (iterator.hasNext()) {
            Band band = iterator.next();
            msg += band.mName;
            if (iterator.hasNext()) {
                msg += ",";
            }
        }
        msg += "]";
        mSyncTaskAbs.updateProgress(null, msg);
    }

    /**
     * Merges one downloaded band into local storage. The wrapper is cut off by position:
     * "ld({...});", as written by uploadBand, loses the 3-character "ld(" and the 2-character
     * ");", leaving a JSON object keyed by item uuid.
     */
    public static void downloadOpvItems(SyncTaskAbs mSyncTaskAbs, RecordMgrOpv mItemMgrOpv, Map<String, Long> localTimestamps, String jsString, long bandTimestamp, SyncDataResult syncDataResult) throws Exception {

        String msg;
        // trim document variable
        int startIndex = 3; // trim package and parenthesis
        int endIndex = 2; // trim closing session
        JSONObject jsonData = new JSONObject(jsString.substring(startIndex, jsString.length() - endIndex));
        mSyncTaskAbs.updateProgress(null, "Reviewing " + jsonData.length() + " items...");

        Iterator<?> jsonKeys = jsonData.keys();
        Set<Long> autofillCredentials = null;
        // The autofill preview setting is read once; login ids collected while it is on are handed
        // to the preview store in a single call after the loop.
        boolean isAutofillPreviewSupported = AutofillPreviewPreferenceMgr.isAutofillPreviewEnabled(mSyncTaskAbs.getContext());
        while (jsonKeys.hasNext()) {
            String key = (String) jsonKeys.next();
            msg = "Reviewing item:" + printUuid(key) + "... ";
            // Each entry is decoded with the overview key of the current key record and tagged
            // with this band's timestamp; entries that fail isValid are logged and skipped without
            // stopping the band.
            ItemOpv remoteItem = new ItemOpv(jsonData.getJSONObject(key), RecordMgr.getEncrKeyRec().getOverviewKeyBa(), bandTimestamp);
            if (remoteItem.isValid()) {
                boolean saveThisItem = false;
                boolean saveThisItemUpdateMode = false;

                // examine if we have seen this item locally
                if (localTimestamps == null || localTimestamps.isEmpty() || !localTimestamps.containsKey(remoteItem.mUuid)) {
                    // there is no such item
                    saveThisItem = true;
                } else {
                    // have seen this item before
                    saveThisItemUpdateMode = true;
                    // load it from local storage and compare timestamps
                    Long localTimestamp = localTimestamps.get(remoteItem.mUuid);
                    // A known item is saved only when the local timestamp is lower than the remote
                    // mTxTimestamp: local 100 against remote 120 saves, while equal values log "No
                    // changes". Every key present in localTimestamps needs a non-null value, since
                    // it is unboxed here.
                    if (localTimestamp < remoteItem.mTxTimestamp) {
                        // remote version of this item is newer
                        saveThisItem = true;
                    }
                }
                msg += (saveThisItem ? (saveThisItemUpdateMode ? "Saving...." : "Adding...") : "No changes");
                if (saveThisItem) {
                    // saving item if it is either a new record or an updated one
                    if (!saveThisItemUpdateMode && remoteItem.mUuid.startsWith("1password_migration_information_")) {
                        // This item is a migration marker
                        if (remoteItem.mIsTrashed == 0) {
                            // save flag in local storage that migration item has been seen locally
                            MyPreferencesMgr.setDownloadedB5MigrationItem(mSyncTaskAbs.getContext(), remoteItem.mUuid);
                        }
                    }
                    // Trashed items are saved too and counted in mRecordsArchiveDownloaded as well
                    // as mItemsDownloaded. The migration-marker flag above is set only for a new
                    // item that is not trashed.
                    mItemMgrOpv.saveItem(remoteItem);
                    msg += (" Saved." + (remoteItem.mIsTrashed > 0 ? " (archived)" : ""));
                    // Only logins are queued, and only while the preview is enabled; e.g. item id
                    // 42 is stored as -42.
                    if (remoteItem.mCategory.equals(TemplateTypesEnum.LOGIN.getUuid()) && isAutofillPreviewSupported) {
                        if (autofillCredentials == null) {
                            autofillCredentials = new HashSet<>();
                        }
                        // invalidate login in the autofill preview cache
                        // cache is indexed by negative values (unlike real database that indexes items by positive values)
                        autofillCredentials.add(remoteItem.id * -1L);
                    }

                    if (remoteItem.mIsTrashed > 0) {
                        syncDataResult.mRecordsArchiveDownloaded++;
                    }
                    syncDataResult.mItemsDownloaded++;
                }
            } else {
                msg = "Internal error : item " + key + " not valid:" + remoteItem.getReason();
            }
            // Every entry produces one progress line, whether it was added, updated, unchanged or
            // invalid.
            mSyncTaskAbs.updateProgress(null, msg);
        }
        // save items used only for autofill preview if any
        if (autofillCredentials != null) {
            AutofillPreviewPreferenceMgr.addItemIdsForAutofillDbLoad(mSyncTaskAbs.getContext(), autofillCredentials);
        }
    }

    /**
     * Uploads every band that has locally changed items and returns true when any band was
     * rejected or failed, meaning another sync is needed. Once true, rejectUpload stays true; a
     * band that throws is logged and counted as rejected while the loop continues with the other
     * bands, and false is returned when nothing changed.
     */
    public static boolean uploadItems(SyncTaskAbs mSyncTaskAbs, RecordMgrOpv mItemMgrOpv, String bandsPath, Map<String, Band> currentLocalBands, SyncDataResult syncDataResult) throws Exception {
        String bandUpadteMessage;
        // get count of updated items per band
        Map<String, Long> bandCountMap = mItemMgrOpv.getUpdatedBands();
        boolean rejectUpload = false;
        if (bandCountMap != null && !bandCountMap.isEmpty()) {
            mSyncTaskAbs.updateProgress("Updates found for " + bandCountMap.size() + " band(s)");
            bandUpadteMessage = "";
            Set<String> keySet = bandCountMap.keySet();
            // upload each updated band
            for (String bandname : keySet) {
                Band band = null;
                if (currentLocalBands != null && currentLocalBands.containsKey(bandname)) {
                    band = currentLocalBands.get(bandname);
                }
                // A band missing from currentLocalBands is created with no revision and
                // UNKNOWN_VALUE as its time.
                if (band == null) {
                    // we do not have band on this device yet, creating new entity
                    band = new Band(bandname, null, CommonConstants.UNKNOWN_VALUE);
                }
                try {
                    // The map value is the number of changed items in the band, passed on for the
                    // upload counter and the log.
                    boolean currentProcessingResult = uploadBand(mSyncTaskAbs, mItemMgrOpv, bandsPath, band, bandCountMap.get(bandname).intValue(), syncDataResult);
                    if (!rejectUpload) {
                        rejectUpload = currentProcessingResult;
                    }
                } catch (Exception ex) {
                    bandUpadteMessage += ("failed to upload records for band " + bandname + "(" + Utils.getExceptionName(ex) + ")");
                    mSyncTaskAbs.updateProgress(null, bandUpadteMessage);
                    // reporting non-critical exception so processing can continue
                    rejectUpload = true;
                }
            }
        } else {
            bandUpadteMessage = "No local item updates found";
            mSyncTaskAbs.updateProgress(bandUpadteMessage);
        }
        return rejectUpload;
    }

    /**
     * Writes one band file holding all of its items after checking that the stored copy has not
     * changed since the band was last synced. Returns true when the upload is rejected because the
     * stored file is newer than the band's mUpdatedAt; on success the band's time and revision are
     * saved and the items' updated flags are cleared.
     */
    public static boolean uploadBand(SyncTaskAbs mSyncTaskAbs, RecordMgrOpv mItemMgrOpv, String bandsPath, Band localBand, int updatedRecords, SyncDataResult syncDataResult) throws
            Exception {

        boolean rejectUpload = false;
        String message;
        File remoteBandFile = null;
        // Only the local task builds remoteBandFile; the non-Dropbox branches below read it, so
        // they expect a SyncTaskLocal task.
        if (mSyncTaskAbs instanceof SyncTaskLocal) {
            remoteBandFile = new File(bandsPath, localBand.fileName());
        }
        FileMetadata metadata;
        if (mSyncTaskAbs instanceof SyncTaskDropboxOpv) {
            SyncTaskDropboxOpv syncTaskDropbox = (SyncTaskDropboxOpv) mSyncTaskAbs;
            String fileName = bandsPath + "default" + File.separator + localBand.fileName();
            // Dropbox bands live under bandsPath + "default/"; a missing file is not a rejection,
            // so the band is uploaded as new.
            metadata = DropboxUtils.getFileMetadata(mSyncTaskAbs, fileName);
            if (metadata == null) {
                message = "band " + localBand.fileName() + " does not exist on server (" + fileName + ")";
                rejectUpload = false;
                mSyncTaskAbs.updateProgress(message);
            } else {
                long remoteFileTimestamp = getRemoteTime(metadata.getServerModified());
                long localTimestamp = localBand.mUpdatedAt;
                // Server time in seconds is compared with the stored band time: remote 100 with
                // local 100 or more goes ahead, remote 120 with local 100 is rejected so the newer
                // remote file is not overwritten.
                if (remoteFileTimestamp <= localTimestamp) {
                    message = "updating existing band " + localBand.fileName() + "...";
                    syncTaskDropbox.updateProgress(message);
                    rejectUpload = false;
                } else {
                    message = "existing band " + localBand.fileName() + " has remote timestamp " + remoteFileTimestamp + " which is greater than local " + localTimestamp + ". Band update is rejected. New sync is required";
                    rejectUpload = true;
                    syncTaskDropbox.updateProgress(message);
                }
            }
        } else {
            // perform uploading to local source
            boolean fileExists = false;
            Uri contentUri = null;
            // check if path is URI or regular file
            if (StorageAccessMgr.isContentUri(bandsPath)) {
                Uri bandsUri = Uri.parse(bandsPath);
                contentUri = StorageAccessMgr.getChildUri(mSyncTaskAbs.getContext(), bandsUri, localBand.fileName());
                fileExists = StorageAccessMgr.uriExists(mSyncTaskAbs.getContext(), contentUri);
            } else {
                if (remoteBandFile.exists()) {
                    fileExists = true;
                }
            }
            // A missing file is only logged, and the band is still written.
            if (!fileExists) {
                // this is a weired situation as we have a record in band table, but no file
                String path = "";
                if (contentUri != null) {
                    path = contentUri.toString();
                } else {
                    path = remoteBandFile.getAbsolutePath();
                }
                message = "band " + localBand.fileName() + " does not exist in local opv (" + path + ")";
                rejectUpload = false;
                mSyncTaskAbs.updateProgress(message);
            } else {
                long timestamp = 0L;
                if (contentUri != null) {
                    timestamp = StorageAccessMgr.getLastModified(mSyncTaskAbs.getContext(), contentUri);
                } else {
                    timestamp = remoteBandFile.lastModified();
                }
                // File times are in milliseconds and are divided by 1000 to match mUpdatedAt, e.g.
                // 150500 ms becomes 150.
                long remoteFileTimestamp = timestamp / 1000;
                long localTimestamp = localBand.mUpdatedAt;
                if (remoteFileTimestamp <= localTimestamp) {
                    // existing data is fresh
                    message = "updating existing band " + localBand.fileName() + "...";
                    mSyncTaskAbs.updateProgress(message);
                    rejectUpload = false;
                } else {
                    // file has been updated since last save, must reject upload as band may not be most recent as well
                    // need to force sync from use
                    message = "existing band " + localBand.fileName() + " has opv timestamp " + remoteFileTimestamp + " which is greater than local " + localTimestamp + ". Band update is rejected. New sync is required";
                    rejectUpload = true;
                    mSyncTaskAbs.updateProgress(message);
                }
            }

        }
        if (!rejectUpload) {
            // A band id of 0 or less marks the band as new in the log line.
            message = "Uploading band:" + localBand.mName + (localBand.id <= 0 ? " New" : "") + " updated records:" + updatedRecords;

            JSONObject json = new JSONObject();

            // The upload counter grows by updatedRecords before the write, while the file holds
            // every item of the band, changed or not.
            syncDataResult.mItemsUploaded += updatedRecords;
            // Each item of the band is serialized under its own "uuid" field; a band with changed
            // items but none listed here is thrown as an internal error, which uploadItems catches
            // and counts as a rejection.
            List<String> itemUuids = mItemMgrOpv.getItemsUuidForBand(localBand.mName);
            if (itemUuids != null && !itemUuids.isEmpty()) {
                message += " total:" + itemUuids.size();
                mSyncTaskAbs.updateProgress(message);
                for (String itemUuid : itemUuids) {
                    JSONObject jsonItem = mItemMgrOpv.getItemOpvAsJson(itemUuid);
                    json.put(jsonItem.getString("uuid"), jsonItem);
                }
            } else {
                throw new Exception("INTERNAL ERROR: no items to upload for band:" + localBand.mName + " updatedRecords:" + updatedRecords);
            }
            // The file text is "ld(" + JSON + ");", the same wrapper downloadOpvItems removes by
            // position.
            String newFileVersion = "ld(" + json.toString() + ");";

            long startTime = System.currentTimeMillis();
            long timestamp;
            if (mSyncTaskAbs instanceof SyncTaskDropboxOpv) {
                String fileName = bandsPath + "default" + File.separator;
                // The new server time and revision become the band's state, so the next check
                // against this file passes.
                metadata = DropboxUtils.uploadItem(mSyncTaskAbs, fileName, newFileVersion.getBytes(), localBand.fileName());
                timestamp = getRemoteTime(metadata.getServerModified());
                message = "updating remote band....updated (" + (System.currentTimeMillis() - startTime) + " ms) timestamp:" + timestamp;
                mSyncTaskAbs.updateProgress(null, message);
                localBand.mUpdatedAt = timestamp;
                localBand.mRevision = metadata.getRev();
            } else {
                // saving local file copy
                Uri contentUri = null;
                // The plain file is deleted and rewritten, passing startTime to
                // byteArrayToLocalFile, while a content Uri gets a child file of the same name;
                // the band time then becomes startTime in seconds with revision "1".
                if (StorageAccessMgr.isContentUri(bandsPath)) {
                    contentUri = Uri.parse(bandsPath);
                }
                // make sure old file is deleted
                byte[] outlineRawData = newFileVersion.getBytes();
                if (contentUri == null) {
                    if (remoteBandFile.exists()) {
                        remoteBandFile.delete();
                    }
                }
                if (contentUri == null) {
                    FileMgr.byteArrayToLocalFile(newFileVersion.getBytes(), remoteBandFile, startTime);
                } else {
                    StorageAccessMgr.createFileFromBsa(mSyncTaskAbs.getContext(), contentUri, outlineRawData, remoteBandFile.getName(), true);
                }
                message = "updating remote band....updated (" + (System.currentTimeMillis() - startTime) + " ms) timestamp:0";
                mSyncTaskAbs.updateProgress(null, message);
                timestamp = (startTime / 1000);
                localBand.mUpdatedAt = timestamp;
                localBand.mRevision = "1";
            }
            // The band and the cleared flags are saved only when a positive timestamp was
            // obtained.
            if (timestamp > 0) {
                mItemMgrOpv.saveBand(localBand);
                message = "saved band " + localBand.mName + " timestamp:" + localBand.mUpdatedAt + " rev:" + localBand.mRevision;
                mSyncTaskAbs.updateProgress(null, message);
                // update records as they have been saved remotely
                int unflagedItems = mItemMgrOpv.removeUpdatedItemsFlag(localBand);
                message = mSyncTaskAbs.getContext().getString(R.string.DoneMsg);
                String details = "uploaded " + unflagedItems + " item(s) for band " + localBand.mName;
                mSyncTaskAbs.updateProgress(message, details);
            }
        }
        return rejectUpload;

    }

    /**
     * Changes the keychain password by rewriting profile.js: the current master and overview keys
     * from RecordMgr are encrypted again under the new password with the profile's own salt and
     * iteration count, so the keys themselves are not changed. The new hint and an update time in
     * seconds are written, and the written file's time becomes the stored profile timestamp.
     */
    public static SyncResult performSyncPwd(SyncTaskAbs mSyncTaskAbs, String appDataUri, String password, String passcodeHint) throws Exception {
        SyncResult result = new SyncResult(SyncStatusEnum.SUCCESS);
        //change password
        mSyncTaskAbs.updateProgress(mSyncTaskAbs.getStringArr(R.string.SyncPasswordMsg));
        // A trailing separator is added so the profile path is appDataUri + "default/profile.js".
        if (!appDataUri.endsWith(File.separator)) {
            appDataUri += File.separator;
        }
        String profileFile = appDataUri + "default" + File.separator + "profile.js";

        String msg = "Loading profile from " + profileFile + "...";
        byte[] fileData = null;
        // Dropbox downloads the file; any other task reads appDataUri as a plain file path.
        if (mSyncTaskAbs instanceof SyncTaskDropboxOpv) {
            SyncTaskDropboxOpv syncTaskDropbox = (SyncTaskDropboxOpv) mSyncTaskAbs;
            InputStream inputStream = DropboxUtils.downloadFile(syncTaskDropbox, profileFile);
            fileData = FileMgr.inputStreamToBa(inputStream);
        } else {
            File file = new File(profileFile);
            fileData = FileMgr.localFileToByteArray(file);
        }
        if (fileData != null) {
            mSyncTaskAbs.updateProgress(null, msg + " Loaded.");
            JSONObject externalProfile = profileStrToProfileJson(new String(fileData));
            ExternalProfile remoteProfiledata = new ExternalProfile(externalProfile);
            // The parsed copy supplies mSalt and mIterations, while the JSON object itself is
            // edited and written back.
            remoteProfiledata.validateData();
            // update values
            externalProfile.put("passwordHint", passcodeHint);
            externalProfile.put("lastUpdatedBy", System.currentTimeMillis() / 1000);

            byte[] saltBa = Base64.decodeBase64(remoteProfiledata.mSalt);

            mSyncTaskAbs.updateProgress(null, "Updating master key...");
            byte[] newMasterKeyBa = RecordMgr.getEncrKeyRec().getMasterKeyBa();
            // encryptWithPBKDEF2 wraps the unchanged master key with a key derived from the new
            // password, the stored salt and the profile's iteration count; the overview key below
            // goes through the same steps.
            byte[] masterKeyEncrData = EncryptionUtils.encryptWithPBKDEF2(newMasterKeyBa, saltBa, password, remoteProfiledata.mIterations);
            String encodedMasterKeyEncrData = Base64.encodeBase64String(masterKeyEncrData);
            externalProfile.put("masterKey", encodedMasterKeyEncrData);

            mSyncTaskAbs.updateProgress(null, "Updated. Updating overview key...");
            byte[] newOverviewKeyBa = RecordMgr.getEncrKeyRec().getOverviewKeyBa();
            byte[] overviewKeyEncrData = EncryptionUtils.encryptWithPBKDEF2(newOverviewKeyBa, saltBa, password, remoteProfiledata.mIterations);
            String encodedOverviewKeyEncrData = Base64.encodeBase64String(overviewKeyEncrData);
            externalProfile.put("overviewKey", encodedOverviewKeyEncrData);
            mSyncTaskAbs.updateProgress(null, "Updated.");

            // profileJsonToProfileStr puts back the "var profile=...;" wrapper removed on load.
            String remoteProfileStr = profileJsonToProfileStr(externalProfile);

            // save file
            long fileTimestamp = 0;
            if (mSyncTaskAbs instanceof SyncTaskDropboxOpv) {
                SyncTaskDropboxOpv syncTaskDropbox = (SyncTaskDropboxOpv) mSyncTaskAbs;
                String path = appDataUri + "default" + File.separator;
                byte[] fileBa = remoteProfileStr.getBytes();
                FileMetadata metadata = DropboxUtils.uploadItem(syncTaskDropbox, path, fileBa, "profile.js");
                // convert timestamp to seconds, not millis
                fileTimestamp = getRemoteTime(metadata.getServerModified());
            } else {
                // The local branch stores the file time in seconds as the profile timestamp, as the
                // local sync compares it. The Dropbox branch stores server time in seconds.
                fileTimestamp = System.currentTimeMillis();
                File newFile = new File(profileFile);
                FileMgr.byteArrayToLocalFile(remoteProfileStr.getBytes(), newFile, fileTimestamp);
                // Reading lastModified back takes the time the file system kept, converted to
                // seconds.
                fileTimestamp = newFile.lastModified() / 1000;
            }

            // save timestamp
            MyPreferencesMgr.setProfileTimestamp(mSyncTaskAbs.getContext(), fileTimestamp);
            mSyncTaskAbs.updateProgress(null, "Updated. tstamp:" + fileTimestamp);
            String[] finalMessage = mSyncTaskAbs.getStringArr(R.string.SyncCompletedMsg);
            mSyncTaskAbs.updateProgress(finalMessage);
            result.setFinalMsg(finalMessage[0]);
        } else {
            // fileData null means the profile could not be read; FAILED is returned and nothing is
            // written.
            msg = "INTERNAL ERROR loading file:" + profileFile;
            result = new SyncResult(SyncStatusEnum.FAILED, msg);
        }
        return result;
    }

    /**
     * Strips the 12-character "var profile=" prefix and the last character, e.g. var
     * profile={"a":1}; becomes {"a":1}; input of 12 characters or fewer throws
     * StringIndexOutOfBoundsException.
     */
    public static JSONObject profileStrToProfileJson(String strProfileData) throws JSONException {
        String jsonData = strProfileData.substring("var profile=".length(), strProfileData.length() - 1);
        return new JSONObject(jsonData);
    }

    /**
     * Inverse of profileStrToProfileJson: adds the prefix and a closing semicolon.
     */
    public static String profileJsonToProfileStr(JSONObject mJsonObject) throws JSONException {
        return "var profile=" + mJsonObject.toString() + ";";
    }

    /**
     * Shortens an attachment file name for logs: ".attachment" is removed and the first and last
     * four characters are kept, e.g. "abcd_1234wxyz.attachment" gives "[abcd....wxyz]". A name of
     * fewer than four characters after removal throws StringIndexOutOfBoundsException.
     */
    public static String printAttachName(String fullName) {
        String retName = fullName.replace(".attachment", "");
        String lastChars = retName.substring(retName.length() - 4, retName.length());
        return "[" + retName.substring(0, 4) + "...." + lastChars + "]";
    }

    /**
     * Mirrors attachment files from the keychain into the app's files/attachments directory.
     * Source files are listed from Dropbox entries, a content-Uri tree or a plain directory;
     * missing or newer ones are copied in, and local files absent from the source are deleted. A
     * failure on one attachment is logged and the loop moves on.
     */
    public static void syncAttachments(SyncTaskAbs mSyncTaskAbs, List<FileMetadata> entries, String bandsPath) {
        File sourceDirFile = null;
        Uri sourceDirUri = null;

        // bandsPath decides the local source kind; for Dropbox it is not used, and entries supply
        // the listing.
        if (bandsPath != null) {
            if (StorageAccessMgr.isContentUri(bandsPath)) {
                sourceDirUri = Uri.parse(bandsPath);
            } else {
                sourceDirFile = new File(bandsPath);
            }
        }

        Context context = mSyncTaskAbs.getContext();
        mSyncTaskAbs.updateProgress(null, "---Processing attachments---");

        /** Abstracts out uploaded file metadata from various storage platforms */
        class UploadedFileMetadata {
            /**
             * mPathLower holds whatever locates the file for reading back: the Dropbox lower-case
             * path, a content Uri string or an absolute file path.
             */
            private String mName;
            private String mPathLower;
            private Date mServerModified;
            private long mSize;

            /**
             * Name matches name of the function used in dropbox java sdk
             */
            public String getPathLower() {
                return mPathLower;
            }

            UploadedFileMetadata(String name, String path, long size, Date timestamp) {
                mName = name;
                mPathLower = path;
                mServerModified = timestamp;
                mSize = size;
            }

            /**
             * Name matche name of the function used in dropbox java sdk
             */
            public Date getServerModified() {
                return mServerModified;
            }

            /**
             * Name matche name of the function used in dropbox java sdk
             */
            public String getName() {
                return mName;
            }

            public long getSize() {
                return mSize;
            }
        }

        // Any task other than SyncTaskDropboxOpv is treated as a local keychain.
        boolean isLocalOpv = !(mSyncTaskAbs instanceof SyncTaskDropboxOpv);
        String fileName;
        long fileSize;
        long fileTimestamp;
        // faking code to work with local files as if it is dropbox
        Hashtable<String, UploadedFileMetadata> remoteAttachments = new Hashtable<>();
        Hashtable<String, File> localAttachments = new Hashtable<>();

        if (!isLocalOpv) {
            if (entries != null && !entries.isEmpty()) {
                for (FileMetadata remoteFile : entries) {
                    fileName = remoteFile.getName();
                    // Only names ending in ".attachment" that contain an underscore and no
                    // parentheses are taken; all three sources use the same filter.
                    if (fileName.endsWith(".attachment") && fileName.contains("_") && !fileName.contains("(") && !fileName.contains(")")) {
                        remoteAttachments.put(fileName, new UploadedFileMetadata(remoteFile.getName(), remoteFile.getPathLower(), remoteFile.getSize(), remoteFile.getServerModified()));
                    }
                }
            }
        } else {
            if (sourceDirUri != null) { // opv is selected using SAF
                // listing remote files and comparing locally
                List<Uri> currentLocalFiles = StorageAccessMgr.listChildUri(context, sourceDirUri, false);
                for (Uri currentLocalFileUur : currentLocalFiles) {
                    fileName = StorageAccessMgr.getFileName(context, currentLocalFileUur);
                    // Each content-Uri child needs separate queries for its name, size and
                    // modification time.
                    fileSize = StorageAccessMgr.getFileSize(context, currentLocalFileUur);
                    fileTimestamp = StorageAccessMgr.getLastModified(context, currentLocalFileUur);
                    if (fileName.endsWith(".attachment") && fileName.contains("_") && !fileName.contains("(") && !fileName.contains(")")) {
                        remoteAttachments.put(fileName, new UploadedFileMetadata(fileName, currentLocalFileUur.toString(), fileSize, new Date(fileTimestamp)));
                    }
                }
            }
            // bandsPath sets only one of sourceDirUri and sourceDirFile, so at most one of these
            // listings runs.
            if (sourceDirFile != null) {
                File[] currentLocalFiles = sourceDirFile.listFiles();
                for (File currentLocalFileObj : currentLocalFiles) {
                    fileName = currentLocalFileObj.getName();
                    fileSize = currentLocalFileObj.length();
                    fileTimestamp = currentLocalFileObj.lastModified();
                    if (fileName.endsWith(".attachment") && fileName.contains("_") && !fileName.contains("(") && !fileName.contains(")")) {
                        remoteAttachments.put(fileName, new UploadedFileMetadata(fileName, currentLocalFileObj.getAbsolutePath(), fileSize, new Date(fileTimestamp)));
                    }
                }
            }
        }

        mSyncTaskAbs.updateProgress(null, !remoteAttachments.isEmpty() ? "Reviewing " + remoteAttachments.size() + " attachment(s)..." : "No attachments");
        // Local copies live under getFilesDir()/attachments, created on first use; when the
        // directory already exists its files are indexed by name for comparison.
        File filesDir = context.getFilesDir();
        if (filesDir != null) {
            File localAttachmentsDir = new File(filesDir.getAbsolutePath() + "/attachments");

            if (!localAttachmentsDir.exists()) {
                localAttachmentsDir.mkdir();
            } else {
                File[] listFiles = localAttachmentsDir.listFiles();
                for (int i = 0; i < listFiles.length; i++) {
                    localAttachments.put(listFiles[i].getName(), listFiles[i]);
                }
                mSyncTaskAbs.updateProgress(null, !localAttachments.isEmpty() ? "Have locally " + localAttachments.size() + " attachment(s)." : "No attachments stored.");
            }
            String existFileList = "";
            // get remote attachments
            if (!remoteAttachments.isEmpty()) {
                Set<String> keySet = remoteAttachments.keySet();
                //download fresh attachments
                for (String remoteAttachName : keySet) {
                    //saveItem file if it does not exist or if remote file is newer
                    boolean createNewFile = true;
                    if (!localAttachments.isEmpty()) {
                        if (localAttachments.containsKey(remoteAttachName)) {
                            //if attachment exists, check if it stored locally
                            File localAttachment = localAttachments.get(remoteAttachName);
                            UploadedFileMetadata remoteAttachment = remoteAttachments.get(remoteAttachName);
                            //compare last modified date-time
                            if ((localAttachment.lastModified() / 1000) < getRemoteTime(remoteAttachment.getServerModified())) {
                                mSyncTaskAbs.updateProgress(null, "Attachment " + printAttachName(remoteAttachName) + " is updated, getting fresh copy from server.");
                                createNewFile = true;
                            } else {
                                createNewFile = false;
                            }
                        }
                    }
                    if (createNewFile) {
                        UploadedFileMetadata currentFileMetadata = remoteAttachments.get(remoteAttachName);
                        mSyncTaskAbs.updateProgress("Loading attachment " + printAttachName(remoteAttachName) + " ...");
                        byte[] fileBa = null;
                        try {
                            if (!isLocalOpv) {
                                InputStream inputStream = DropboxUtils.downloadFile(mSyncTaskAbs, currentFileMetadata.getPathLower());
                                fileBa = FileMgr.inputStreamToBa(inputStream);
                            } else {
                                if (sourceDirUri != null) {
                                    // currentFileMetadata.getPathLower is a path to the attachment file
                                    Uri remoteUri = Uri.parse(currentFileMetadata.getPathLower());
                                    fileBa = StorageAccessMgr.getContentAsBsa(context, remoteUri);
                                } else {
                                    File remoteAttachFile = new File(currentFileMetadata.getPathLower());
                                    fileBa = FileMgr.localFileToByteArray(remoteAttachFile);
                                }
                            }
                            if (fileBa != null) {
                                mSyncTaskAbs.updateProgress("Loaded.");
                                // save attachments, always new file
                                File localAttachment = new File(localAttachmentsDir, remoteAttachName);

                                if (localAttachment.exists()) {
                                    mSyncTaskAbs.updateProgress(null, "deleting old copy " + localAttachment.getName() + "(" + localAttachment.lastModified() + ")");
                                    localAttachment.delete();
                                }
                                FileMgr.byteArrayToLocalFile(fileBa, localAttachment, currentFileMetadata.getServerModified().getTime());
                                long remoteAttachmentSize = currentFileMetadata.getSize();
                                mSyncTaskAbs.updateProgress(null, "Saved locally. Size:" + remoteAttachmentSize);
                            } else {
                                mSyncTaskAbs.updateProgress("Error: cannot get attach " + currentFileMetadata.getName());
                            }
                        } catch (DbxException ex) {
                            // Dropbox errors and other exceptions are reported separately, and
                            // neither stops the loop.
                            mSyncTaskAbs.updateProgress("Error: cannot get attach" + currentFileMetadata.getName() + " from server (" + Utils.getExceptionName(ex) + ")");
                        } catch (Exception ex) {
                            mSyncTaskAbs.updateProgress("Error: cannot save attach" + currentFileMetadata.getName() + " (" + Utils.getExceptionName(ex) + ")");
                        }
                    } else {
                        existFileList += (printAttachName(remoteAttachName) + "\n");
                    }
                }
            }
            // Names in existFileList are separated by newlines.
            if (!TextUtils.isEmpty(existFileList)) {
                //remove last comma
                if (existFileList.endsWith(",")) {
                    int indexOfLastComma = existFileList.lastIndexOf(",");
                    existFileList = existFileList.substring(0, indexOfLastComma);
                }
                mSyncTaskAbs.updateProgress(null, "Attachment(s)\n" + existFileList + "already exist(s).");
            }

            // deleting local attachments that do not exist on server
            if (!localAttachments.isEmpty()) {
                // Every local file whose name is not in the source listing is deleted, which
                // removes them all when the source has no attachments.
                Set<String> localAttachNames = localAttachments.keySet();
                for (String localFile : localAttachNames) {
                    if (remoteAttachments.isEmpty() || !remoteAttachments.containsKey(localFile)) {
                        File localFileInstance = localAttachments.get(localFile);
                        localFileInstance.delete();
                        mSyncTaskAbs.updateProgress("Attachment file " + localFile + " deleted.");
                    }
                }
            }
        } else {
            // Without a files directory nothing is compared, copied or deleted.
            mSyncTaskAbs.updateProgress(null, "Unable to access file directory");
        }
    }

    /**
     * Merges the folders.js band into local folders the way downloadOpvItems merges items. The
     * text is cut by position: "loadFolders({});" loses the 12-character "loadFolders(" and the
     * 2-character ");", leaving "{}".
     */
    public static void downloadOpvFolders(SyncTaskAbs mSyncTaskAbs, RecordMgrOpv mItemMgrOpv, Map<String, Long> localTimestamps, String jsString, long bandTimestamp, SyncDataResult syncDataResult) throws Exception {
        String msg;
        // trim document variable
        int startIndex = 12; // trim package and parenthesis
        int endIndex = 2; // trim closing session
        JSONObject jsonData = new JSONObject(jsString.substring(startIndex, jsString.length() - endIndex));
        msg = "Reviewing " + jsonData.length() + " folders have locally:" + (localTimestamps == null || localTimestamps.isEmpty() ? "NONE" : localTimestamps.size()) + " ....";
        mSyncTaskAbs.updateProgress(null, msg);

        // An empty folder list leaves nothing to convert, so the folder-to-tag conversion is
        // marked done.
        if (jsonData.length() == 0) {
            MyPreferencesMgr.setFoldersToTagsConversionCompleted(mSyncTaskAbs.getContext());
        } else {
            Iterator<?> jsonKeys = jsonData.keys();
            while (jsonKeys.hasNext()) {
                String key = (String) jsonKeys.next();
                msg = "Reviewing folder:" + printUuid(key) + "... ";
                // Unlike items, folders are built without the overview key and saved with no
                // validity check.
                FolderOpv remoteItem = new FolderOpv(jsonData.getJSONObject(key), bandTimestamp);
                boolean saveThisItem = false;
                boolean saveThisItemUpdateMode = false;
                // A known folder is saved only when its local timestamp is lower than the remote
                // mTxTimestamp; unchanged folders are not logged, unlike items.
                if (localTimestamps == null || localTimestamps.isEmpty() || !localTimestamps.containsKey(key)) {
                    // there is no such item
                    saveThisItem = true;
                } else {
                    // have seen this item before
                    saveThisItemUpdateMode = true;
                    // load it from local storage and compare timestamps
                    Long localTimestamp = localTimestamps.get(remoteItem.mUuid);
                    if (localTimestamp < remoteItem.mTxTimestamp) {
                        // remote version of this item is newer
                        saveThisItem = true;
                    }
                }
                msg += (saveThisItem ? (saveThisItemUpdateMode ? "Saving...." : "Adding...") : "No changes");
                if (saveThisItem) {
                    // saving folder if it is either a new record or an updated one
                    mItemMgrOpv.saveFolder(remoteItem);
                    msg += (" Saved. " + (remoteItem.mIsTrashed > 0 ? " (archived)" : ""));
                    mSyncTaskAbs.updateProgress(null, msg);
                    // Trashed folders are saved and counted as archived records as well as
                    // downloaded folders.
                    if (remoteItem.mIsTrashed > 0) {
                        syncDataResult.mRecordsArchiveDownloaded++;
                    }
                    syncDataResult.mFoldersDownloaded++;
                }
            }
        }
    }

    /**
     * Creates a new OPV keychain at the given location: exports a new profile, saves new encryption keys and re-saves existing items in OPV format.
     */
    public static SyncResult processCreateNewOpv(TaskControlIface taskControl, RecordMgrOpv itemMgrOpv, RecordMgrB5 itemMgrB5, String keychainPath, boolean isDropbox) throws Exception {
        // keychainDir always ends with a separator and is returned as the new keychain path; for a
        // content Uri, profileDirUri names its "default" child and profile.js is written there.
        String keychainDir = keychainPath;
        Context context = taskControl.getContext();
        Uri keychainUri = StorageAccessMgr.isContentUri(keychainPath) ? Uri.parse(keychainPath) : null;
        if (!keychainPath.endsWith(File.separator)) {
            keychainDir = keychainPath + File.separator;
        }
        String profileDir = keychainDir + "default";
        Uri profileDirUri = StorageAccessMgr.getChildUri(context, keychainUri, "default");
        // Every stored item is sorted before new keys are made: tombstoned items and trashed
        // folders are skipped, non-folder items whose type has no category uuid are converted, and
        // other non-note, non-folder items still in an obsolete format have their properties
        // rebuilt. Kept items are loaded in full, deleted ones included.
        List<GenericItemBase> allItems = itemMgrOpv.getAllItems();
        List<GenericItem> existingItems = null;
        if (allItems != null && !allItems.isEmpty()) {
            for (GenericItemBase item : allItems) {
                if (existingItems == null) {
                    existingItems = new ArrayList<>();
                }
                String status;
                boolean skipItem;
                boolean convertItem;
                if (item.isTombstoned()) {
                    status = "Skipping tombstoned item";
                    skipItem = true;
                    convertItem = false;
                } else if (!item.isFolder() && TextUtils.isEmpty(CategoryEnum.getCategoryUuidForItemTypeId(item.mTypeId))) {
                    status = "Converting obsolete item";
                    skipItem = false;
                    convertItem = true;
                } else {
                    if (!item.isFolder() || item.mIsTrashed <= 0) {
                        status = "Have an existing item";
                        skipItem = false;
                    } else {
                        status = "Skipping deleted folder";
                        skipItem = true;
                    }
                    convertItem = false;
                }
                taskControl.updateProgress(new String[]{null, status + ":" + item.mTypeName + " (" + printUuid(item.mUuId) + ")"});
                if (!skipItem) {
                    GenericItem fullItem = itemMgrOpv.getItemInclDeleted(item.mUuId);
                    if (convertItem) {
                        fullItem.preparePropertyList();
                        fullItem.convertObsoleteSecureContent(taskControl.getContext());
                        taskControl.updateProgress(new String[]{null, "[Converted]."});
                    } else if (!item.isSecureNote() && !item.isFolder() && fullItem.inObsoleteDataFormat()) {
                        fullItem.preparePropertyList();
                        fullItem.fillProperties(context);
                        fullItem.prepareForSave(context, fullItem.getDisplayListStrLine1());
                    }
                    existingItems.add(fullItem);
                }
            }
        }
        String[] copyingMsg = taskControl.getStringArr(R.string.CopyingFilesMsg, null);
        taskControl.updateProgress(new String[]{copyingMsg[0], copyingMsg[1]});
        EncrKeyRec encrKeyRec = RecordMgr.getEncrKeyRec();
        // The current master password must be set; it is decrypted from the key record and used to
        // build the exported profile.
        if (!encrKeyRec.isMasterPwdSet()) {
            throw new Exception("INTERNAL ERROR: master pwd is not set !");
        }
        taskControl.updateProgress(new String[]{null, "Creating new External Profile record..."});
        String masterPwd = new String(EncryptionMgr.decrypt(encrKeyRec.getMasterPwdAsBa(), encrKeyRec.getMasterKeyBa()));
        taskControl.updateProgress(new String[]{null, "Created."});
        ExternalProfile externalProfile = itemMgrOpv.prepareNewProfileForExport(masterPwd, encrKeyRec.mHint);
        // The exported profile is written as "var profile=...;" to default/profile.js through
        // Dropbox, a plain file or a content Uri; a failed Dropbox upload only changes the log
        // message.
        byte[] profileData = profileJsonToProfileStr(externalProfile.getProfileForExport()).getBytes();
        taskControl.updateProgress(new String[]{null, "Exporting profile.js to " + profileDir});
        String msg = "Created remote profile at " + profileDir;
        if (isDropbox) {
            if (DropboxUtils.uploadItem(taskControl, profileDir + File.separator, profileData, "profile.js") == null) {
                msg = "Issue with creating remote profile at " + profileDir;
            }
        } else if (profileDirUri == null) {
            FileMgr.byteArrayToLocalFile(profileData, new File(profileDir, "profile.js"), System.currentTimeMillis());
        } else {
            StorageAccessMgr.createFileFromBsa(context, profileDirUri, profileData, "profile.js", true);
        }
        taskControl.updateProgress(new String[]{null, msg});
        String[] savingKeyMsg = taskControl.getStringArr(R.string.SavingNewEncryptionKeyMsg, null);
        taskControl.updateProgress(new String[]{savingKeyMsg[0], savingKeyMsg[1]});
        // A local profile is made from the exported one and the new key record built from it;
        // setShortArr and setShortArrOv receive the exported master and overview keys, and the
        // master password is stored encrypted under the new master key.
        LocalProfile localProfile = new LocalProfile();
        localProfile.prepareForSave(masterPwd, externalProfile);
        taskControl.updateProgress(new String[]{null, "saved profile with id:" + itemMgrOpv.saveLocalProfile(localProfile)});
        EncrKeyRec newEncrKeyRec = localProfile.createEncryptionKeyRec();
        newEncrKeyRec.setShortArr(externalProfile.getMasterKeyBa());
        newEncrKeyRec.setShortArrOv(externalProfile.getOverviewKeyBa());
        newEncrKeyRec.setMasterPwd(EncryptionUtils.encryptItemSecureData(masterPwd, newEncrKeyRec.getMasterKeyBa()));
        // After setEncrKeyRec the new keys are current; the biometric data and any B5 account
        // logins are then updated with them.
        RecordMgr.setEncrKeyRec(newEncrKeyRec);
        RecordMgr.setLocalProfileAttrs(localProfile);
        BiometricAuthMgr.updateMasterPwdFromEncrKeyRec(context);
        taskControl.updateProgress(new String[]{null, "Updated internal keys"});
        if (AccountsCollection.hasAccounts()) {
            taskControl.updateProgress(new String[]{null, itemMgrB5.updateAccountLogins(newEncrKeyRec.getMasterKeyBa())});
        }
        MyPreferencesMgr.setProfileUuid(context, localProfile.mUuid);
        taskControl.updateProgress(new String[]{null, "Converted to OPV format"});
        // Items are saved only once the new key record is in place, with dates kept; the logged
        // count is that of all items, skipped ones included.
        if (existingItems != null && !existingItems.isEmpty()) {
            taskControl.updateProgress(new String[]{null, "Found " + allItems.size() + " items, updating..."});
            if (existingItems.size() > 0) {
                for (GenericItem fullItem : existingItems) {
                    fullItem.setPreserveDatesOnSave();
                    itemMgrOpv.saveItem(fullItem);
                    taskControl.updateProgress(new String[]{null, "saved converted item " + printUuid(fullItem.mUuId)});
                }
            }
        }
        String[] createdMsg = taskControl.getStringArr(R.string.NewKeychainCreatedOkMsg, new String[]{keychainDir});
        taskControl.updateProgress(new String[]{createdMsg[0], createdMsg[1]});
        // The success result suppresses the usual completion notification and carries keychainDir
        // for the caller.
        return new SyncResult(SyncStatusEnum.SUCCESS, context.getString(R.string.DoneMsg))
                .setIgnoreSyncCompletionNotification().setKeychainPath(keychainDir);
    }

    /**
     * Returns handler that processes user input (password, merge confirmation) sent from UI thread to the sync task.
     */
    public static Handler getSyncTaskHandler(final SyncTaskAbs mSyncTaskAbs) {
        // The no-argument Handler constructor uses the Looper of the thread that calls this
        // method, so messages are handled on that thread.
        final Context context = mSyncTaskAbs.getContext();
        return new Handler() {
            @Override
            public void handleMessage(Message message) {
                Bundle data = message.getData();
                boolean cancelTask;
                // One token at most is acted on per message, checked in the order password,
                // password cancel, merge confirm, merge reject; a bundle with none of them only
                // clears the pause. The password value becomes the task's master password, which
                // loadProfile reads on its next attempt.
                if (data != null && data.size() > 0) {
                    // -999 means that no message should be shown
                    int msgResId;
                    if (data.containsKey("_%PASSWORD_TOKEN%_")) {
                        mSyncTaskAbs.setMasterPwd(data.getString("_%PASSWORD_TOKEN%_"));
                        msgResId = R.string.WiFiSyncUserActionGotPwdMsg;
                        cancelTask = false;
                    } else if (data.containsKey("_%PWD_CANCEL_TOKEN%_")) {
                        msgResId = R.string.WiFiSyncUserActionPwdDialogCancelMsg;
                        cancelTask = true;
                    } else if (data.containsKey("_%TOKEN_CONFIRM_MERGE%_")) {
                        mSyncTaskAbs.updateProgress(null, "User confirmed merge, saving existing records");
                        mSyncTaskAbs.mIsMergeConfirmed = true;
                        msgResId = -999;
                        cancelTask = false;
                    } else if (data.containsKey("_%TOKEN_REJECT_MERGE%_")) {
                        mSyncTaskAbs.updateProgress(null, "User rejected merge, cancelling sync...");
                        msgResId = -999;
                        cancelTask = true;
                    } else {
                        msgResId = -999;
                        cancelTask = false;
                    }
                    if (msgResId != -999) {
                        String[] msgs = Utils.getStringArr(context, msgResId, null);
                        mSyncTaskAbs.updateProgress(msgs[0], msgs[1]);
                    }
                } else {
                    // A missing or empty bundle is reported as a generic sync error but does not
                    // cancel the task.
                    String[] msgs = Utils.getStringArrWithStringParam(context, R.string.GenericSyncErrorMsg,
                            "ERROR: internal error: no key in mTaskHandler.handleMessage() data");
                    mSyncTaskAbs.updateProgress(msgs[0], msgs[1]);
                    cancelTask = false;
                }
                // Every message, recognised or not, clears the pause so the polling loops in
                // loadProfile continue. A cancel is requested first, so those loops see it when
                // they resume.
                if (cancelTask) {
                    mSyncTaskAbs.cancel(true);
                }
                mSyncTaskAbs.setPaused(false);
            }
        };
    }
}
