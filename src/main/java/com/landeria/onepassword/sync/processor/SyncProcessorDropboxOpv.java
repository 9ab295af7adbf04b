/*
 * Synchronizes a keychain kept in a Dropbox folder with the local item store. setKeychainMetadata
 * must run first: it lists the remote folder's files into mDefaultMetadataList, which performSync,
 * downloadBandsAndFolders and performSyncTest all read. performSync decides whether to reload
 * profile.js by comparing local and remote timestamps. When no master password is pending, it then
 * compares band files with local bands, downloads the changed ones, uploads local items, syncs
 * attachments and builds the final result. Download and upload steps share their counters through
 * mSyncDataResult.
 */
package com.landeria.onepassword.sync.processor;

import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.enums.Enumerations.SyncStatusEnum;
import com.landeria.onepassword.mgr.FileMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.DropboxUtils;
import com.landeria.onepassword.sync.dataobj.Band;
import com.landeria.onepassword.sync.result.LoadProfileResult;
import com.landeria.onepassword.sync.result.SyncDataResult;
import com.landeria.onepassword.sync.result.SyncResult;
import com.landeria.onepassword.sync.task.SyncTaskDropboxAbs;
import com.landeria.onepassword.wifi.dataobj.LocalProfile;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SyncProcessorDropboxOpv extends SyncProcessorAbsDropbox {

    /**
     * Holds only the file entries of the remote keychain folder, since sub-folders are dropped. It
     * stays null until setKeychainMetadata runs, and performSync iterates it directly, so that
     * call must come first.
     */
    private List<FileMetadata> mDefaultMetadataList;
    /**
     * Counters such as items downloaded and archived records downloaded, shared by the band
     * download, upload and final-result steps. It is created once with the processor and never
     * replaced in this class.
     */
    private SyncDataResult mSyncDataResult = new SyncDataResult();
    /**
     * Its id tags every item and folder written during band download. It is set either from the
     * freshly loaded profile.js or from the local store when no reload is needed.
     */
    private LocalProfile mLocalProfile;
    /**
     * Set from the return value of the upload step and passed on to final result evaluation.
     */
    private boolean mRepeatSync = false;

    public SyncProcessorDropboxOpv(SyncTaskDropboxAbs task) {
        super(task);
    }

    @Override
    public SyncResult performSync(String dropboxRemotePath) throws Exception {

        if (TextUtils.isEmpty(dropboxRemotePath)) {
            throw new Exception("dropboxRemotePath is not set !");
        }

        // Normalizes the path so later code can append names directly, e.g. "/kc" becomes "/kc/"
        // and the profile is read from "/kc/default/profile.js".
        if (!dropboxRemotePath.endsWith("/")) {
            dropboxRemotePath = dropboxRemotePath + "/";
        }

        boolean syncProfileFile = false;
        String infoMsg;
        String finalInfoMsg;
        long localTstamp = CommonConstants.UNKNOWN_VALUE;
        long remoteTstamp = CommonConstants.UNKNOWN_VALUE;

        localTstamp = MyPreferencesMgr.getProfileTimestamp(mSyncTask.getContext());

        // Reload is forced when a master password was supplied, when no valid encryption key
        // record exists, or when the stored local timestamp is below zero.
        if (!TextUtils.isEmpty(mSyncTask.getMasterPwd()) || !RecordMgr.hasValidEncrKeyRec() || localTstamp < 0) {
            // force profile reload
            syncProfileFile = true;
        }

        // check remote profile file timestamp
        boolean profileIsInList = false;
        // The remote profile.js is matched case-insensitively. Its server time is read even when
        // reload is already forced, so loadProfile always receives a real remote timestamp.
        for (FileMetadata fileMetadata : mDefaultMetadataList) {
            if ("profile.js".equalsIgnoreCase(fileMetadata.getName())) {
                profileIsInList = true;
                remoteTstamp = SyncProcessorHelper.getRemoteTime(fileMetadata.getServerModified());
                if (!syncProfileFile) {
                    // Only a strictly newer remote file triggers a reload, e.g. local 1000 and
                    // remote 1000 keeps the local profile, while remote 1001 reloads it.
                    if (localTstamp < remoteTstamp) {
                        syncProfileFile = true;
                    } else {
                        syncProfileFile = false;
                    }
                    if (syncProfileFile) {
                        mSyncTask.updateProgress(null, "Profile file is updated from " + localTstamp + " to " + remoteTstamp);
                    }
                }
                break;
            }
        }

        // Without profile.js the folder is treated as not being a keychain, and the method returns
        // FAILED before any band work.
        if (!profileIsInList) {
            return new SyncResult(SyncStatusEnum.FAILED, "profile does not exist in keychain:" + dropboxRemotePath);
        }

        SyncResult syncResult = new SyncResult(SyncStatusEnum.SUCCESS);
        if (syncProfileFile) {
            syncResult = loadProfile(dropboxRemotePath, remoteTstamp);
            infoMsg = "Loading profile";
        } else {
            mLocalProfile = mItemMgr.getLocalProfile();
            infoMsg = "No updates to profile";
        }

        // show info msg
        mSyncTask.updateProgress(infoMsg);

        // Band sync runs only when no master password is set on the task and the profile either
        // needed no reload or loaded successfully. A supplied master password always forces a
        // reload, and then the loadProfile result is returned without touching bands.
        if (TextUtils.isEmpty(mSyncTask.getMasterPwd()) && (!syncProfileFile || (syncResult.getSyncStatus() == SyncStatusEnum.SUCCESS))) {

            infoMsg = getStringArr(R.string.GotMetadataMsg)[1];
            finalInfoMsg = "All bands are up-to-date";

            // show info msg
            mSyncTask.updateProgress(null, infoMsg);

            // local bands come in a map
            Map<String, Band> localBandMap = mItemMgr.getBands();

            // remote bands come in a set of bands that need to be downloaded
            Set<Band> dwnldBands = new HashSet<Band>();

            // print bands info
            SyncProcessorHelper.printBandsInfo(mSyncTask, localBandMap);

            // get the list of band files
            for (FileMetadata fileMetadata : mDefaultMetadataList) {
                // Every remote file name is lowercased and passed along with its server time,
                // revision and the conversion flag, and the helper decides which bands go into
                // dwnldBands.
                SyncProcessorHelper.addBandForDownload(localBandMap, dwnldBands, fileMetadata.getName().toLowerCase(),
                        SyncProcessorHelper.getRemoteTime(fileMetadata.getServerModified()),
                        fileMetadata.getRev(),
                        MyPreferencesMgr.isFoldersToTagsConversionCompleted(getSyncTask().getContext()));
            }

            if (!dwnldBands.isEmpty()) {
                // print downloaded bands info
                SyncProcessorHelper.printDownloadedBandsInfo(mSyncTask, dwnldBands);
                // download new/updated bands
                syncResult = downloadBandsAndFolders(dwnldBands);
            } else {
                // show if nothing is inserted
                mSyncTask.updateProgress(getString(R.string.NoUpdatesFoundMsg), finalInfoMsg);
            }
            // if not converted yet - perform conversion
            if (!MyPreferencesMgr.isFoldersToTagsConversionCompleted(getSyncTask().getContext())) {
                // Conversion runs whether or not the downloads succeeded, because it sits before
                // the success check below.
                SyncProcessorHelper.processFolderToOpvConversion(getSyncTask(), mItemMgr, dropboxRemotePath);
            }
            // Upload and attachment sync follow only a successful download step or a sync with
            // nothing to download. A FAILED download result is returned unchanged.
            if (syncResult == null || syncResult.getSyncStatus() == SyncStatusEnum.SUCCESS) {
                // upload items
                Map<String, Band> uploadBands = mItemMgr.getBands();
                mRepeatSync = SyncProcessorHelper.uploadItems(mSyncTask, mItemMgr, dropboxRemotePath, uploadBands, mSyncDataResult);

                // sync attachments
                SyncProcessorHelper.syncAttachments(mSyncTask, mDefaultMetadataList, null);
                // evaluate final result
                syncResult = SyncProcessorHelper.getFinalSyncResult(mSyncTask, false, mRepeatSync, mSyncDataResult);
            }
        }
        return syncResult;
    }

    @Override
    public SyncResult performSyncPwd(String dropboxRemotePath, String masterPwd, String masterPwdHint) throws Exception {
        // Password sync does not depend on this processor's metadata and is fully handled by the
        // shared helper.
        return SyncProcessorHelper.performSyncPwd(mSyncTask, dropboxRemotePath, masterPwd, masterPwdHint);
    }

    /**
     * Downloads default/profile.js under the keychain path, parses it and stores the resulting
     * profile in mLocalProfile. Any failure, including a null stream, is rethrown as one Exception
     * holding only the exception name, so performSync aborts instead of returning FAILED.
     */
    private SyncResult loadProfile(String dropboxRemotePath, long remoteTstamp) throws Exception {

        SyncResult syncResult;
        String lastPart = "default" + File.separator + "profile.js";
        String msg = "loading profile from " + dropboxRemotePath + lastPart;
        // show info message notification
        mSyncTask.updateProgress(msg);

        try {
            InputStream is = DropboxUtils.downloadFile(mSyncTaskDropbox, dropboxRemotePath + lastPart);
            if (is == null) {
                throw new Exception("Cannot download profile from " + dropboxRemotePath);
            }
            String profileInput = new String(FileMgr.inputStreamToString(is));
            LoadProfileResult loadProfileResult = SyncProcessorHelper.loadProfile(this, profileInput, remoteTstamp);
            mLocalProfile = loadProfileResult.getLocalProfile();
            syncResult = loadProfileResult.getSyncResult();
        } catch (Exception e) {
            throw new Exception("Cannot process profile from " + dropboxRemotePath + " :" + Utils.getExceptionName(e));
        }
        return syncResult;
    }

    /**
     * Replaces the metadata list on every call with the file entries of the given folder and
     * returns this, so calls can be chained before performSync.
     */
    public SyncProcessorDropboxOpv setKeychainMetadata(String syncRemotePath) throws Exception {
        mDefaultMetadataList = new ArrayList<>();
        for (Metadata metadata : DropboxUtils.getFolderContents(mSyncTaskDropbox, syncRemotePath)) {
            if (metadata instanceof FileMetadata) {
                mDefaultMetadataList.add((FileMetadata) metadata);
            }
        }
        return this;
    }

    /**
     * Each band is tried even after an earlier one fails. hasErrors records any failure, and
     * errorMsg keeps only the most recent error message. The method returns SUCCESS, or FAILED
     * carrying that last message.
     */
    private SyncResult downloadBandsAndFolders(Set<Band> dwnldBands) {
        boolean hasErrors = false;
        String errorMsg = "";
        Iterator<Band> it = dwnldBands.iterator();
        Band band;
        // The existing items map is fetched once and shared by every band in the loop, and it is
        // also used for the size message.
        Map<String, Long> existingBandItemsMap = mItemMgr.getExistingItemsMap();
        mSyncTask.updateProgress(null, "have locally:" + ((existingBandItemsMap == null || existingBandItemsMap.isEmpty()) ? "NONE" : existingBandItemsMap.size()) + " items ....");
        while (it.hasNext()) {
            band = it.next();
            // An id of zero or less marks a band not yet stored locally. It only selects "Added"
            // or "Saved" in the progress message.
            boolean isNewBand = (band.id <= 0);
            try {
                mSyncTask.updateProgress("processing band " + band.mName + "...");
                InputStream is = null;
                String serverFolder = "";
                // All entries come from one folder listing, so the parent of the first entry's
                // path is the keychain folder. With an empty list the band is requested as "/"
                // plus its file name.
                if (mDefaultMetadataList != null && mDefaultMetadataList.size() > 0) {
                    serverFolder = Utils.getParentDirectoryFromPath(mDefaultMetadataList.get(0).getPathDisplay());
                }
                is = DropboxUtils.downloadFile(mSyncTaskDropbox, serverFolder + "/" + band.fileName());
                mSyncTask.updateProgress("got band " + band.mName + " from server...");
                if (is != null) {

                    String bandDataJSON = new String(FileMgr.inputStreamToString(is));
                    String info = "loaded string size:" + bandDataJSON.length();
                    mSyncTask.updateProgress(null, info);

                    // Folder bands are parsed only while folder-to-tag conversion is still
                    // pending, but the band itself is still saved below either way.
                    if (band.isFolders()) {
                        // Handle folders
                        if (!MyPreferencesMgr.isFoldersToTagsConversionCompleted(getSyncTask().getContext())) {
                            Map<String, Long> existingBandFolderMap = mItemMgr.getExistingFoldersMap();
                            mSyncTask.updateProgress(null, "have locally:" + ((existingBandFolderMap == null || existingBandFolderMap.isEmpty()) ? "NONE" : existingBandFolderMap.size()) + " folders ....");
                            SyncProcessorHelper.downloadOpvFolders(mSyncTask, mItemMgr, existingBandFolderMap, bandDataJSON, mLocalProfile.id, mSyncDataResult);
                        }
                    } else {
                        // Handle items
                        SyncProcessorHelper.downloadOpvItems(mSyncTask, mItemMgr, existingBandItemsMap, bandDataJSON, mLocalProfile.id, mSyncDataResult);
                        // The result set refreshes only when the running download count lands
                        // exactly on a multiple of 20 after a band. For example, a count of 40
                        // refreshes and 41 does not.
                        if (mSyncDataResult.mItemsDownloaded > 0 && mSyncDataResult.mItemsDownloaded % 20 == 0) {
                            mSyncTask.refreshResultSet();
                        }
                    }
                    // Reached only after the band's content was processed. A band whose stream was
                    // null, or whose processing threw, is never saved here.
                    mItemMgr.saveBand(band);
                    mSyncTask.updateProgress(null, (isNewBand ? "Added" : "Saved") + " band " + band.mName + " (" + band.id + ") rev:" + band.mRevision + " tstamp:" + band.mUpdatedAt);

                } else {
                    hasErrors = true;
                    errorMsg = "Cannot load band " + band.mName + " from keychain";
                    mSyncTask.updateProgress(null, errorMsg);
                }
            } catch (Exception e) {
                hasErrors = true;
                errorMsg = "Exception processing band " + band.mName + " (" + Utils.getStacktraceString(e) + ")";
                mSyncTask.updateProgress(null, errorMsg);
            }
        }
        SyncResult syncResult = null;
        if (!hasErrors) {
            String msg = "Total downloaded " + mSyncDataResult.mItemsDownloaded + " file(s) ";
            // The archived count is shown only when it is above zero, e.g. "Total downloaded 12
            // file(s) (archived=3)".
            msg += mSyncDataResult.mRecordsArchiveDownloaded > 0 ? "(archived=" + mSyncDataResult.mRecordsArchiveDownloaded + ")" : "(no archived)";
            mSyncTask.updateProgress(
                    Utils.getStringArr(mSyncTask.getContext(),
                            R.string.WiFiSyncItemsDownloadedMsg,
                            new String[]{
                                    "" + mSyncDataResult.mItemsDownloaded,
                                    "" + mSyncDataResult.mRecordsArchiveDownloaded
                            })[1],
                    msg);
            syncResult = new SyncResult(SyncStatusEnum.SUCCESS);

            // One final refresh after all bands, so items downloaded since the last multiple of 20
            // become visible.
            mSyncTask.refreshResultSet();
        } else {
            syncResult = new SyncResult(SyncStatusEnum.FAILED);
            syncResult.setFinalMsg(errorMsg);
        }

        return syncResult;
    }

    /**
     * Diagnostic run that downloads every file whose name contains "band_", times each read and
     * reports sizes. The content is discarded, and any exception stops the loop and returns FAILED
     * with the stack trace.
     */
    public SyncResult performSyncTest(String keychainPath) {
        int counter = 0;
        String s = "========LOADING FILES FROM:" + keychainPath + "====";
        LogUtils.logMsg(s);
        mSyncTask.updateProgress(s);

        long msec = System.currentTimeMillis();
        try {
            StringBuffer logBuffer = new StringBuffer();
            String serverFolder = "";
            if (mDefaultMetadataList != null && mDefaultMetadataList.size() > 0) {
                serverFolder = Utils.getParentDirectoryFromPath(mDefaultMetadataList.get(0).getPathDisplay());
            }
            logBuffer.append("\n=======Loading " + mDefaultMetadataList.size() + " files from" + serverFolder + "\n=====");
            long total = System.currentTimeMillis();
            for (FileMetadata fileMetadata : mDefaultMetadataList) {
                String fName = fileMetadata.getName();
                if (!fName.contains("band_")) {
                    continue;
                }
                logBuffer.append("reading stream from:" + fName + " size:" + fileMetadata.getSize() + "\n");
                // Reset for each file so every logged time covers that one download, while total
                // covers the whole loop.
                msec = System.currentTimeMillis();
                InputStream is = DropboxUtils.downloadFile(mSyncTaskDropbox, fileMetadata.getPathLower());
                String dummy = FileMgr.inputStreamToString(is);
                logBuffer.append("read:" + fName + " size:" + fileMetadata.getSize() + " string:" + dummy.length() + " [" + (System.currentTimeMillis() - msec) + " ms]\n");
                mSyncTask.updateProgress(null, logBuffer.toString());
                counter++;
                // Cleared after each file so every progress update shows only that file's lines,
                // leaving the buffer empty for the final summary.
                logBuffer.setLength(0);
            }
            logBuffer.append("Done with " + counter + " files total:" + (System.currentTimeMillis() - total) + " msec\n");
            LogUtils.logMsg(logBuffer.toString());
            mSyncTask.updateProgress(logBuffer.toString());
        } catch (Exception e) {
            String exceptMsg = Utils.getStacktraceString(e);
            LogUtils.logMsg("EXCEPTION=" + exceptMsg);
            mSyncTask.updateProgress("EXCEPTION=" + exceptMsg);
            return new SyncResult(SyncStatusEnum.FAILED, exceptMsg);
        }
        return new SyncResult(SyncStatusEnum.SUCCESS);
    }


}
