/*
 * Synchronizes the local item store with a keychain directory on device storage, and picks plain
 * file paths or content URIs (scoped storage) by the form of the URL. Both paths check for a
 * "default" subdirectory and reload profile.js when checkProfile is set or its modification time
 * in seconds is newer than the stored timestamp. They then pass each band file to
 * addBandForDownload, download the chosen bands, convert folders while the folders-to-tags
 * conversion is incomplete, upload local items and sync attachments. performSync has to run first
 * because it sets storedProfileTimestamp and the first value of checkProfile, and the private
 * steps read both.
 */
package com.landeria.onepassword.sync.processor;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.mgr.FileMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.mgr.StorageAccessMgr;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.dataobj.Band;
import com.landeria.onepassword.sync.result.LoadProfileResult;
import com.landeria.onepassword.sync.result.SyncDataResult;
import com.landeria.onepassword.sync.result.SyncResult;
import com.landeria.onepassword.sync.task.SyncTaskAbs;
import com.landeria.onepassword.wifi.dataobj.ExternalProfile;
import com.landeria.onepassword.wifi.dataobj.InvalidDataException;
import com.landeria.onepassword.wifi.dataobj.LocalProfile;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SyncProcessorLocalOpv extends SyncProcessorAbs {

    /**
     * Both values are in seconds; the local one comes from the profile file's modification time
     * divided by 1000 and is compared with the stored one to decide whether to reload.
     */
    private long localProfileTimestamp, storedProfileTimestamp;
    /**
     * When true, profile.js is parsed again before any band is processed; the sync methods can
     * raise it from false to true but never lower it.
     */
    private boolean checkProfile;
    /**
     * Set either by a loadProfile overload or from mItemMgr; its id is passed to every item and
     * folder download, so it must be set before downloadBandsAndFolders runs.
     */
    private LocalProfile mLocalProfile;
    /**
     * Accumulates download and upload counters across the whole sync; downloadBandsAndFolders,
     * uploadItems and getFinalSyncResult all read or update this one instance.
     */
    private SyncDataResult     mSyncDataResult = new SyncDataResult();
    private boolean            mRepeatSync     = false;
    /**
     * Stays null when the profile is not reloaded and no band is downloaded; the later status
     * checks test for null before reading it.
     */
    private SyncResult syncResult = null;
    private String             msg;

    public SyncProcessorLocalOpv(SyncTaskAbs syncTask) {
        super(syncTask);
    }

    /**
     * checkProfile starts true when a master password is supplied, when no valid encryption key
     * record exists, or when the stored timestamp is negative. For example, a stored value of -1
     * forces a reload whatever the file's timestamp is.
     */
    @Override
    public SyncResult performSync(String localUrl) throws Exception {
        storedProfileTimestamp = MyPreferencesMgr.getProfileTimestamp(mSyncTask.getContext());
        localProfileTimestamp = CommonConstants.UNKNOWN_VALUE;

        checkProfile = !TextUtils.isEmpty(mSyncTask.getMasterPwd()) || !RecordMgr.hasValidEncrKeyRec() || (storedProfileTimestamp < 0);
        // A content URI goes to scopedSync; any other string is treated as a file system path.
        boolean usingScopedStorage = StorageAccessMgr.isContentUri(localUrl);
        if(usingScopedStorage)
            return scopedSync(localUrl);
        else {
            return oldSync(localUrl);
        }
    }

    /**
     * Works on java.io.File. The outer catch turns every exception, including the ones thrown for
     * missing directories, into a FAILED result that carries the exception name, so callers
     * receive a result instead of an exception.
     */
    private SyncResult oldSync(String opvDirName) throws Exception {
        SyncResult ret;
        try {
            File xfolder = new File(opvDirName);
            if (!xfolder.exists())
                throw new Exception("OpvDirectory does not exist (" + opvDirName + ")");
            if (!xfolder.isDirectory())
                throw new Exception("OpvDirectory is not a directory (" + opvDirName + ")");
            xfolder = new File(opvDirName, "default");
            if (!xfolder.exists())
                throw new Exception("Opv default subdirectory does not exist (" + xfolder.getAbsolutePath() + ")");

            // Runs after the existence checks, so a missing directory is reported as FAILED even
            // when storage permission is absent.
            boolean hasWritePermission = ActivityHelper.hasStoragePermission(mSyncTask.getContext(), false);
            if (!hasWritePermission)
                return new SyncResult(Enumerations.SyncStatusEnum.NO_PERMISSIONS, "No storage permissions granted. Starting restoration process...");
            File[] defaultDirFiles = xfolder.listFiles();
            // Continues when the default folder lists at least one file, or on Android versions
            // before Q whatever the listing returned; otherwise the result is NO_PERMISSIONS.
            if ((defaultDirFiles != null && defaultDirFiles.length != 0) || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                File[] filesToLoadProfile = xfolder.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        // The match ignores case, so "Profile.JS" is also found.
                        return name.equalsIgnoreCase("profile.js");
                    }
                });
                boolean profileLoaded = false;
                for (File fprofile : filesToLoadProfile) {
                    // Milliseconds become seconds, e.g. 1700000000123 becomes 1700000000, the same
                    // unit as the stored timestamp.
                    localProfileTimestamp = fprofile.lastModified() / 1000;
                    if(!checkProfile){
                        // Only consulted when nothing earlier forced a reload. With stored 1000
                        // and local 1005 the profile is reloaded; with both at 1005 it is not.
                        checkProfile = storedProfileTimestamp < localProfileTimestamp;
                        if(checkProfile)
                            mSyncTask.updateProgress(null, "Profile file is updated from " + storedProfileTimestamp + " to " + localProfileTimestamp);
                    }

                    profileLoaded = true;
                }
                if (!profileLoaded) {
                    return new SyncResult(Enumerations.SyncStatusEnum.FAILED, "profile does not exist in keychain:" + opvDirName);
                }

                if(checkProfile) {
                    msg = "Loading profile";
                    syncResult = loadProfile(opvDirName, localProfileTimestamp);
                }
                else {
                    msg = "No updates to profile";
                    mLocalProfile = mItemMgr.getLocalProfile();
                }
                mSyncTask.updateProgress(msg);

                // When a master password is present, checkProfile is already true, so syncResult
                // holds the profile load result and the sync ends there. A failed load also ends
                // it, before any band is touched.
                if (!TextUtils.isEmpty(mSyncTask.getMasterPwd()) || (checkProfile && syncResult.getSyncStatus() != Enumerations.SyncStatusEnum.SUCCESS))
                    return syncResult;

                // Stored bands are compared against the timestamps of the files on disk to fill
                // setBandsToDownload.
                Map<String, Band> mapSafeBands = mItemMgr.getBands();
                Set<Band> setBandsToDownload = new HashSet<>();
                SyncProcessorHelper.printBandsInfo(mSyncTask, mapSafeBands);
                // Every file in default except profile.js is a candidate band file.
                File[] filesToDownload = xfolder.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return !name.equalsIgnoreCase("profile.js");
                    }
                });
                // processing band files
                for (File bandFile : filesToDownload) {
                    String fileName = bandFile.getName().toLowerCase();
                    long tstamp = bandFile.lastModified() / 1000;
                    SyncProcessorHelper.addBandForDownload(mapSafeBands, setBandsToDownload, fileName, tstamp, "1", MyPreferencesMgr.isFoldersToTagsConversionCompleted(getSyncTask().getContext()));
                }

                if (!setBandsToDownload.isEmpty()) {
                    SyncProcessorHelper.printDownloadedBandsInfo(mSyncTask, setBandsToDownload);
                    // Replaces the profile load result, so from here on syncResult reflects the
                    // download outcome.
                    syncResult = downloadBandsAndFolders(setBandsToDownload, xfolder.getAbsolutePath());
                } else
                    mSyncTask.updateProgress(getString(R.string.NoUpdatesFoundMsg), "All bands are up-to-date");

                // Folders-to-tags conversion not completed yet: process folders
                if (!MyPreferencesMgr.isFoldersToTagsConversionCompleted(getSyncTask().getContext())) {
                    // Receives the top keychain directory, whereas scopedSync passes the default
                    // folder URI.
                    SyncProcessorHelper.processFolderToOpvConversion(getSyncTask(), mItemMgr, opvDirName);
                }

                // A failed download stops the sync before any upload, so local items are not
                // written over a partly downloaded state.
                if (syncResult != null && syncResult.getSyncStatus() != Enumerations.SyncStatusEnum.SUCCESS)
                    return syncResult;

                // Read again because downloadBandsAndFolders saved updated bands.
                Map<String, Band> mapBands = mItemMgr.getBands();

                // The returned flag tells getFinalSyncResult whether another sync pass is needed.
                mRepeatSync = SyncProcessorHelper.uploadItems(mSyncTask, mItemMgr, xfolder.getAbsolutePath(), mapBands, mSyncDataResult);
                SyncProcessorHelper.syncAttachments(mSyncTask, null, xfolder.getAbsolutePath());

                ret = SyncProcessorHelper.getFinalSyncResult(mSyncTask, false, mRepeatSync, mSyncDataResult);
            }
            else{
                ret = new SyncResult(Enumerations.SyncStatusEnum.NO_PERMISSIONS, "default file directory empty or not found" + opvDirName);
            }

        } catch (Exception ex) {
            ret = new SyncResult(Enumerations.SyncStatusEnum.FAILED, Utils.getExceptionName(ex));
        }
        return ret;
    }

    /**
     * Sync logic for scoped storage. After a folder for sync is selected by the user, it's possible to access all subdirectories
     *
     * @param localUrl content uri of the selected sync folder
     * @return SyncResult
     * @throws Exception
     */
    private SyncResult scopedSync(String localUrl) throws Exception{
        // While permissions are being restored, a missing profile or invalid profile data yields
        // VAULT_MISMATCH rather than FAILED.
        SyncResult ret;
        boolean restore = MyPreferencesMgr.isRestoringPermissions(mSyncTask.getContext());

        Uri syncUri;

        try{
            syncUri = Uri.parse(localUrl);
            Context ctx = mSyncTask.getContext();
            if(!StorageAccessMgr.uriExists(ctx, syncUri))
                throw new Exception("OpvDirectory does not exist (" + localUrl + ")");

            Uri defaultUri = StorageAccessMgr.getChildUri(ctx, syncUri, "default");
            if(!StorageAccessMgr.uriExists(ctx, defaultUri))
                throw new Exception("Opv default subdirectory does not exist (" + syncUri.getPath() + "/default)");

            Uri profileUri = StorageAccessMgr.getChildUri(ctx, defaultUri, "profile.js");
            if(!StorageAccessMgr.uriExists(ctx, profileUri)){
                // VAULT_MISMATCH applies only when getChildUri returned no URI at all and a
                // restore is running; every other missing-profile case is FAILED.
                if(profileUri == null && restore) {
                    return new SyncResult(Enumerations.SyncStatusEnum.VAULT_MISMATCH, "profile does not exist");
                }else {
                    return new SyncResult(Enumerations.SyncStatusEnum.FAILED, "profile does not exist in keychain:" + StorageAccessMgr.printPath(syncUri));
                }
            }

            localProfileTimestamp = StorageAccessMgr.getLastModified(ctx, profileUri) / 1000;

            if (!checkProfile) {
                // Unlike the file-path variant, a keychain URL that differs from the saved backup
                // path also forces a reload. Example: stored 100 and local 100, but a different
                // selected folder, still gives true.
                checkProfile = storedProfileTimestamp < localProfileTimestamp || !localUrl.equalsIgnoreCase(MyPreferencesMgr.getKeychainBackupPath(ctx));
                if (checkProfile)
                    mSyncTask.updateProgress(null, "Profile file is updated from " + storedProfileTimestamp + " to " + localProfileTimestamp);
            }

            if(checkProfile) {
                msg = "Loading profile";
                syncResult = loadProfile(profileUri, localProfileTimestamp);
            }
            else {
                msg = "No updates to profile";
                mLocalProfile = mItemMgr.getLocalProfile();
            }
            mSyncTask.updateProgress(msg);

            // Same early exits as oldSync: a master-password run, or a profile load that did not
            // succeed, returns the profile result.
            if (!TextUtils.isEmpty(mSyncTask.getMasterPwd()) || (checkProfile && syncResult.getSyncStatus() != Enumerations.SyncStatusEnum.SUCCESS))
                return syncResult;

            Map<String, Band> mapSafeBands = mItemMgr.getBands();
            Set<Band> setBandsToDownload = new HashSet<>();
            SyncProcessorHelper.printBandsInfo(mSyncTask, mapSafeBands);

            // processing band files
            for (Uri bandName : StorageAccessMgr.listChildUri(mSyncTask.getContext(), defaultUri, false)) {
                String fileName = StorageAccessMgr.getFileName(ctx, bandName);
                long tstamp = StorageAccessMgr.getLastModified(ctx, bandName) / 1000;
                // Lowercasing with Locale.US keeps the case folding the same on every device
                // locale; oldSync uses the default locale.
                SyncProcessorHelper.addBandForDownload(mapSafeBands, setBandsToDownload, fileName.toLowerCase(Locale.US), tstamp, "1", MyPreferencesMgr.isFoldersToTagsConversionCompleted(ctx));
            }

            if (!setBandsToDownload.isEmpty()) {
                SyncProcessorHelper.printDownloadedBandsInfo(mSyncTask, setBandsToDownload);
                // Passing the URI string makes downloadBandsAndFolders take its content-URI
                // branch.
                syncResult = downloadBandsAndFolders(setBandsToDownload, defaultUri.toString());
            } else
                mSyncTask.updateProgress(getString(R.string.NoUpdatesFoundMsg), "All bands are up-to-date");

            // Folders-to-tags conversion not completed yet: process folders
            if (!MyPreferencesMgr.isFoldersToTagsConversionCompleted(getSyncTask().getContext())) {
                SyncProcessorHelper.processFolderToOpvConversion(getSyncTask(), mItemMgr, defaultUri.toString());
            }

            if (syncResult != null && syncResult.getSyncStatus() != Enumerations.SyncStatusEnum.SUCCESS)
                return syncResult;

            Map<String, Band> mapBands = mItemMgr.getBands();

            mRepeatSync = SyncProcessorHelper.uploadItems(mSyncTask, mItemMgr, defaultUri.toString(), mapBands, mSyncDataResult);
            SyncProcessorHelper.syncAttachments(mSyncTask, null, defaultUri.toString());

            ret = SyncProcessorHelper.getFinalSyncResult(mSyncTask, false, mRepeatSync, mSyncDataResult);

        }
        catch (Exception e){
            // loadProfile(Uri) rethrows invalid data as InvalidDataException, so during a restore
            // it becomes VAULT_MISMATCH; all other errors are FAILED with the exception's
            // localized message.
            if(e instanceof InvalidDataException && restore) {
                return new SyncResult(Enumerations.SyncStatusEnum.VAULT_MISMATCH, e.getLocalizedMessage());
            }else {
                return new SyncResult(Enumerations.SyncStatusEnum.FAILED,e.getLocalizedMessage());
            }
        }
        return ret;
    }

    @Override
    public SyncResult performSyncPwd(String localUrl, String masterPwd, String masterPwdHint) throws Exception {
        // The whole master-password flow is delegated; this processor keeps no state for it.
        return SyncProcessorHelper.performSyncPwd(mSyncTask, localUrl, masterPwd, masterPwdHint);
    }

    /**
     * Validates the profile by building an ExternalProfile before loading it. During a restore,
     * the profile uuid must match the stored one, and an empty stored uuid also counts as a
     * mismatch. That mismatch is returned as VAULT_MISMATCH, not thrown.
     */
    private SyncResult loadProfile(Uri profileUri, long localProfileTimestamp) throws Exception
    {
        mSyncTask.updateProgress("loading profile from " + StorageAccessMgr.printPath(profileUri));
        try {
            if(!StorageAccessMgr.uriExists(mSyncTask.getContext(), profileUri)) {
                throw new Exception("loadProfile(): INTERNAL ERROR: Profile file does not exist at " + StorageAccessMgr.printPath(profileUri));
            }
            String contents = StorageAccessMgr.getContents(mSyncTask.getContext(), profileUri);
            String opvDirUUID = MyPreferencesMgr.getProfileUuid(mSyncTask.getContext());
            boolean restore = MyPreferencesMgr.isRestoringPermissions(mSyncTask.getContext());
            //Validate by creating a new ExternalProfile which will be validated
            ExternalProfile validateProfile = new ExternalProfile(SyncProcessorHelper.profileStrToProfileJson(contents));
            validateProfile.validateData(); //This could throw InvalidDataException
            // Example: stored uuid "" during a restore always mismatches; a stored uuid equal to
            // the profile's uuid, compared ignoring case, passes on to the load.
            if(restore && (opvDirUUID.isEmpty() || !validateProfile.mUuid.equalsIgnoreCase(opvDirUUID))){
                return new SyncResult(Enumerations.SyncStatusEnum.VAULT_MISMATCH, "Profile uuid did not match local uuid for selected vault" );
            }
            LoadProfileResult loadResult = SyncProcessorHelper.loadProfile(this, contents, localProfileTimestamp);
            mLocalProfile = loadResult.getLocalProfile();
            mSyncTask.updateProgress("loaded.");
            return loadResult.getSyncResult();
        }catch (InvalidDataException e){
            // The exception type is kept so scopedSync can tell invalid data apart from other
            // failures; its original message is replaced by the profile path.
            throw new InvalidDataException("Invalid profile " + StorageAccessMgr.printPath(profileUri));
        }catch (Exception ex) {
            throw new Exception("Cannot process profile from " + StorageAccessMgr.printPath(profileUri) + " :" + Utils.getExceptionName(ex));
        }
    }

    /**
     * The file-path variant reads default/profile.js under the given directory with no validation
     * and no uuid check. new String(byte[]) decodes with the platform default charset.
     */
    private SyncResult loadProfile(String opvDirName, long localProfileTimestamp) throws Exception {
        String msg = "";
        String filename = opvDirName + File.separator + "default" + File.separator + "profile.js";
        msg = "loading profile from " + filename;
        mSyncTask.updateProgress(msg);
        LoadProfileResult loadResult;

        try {
            File file = new File(filename);
            if (!file.exists()) {
                msg = "loadProfile(): INTERNAL ERROR: Profile file does not exist at " + filename;
                throw new Exception(msg);
            }
            String contents = new String(FileMgr.localFileToByteArray(file));
            loadResult = SyncProcessorHelper.loadProfile(this, contents, localProfileTimestamp);
            mLocalProfile = loadResult.getLocalProfile();
            msg = "loaded.";
            mSyncTask.updateProgress(msg);
        } catch (Exception ex) {
            // Every failure, including the missing-file case above, is wrapped in a plain
            // Exception that carries the exception name.
            throw new Exception("Cannot process profile from " + filename + " :" + Utils.getExceptionName(ex));
        }
        return loadResult.getSyncResult();
    }



    /**
     * Processes each band in turn. A band whose read or import throws is logged and skipped while
     * the loop goes on. Only the last error message is kept. Any failure makes the result FAILED,
     * but bands processed before it remain saved.
     */
    private SyncResult downloadBandsAndFolders(Set<Band> setBandsToDownload, String localDirectory) {
        String msg = "";
        String errorMsg = "";
        boolean exceptionHappened = false;
        Map<String, Long> mapItems;
        Map<String, Long> mapFolders;
        Iterator<Band> iterBand = setBandsToDownload.iterator();

        mapItems = mItemMgr.getExistingItemsMap();
        mSyncTask.updateProgress(null, "have locally:" + ((mapItems == null || mapItems.isEmpty())? "NONE" : mapItems.size())+ " items ....");


        SyncResult syncResult = null;

        while (iterBand.hasNext()) {
            String content = "";
            Band band = iterBand.next();
            String fileName = band.fileName();
            // An id of zero or less marks a band not yet stored; it only changes the
            // "Added"/"Saved" wording.
            boolean isNew = band.id <= 0;

            try {
                mSyncTask.updateProgress("processing band " + band.mName + "...");
                // The directory string's form decides whether it is opened as a content URI or as
                // a file path.
                if(StorageAccessMgr.isContentUri(localDirectory)){
                    Uri directory = StorageAccessMgr.getContentUri(localDirectory);
                    Uri file = StorageAccessMgr.getChildUri(mSyncTask.getContext(), directory, fileName);
                    content = new String(StorageAccessMgr.getContents(mSyncTask.getContext(), file).getBytes());
                }
                else{
                    content = new String(FileMgr.localFileToByteArray(new File(localDirectory, fileName)));
                }
                msg = "loaded string size:" + content.length();
                mSyncTask.updateProgress(null, msg);

                // Folder bands are imported only while the conversion is incomplete; afterwards
                // their content is ignored, but the band is still saved.
                if (band.isFolders()) {
                    if (!MyPreferencesMgr.isFoldersToTagsConversionCompleted(getSyncTask().getContext())) {
                        mapFolders = mItemMgr.getExistingFoldersMap();
                        mSyncTask.updateProgress(null, "have locally:" + ((mapFolders == null || mapFolders.isEmpty()) ? "NONE" : mapFolders.size()) + " folders ....");
                        SyncProcessorHelper.downloadOpvFolders(mSyncTask, mItemMgr, mapFolders, content, mLocalProfile.id, mSyncDataResult);
                    }
                } else {
                    SyncProcessorHelper.downloadOpvItems(mSyncTask, mItemMgr, mapItems, content, mLocalProfile.id, mSyncDataResult);
                    // The running total is checked only after each band, so a refresh happens only
                    // when it is an exact multiple of 20 at that point: going from 19 to 25 in one
                    // band triggers none.
                    if(mSyncDataResult.mItemsDownloaded > 0 && mSyncDataResult.mItemsDownloaded % 20 == 0)
                        this.mSyncTask.refreshResultSet();
                }
                // Saved only after its content was imported, so a band whose import threw stays
                // unsaved.
                mItemMgr.saveBand(band);
                msg = (isNew ? "Added" : "Saved") + " band " + band.mName + " (" + band.id + ") rev:" + band.mRevision + " tstamp:" + band.mUpdatedAt;
                mSyncTask.updateProgress(null, msg);
            } catch (Exception ex) {
                errorMsg = "Exception processing band " + band.mName + " (" + Utils.getStacktraceString(ex) + ")";
                exceptionHappened = true;
                mSyncTask.updateProgress(null, errorMsg);
            }
        }

        if (!exceptionHappened) {
            msg = "Total downloaded " + mSyncDataResult.mItemsDownloaded + " file(s) ";
            msg += mSyncDataResult.mRecordsArchiveDownloaded > 0 ? "(archived=" + mSyncDataResult.mRecordsArchiveDownloaded + ")" : "(no archived)";
            // Index 1 of the localized array is shown to the user, and msg goes to the detailed
            // log.
            mSyncTask.updateProgress(Utils.getStringArr(mSyncTask.getContext(), R.string.WiFiSyncItemsDownloadedMsg, new String[]{"" + mSyncDataResult.mItemsDownloaded, "" + mSyncDataResult.mRecordsArchiveDownloaded})[1], msg);
            syncResult = new SyncResult(Enumerations.SyncStatusEnum.SUCCESS);
            // Refreshes the result set after a successful pass.
            this.mSyncTask.refreshResultSet();
        } else {
            syncResult = new SyncResult(Enumerations.SyncStatusEnum.FAILED);
            syncResult.setFinalMsg(errorMsg);
        }

        return syncResult;
    }

}
