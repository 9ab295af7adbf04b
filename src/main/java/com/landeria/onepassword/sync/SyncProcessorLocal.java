/*
 * Synchronizes a keychain stored in a local folder with the app's item database, and can change
 * that keychain's master password. performSync first loads and checks encryptionKeys.js through
 * loadExternalKey. When no master password was entered, it then compares each item file under
 * data/default with the stored items by modification time in seconds, reads newer files into the
 * database, writes newer or missing records back as files, and decrypts attachments into the app's
 * private files folder. performSyncPwd rewrites the hint, encryptionKeys.js and both keys files
 * after copying the old ones to timestamped names. Both public entry points catch exceptions from
 * their work and turn them into a SyncResult through getSyncResultForSyncFailure, which also sets
 * the shared last-sync-error flag on SyncTaskAbs.
 */
package com.landeria.onepassword.sync;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.mgr.EncryptionMgr;
import com.landeria.onepassword.mgr.FileMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.model.EncrKeyRec;
import com.landeria.onepassword.model.ExternalKeyRec;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.support.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Works directly on the file system, so uploading and downloading here mean writing or reading
 * files in the keychain folder; mSyncTask receives progress messages and mItemMgr holds the local
 * records.
 */
public class SyncProcessorLocal extends SyncProcessorAbs {

    SyncProcessorLocal(final SyncTaskAbs syncTask) {
        super(syncTask);
    }

    /**
     * The key is loaded before the master password is checked because loadExternalKey also stores
     * or verifies the key. With a password entered, that validation and storing is the whole job,
     * and SUCCESS is returned without touching items. A null result from loadExternalKey means the
     * key could not be saved, and it is reported like an invalid key.
     */
    @Override
    public SyncResult performSync(String localKeychainPath) throws Exception {
        SyncResult syncResult;

        try {
            String dataFilesFolderPath = localKeychainPath + "/data/default";
            // Only item files and the key file are listed; the keys and hint files in the same
            // folder play no part in the item merge.
            File fileslist[] = new File(dataFilesFolderPath).listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith(".1password") || name.equalsIgnoreCase("encryptionKeys.js");
                }
            });

            ExternalKeyRec externalKeyRec = loadExternalKey(localKeychainPath);

            if (externalKeyRec == null || !externalKeyRec.isValid()) {
                throw new Exception(getString(R.string.EncrKeyInvalidMsg));
            }

            // An empty master password marks an ordinary sync, which relies on a key already
            // stored in the database; a non-empty one is used only to validate and store the key
            // inside loadExternalKey.
            if (TextUtils.isEmpty(mSyncTask.getMasterPwd())) {
                Utils.logMsg("Loaded secure keys SL3=" + externalKeyRec.getEncrKeyArraySL3().length + " SL5=" + externalKeyRec.getEncrKeyArraySL5().length);
                mSyncTask.updateProgress(null, getStringArr(R.string.GotMetadataMsg));

                syncResult = loadDataFiles(fileslist, localKeychainPath, externalKeyRec);
                // loadDataFiles always returns SUCCESS, so attachments follow every completed item
                // merge; exceptions thrown earlier skip them through the catch below.
                if (CommonConstants.SyncStatusEnum.SUCCESS == syncResult.mSyncStatus) {
                    /* check storage state before saving attachments */
                    int msgResId;
                    String externalStorageState = Environment.getExternalStorageState();
                    // Attachments are written only when external storage is mounted read-write;
                    // the read-only and other states post a message, and the item sync result
                    // stays SUCCESS.
                    if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
                        syncAttachments(localKeychainPath, externalKeyRec);
                    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
                        msgResId = R.string.InternalStorageReadOnlyMsg;
                        String msg = getString(msgResId);
                        mSyncTask.updateProgress(msg, getStringArr(msgResId));
                    } else {
                        msgResId = R.string.InternalStorageLockedMsg;
                        String msg = getString(msgResId);
                        mSyncTask.updateProgress(msg, getStringArr(msgResId));
                    }
                }
            } else {
                syncResult = new SyncResult(CommonConstants.SyncStatusEnum.SUCCESS, "");
            }
        } catch (Exception ex) {
            // Every failure, including the invalid-key exception above, becomes a FAILED or
            // ENCRYPTION_KEY_CHANGED result here instead of propagating, despite the throws
            // clause.
            syncResult = getSyncResultForSyncFailure(ex, localKeychainPath);
        }

        return syncResult;
    }

    /**
     * Changes the keychain password in place. The hint is replaced first, then encryptionKeys.js
     * is re-encoded with pwdNew, and then both keys files are rebuilt from the key data. Each
     * overwritten key file is first copied to a name that carries a month-day_hour-minute-second
     * stamp, so a failure midway leaves the previous files beside the partly written set.
     */
    @SuppressLint("SimpleDateFormat")
    @Override
    public SyncResult performSyncPwd(String keychainLocalPath,
                                     final String pwdNew, final String pwdHintNew) throws Exception {
        final String srcFileHint = keychainLocalPath + "/data/default/" + ".password.hint",
                backupHintFile = keychainLocalPath + "/data/default/" + ".passwordCPY.hint";
        String newFile;
        String msg;
        // A single stamp names both backups, so the copies from one password change share the same
        // suffix.
        String curTime = new SimpleDateFormat("MMdd_HHmmss").format(new Date());
        SyncResult result;

        msg = getString(R.string.SyncPasswordMsg);
        mSyncTask.updateProgress(msg, getStringArr(R.string.SyncPasswordMsg));
        try {
            // An empty new hint leaves the hint file as it is; otherwise the old hint is kept in a
            // single backup file, which is replaced on every change.
            if (!TextUtils.isEmpty(pwdHintNew)) {
                if (new File(srcFileHint).exists()) {
                    if (new File(backupHintFile).exists()) {
                        new File(backupHintFile).delete();
                        Utils.logMsg("Hint copy deleted");
                    }
                    FileMgr.copyFile(new File(srcFileHint), new File(backupHintFile));
                    Utils.logMsg("Made hint copy");
                }
                // uploadItem joins the folder path and the bare file name directly, so the folder
                // argument must end with "/".
                long hintUpdatedDateInMillis = uploadItem(keychainLocalPath + "/data/default/", pwdHintNew.getBytes(), ".password.hint");
                Utils.logMsg("hint updated timestamp:" + hintUpdatedDateInMillis);
            }

            // loadExternalKey runs its full check here, including validation or verification
            // against the database, before the key is re-encoded for the new password.
            ExternalKeyRec externalKeyRec = loadExternalKey(keychainLocalPath);

            String externalKeyNew = externalKeyRec.toNewJsonStr(pwdNew);
            Utils.logMsg("Ext key generated:" + externalKeyNew);

            // replace strips ".js" so the stamp lands before the extension: "encryptionKeys" plus
            // the stamp plus ".js".
            newFile = ("encryptionKeys.js".replace(".js", "") + curTime + ".js");
            FileMgr.copyFile(new File(keychainLocalPath + "/data/default/" + "encryptionKeys.js"), new File(keychainLocalPath + "/data/default/" + newFile));
            Utils.logMsg("Copied encryptionKey ");

            if (uploadItem(keychainLocalPath + "/data/default/", externalKeyNew.getBytes(), "encryptionKeys.js") < 0) {
                throw new Exception("cannot write encryptionKeys.js");
            }
            Utils.logMsg("Updated encryptionKey");

            File newEleKey = new File(keychainLocalPath + "/data/default/" + "encryptionKeys.js");
            // The stored key timestamp is taken from the rewritten file's modification time,
            // converted from milliseconds to seconds.
            mItemMgr.updateExternalKeyTimestamp(newEleKey.lastModified() / 1000);

            // 1password.keys
            String xmlStringInitialPassFile = getPasswordKeyFileAsString(keychainLocalPath, externalKeyRec);
            newFile = ("1password.keys".replace(".keys", "") + curTime + ".keys");
            FileMgr.copyFile(new File(keychainLocalPath + "/data/default/" + "1password.keys"), new File(keychainLocalPath + "/data/default/" + newFile));

            if (TextUtils.isEmpty(xmlStringInitialPassFile)) {
                throw new Exception(Utils.getStringWithParams(getString(R.string.ErrorGettingFileMsg), ".1encryptionKeys"));
            }
            if (uploadItem(keychainLocalPath + "/data/default/", xmlStringInitialPassFile.getBytes(), "1password.keys") < 0) {
                throw new Exception("cannot write 1password.keys");
            }
            Utils.logMsg("copied pwd file");

            // The same XML is also written as .1password.keys, so after a successful change both
            // names hold identical content.
            if (uploadItem(keychainLocalPath + "/data/default/", xmlStringInitialPassFile.getBytes(), ".1password.keys") < 0) {
                throw new Exception("cannot write .1password.keys");
            }
            Utils.logMsg("copied .pwd file");

            msg = getString(R.string.SyncCompletedMsg);
            mSyncTask.updateProgress(msg, getStringArr(R.string.SyncCompletedMsg));
            result = new SyncResult(CommonConstants.SyncStatusEnum.SUCCESS, msg);
        } catch (Exception ex) {
            // Files written before a failure stay in place; the result only reports the failure.
            result = getSyncResultForSyncFailure(ex, keychainLocalPath);
        }

        return result;
    }

    /**
     * Copies decrypted attachments from the keychain's a/default/files folder into an attachments
     * folder under the app's files directory, one subfolder for each source folder. A local
     * subfolder is rebuilt only when its source folder is newer. After a successful save its time
     * is set to the source's, so unchanged folders are skipped next time. A failure within one
     * folder is reported and the loop moves on to the next folder; exceptions are caught and
     * reported rather than passed to the caller.
     */
    private void syncAttachments(String keychainLocalPath, ExternalKeyRec externalKeyRec) {
        int attachDownloaded = 0;
        boolean isProcessorIntel = Utils.isProcessorTypeIntel();
        int MB_1 = 1024 * 1024;
        // The limit for each file is 1 MB (1048576 bytes) on Intel processors and 5 MB (5242880
        // bytes) otherwise, so a 2 MB attachment is skipped on Intel but decrypted elsewhere.
        int MAX_ATTACHMENT_SIZE = (isProcessorIntel ? 1 * MB_1 : 5 * MB_1);
        String[] msgs = getStringArr(R.string.DownloadingAttachmentsMsg);

        mSyncTask.updateProgress(msgs);
        Utils.logMsg("====syncAttachments=====");
        try {
            File attachFolder = new File(keychainLocalPath + "/a/default" + "/files");
            File filesDir = mSyncTask.getListener().getContext().getFilesDir();
            String saveFolderPath = filesDir.getAbsolutePath() + "/attachments/";

            // A missing or empty attachment folder means the keychain has no attachments, so the
            // whole local attachments copy is deleted to match it.
            if ((attachFolder == null) || !attachFolder.isDirectory() || !attachFolder.exists() || (attachFolder.listFiles().length == 0)) {
                msgs = getStringArr(R.string.NoAttachmentsMsg);
                mSyncTask.updateProgress(msgs);

                File toDelete = new File(saveFolderPath);
                if (toDelete.exists()) {
                    try {
                        msgs = getStringArr(R.string.DeletedLocalAttachmentsMsg, toDelete.getAbsolutePath());
                        FileMgr.deleteDirectory(toDelete);
                        mSyncTask.updateProgress(msgs);
                        Utils.logMsg(msgs[0]);
                    } catch (Exception ex) {
                        Utils.logMsg("cannot delete local attachment directory:" + Utils.getStackTraceFormatted(ex));
                    }
                }
                return;
            }

            // Only subfolders are handled; plain files lying directly in the files folder are
            // passed over.
            for (File file : attachFolder.listFiles()) {
                try {
                    if (file.isDirectory()) {
                        String saveFolderNamePath = saveFolderPath + file.getName();
                        File dir = new File(saveFolderNamePath);
                        File[] attachFiles = file.listFiles();

                        if ((attachFiles == null) || attachFiles.length <= 0) {
                            continue;
                        }

                        // A local folder with an equal or newer time counts as unchanged (local
                        // 5000 ms against source 5000 ms is skipped). An older one is deleted and
                        // fetched again in full.
                        if (dir.exists()) {
                            Utils.logMsg("dir.lastModified() :" + dir.lastModified() + " file.lastModified:" + file.lastModified() + (" no updates, continue"));
                            if (dir.lastModified() >= file.lastModified()) {
                                Utils.logMsg("no updates for  folder:" + dir.getName() + "(continue)");
                                continue;
                            } else {
                                Utils.logMsg("delete folder:" + dir.getName() + " will get new version");
                                FileMgr.deleteDirectory(dir);
                            }
                        } else {
                            Utils.logMsg("dir.lastModified() :" + dir.lastModified() + " file.lastModified:" + file.lastModified() + (" no updates, continue"));
                        }
                        // mkdirs recreates the folder after deletion or creates a new one. Saving
                        // files into it changes its time until setLastModified resets it after
                        // each successful save.
                        dir.mkdirs();

                        Utils.logMsg("saved folder: " + dir.getName() + " modified:" + file.lastModified() + " modifiedTime:" + file.lastModified() + " system:" + (System.currentTimeMillis() / 1000) * 1000);
                        msgs = getStringArr(R.string.GettingAttachmentFolderMsg, dir.getName());
                        mSyncTask.updateProgress(msgs);

                        for (File attachFile : attachFiles) {
                            // Each attachment is described by a .def file, and its encrypted
                            // content sits at the same path without ".def".
                            if (attachFile.getName().endsWith(".def")) {
                                if (Utils.isLowOnMemory(mSyncTask.getListener().getContext())) {
                                    System.gc();  //only a request, not guaranteed to run
                                }

                                File attachDefnFile = new File(attachFile.getAbsolutePath());
                                String attachmentFileName = null, attachKeyEncrypted = null;
                                String defnFileAsStr = new String(FileMgr.localFileToByteArray(attachDefnFile));

                                /* get attachFileName and encryptionKey from attachDefnFile */
                                Utils.logMsg("Processing defn file:" + defnFileAsStr);
                                try {
                                    // The definition is first read as JSON with filename and
                                    // encryptionKey fields; a parse error or a missing field
                                    // throws JSONException, and the code falls back to reading it
                                    // as an XML property list.
                                    JSONObject attachDefnJson = new JSONObject(defnFileAsStr);
                                    attachmentFileName = attachDefnJson.getString("filename");
                                    attachKeyEncrypted = attachDefnJson.getString("encryptionKey");
                                } catch (JSONException ex) {
                                    Document document = XMLUtils.getXMLDocument(defnFileAsStr);
                                    Element rootElement = (Element) document.getElementsByTagName("plist").item(0);
                                    NodeList dictDefn = rootElement.getElementsByTagName("dict");

                                    if (dictDefn.getLength() == 0) {
                                        throw new Exception("cannot read xml defn for attachFileEntry.path (" + attachDefnFile.toString() + ")");
                                    }
                                    NodeList nodes = ((Element) dictDefn.item(0)).getChildNodes();

                                    // In the property list each key element is followed by its
                                    // value element, so the value is taken from the element after
                                    // a key named encryptionKey or filename; other keys are
                                    // ignored.
                                    for (int i = 0; i < nodes.getLength(); i++) {
                                        Node node = nodes.item(i);
                                        if (node.getNodeType() != Node.ELEMENT_NODE) {
                                            continue;
                                        }
                                        Element elem = (Element) node;
                                        String elemName = elem.getNodeName();
                                        String elemValue = XMLUtils.getElementValue(elem);
                                        if (elemName.equals("key")) {
                                            String nextValue = XMLUtils.getNextElementValue(node);
                                            if (elemValue.equals("encryptionKey")) {
                                                attachKeyEncrypted = nextValue;
                                            } else if (elemValue.equals("filename")) {
                                                attachmentFileName = nextValue;
                                            }
                                        }
                                    }
                                }

                                Utils.logMsg("attachmentFileName: " + attachmentFileName + " keyEncrypted:" + attachKeyEncrypted);

                                // Null and blank values become empty strings, so a definition that
                                // lacks either field fails the check below and the folder is
                                // reported.
                                attachmentFileName = TextUtils.isEmpty(attachmentFileName) ? "" : attachmentFileName.trim();
                                attachKeyEncrypted = TextUtils.isEmpty(attachKeyEncrypted) ? "" : attachKeyEncrypted.trim();

                                if ((attachKeyEncrypted.length() == 0) || (attachmentFileName.length() == 0)) {
                                    throw new Exception("ERROR: cannot load attachment defn from " + defnFileAsStr);
                                }

                                // Rejects a file name from the definition that resolves outside
                                // the local folder, for example through "../". The exception stops
                                // the rest of this folder.
                                if (!isFileInsideFolder(dir, attachmentFileName)) {
                                    throw new Exception("ERROR: invalid attachment file name " + attachmentFileName + " in " + attachDefnFile.toString());
                                }

                                Utils.logMsg("attach file:" + attachFile.getAbsolutePath() + " size:" + attachFile.length());
                                File attachFileIos = new File(attachFile.getAbsolutePath().replace(".def", ""));
                                // The size check uses the encrypted data file, not the .def file
                                // logged above. A file that is too big is reported with its size
                                // in KB, so 6291456 bytes show as 6144.
                                long fileSize = attachFileIos.length();
                                if (fileSize > MAX_ATTACHMENT_SIZE) {
                                    mSyncTask.updateProgress(getStringArr(R.string.AttachFileTooBigMsg, new String[]{attachmentFileName, "" + attachFileIos.length() / 1024}));
                                } else {
                                    /* get external encryption key */
                                    /* read file, decrypt it and save it locally */
                                    byte[] externalEncryptionKey = getEncryptionKeyForAttachment(attachKeyEncrypted, externalKeyRec, attachmentFileName);
                                    // A null or empty key skips the attachment without any message
                                    // and without counting it.
                                    if ((externalEncryptionKey != null) && (externalEncryptionKey.length != 0)) {
                                        // Only a successful save counts toward the final message
                                        // and stamps the local folder with the source folder's
                                        // time.
                                        if (saveAttachmentFile(FileMgr.localFileToByteArray(attachFileIos), externalEncryptionKey, saveFolderNamePath, attachmentFileName, file.lastModified())) {
                                            attachDownloaded++;
                                            dir.setLastModified(file.lastModified());
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any failure in one folder, including a bad definition or file name, is
                    // reported with the folder name and the loop continues. Attachments already
                    // saved from that folder stay in place.
                    msgs = getStringArr(R.string.CannotGetAttachmentMsg, new String[]{file.getName(), Utils.getStackTraceFormatted(ex)});
                    mSyncTask.updateProgress(msgs);
                    Utils.logMsg(msgs[0]);
                }
            }
            // The done message appears when at least one attachment was saved in this run;
            // otherwise the up-to-date message appears, even when some folders failed.
            msgs = getStringArr((attachDownloaded > 0 ? R.string.DoneMsg : R.string.AttachmentsUptodateMsg));
            mSyncTask.updateProgress(msgs);
            Utils.logMsg("====done syncAttachments=====");
        } catch (Exception ex) {
            msgs = getStringArr(R.string.CannotGetAttachmentsMsg, Utils.getStackTraceFormatted(ex));
            Utils.logMsg(msgs[0]);
            mSyncTask.updateProgress(msgs);
        }
    }

    /**
     * Resolves both paths canonically, which removes ".." parts and symbolic links, then requires
     * the file path to start with the folder path plus a separator. For folder /x/att and name
     * "a.pdf" the path is /x/att/a.pdf and the result is true; "../b.pdf" gives /x/b.pdf and
     * false. The separator also rejects a sibling such as /x/att2, and "." resolves to the folder
     * itself and fails.
     */
    private boolean isFileInsideFolder(File folder, String fileName) throws java.io.IOException {
        String folderPath = folder.getCanonicalPath();
        String filePath = new File(folder, fileName).getCanonicalPath();
        return filePath.startsWith(folderPath + File.separator);
    }

    /**
     * Merges item files with local records by uuid. A file with a later time in seconds than the
     * record's mUpdatedDate is downloaded, and an earlier one has its record uploaded; equal times
     * are left alone. Files with no record are downloaded and records with no file are uploaded.
     * The method always returns SUCCESS, with a message that counts actual downloads and uploads.
     */
    private SyncResult loadDataFiles(File[] fileslist, String keychainLocalPath, ExternalKeyRec externalKeyRec) {
        Map<String, GenericItemBase> recordsMap = new Hashtable<>();
        Map<String, String> keychainFilesMap = new Hashtable<>();
        List<File> filesToDownload = new ArrayList<>();
        List<GenericItemBase> filesToUpload = new ArrayList<>();
        int noOfActualDownloads = 0, noOfActualUploads = 0;
        Utils.logMsg("loading data files...");

        String keychainDataPath = keychainLocalPath + "/data/default" + "/";

        /* map existing items by uuid */
        List<GenericItemBase> allEntries = mSyncTask.getListener().getRecordMgr().getAllItems();
        for (GenericItemBase item : allEntries) {
            recordsMap.put(item.mUuId, item);
        }

        Utils.logMsg("remote files total:" + fileslist.length + " existing items:" + recordsMap.size());

        /* sort what to download and what to upload */
        for (File file : fileslist) {
            String fileName = file.getName();
            // Times are compared in whole seconds: a file modified at 5999 ms counts as 5, which
            // equals a record dated 5, so neither side changes.
            long remoteFileMdate = file.lastModified() / 1000;

            if (!fileName.endsWith(".1password")) {
                continue;
            }
            // Strips the extension so that the map key is the uuid.
            fileName = fileName.substring(0, fileName.lastIndexOf("."));

            /* skip conflict files and invalid uuids */
            if (fileName.contains("conflicted copy") || (!Pattern.compile("^[0-9a-fA-F-]*$").matcher(fileName).matches())) {
                Utils.logMsg("WARNING: file " + fileName + " is not valid uuId (skipped)");
                continue;
            }
            // Records each valid uuid found in the folder; the loop below uses this map to find
            // records that have no file.
            keychainFilesMap.put(fileName, fileName);

            if (recordsMap.containsKey(fileName)) {
                long recMdate = recordsMap.get(fileName).mUpdatedDate;
                if (remoteFileMdate > recMdate) {
                    filesToDownload.add(file);
                    Utils.logMsg("will update:" + fileName + " rec date =" + recMdate + " rem date=" + remoteFileMdate);
                } else if (remoteFileMdate < recMdate) {
                    filesToUpload.add(recordsMap.get(fileName));
                    Utils.logMsg("remote" + remoteFileMdate + " < record " + recMdate + " add " + fileName.substring(0, 5) + " to list");
                }
            } else {
                filesToDownload.add(file);
                Utils.logMsg("new item will create:" + file.getName());
            }
        }

        /* scan records and see any record that is missing remotely */
        for (GenericItemBase dbEntry : allEntries) {
            // Records with no matching file are scheduled for upload; uploadItems reloads each one
            // and skips those that are tombstoned.
            if (!keychainFilesMap.containsKey(dbEntry.mUuId)) {
                Utils.logMsg("adding " + dbEntry.mUuId + " to list");
                filesToUpload.add(dbEntry);
            }
        }

        // Downloads run before uploads, so the contents.js rebuilt at the end of uploadItems
        // already includes the downloaded items.
        noOfActualDownloads = downloadItems(filesToDownload, externalKeyRec);

        String finalMsg = getString(R.string.SyncFinalResultNothingToSyncMsg);
        // uploadItems, and with it the contents.js rewrite, runs only when something needs
        // uploading.
        if (!filesToUpload.isEmpty()) {
            noOfActualUploads = uploadItems(filesToUpload, keychainDataPath, externalKeyRec);
        }

        // For example, 3 downloads and 2 uploads give the combined message, 3 and 0 the
        // downloads-only message, and 0 and 0 the nothing-to-sync message; 0 downloads and 2
        // uploads also use the combined one.
        if (noOfActualUploads > 0) {
            finalMsg = Utils.getStringWithParams(getString(R.string.SyncFinalResultMsg), new String[]{noOfActualDownloads + "", noOfActualUploads + ""});
        } else if ((noOfActualDownloads > 0) && (noOfActualUploads == 0)) {
            finalMsg = Utils.getStringWithParams(getString(R.string.SyncFinalResultNoUploadsMsg), new String[]{noOfActualDownloads + ""});
        }

        Utils.logMsg("completed loading data files : uploaded:" + noOfActualUploads + " downloaded:" + noOfActualDownloads);

        SyncResult syncResult = new SyncResult(CommonConstants.SyncStatusEnum.SUCCESS, finalMsg);
        // The list view is refreshed only after downloads, since uploads only change stored dates
        // through updateDate.
        if (noOfActualDownloads > 0) {
            syncResult.setRefreshListView();
        }
        return syncResult;
    }

    /**
     * Reads encryptionKeys.js, rejects it if invalid, then takes one of two paths. With a master
     * password entered, it validates the key against that password. It then stores the password
     * and hint when neither memory nor the database holds an encryption record, and saves the key;
     * any error while storing is reported and null is returned. Without a password, it verifies
     * the keychain key against the stored key and the in-memory master key. It refreshes the
     * stored key and hint when the keychain key is newer, and copies the identifiers if the stored
     * ones are empty.
     */
    private ExternalKeyRec loadExternalKey(String keychainLocalPath) throws Exception {
        String hint = null;
        String encrKeysPath = keychainLocalPath + "/data/default" + "/" + "encryptionKeys.js";
        String hintPath = keychainLocalPath + "/data/default" + "/" + ".password.hint";

        ExternalKeyRec externalKeyRec = getExternalKeyRec(new File(encrKeysPath));
        // A corrupted key file ends the sync through a SyncException, so its own message is shown
        // instead of the generic failure text.
        if (!externalKeyRec.isValid()) {
            String[] args = getStringArr(R.string.FileCorruptedMsg, new String[]{"encryptionKeys.js", keychainLocalPath});
            throw new SyncException(args[0], args[1]);
        }

        mSyncTask.updateProgress(null, getStringArr(R.string.FoundFileMsg, new String[]{"encryptionKeys.js"}));

        String masterPwd = mSyncTask.getMasterPwd();

        if (!TextUtils.isEmpty(masterPwd)) {
            /* if here, user requested sync with password*/

            mSyncTask.updateProgress(null, getStringArr(R.string.ValidatingPwdMsg));

            boolean isValid = EncryptionMgr.validateExternalKey(externalKeyRec, masterPwd);
            if (!isValid) {
                throw new SyncException(getString(R.string.InvalidPwdSimpleMsg));
            }

            mSyncTask.updateProgress(getStringArr(R.string.PwdValidatedMsg));

            try {
                //store master pwd and hint if none is stored yet, then save the external key
                if (RecordMgr.getEncrKeyRec() == null) {
                    EncrKeyRec encrKeyRec = mItemMgr.getEncrKeyRecFromDb();
                    if (encrKeyRec == null) {
                        if (new File(hintPath).exists()) {
                            hint = new String(FileMgr.localFileToByteArray(new File(hintPath)));
                            Utils.logMsg("got hint:" + hint);
                        }

                        /* save encryption rec */
                        Utils.logMsg("Saving master pwd, hint:" + hint);
                        mItemMgr.saveEncrKeyRec(masterPwd, hint);
                        mSyncTask.updateProgress(getStringArr(R.string.SavingMasterPwdMsg));
                    }
                }

                mItemMgr.saveNewExternalKey(externalKeyRec);
            } catch (Exception ex) {
                mSyncTask.updateProgress(null, getStringArr(R.string.CannotSaveEncrKeyMsg, Utils.getStackTraceFormatted(ex)));
                // Failing to store makes the result null, which performSync reports as an invalid
                // key.
                externalKeyRec = null;
            }
        } else {
            /* if here user did not request sync with pwd; verify the keychain key against the stored one and update it if the keychain key is newer */

            ExternalKeyRec extKeyRecStored = mItemMgr.getExtKeyRecFromDb();
            // This path requires RecordMgr.getEncrKeyRec() to be loaded, since its master key is
            // used to verify. A mismatch raises EncrKeyChangedMsg, whose text
            // getSyncResultForSyncFailure compares to return ENCRYPTION_KEY_CHANGED, so both
            // places must use the same string resource.
            if (!EncryptionMgr.verifyExternalKey(externalKeyRec, extKeyRecStored, RecordMgr.getEncrKeyRec().getMasterKeyBa())) {
                throw new SyncException(getString(R.string.EncrKeyChangedMsg));
            } else {
                // Both times are cut to whole seconds before comparing, so a difference of less
                // than one second never counts as a newer key.
                if ((externalKeyRec.getDownloadedKeyDatetime() / 1000) > (extKeyRecStored.mTimeStamp / 1000)) {
                    String newHint = null;
                    File hintFile = new File(keychainLocalPath + "/data/default" + "/" + ".password.hint");
                    if (hintFile.exists()) {
                        byte[] byteArray = FileMgr.localFileToByteArray(hintFile);
                        newHint = new String(byteArray, CommonConstants.UTF_8);
                    }
                    Utils.logMsg("will update EncryptionKey mDownloadedKeyTimeStamp=" + externalKeyRec.getDownloadedKeyDatetime() + " stored mTimestamp=" + extKeyRecStored.mTimeStamp + " and hint=" + hint);

                    // The keychain's hint replaces the stored one along with the key; newHint
                    // stays null when there is no hint file.
                    mItemMgr.updateEncryptionKeyWithExternalData(externalKeyRec, newHint);
                    mSyncTask.updateProgress(getStringArr(R.string.KeychainPwdChangedMsg));
                }

                //copy identifiers from the keychain key if none are stored
                if (TextUtils.isEmpty(extKeyRecStored.mIdentifierSL3) && TextUtils.isEmpty(extKeyRecStored.mIdentifierSL5)) {
                    extKeyRecStored.mIdentifierSL3 = externalKeyRec.mIdentifierSL3;
                    extKeyRecStored.mIdentifierSL5 = externalKeyRec.mIdentifierSL5;

                    mItemMgr.updateExternalKeyIdentifiers(extKeyRecStored);
                }
            }
        }

        return externalKeyRec;
    }

    /**
     * Reads each scheduled file into a GenericItem, saves it, and returns how many were saved,
     * tombstones included. Files that have vanished, exceed 250 KB, have an empty or obsolete
     * typeName, or hold invalid JSON are skipped with a message and not counted. Any other
     * exception is reported, switches the final message to the warning, and leaves the remaining
     * files to run.
     */
    private int downloadItems(List<File> entriesToDownload, ExternalKeyRec externalKeyRec) {
        int noOfFilesToDownload = entriesToDownload.size();
        int noOfActualDownloads = 0;
        boolean showWarning = false;
        Utils.logMsg("Downloading items:" + noOfFilesToDownload + " ...");

        // The message is pluralized by the count, or the no-updates message is used for an empty
        // list.
        String[] msgs = noOfFilesToDownload > 0 ? getQuantityArr(R.plurals.FoundDownloadsMsg, noOfFilesToDownload) : getStringArr(R.string.NoUpdatesFoundMsg);
        mSyncTask.updateProgress(msgs);

        /* check and download those recs that have been updated */
        for (File file : entriesToDownload) {
            String fileName = file.getName().substring(0, file.getName().lastIndexOf("."));
            String statusMsg = null;
            try {
                File fileDownload = new File(file.getAbsolutePath());
                if (fileDownload == null || !fileDownload.exists()) {
                    continue;
                }

                //prevent out of memory - skip files larger 250K
                if (fileDownload.length() > 250 * 1024) {
                    String shortUuid = fileName.length() > 8 ? (fileName.substring(0, 4) + "..." + fileName.substring(fileName.length() - 4, fileName.length())) : fileName;
                    msgs = getStringArr(R.string.DataFileTooBigMsg, new String[]{shortUuid, "" + fileDownload.length() / 1024});
                    mSyncTask.updateProgress(msgs);
                    continue;
                }

                GenericItem myItem;

                // a nearly empty file marks a deleted item
                if (fileDownload.length() < 3) {
                    myItem = new GenericItem();
                    myItem.setTombstoned();
                    myItem.mUuId = fileName;
                } else {
                    try {
                        JSONObject importedFileJSon = new JSONObject(new String(FileMgr.localFileToByteArray(fileDownload), CommonConstants.UTF_8));

                        String itemTypeName = Utils.getJsonProperty(importedFileJSon, "typeName");
                        if (TextUtils.isEmpty(itemTypeName) || itemTypeIsObsolete(itemTypeName)) {
                            itemTypeName = TextUtils.isEmpty(itemTypeName) ? "NULL" : itemTypeName;
                            msgs = getStringArr(R.string.IgnoredItemTypeMsg, itemTypeName);
                            mSyncTask.updateProgress(msgs);
                            continue;
                        }

                        myItem = new GenericItem().init1Pass(importedFileJSon, externalKeyRec);
                        // The record's date comes from the file's time in seconds, the same source
                        // and unit that loadDataFiles compares.
                        myItem.mUpdatedDate = file.lastModified() / 1000;
                    } catch (JSONException ex) {
                        msgs = getStringArr(R.string.InvalidJsonFileMsg, fileName);
                        mSyncTask.updateProgress(msgs);
                        continue;  //do not import rec
                    }
                }

                int msgId = saveImportedItem(myItem);

                // Here the uuid is cut to its first and last six characters when longer than six,
                // so 0123456789AB becomes 012345...6789AB.
                String shortUuid = fileName.length() <= 6 ? fileName : (fileName.substring(0, 6) + "..." + fileName.substring(fileName.length() - 6, fileName.length()));
                // The counter goes up for every saved item, tombstones included, and the result
                // set is refreshed after every 50 saves so that long imports show progress.
                statusMsg = Utils.getStringWithParams(getString(R.string.GotFileOutOfMsg), new String[]{"" + (++noOfActualDownloads), noOfFilesToDownload + ""});
                if (noOfActualDownloads % 50 == 0) {
                    mSyncTask.refreshResultSet();
                }

                //no progress message for deleted items
                if ((myItem == null) || myItem.isTombstoned()) {
                    continue;
                } else {
                    String[] statusArr = getStringArr(msgId);

                    // GotFileMsg is built twice so that entry 0 of the status pair uses entry 0 of
                    // the template and entry 1 uses entry 1, each filled with the short uuid.
                    statusArr[0] = getStringArr(R.string.GotFileMsg, new String[]{shortUuid, statusArr[0]})[0];
                    statusArr[1] = getStringArr(R.string.GotFileMsg, new String[]{shortUuid, statusArr[1]})[1];

                    mSyncTask.updateProgress(statusMsg, statusArr);
                }
            } catch (Exception ex) {
                msgs = getStringArr(R.string.ErrorGettingFileSimpleMsg, new String[]{fileName, Utils.getStackTraceFormatted(ex)});
                Utils.logMsg(msgs[0]);
                mSyncTask.updateProgress(msgs);

                showWarning = true;
            }
        }

        // The closing message appears only when there was something to download; any error
        // switches it to the warning text.
        if (noOfFilesToDownload > 0) {
            msgs = getStringArr((!showWarning ? R.string.DownloadCompletedMsg : R.string.ErrorsDuringDownloadMsg));
            mSyncTask.updateProgress(getString(R.string.DownloadCompletedMsg), msgs);
        }

        Utils.logMsg("downloaded files:" + noOfActualDownloads + " out of " + noOfFilesToDownload);

        return noOfActualDownloads;
    }

    /**
     * write items to the keychain folder and update items updatedDate in local db
     */
    protected int uploadItems(List<GenericItemBase> filesToUpload, String keychainLocalPath, ExternalKeyRec externalKeyRec) {
        // Each record is reloaded with deleted ones included, written as JSON, and its stored date
        // set to the write time. The count of written records is returned, and contents.js is
        // rebuilt afterwards.
        int noOfFilesToUpload = filesToUpload.size();
        int noOfActualUploads = 0;
        boolean showWarning = false;
        Utils.logMsg("Uploading:" + noOfFilesToUpload + " items to:" + keychainLocalPath + " ...");
        String statusMessage = null;

        String[] msgs = getQuantityArr(R.plurals.FoundUploadsMsg, noOfFilesToUpload);
        mSyncTask.updateProgress(msgs);

        for (GenericItemBase fileToUpload : filesToUpload) {
            try {
                // The short id needs at least 12 characters; a shorter uuid makes substring throw,
                // which is reported like any other upload error for that record.
                String shortUuid = fileToUpload.mUuId.substring(0, 6) + "..." + fileToUpload.mUuId.substring(6, 12);

                // The record is read again from the database, so the written JSON reflects its
                // current state rather than the list entry.
                GenericItem item = mItemMgr.getItemInclDeleted(fileToUpload.mUuId);
                if (item == null) {
                    throw new SyncException("ERROR: cannot select item: " + fileToUpload.mUuId);
                }

                // Tombstoned records are not written and not counted; only a message is shown.
                if (item.isTombstoned()) {
                    mSyncTask.updateProgress(null, getStringArr(R.string.IgnoredTombstonedMsg));
                } else {
                    JSONObject itemJson = item.toJSonObj(externalKeyRec);
                    Utils.logMsg("uploading item:" + item.mTitle + "->" + itemJson.toString());

                    // The file is named after the uuid, which is how loadDataFiles matches it to
                    // the record on the next run.
                    String fileName = fileToUpload.mUuId + ".1password";
                    long updateDateTime = uploadItem(keychainLocalPath, itemJson.toString().getBytes(), fileName);

                    if (updateDateTime > 0) {
                        // The write time in milliseconds is stored as seconds, so 7000 ms becomes
                        // 7, the same instant that uploadItem passed to the file write.
                        mItemMgr.updateDate(item, updateDateTime / 1000);
                    } else {
                        throw new SyncException("ERROR: cannot write item: " + fileToUpload.mUuId);
                    }

                    statusMessage = Utils.getStringWithParams(getString(R.string.UploadedFileOutOfMsg), new String[]{"" + (++noOfActualUploads), noOfFilesToUpload + ""});
                    mSyncTask.updateProgress(statusMessage, getStringArr((R.string.UploadedFileMsg), shortUuid));
                }
            } catch (Exception ex) {
                msgs = getStringArr(R.string.ErrorUploadingFileMsg, new String[]{fileToUpload.mUuId, Utils.getStackTraceFormatted(ex)});
                Utils.logMsg(msgs[1]);

                showWarning = true;
                mSyncTask.updateProgress(msgs);
            }
        }

        // The summary shows the warning text if any record failed, even when others were written.
        msgs = getStringArr((!showWarning ? R.string.UploadOkSimpleMsg : R.string.ErrorsDuringUploadMsg));
        mSyncTask.updateProgress(null, msgs);

        // contents.js is rebuilt from all items after each upload run, even when every upload
        // failed.
        updateContextFile(keychainLocalPath);

        Utils.logMsg("uploaded files:" + noOfActualUploads + " out of " + noOfFilesToUpload);

        return noOfActualUploads;
    }

    /**
     * Writes the bytes to keychainLocalPath plus fileName, joined without a separator, and passes
     * the current time in milliseconds to FileMgr along with them. Returns that time on success,
     * or -1 after logging any exception, so callers test for a positive or negative value instead
     * of catching.
     */
    protected long uploadItem(String keychainLocalPath, byte[] itemAsBa, String fileName) {
        long uniqueTime = System.currentTimeMillis();

        try {
            FileMgr.byteArrayToLocalFile(itemAsBa, new File(keychainLocalPath + fileName), uniqueTime);
        } catch (Exception ex) {
            Utils.logMsg("cannot upload file:" + fileName + ":" + Utils.getExceptionMsg(ex));
            uniqueTime = -1L;
        }

        return uniqueTime;
    }

    /**
     * Builds a JSON array with one entry per item from mItemMgr and writes it as contents.js. A
     * failure to serialize or write only changes the message shown, never the sync result.
     */
    private void updateContextFile(String keychainLocalPath) {
        mSyncTask.updateProgress(getStringArr(R.string.UpdatingContextFileMsg));
        List<GenericItemBase> allItems = mItemMgr.getAllItems();
        JSONArray contextArr = new JSONArray();
        String[] msgs;

        try {
            for (GenericItemBase item : allItems) {
                contextArr.put(item.toJSonArrj());
            }

            final long systemTime = uploadItem(keychainLocalPath, contextArr.toString().getBytes(), "contents.js");
            msgs = getStringArr((systemTime > 0 ? R.string.UpdatedContextFileOKMsg : R.string.UpdatedContextFileFailMsg));
        } catch (Exception ex) {
            Utils.logMsg("cannot update context.js:" + Utils.getStackTraceFormatted(ex));
            msgs = getStringArr(R.string.UpdatedContextFileFailMsg);
        }

        mSyncTask.updateProgress(msgs);
    }

    private ExternalKeyRec getExternalKeyRec(File encryptionKeysFile) throws Exception {
        // The key record is given the file's modification time in milliseconds together with the
        // parsed JSON.
        return new ExternalKeyRec().init(new JSONObject(new String(FileMgr.localFileToByteArray(encryptionKeysFile))), encryptionKeysFile.lastModified());
    }

    /**
     * Parses 1password.keys, takes the first array element, and rewrites its dict entries with
     * updatePwdKeyXMLValues. The first dict's level comes from its first string element equal to
     * SL5 or SL3, and is taken as SL3 when none is found; a second dict, if present, is treated as
     * the other level. Returns the edited document as a string, or null when the array holds no
     * dict.
     */
    private String getPasswordKeyFileAsString(String keychainLocalPath, ExternalKeyRec externalKey) throws Exception {
        String keysPath = keychainLocalPath + "/data/default/" + "1password.keys";
        File downloadedFile = new File(keysPath);

        Document document = XMLUtils.getXMLDocument(new ByteArrayInputStream(FileMgr.localFileToByteArray(downloadedFile)));

        Element rootElement = (Element) document.getElementsByTagName("array").item(0);
        NodeList dictDefn = rootElement.getElementsByTagName("dict");

        if (dictDefn.getLength() == 0) {
            Utils.logMsg("Error passwordKeys file corrupted: xml:" + XMLUtils.getXmlDocumentAsString(document));
            return null;
        }
        NodeList nodes = ((Element) dictDefn.item(0)).getChildNodes();

        boolean isSL5 = false;
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element elem = (Element) node;
            String elemName = elem.getNodeName();
            String elemValue = XMLUtils.getElementValue(elem);
            if (elemName.equals("string") && (elemValue.equals("SL5") || elemValue.equals("SL3"))) {
                isSL5 = elemValue.equals("SL5");
                break;
            }
        }
        updatePwdKeyXMLValues(nodes, externalKey, isSL5);

        // Only the first two dicts are updated; any further dict is written back unchanged.
        if (dictDefn.getLength() > 1) {
            nodes = ((Element) dictDefn.item(1)).getChildNodes();
            updatePwdKeyXMLValues(nodes, externalKey, !isSL5);
        }

        return XMLUtils.getXmlDocumentAsString(document);
    }

    /**
     * A SyncException shows its own message, with the detail in both entries, while any other
     * exception shows the generic failure message with the keychain path and stack trace. The
     * status is FAILED except for the key-changed message, matched by its exact localized text.
     * Every call sets the static mBHasErrorsLastSync flag on SyncTaskAbs.
     */
    private SyncResult getSyncResultForSyncFailure(Exception ex, String localKeychainPath) {
        CommonConstants.SyncStatusEnum syncStatusEnum = CommonConstants.SyncStatusEnum.FAILED;
        if (ex instanceof SyncException) {
            String msg = ex.getLocalizedMessage();
            String detailedMsg = Utils.getExceptionMsg(ex);
            mSyncTask.updateProgress(msg, new String[]{detailedMsg, detailedMsg});

            if (ex.getLocalizedMessage().equals(mSyncTask.getString(R.string.EncrKeyChangedMsg))) {
                syncStatusEnum = CommonConstants.SyncStatusEnum.ENCRYPTION_KEY_CHANGED;
            }
        } else {
            mSyncTask.updateProgress(getString(R.string.SyncFailedGenericMsg), getStringArr(R.string.CannotGetDataFilesMsg, new String[]{localKeychainPath, Utils.getStackTraceFormatted(ex)}));
        }

        SyncTaskAbs.mBHasErrorsLastSync = true;
        return new SyncResult(syncStatusEnum);
    }
}
