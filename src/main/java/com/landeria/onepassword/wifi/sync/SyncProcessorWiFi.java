/*
 * Runs one Wi-Fi sync session against a server reached through a WebSocketClientSync: an
 * unencrypted "auth" request, then handshake, begin-sync, item and folder downloads and uploads,
 * and an end-sync command. Every request after the first is encrypted, and every reply decrypted,
 * with a key derived from the Wi-Fi secret. When it needs the secret, the master password or a
 * merge decision, it posts a token through SyncTaskWiFi.updateProgress, pauses the task and polls
 * until the task is unpaused or cancelled. The UI is expected to supply new values through
 * setWiFiSecret or setPwd before unpausing. The matching or newly created LocalProfile, plus an
 * ExternalProfile only when its keys differ from the local ones, is handed to the record
 * collections that save downloads and build uploads.
 */
package com.landeria.onepassword.wifi.sync;

import android.content.Context;
import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.mgr.BiometricAuthMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.mgr.RecordMgrB5;
import com.landeria.onepassword.mgr.RecordMgrOpv;
import com.landeria.onepassword.model.EncrKeyRec;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.result.SyncResult;
import com.landeria.onepassword.wifi.command.Auth;
import com.landeria.onepassword.wifi.command.BeginSync;
import com.landeria.onepassword.wifi.command.Handshake;
import com.landeria.onepassword.wifi.command.UpdateCommand;
import com.landeria.onepassword.wifi.dataobj.AttachmentCollection;
import com.landeria.onepassword.wifi.dataobj.DataObjCollectionBase;
import com.landeria.onepassword.wifi.dataobj.ExternalProfile;
import com.landeria.onepassword.wifi.dataobj.FolderCollection;
import com.landeria.onepassword.wifi.dataobj.InvalidDataException;
import com.landeria.onepassword.wifi.dataobj.ItemCollection;
import com.landeria.onepassword.wifi.dataobj.LocalProfile;
import com.landeria.onepassword.wifi.encryption.EncryptionUtils;
import com.landeria.onepassword.wifi.websocket.WebSocketClientSync;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one sync session's credentials and connection; performSync is the single entry point, and
 * the private helpers share its derived key and the BeginSync state it creates.
 */
public class SyncProcessorWiFi {

    /**
     * Task that owns the session; it gives the processor its Context, record managers, progress
     * reporting, and the pause, cancel and sleep controls used by the prompt loops.
     */
    private SyncTaskWiFi mSyncTask;
    /**
     * Connection used for every request; send returns the server's reply string, which is then
     * decrypted with the session key.
     */
    private WebSocketClientSync mSyncClient;
    /**
     * Master password entered by the user; the password loop reads it right after the pause ends,
     * so setPwd must run before the task is unpaused.
     */
    private String mPassword;
    /**
     * Wi-Fi secret that the key is derived from; the auth loop reads it on every attempt, so a
     * replacement must be set here before the task is unpaused.
     */
    private String mWiFiSecret;

    public SyncProcessorWiFi(SyncTaskWiFi syncTaskWiFi) {
        mSyncTask = syncTaskWiFi;
    }

    public void setPwd(String pwd) {
        mPassword = pwd;
    }

    public void setWiFiSecret(String wiFiSecret) {
        // Spaces are stripped, so a secret typed as "ab cd" derives the same key as "abcd"; the
        // value passed directly to performSync is stored without this stripping.
        String noSpaces = wiFiSecret.replace(" ", "");
        mWiFiSecret = noSpaces;
    }

    public void setSyncClient(WebSocketClientSync connectClient) {
        mSyncClient = connectClient;
    }

    /**
     * Returns a SyncResult whose status tells the outcome: SUCCESS, INVALID_SECRET or
     * INVALID_LOGIN when a prompt is cancelled, CANCELLED at the merge prompt, WI_FI_SERVER_ERROR
     * for a CommunicationException, and FAILED for any other exception.
     */
    public SyncResult performSync(String wiFiSecret) {
        mWiFiSecret = wiFiSecret;
        boolean isWiFiSecretReentered = false;
        try {
            // 1.   general info
            //      Auth => Handshake => Download data => Upload data => End session

            boolean wiFiSecretValid = false;
            String[] stRes = Utils.getStringArr(getContext(), R.string.WiFiSyncSendingRequestMsg, new String[]{"AUTH"});
            mSyncTask.updateProgress(stRes[0], stRes[1]);

            // the auth reply is requested once and decrypted again with every new secret
            String authReply = mSyncClient.send("auth");
            String encKey = null;
            byte[] key = null;
            while (!wiFiSecretValid && !mSyncTask.isCancelled()) {
                try {
                    // A failed decrypt is the only signal that the secret is wrong; the key is
                    // re-derived from the current mWiFiSecret on each pass because the user may
                    // have replaced it during the pause.
                    key = EncryptionUtils.deriveKey(CommonConstants.WIFI_SYNC_KDF_SALT, mWiFiSecret, CommonConstants.ITERACTIONS_COMM, CommonConstants.UTF_8);
                    encKey = EncryptionUtils.decryptReply(authReply, key);
                    wiFiSecretValid = true;

                    // The secret is saved when none is stored yet or when the user had to re-enter
                    // it, so a valid stored secret is not rewritten on every sync.
                    if (isWiFiSecretReentered || TextUtils.isEmpty(MyPreferencesMgr.getWiFiSecret(getContext()))) {
                        MyPreferencesMgr.setWiFiSecret(getContext(), mWiFiSecret);
                        stRes = Utils.getStringArr(getContext(), R.string.WiFiSyncSecretSavedMsg, null);
                        mSyncTask.updateProgress(stRes[0], stRes[1]);
                    }
                } catch (CommunicationException ex) {
                    // Connection failures are not treated as a wrong secret; rethrowing lets the
                    // outer handler end the session with WI_FI_SERVER_ERROR instead of prompting
                    // again.
                    throw ex;
                } catch (Exception ex) { //assume WiFi Code is wrong
                    //Let app know that wifi code could be wrong
                    stRes = Utils.getStringArr(getContext(), R.string.WiFiSyncSecretInvalidMsg, null);
                    mSyncTask.updateProgress(stRes[0], stRes[1]);
                    // This token tells the UI to ask for a new Wi-Fi secret; the loop then blocks,
                    // checking every 500 ms, until the task is unpaused or cancelled.
                    mSyncTask.updateProgress("_%SECRET_TOKEN%_");
                    mSyncTask.setPaused(); // friendly wait for new value
                    while (mSyncTask.isPaused()) mSyncTask.sleep(500);  // wait until app unlocks
                    // Marks the secret as user-supplied, so that once it decrypts the reply it is
                    // written to preferences.
                    isWiFiSecretReentered = true;
                }
            }

            // The loop can only end without a valid secret through cancellation, which is reported
            // as INVALID_SECRET.
            if (mSyncTask.isCancelled()) {
                stRes = Utils.getStringArr(getContext(), R.string.WiFiSyncSecretRequiredMsg, null);
                return new SyncResult(Enumerations.SyncStatusEnum.INVALID_SECRET, stRes[0], stRes[1]);
            }

            stRes = Utils.getStringArr(getContext(), R.string.WiFiSyncGotValidReplyMsg, null);
            mSyncTask.updateProgress(stRes[0], stRes[1]);

            // encKey holds the decrypted auth JSON here; the same variable is reused below for
            // each encrypted outgoing request.
            Auth authResponse = new Auth(new JSONObject(encKey));
            mSyncTask.updateProgress(null, authResponse.describeServer());

            // 2. - handshake
            String request = authResponse.getNextRequest();
            stRes = Utils.getStringArr(getContext(), R.string.WiFiSyncSendingRequestMsg, new String[]{"HANDSHAKE"});
            mSyncTask.updateProgress(stRes[0], stRes[1]);

            // The handshake and every later request are encrypted with the same key that decrypted
            // the auth reply.
            encKey = EncryptionUtils.encryptRequest(request, key);
            String responseStr = mSyncClient.send(encKey);

            responseStr = EncryptionUtils.decryptReply(responseStr, key);
            Handshake handshake = new Handshake(new JSONObject(responseStr));
            stRes = Utils.getStringArr(getContext(), R.string.WiFiSyncGotValidReplyMsg, null);
            mSyncTask.updateProgress(stRes[0], stRes[1]);

            ExternalProfile externalProfile = handshake.getProfile();
            String info = Utils.getStringWithParams(getString(R.string.WiFiSyncLoadedProfileMsg), externalProfile.mUuid);

            //Check if new
            LocalProfile localProfile = getRecordMgr().getLocalProfile(externalProfile.mUuid);
            boolean isProfileExist = false;
            boolean isItemsConverted = false;
            // A local profile with the server profile's uuid means this device has synced this
            // account before, so existing records are compared and uploaded later.
            if ( localProfile != null ) {
                isProfileExist = true;
                stRes = Utils.getStringArr(getContext(), R.string.WiFiSyncSelectingExistingProfileMsg, null);
                mSyncTask.updateProgress(stRes[0], stRes[1]);
                //Decrypt keys to later check if profile was changed
                localProfile.setKeysFromEncrKeyRec(RecordMgr.getEncrKeyRec().getMasterKeyBa(), RecordMgr.getEncrKeyRec().getOverviewKeyBa());

                // A uuid mismatch ends the session with SUCCESS status and a not-supported
                // message, before any record is transferred.
                if (!localProfile.mUuid.equals(externalProfile.mUuid)) {
                    stRes = Utils.getStringArr(getContext(), R.string.WiFiSyncSwitchingProfilesNotSupportedMsg, null);
                    return new SyncResult(Enumerations.SyncStatusEnum.SUCCESS, stRes[0], stRes[1]);
                }
            }
            // The password is needed when there is no local profile or the server profile is
            // newer; for example, a local date of 100 against a server date of 200 prompts, while
            // equal dates skip the prompt and sync with local keys.
            boolean isDecrKeyRequired = localProfile == null || localProfile.mUpdatedDate < externalProfile.mUpdatedAt;
            // .. stage 2a ask password
            if (isDecrKeyRequired) {
                boolean pwdValidated = false;
                SyncResult pwdResult = null;
                stRes = null;
                // Each wrong password repeats the prompt; the loop ends only after a successful
                // decrypt or a cancellation.
                while (!pwdValidated && !mSyncTask.isCancelled()) {
                    stRes = Utils.getStringArr(getContext(), R.string.WiFiSyncAskForMasterPwdMsg, null);
                    mSyncTask.updateProgress(stRes[0], stRes[1]);
                    // The token makes the UI ask for the master password and passes the server's
                    // password hint to show with it.
                    mSyncTask.updateProgress("_%PASSWORD_TOKEN%_", externalProfile.mPwdHint);
                    mSyncTask.setPaused(); // friendly wait for new value

                    // wait until app unlocks
                    while (mSyncTask.isPaused()) mSyncTask.sleep(500);

                    if (mSyncTask.isCancelled()) {
                        stRes = Utils.getStringArr(getContext(), R.string.WiFiSyncMasterPwdReqMsg, null);
                        mSyncTask.updateProgress(stRes[0], stRes[1]);
                        return new SyncResult(Enumerations.SyncStatusEnum.INVALID_LOGIN, stRes[0], stRes[1]);
                    }
                    try {
                        stRes = Utils.getStringArr(getContext(), R.string.ValidatingPwdMsg, null);
                        mSyncTask.updateProgress(stRes[0], stRes[1]);

                        // Throws InvalidDataException when mPassword cannot decrypt the server
                        // profile's keys, which the catch below reports as an invalid password.
                        externalProfile.decryptKeys(mPassword);
                        stRes = Utils.getStringArr(getContext(), R.string.PwdValidatedMsg, null);
                        mSyncTask.updateProgress(stRes[0], stRes[1]);
                        mSyncTask.updateProgress("_%PASSWORD_VALIDATED_TOKEN%_");

                        // Existing profile: its date and hint are refreshed and it is saved again,
                        // but no data is merged because both sides belong to the same account.
                        if ( localProfile != null ) {
                            localProfile.mUpdatedDate = externalProfile.mUpdatedAt;
                            localProfile.mPwdHint = externalProfile.mPwdHint;
                            // prepareForSave takes a null external profile here, so the saved
                            // profile is refreshed from its own fields and the new password rather
                            // than from the server keys.
                            localProfile.prepareForSave(mPassword, null);
                            getRecordMgr().saveLocalProfile(localProfile);
                            //New imported keys are used. Master pwd can be changed
                            if (!localProfile.areKeysSame(externalProfile.mMasterKeyBa, externalProfile.mOverviewKeyBa)) {
                                //the keys are different so proceed with accessing the new account afterwards
                                mSyncTask.updateProgress(null, null, "Win sync case: using external profile " + externalProfile.mUuid + " (local profile " + localProfile.mUuid + ")");
                            } else {
                                //Same keys, the external profile is not needed
                                externalProfile = null;
                            }
                            //No merging as they are the same account
                            EncrKeyRec encrKeyRec = localProfile.createEncryptionKeyRec();
                            // The master password is stored encrypted under the profile's master
                            // key before the record is made current with RecordMgr.setEncrKeyRec.
                            encrKeyRec.setMasterPwd(EncryptionUtils.encryptItemSecureData(mPassword, encrKeyRec.getMasterKeyBa()));
                            RecordMgr.setEncrKeyRec(encrKeyRec);
                        } else { // If it is a new profile then save it and delete other data if required
                            //Proceed with importing data
                            localProfile = new LocalProfile();
                            // New profile: the server profile's data is copied into the new local
                            // profile and saved, and the returned row id is kept for the profile
                            // below.
                            localProfile.prepareForSave(mPassword, externalProfile);
                            long profileIdSaved = getRecordMgr().saveLocalProfile(localProfile);
                            EncrKeyRec encrKeyRec = localProfile.createEncryptionKeyRec();
                            encrKeyRec.setMasterPwd(EncryptionUtils.encryptItemSecureData(mPassword, encrKeyRec.getMasterKeyBa()));
                            //Convert legacy items(if they are exist) and mark all for simple sync in the next time
                            List<GenericItem> itemsToSave = null;
                            // A valid existing key record means legacy data is present; its
                            // non-trashed items are read in full now, because deleteLegacyData
                            // below removes them.
                            if (RecordMgr.hasValidEncrKeyRec()) {
                                List<GenericItemBase> existItems = getRecordMgr().getAllItems();
                                itemsToSave = new ArrayList<>();
                                mSyncTask.updateProgress(null, null, "found " + existItems.size() + " items already, converting them to opv format");
                                for (GenericItemBase item : existItems) {
                                    //skip trashed items
                                    if (item.mIsTrashed == 0) {
                                        mSyncTask.updateProgress(null, null, "found " + existItems.size() + " items already, converting them " + item.mUuId);
                                        // Each entry is fetched again by uuid so the complete
                                        // item, not just the list entry, is kept for re-saving
                                        // after conversion.
                                        itemsToSave.add(getRecordMgr().getItem(item.mUuId));
                                    }
                                }

                                // The merge prompt is shown only when at least one non-trashed
                                // item would be converted; cancelling it returns CANCELLED before
                                // any legacy data is deleted.
                                if (!itemsToSave.isEmpty()) {
                                    //ask user  either override or merge
                                    mSyncTask.updateProgress("_%ASK_FOR_MERGE_TOKEN%_");
                                    mSyncTask.setPaused(); // friendly wait for new value

                                    // wait until app unlocks
                                    while (mSyncTask.isPaused()) mSyncTask.sleep(500);

                                    if (mSyncTask.isCancelled()) {
                                        stRes = Utils.getStringArr(getContext(), R.string.WiFiSyncTaskCancelledSimpleMsg, null);
                                        mSyncTask.updateProgress(stRes[0], stRes[1]);
                                        return new SyncResult(Enumerations.SyncStatusEnum.CANCELLED, (stRes[0]), stRes[1]);
                                    }
                                }
                                // convert accounts
                                if ( AccountsCollection.hasAccounts() ) {
                                    // Account logins are re-encrypted under the new profile's
                                    // master key; the returned text is only shown as progress.
                                    info = mSyncTask.getRecordMgrB5().updateAccountLogins(encrKeyRec.getMasterKeyBa());
                                    mSyncTask.updateProgress(null, info);
                                }

                            }
                            // This order matters: legacy data is deleted, the new key record is
                            // installed and the profile uuid is stored before the opv format is
                            // set and the converted items are saved.
                            getRecordMgr().deleteLegacyData();   // Now delete old data
                            RecordMgr.setEncrKeyRec(encrKeyRec);
                            MyPreferencesMgr.setProfileUuid(getContext(), localProfile.mUuid);
                            localProfile.id = profileIdSaved;

                            stRes = Utils.getStringArr(getContext(), R.string.WiFiSyncSavedLocaleProfileMsg, new String[]{profileIdSaved+""});
                            mSyncTask.updateProgress(stRes[0], stRes[1]);

                            // Mark system as opv format
                            OnePassApp.setOpvFormat(true);
                            // isItemsConverted makes the converted items count as existing local
                            // records, so they are compared with the server and uploaded later.
                            if ( itemsToSave != null && itemsToSave.size() > 0) {
                                isItemsConverted = true;
                                for (GenericItem item : itemsToSave) {
                                    getRecordMgr().saveItem(item);
                                    mSyncTask.updateProgress(null, null, "saved converted item " + item.mUuId);
                                }
                            }
                            // the new local profile holds the external keys now
                            externalProfile = null;
                        }
                        //Refresh the master password used by biometric unlock
                        BiometricAuthMgr.updateMasterPwdFromEncrKeyRec(getContext());
                        // Clearing pwdResult after success keeps an earlier wrong-password result
                        // from being returned once the loop ends.
                        pwdValidated = true;
                        pwdResult = null;
                    } catch (InvalidDataException ce) {
                        // A wrong password does not end the session; the result is kept and the
                        // loop asks again.
                        stRes = Utils.getStringArr(getContext(), R.string.WiFiSyncMasterPwdInvalidMsg, null);
                        mSyncTask.updateProgress(stRes[0],  stRes[1]);
                        pwdResult = new SyncResult(Enumerations.SyncStatusEnum.INVALID_LOGIN, stRes[0], stRes[1]);
                    }
                }
                // This result is returned only when the loop ends through cancellation right after
                // a wrong password.
                if (pwdResult != null) {
                    return pwdResult;
                }
            } else {
                // Local keys are current, so records are handled without an external profile.
                externalProfile = null;
            }

            mSyncTask.updateProgress(null, null, "BEGIN SYNC===");
            // The handshake supplies the begin-sync request as its next request, after the one
            // sent above.
            request = handshake.getNextRequest();
            stRes = Utils.getStringArr(getContext(), R.string.WiFiSyncSendingRequestMsg, new String[]{"BEGIN SYNC"});
            mSyncTask.updateProgress(stRes[0], stRes[1]);

            encKey = EncryptionUtils.encryptRequest(request, key);
            responseStr = mSyncClient.send(encKey);

            responseStr = EncryptionUtils.decryptReply(responseStr, key);
            stRes = Utils.getStringArr(getContext(), R.string.WiFiSyncGotValidReplyMsg, null);
            mSyncTask.updateProgress(stRes[0], stRes[1]);
            stRes = Utils.getStringArr(getContext(), R.string.WiFiSyncLoadingServerDataMsg, null);
            mSyncTask.updateProgress(stRes[0], stRes[1]);

            BeginSync bsResponse = new BeginSync(new JSONObject(responseStr));
            // The profile id comes from the handshake because externalProfile may have been set to
            // null by this point.
            bsResponse.setProfileId(handshake.getProfile().mUuid);

            stRes = Utils.getStringArr(getContext(), R.string.WiFiSyncLoadedDataMsg, null);
            mSyncTask.updateProgress(stRes[0], stRes[1], bsResponse.printInfo());

            Map<String, Long> existingItems = null;
            // Without a prior profile or converted items there is nothing local to compare, so the
            // map stays null and the whole server set counts as new.
            if (isProfileExist || isItemsConverted) {
                existingItems = getRecordMgr().getExistingItemsMap();
            }

            int localItemsCount = existingItems != null ? existingItems.size() : 0;
            // Returns the number of server items still to fetch after comparing them with the
            // local uuid map; it is used only in the progress message.
            int noOfDownloads = bsResponse.filterItemsForDownload(existingItems);
            stRes = null;
            if (noOfDownloads > 0) {
                stRes = Utils.getStringArr(getContext(), R.string.WiFiSyncDownloadingItemsMsg, new String[]{localItemsCount+"", noOfDownloads+""});
            } else {
                stRes = Utils.getStringArr(getContext(), R.string.WiFiSyncNoItemsForDownloadMsg, null);
            }
            mSyncTask.updateProgress(stRes[0], stRes[1]);

            int noItemsDownloaded = 0;
            // Items are downloaded before local items are uploaded, and items are handled before
            // folders.
            if (bsResponse.hasItems()) {
                noItemsDownloaded = downloadItems(bsResponse, key,localProfile, externalProfile);
            }

            int noItemsUploaded = 0;
            // Uploads are attempted only when local records exist; with a null or empty map
            // nothing is sent.
            if (existingItems != null && existingItems.size() > 0) {
                noItemsUploaded = uploadItems(bsResponse, key, existingItems, externalProfile);
            }

            Map<String, Long> existingFolders = null;
            if (isProfileExist || isItemsConverted) {
                existingFolders = getRecordMgr().getExistingFoldersMap();
            }

            int localFoldersCount = existingFolders != null ? existingFolders.size() : 0;
            noOfDownloads = bsResponse.filterFoldersForDownload(existingFolders);
            stRes = null;
            if (noOfDownloads > 0) {
                stRes = Utils.getStringArr(getContext(), R.string.WiFiSyncDownloadingFoldersMsg, new String[]{localFoldersCount+"", noOfDownloads+""});
            } else {
                stRes = Utils.getStringArr(getContext(), R.string.WiFiSyncNoFoldersForDownloadMsg, null);
            }
            mSyncTask.updateProgress(stRes[0], stRes[1]);

            int noFoldersDownloaded = 0;
            if ( bsResponse.hasFolders() ) {
                // The BeginSync state is switched to folders before its batch requests are read,
                // so downloadRecords requests folder batches.
                bsResponse.resetForFolders();
                noFoldersDownloaded = downloadFolders(bsResponse, key, localProfile, externalProfile);
            }
            int noFoldersUploaded = 0;
            if ( existingFolders != null && existingFolders.size() > 0 ) {
                noFoldersUploaded = uploadFolders(bsResponse, key, existingFolders, externalProfile);
            }

            // Both branches only post a progress message; no attachments are transferred in this
            // method.
            if (authResponse.supportsAttachments()) {
                stRes = Utils.getStringArr(getContext(), R.string.WiFiSyncAttachmentsNotSupportedMsg, null);
                mSyncTask.updateProgress(stRes[0], stRes[1]);
            } else {
                stRes = Utils.getStringArr(getContext(), R.string.WiFiSyncServerDoesNotSupportAttachmentsMsg, null);
                mSyncTask.updateProgress(stRes[0], stRes[1]);
            }

            String endSync = bsResponse.getEndSyncCommand();
            stRes = Utils.getStringArr(getContext(), R.string.WiFiSyncRequestingStopSyncMsg, null);
            mSyncTask.updateProgress(stRes[0], stRes[1]);

            // The end-sync reply is not read, so the session's result does not depend on it.
            encKey = EncryptionUtils.encryptRequest(endSync, key);
            mSyncClient.send(encKey);


            // A bitwise OR of non-negative counts is zero only when every count is zero; for
            // example 3|0|0|0 is 3, so one downloaded item is enough to report changes.
            int noOfChanges = noItemsDownloaded | noItemsUploaded | noFoldersDownloaded | noFoldersUploaded;
            String finalResultStr;
            String finalResultDescr;
            if (noOfChanges == 0) {
                stRes = Utils.getStringArr(getContext(), R.string.SyncFinalResultNothingToSyncMsg, null);
                finalResultStr = stRes[0];
                finalResultDescr = stRes[1];
            } else {
                stRes = Utils.getStringArr(getContext(), R.string.WiFiSyncCompletedSuccess, null);

                // Each line gets a trailing newline so the item and folder statistics can be
                // appended; the last one is removed from the title below.
                finalResultStr = stRes[0] + "\n";
                finalResultDescr = stRes[1] + "\n";
                if ((noItemsDownloaded | noItemsUploaded) > 0) {
                    stRes = Utils.getStringArr(getContext(), R.string.WiFiSyncStatsItems, new String[]{(noItemsDownloaded) + "", (noItemsUploaded) + ""});

                    finalResultStr += stRes[0] + "\n";
                    finalResultDescr += stRes[1] + "\n";
                }
                if ((noFoldersDownloaded | noFoldersUploaded) > 0) {
                    stRes = Utils.getStringArr(getContext(), R.string.WiFiSyncStatsFolders, new String[]{(noFoldersDownloaded) + "", (noFoldersUploaded) + ""});

                    finalResultStr += stRes[0] + "\n";
                    finalResultDescr += stRes[1] + "\n";
                }
            }
            mSyncTask.updateProgress(finalResultStr, finalResultDescr);

            // Only one trailing newline is removed from the title, for example "Done\nItems\n"
            // becomes "Done\nItems"; the description keeps its trailing newline.
            if (finalResultStr.endsWith("\n")) {
                finalResultStr = finalResultStr.replaceAll("\n$", "");
            }
            SyncResult syncResult = new SyncResult(Enumerations.SyncStatusEnum.SUCCESS, finalResultStr, finalResultDescr);
            // The list view is marked for refresh only when something was downloaded; uploads
            // alone leave it unchanged.
            if ((noFoldersDownloaded | noItemsDownloaded) > 0 ) {
                syncResult.setRefreshListView();
            }
            return syncResult;
        } catch (CommunicationException ex) {
             // Any CommunicationException, including one rethrown from the secret loop, ends the
             // session with the exception name as the message.
             return new SyncResult(Enumerations.SyncStatusEnum.WI_FI_SERVER_ERROR, Utils.getExceptionName(ex));
        } catch (Exception ex) {
            // The full stack trace is shown only in the progress log; the returned result carries
            // just the simple error message.
            String[] answerStrPair = Utils.getStringArr(getContext(), R.string.WiFiSyncGeneralErrorMsg, new String[]{Utils.getStacktraceString(ex)});
            String[] answerSimpleStrPair = Utils.getStringArrWithStringParam(getContext(), R.string.WiFiSyncGeneralErrorSimpleMsg, null);

            mSyncTask.updateProgress(answerSimpleStrPair[0], answerSimpleStrPair[1] + " " + answerStrPair[1]);
            return new SyncResult(Enumerations.SyncStatusEnum.FAILED, answerSimpleStrPair[0], answerSimpleStrPair[1]);
        }
    }

    private Context getContext() {
        return mSyncTask.getContext();
    }

    private String getString(int resId) {
        return mSyncTask.getContext().getString(resId);
    }

    /**
     * Both wrappers share downloadRecords; the flag selects folder or item collections and
     * messages.
     */
    private int downloadItems(BeginSync bsResponse, byte[] key, LocalProfile localProfile, ExternalProfile externalProfile) throws Exception {
        return downloadRecords(bsResponse, key, localProfile, false, externalProfile);
    }
    private int downloadFolders(BeginSync bsResponse, byte[] key, LocalProfile localProfile, ExternalProfile externalProfile) throws Exception {
        return downloadRecords(bsResponse, key, localProfile, true, externalProfile);
    }

    /**
     * Returns how many records were downloaded across all batches; archived records are counted
     * only for the progress message, not in the return value.
     */
    private int downloadRecords(BeginSync bsResponse, byte[] key, LocalProfile localProfile, boolean isFolders, ExternalProfile externalProfile) throws Exception {
        String encRequest;
        String responseStr;

        String[]stRes = Utils.getStringArr(getContext(), isFolders ? R.string.WiFiSyncGettingFoldersMsg : R.string.WiFiSyncGettingItemsMsg, null);
        mSyncTask.updateProgress(stRes[0], stRes[1]);

        int entireSize = 0;
        int entireArchiveSize = 0;

        int batchCnt = 0;
        // BeginSync yields one request per batch and an empty string when no batches remain, which
        // ends the loop.
        String request = bsResponse.getNextRequest();
        while (!TextUtils.isEmpty(request)) {
            encRequest = EncryptionUtils.encryptRequest(request, key);
            responseStr = mSyncClient.send(encRequest);

            // The batch size is read after getNextRequest, so it describes the batch just
            // requested.
            int batchSize = bsResponse.getLastBatchSize();
            batchCnt++;
            stRes = Utils.getStringArr(getContext(), R.string.WiFiSyncSendingBatchMsg, new String[]{batchCnt+"", batchSize+""});
            mSyncTask.updateProgress(stRes[0], stRes[1]);

            responseStr = EncryptionUtils.decryptReply(responseStr, key);
            stRes = Utils.getStringArr(getContext(), R.string.WiFiSyncGotValidReplyMsg, null);
            mSyncTask.updateProgress(stRes[0], stRes[1]);

            // A fresh collection is created for each batch; it saves the batch's records using the
            // local profile and, when set, the external profile's keys.
            DataObjCollectionBase collection = isFolders ? new FolderCollection(localProfile, externalProfile, mSyncTask) : new ItemCollection(localProfile, externalProfile, mSyncTask);
            stRes = Utils.getStringArr(getContext(), isFolders ? R.string.WiFiSyncSavingBatchOfFoldersMsg : R.string.WiFiSyncSavingBatchOfItemsMsg, null);
            mSyncTask.updateProgress(stRes[0], stRes[1]);

            collection.load(new JSONObject(responseStr));
            // Counts are summed over batches; for example, batches of 50, 50 and 12 records give
            // 112.
            entireSize += collection.getNoOfDownloadedRecords();
            entireArchiveSize += collection.getNoOfDownloadedArchivedRecords();
            request = bsResponse.getNextRequest();
        }

        // Folder ids are updated once after every folder batch has been saved.
        if ( isFolders ) {
            getRecordMgr().massUpdateFolderIds();
        }
        stRes = Utils.getStringArr(getContext(), isFolders ? R.string.WiFiSyncFoldersDownloadedMsg :  R.string.WiFiSyncItemsDownloadedMsg, new String[]{entireSize+"", entireArchiveSize+""});
        mSyncTask.updateProgress(stRes[0], stRes[1]);

        // The caller only uses this count to build the final statistics and to decide whether the
        // list needs refreshing.
        return entireSize;
    }

    private RecordMgrOpv getRecordMgr() {
        return mSyncTask.getRecordMgr();
    }
    private RecordMgrB5 getRecordMgrB5() { return mSyncTask.getRecordMgrB5(); }

    private int uploadFolders(BeginSync bsResponse, byte[] key, Map<String, Long> existingFolders, ExternalProfile externalProfile) throws Exception {
        return uploadRecords(bsResponse, key, existingFolders, externalProfile, true);
    }

    private int uploadItems(BeginSync bsResponse, byte[] key, Map<String, Long> existingItems, ExternalProfile externalProfile) throws Exception {
        return uploadRecords(bsResponse, key, existingItems, externalProfile, false);
    }

    /**
     * Returns the number of records the server confirmed, as counted by setUpdatedDateOnRecords
     * from the server's reply.
     */
    private int uploadRecords(BeginSync bsResponse, byte[] key, Map<String, Long> existingRecords, ExternalProfile externalProfile, boolean isFolders) throws Exception {

        String[]stRes = Utils.getStringArr(getContext(), isFolders ? R.string.WiFiSyncFoldersUploadingMsg : R.string.WiFiSyncItemsUploadingMsg, new String[]{existingRecords.size()+""});
        mSyncTask.updateProgress(stRes);

        // The upload command is built from the begin-sync state and switched to folders when
        // needed, mirroring the download side.
        UpdateCommand updateCommand = new UpdateCommand(bsResponse);
        if ( isFolders ) {
            updateCommand.resetForFolders();
        }

        // Each map key is a record uuid; the record is serialized to opv JSON, using the external
        // profile's keys when one is set.
        for (String itemId : existingRecords.keySet()) {

            stRes = Utils.getStringArr(getContext(), isFolders ? R.string.WiFiSyncPreparingFolderForUploadMsg : R.string.WiFiSyncPreparingItemForUploadMsg, new String[]{itemId});
            mSyncTask.updateProgress(stRes);

            RecordMgrOpv opvMgr = getRecordMgr();
            JSONObject recordJson = isFolders ? opvMgr.geFolderOpvAsJson(itemId, externalProfile) : opvMgr.getItemOpvAsJson(itemId, externalProfile);
            updateCommand.addRecordJson(recordJson);
        }

        // getNextRequest is called only once, so all records go to the server in a single request.
        String request = updateCommand.getNextRequest();

        stRes = Utils.getStringArr(getContext(),  R.string.WiFiSyncSendingRequestMsg, new String[]{isFolders ? "FOLDERS UPLOAD" : "ITEM UPLOAD"});
        mSyncTask.updateProgress(stRes[0], stRes[1]);

        String encRequest = EncryptionUtils.encryptRequest(request, key);
        String responseStr = mSyncClient.send(encRequest);

        responseStr = EncryptionUtils.decryptReply(responseStr, key);
        stRes = Utils.getStringArr(getContext(), R.string.WiFiSyncGotValidReplyMsg, null);
        mSyncTask.updateProgress(stRes[0], stRes[1]);

        // An unparsable reply becomes a generic exception, which performSync reports as FAILED.
        try {
            JSONObject joResponse = new JSONObject(responseStr);
            int updated = updateCommand.setUpdatedDateOnRecords(joResponse, mSyncTask);

            stRes = Utils.getStringArr(getContext(), isFolders ? R.string.WiFiSyncFoldersUploadedMsg :  R.string.WiFiSyncItemsUploadedMsg, new String[]{updated+""});
            mSyncTask.updateProgress(stRes);
            return updated;
        } catch (JSONException ex) {
            throw new Exception("ERROR: corrupted json : " + responseStr);
        }
    }

    /**
     * Fetches attachments in batches, using the handshake to start an attachment session and the
     * begin-sync state to step through batches.
     */
    private void processAttachments(Handshake handshake, BeginSync beginSyncResponse, byte[] key,
                                    Map<String, Long> existingItems, LocalProfile localProfile, ExternalProfile externalProfile) throws Exception {
        String encRequest;
        String responseStr;

        // The handshake is switched to attachments so its next request starts the attachment
        // session instead of a record sync.
        handshake.resetForAttachments();
        String request = handshake.getNextRequest();
        mSyncTask.updateProgress(null, "send BEGIN SYNC ATTACH");
        encRequest = EncryptionUtils.encryptRequest(request, key);
        responseStr = mSyncClient.send(encRequest);
        responseStr = EncryptionUtils.decryptReply(responseStr, key);
        mSyncTask.updateProgress(null, "got BEGIN SYNC ATTACH reply");
        mSyncTask.updateProgress(null, "load  BeginSyncAttach object data...");
        beginSyncResponse.loadAttachments(new JSONObject(responseStr));
        mSyncTask.updateProgress(null, "loaded. " + beginSyncResponse.printInfo());

        if (beginSyncResponse.hasAttachments()) {
            int batchIdx = 0;
            // The loop ends on an empty request or a zero batch size; the size check comes before
            // send, so an empty batch is never sent.
            while (true) {
                request = beginSyncResponse.getNextRequest();
                if (TextUtils.isEmpty(request)) {
                    break;
                } else {
                    encRequest = EncryptionUtils.encryptRequest(request, key);
                    int batchSize = beginSyncResponse.getLastBatchSize();
                    if (batchSize == 0) {
                        break;
                    }
                    responseStr = mSyncClient.send(encRequest);
                    mSyncTask.updateProgress("send batch " + (++batchIdx) + "  size(" + batchSize + ")");
                    responseStr = EncryptionUtils.decryptReply(responseStr, key);
                    mSyncTask.updateProgress(null, "got attach reply");
                    // Each batch gets its own collection, which loads the decrypted reply with the
                    // same profiles used for records.
                    AttachmentCollection attachmentsCollection = new AttachmentCollection(localProfile, externalProfile, mSyncTask);
                    attachmentsCollection.load(new JSONObject(responseStr));
                    mSyncTask.updateProgress(null, "load batch of attach....");
                    mSyncTask.updateProgress(null, "done");
                }
            }
        } else {
            mSyncTask.updateProgress(null, "No attachments");
        }
    }

}
