/*
 * Synchronizes local item records with a Dropbox folder laid out as a 1Password-style keychain: it
 * reads and checks the encryption keys file under data/default, reconciles remote item files with
 * local records by UUID and modification time, and then mirrors remote attachment folders into the
 * app's files directory. performSync loads the key record first and moves items only after the key
 * checks pass; attachments are fetched only after the item pass reports SUCCESS. performSyncPwd
 * reuses the same key loading to rewrite the remote key files for a new password. Failures are
 * turned into a SyncResult by getResultForSyncFailure, and many error paths set the shared static
 * flag SyncTaskAbs.mBHasErrorsLastSync, which outlives a single run.
 */
package com.landeria.onepassword.sync.processor;

import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.enums.Enumerations.SyncStatusEnum;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.mgr.EncryptionMgr;
import com.landeria.onepassword.mgr.FileMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.model.ExternalKeyRec;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.support.XMLUtils;
import com.landeria.onepassword.sync.DropboxUtils;
import com.landeria.onepassword.sync.exception.SyncException;
import com.landeria.onepassword.sync.result.SyncResult;
import com.landeria.onepassword.sync.task.SyncTaskAbs;
import com.landeria.onepassword.sync.task.SyncTaskDropbox;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Dropbox processor that works through the inherited mSyncTask, mSyncTaskDropbox and mItemMgr,
 * none of which are declared in this class.
 */
public class SyncProcessorDropbox extends SyncProcessorAbsDropbox {

	public SyncProcessorDropbox( SyncTaskDropbox syncTask) {
		super(syncTask);
	}

	@Override
	public SyncResult performSync(String sourcePath) {
        try {
			// The folder is listed before the key file is read, so a missing data/default folder
			// fails the run before any key work starts.
			List<Metadata> folderMeta = DropboxUtils.getFolderContents(mSyncTaskDropbox, sourcePath + "/data/default");

			ExternalKeyRec externalKeyRec = loadExternalKey(sourcePath);

	        // loadExternalKey returns null when saving keys in password mode fails; both that and
	        // an invalid record end up as a generic exception, which the catch below maps to a
	        // failure result.
	        if (externalKeyRec == null || !externalKeyRec.isValid()) {
		        throw new Exception(getString(R.string.EncrKeyInvalidMsg));
	        }
			SyncResult res = null;
			// Items move only when no master password is set on the task, so the stored key path
			// is used; with a password, the run only checks and stores the keys and then reports
			// success.
			if(TextUtils.isEmpty(mSyncTask.getMasterPwd())) {
				LogUtils.logMsg("Loaded secure keys SL3=" + externalKeyRec.getEncrKeyArraySL3().length
						+ " SL5=" + externalKeyRec.getEncrKeyArraySL5().length);
				mSyncTask.updateProgress(null, getStringArr(R.string.GotMetadataMsg)[1]);
				//compare 1pass keys... if brand new account download all files
				res = loadDataFiles(folderMeta, sourcePath, externalKeyRec);
				// Attachments depend on the key record and on an item pass that finished without
				// throwing.
				if (res.getSyncStatus() == SyncStatusEnum.SUCCESS) {
					syncAttachments(sourcePath, externalKeyRec);
				}
			} else {
				res = new SyncResult(SyncStatusEnum.SUCCESS, "");
			}
	        return res;

	    } catch (Exception ex) {
		    // Every exception from the steps above, SyncException included, is turned into a
		    // result here rather than propagated.
		    return getResultForSyncFailure(ex, sourcePath);
	    }
			
	}

	@Override
	protected SyncResult getResultForSyncFailure(Exception ex, String sourcePath) {
		SyncTaskAbs.mBHasErrorsLastSync = true;
		SyncStatusEnum syncStatus = SyncStatusEnum.FAILED;
		if(Utils.getSyncStatusEnum(ex) != SyncStatusEnum.FAILED) {
			syncStatus = Utils.getSyncStatusEnum(ex);
			mSyncTask.updateProgress(null, Utils.getExceptionName(ex));
		} else if (ex instanceof SyncException) {
			String errstr = ex.getLocalizedMessage();
			String errname = Utils.getExceptionName(ex);
			mSyncTask.updateProgress(errname, errname);
			if(!TextUtils.isEmpty(errstr)) {
				// This matches the text of the exception thrown by loadExternalKey when password
				// validation fails.
				if(errstr.equals(mSyncTask.getString(R.string.InvalidPwdSimpleMsg))) {
					syncStatus = SyncStatusEnum.INVALID_LOGIN;
				}
			}
		} else {
		    String failedMsg = getString(R.string.SyncFailedGenericMsg);
		    String errMsg = Utils.getStringWithParams(getString(R.string.CannotGetDataFilesMsg), new String[] { sourcePath, Utils.getStacktraceString(ex) });
			mSyncTask.updateProgress(failedMsg, errMsg);
		}
	    return new SyncResult(syncStatus);
	}

	/**
	 * Does a three-way reconciliation keyed by UUID. For example, if a local record has
	 * mUpdatedDate 1000, a remote time of 2000 queues a download, 500 queues an upload, and
	 * exactly 1000 does nothing. Remote files with no local record are downloaded. Local,
	 * non-tombstoned records with no remote file are uploaded. The result is always SUCCESS;
	 * failures arrive as exceptions.
	 */
	private SyncResult loadDataFiles(List<Metadata> folderMetaData, String sourcePath, ExternalKeyRec extKeyRecNew) throws Exception {

        // itemsHash indexes local records for lookups by remote file name, and remoteHash collects
        // every valid remote UUID for the second, upload-only loop.
        Map<String, GenericItemBase> itemsHash = new Hashtable<>();
        Map<String, String> remoteHash = new Hashtable<>();
        List<Metadata> listDownload = new ArrayList<>();
        List<GenericItemBase> listUpload = new ArrayList<>();

		LogUtils.logMsg("loading data files...");
		int updloaded = 0;
		int downloaded = 0;
		
        String path = sourcePath + "/data/default/";

        // build hash of existing records
        List<GenericItemBase> listObj = mItemMgr.getAllItems();
        for (GenericItemBase rec : listObj) {
            itemsHash.put(rec.mUuId, rec);
        }
		
        LogUtils.logMsg("remote files total:" + folderMetaData.size() + " existing items:" + itemsHash.size());
		// Check first if we have new files
		if (!itemsHash.isEmpty()) {
            for (Metadata childMetadata : folderMetaData) {
                if (childMetadata instanceof FileMetadata) {
                    String remoteFName = childMetadata.getName();
                    long fileTimestamp = SyncProcessorHelper.getRemoteTime(((FileMetadata) childMetadata).getServerModified());

                    // The UUID is the name before its last dot, so "AB12-CD34.1password" gives
                    // "AB12-CD34".
                    if (!remoteFName.endsWith(".1password")) continue;
                    String uuId = remoteFName.substring(0, remoteFName.lastIndexOf("."));
                    //check if file is valid
                    if (uuId.contains("conflicted copy") || !Pattern.compile("^[0-9a-fA-F-]*$").matcher(uuId).matches()) {
                        LogUtils.logMsg("WARNING: file " + uuId + " is not valid uuId (skipped)");
                        continue;
                    }

                    // add every remote uuid to hash
                    remoteHash.put(uuId, uuId);

                    if (itemsHash.containsKey(uuId)) {
                        if (itemsHash.get(uuId).isTombstoned()) {
                            // skip download/upload for tombstoned items
                        } else {
                            long storedTimestamp = itemsHash.get(uuId).mUpdatedDate;
                            // Both sides are compared as plain longs: the file side comes from
                            // getRemoteTime on the server modified date, and the record side is
                            // its stored mUpdatedDate.
                            if (fileTimestamp > storedTimestamp) {
                            	//will update
                                listDownload.add(childMetadata);
                                LogUtils.logMsg("will update:" + uuId + " rec date =" + storedTimestamp + " rem date=" + fileTimestamp);
                            } else if (fileTimestamp < storedTimestamp) {
                            	//will upload to remote
                                listUpload.add(itemsHash.get(uuId));
                                LogUtils.logMsg("remote" + fileTimestamp + " < record " + storedTimestamp + " add " + uuId.substring(0, 5) + " to list");
                            } else {
                            	// no action
                            }
                        }
                    } else {
                    	//will create new item
                        listDownload.add(childMetadata);
                        LogUtils.logMsg("new item will create:" + childMetadata.getName());
                    }
                }
            }
        } else {
            // download all files
            listDownload = folderMetaData;
        }

        // upload local items that are not on the server
        for (GenericItemBase rec : listObj) {
            // Covers items created locally that have never reached the server; tombstoned ones are
            // never pushed.
            if (!remoteHash.containsKey(rec.mUuId) && !rec.isTombstoned()) {
            	//add to upload
                LogUtils.logMsg("adding " + rec.mUuId + " to list");
                listUpload.add(itemsHash.get(rec.mUuId));
            }
        }

        // download first then upload
        downloaded = downloadItems(listDownload, extKeyRecNew);
        if (!listUpload.isEmpty()) {
            updloaded = ((SyncTaskDropbox)mSyncTaskDropbox).uploadItems(listUpload, path, extKeyRecNew);
        }

        String syncResultMsg = null;
		// Picks the summary text. With 3 downloads and 2 uploads both counts are shown; with 3
		// downloads and 0 uploads only the download count is shown; with 0 and 0 the
		// nothing-to-sync message is used.
		if (updloaded > 0) {
			syncResultMsg = Utils.getStringWithParams(getString(R.string.SyncFinalResultMsg), new String[] { downloaded + "", updloaded + "" });
		} else if(downloaded > 0 && updloaded == 0) {
			syncResultMsg = Utils.getStringWithParams(getString(R.string.SyncFinalResultNoUploadsMsg), new String[] { downloaded + ""});
		} else {
			syncResultMsg = getString(R.string.SyncFinalResultNothingToSyncMsg);
		}

    	LogUtils.logMsg("completed loading data files : uploaded:" + updloaded + " downloaded:" + downloaded);
		SyncResult res =  new SyncResult(SyncStatusEnum.SUCCESS, syncResultMsg); 
		
		// The list view is flagged for refresh only when at least one real item was downloaded.
		if (downloaded > 0) res.setRefreshListView();

		return res;
	}

    /**
     * Downloads, parses and saves each queued item file and returns the number of non-tombstone
     * items saved. Files no larger than MIN_DOWNLOADED_ITEM_SIZE_BYTES are not downloaded and are
     * saved as tombstones that carry only the UUID. Per-file problems are reported and skipped.
     * Only an exception whose status is RECOVERABLE stops the whole loop.
     */
    private int downloadItems(List<Metadata> listDownload, ExternalKeyRec extKeyRecNew) throws Exception {
    	//check if there is much to download
        int total = listDownload.size();
        LogUtils.logMsg("Downloading items:" + total + " ...");
        // total counts every queued entry, including folders and names skipped below, so the "x of
        // total" progress can end below total.
        String[] msgStrArr = (total > 0) ? getQuantityArr(R.plurals.FoundDownloadsMsg, total) : getStringArr(R.string.NoUpdatesFoundMsg);
        mSyncTask.updateProgress(msgStrArr);

        boolean hasErrorFlag = false;
        int downloaded = 0;

        for (Metadata item : listDownload) {
            if (!(item instanceof FileMetadata)) continue;

            String uuId = item.getName();
            if (!uuId.endsWith("1password")) continue;
            uuId = uuId.substring(0, uuId.lastIndexOf("."));

            try {
                GenericItem localItem = null;
                InputStream inputStream = null;
                FileMetadata fileMetaData = null;

                boolean isTombstoned = false;
                // Size from the listing decides whether a file is a tombstone; the separate
                // metadata fetched after download is used for the upper size limit.
                if (((FileMetadata) item).getSize() > CommonConstants.MIN_DOWNLOADED_ITEM_SIZE_BYTES) {
                    inputStream = DropboxUtils.downloadFile(mSyncTaskDropbox, item.getPathLower());
                    fileMetaData = DropboxUtils.getFileMetadata(mSyncTaskDropbox, item.getPathLower());
                } else {
                    isTombstoned = true;
                }

                // A failed download or metadata lookup is reported but does not set hasErrorFlag.
                if (!isTombstoned && (inputStream == null || fileMetaData == null)) {
                    String errMsg = getStringArr(R.string.ErrorGettingFileMsg, new String[]{uuId, "unknown", 0 + ""})[1];
                    mSyncTask.updateProgress(null, errMsg);
                    if (inputStream != null) inputStream.close();
                    continue;
                }

                JSONObject jObjFile = null;
                try {
                	checkMemoryLow(); //throw exception and stop
					if (!isTombstoned) {
						// This continue, like the one in the catch, still runs the finally block,
						// so the downloaded stream is closed.
						if(fileMetaData.getSize() > (CommonConstants.MAX_DOWNLOADED_ITEM_SIZE_BYTES)) {
							//stop for the file > 256k
			                String[] infoStrings = getStringArr(R.string.DataFileTooBigMsg, new String[] { SyncProcessorHelper.printUuid(uuId), "" + fileMetaData.getSize()/1024});
			        		mSyncTask.updateProgress(infoStrings);
			        		continue;
						}
                        String filestr = FileMgr.inputStreamToString(inputStream);
                        jObjFile = new JSONObject(filestr);
                    }
                } catch (JSONException e) {
	                mSyncTask.updateProgress(getStringArr(R.string.InvalidJsonFileMsg, uuId));
                    hasErrorFlag = true;
                    continue;
                } finally {
                    // Closes the stream on every path out of the parse step, including oversized
                    // files and bad JSON.
                    if (inputStream != null) inputStream.close();
                }

                // A tombstone is saved as a bare GenericItem with only the UUID and the tombstone
                // mark.
                if (isTombstoned) {
                    localItem = new GenericItem();
                    localItem.setTombstoned();
                    localItem.mUuId = uuId;
                } else if (jObjFile != null) {
	                String itemType = Utils.getJsonProperty(jObjFile, "typeName");
	                // A missing or obsolete typeName skips the item with a progress note but is
	                // not counted as an error.
	                if (TextUtils.isEmpty(itemType) || itemTypeIsObsolete(itemType)) {
		                mSyncTask.updateProgress(getStringArr( R.string.IgnoredItemTypeMsg, TextUtils.isEmpty(itemType) ? "NULL" : itemType));
		                continue;
	                }
                    localItem = new GenericItem().init1Pass(jObjFile, extKeyRecNew);
                }
                // saveImportedItem returns a message resource id that is shown below as the
                // outcome for this item.
                int messageId = saveImportedItem(localItem);

                String uuIdPrint = SyncProcessorHelper.printUuid(uuId);
                if(!isTombstoned) downloaded++;

	            String numOfOutOf = Utils.getStringWithParams(getString(R.string.GotFileOutOfMsg), new String[] { downloaded + "", total + "" });
	            // A refresh is requested whenever downloaded is a multiple of 30, such as 30 or
	            // 60, so long runs update the list as they go.
	            if ((downloaded % 30) == 0) mSyncTask.refreshResultSet();

                if (localItem != null && !localItem.isTombstoned()) {
                    String itemInfoMsg = getStringArr(R.string.GotFileMsg, new String[]{uuIdPrint, getStringArr(messageId)[1]})[1];
	                mSyncTask.updateProgress(numOfOutOf, itemInfoMsg);
                } else {
                    mSyncTask.updateProgress(getString(R.string.IgnoredTombstonedMsg), uuIdPrint + "(tombstone)");
                }

            } catch (Exception ex) {
            	//report error and keep going
                mSyncTask.updateProgress(getStringArr(R.string.ErrorGettingFileSimpleMsg, new String[] { uuId, Utils.getStacktraceString(ex) }));
            	hasErrorFlag = true;
            	
        		// Other exceptions are swallowed so the remaining files are still tried; a
        		// RECOVERABLE one aborts the loop and reaches performSync's failure mapping.
        		if(Utils.getSyncStatusEnum(ex) == SyncStatusEnum.RECOVERABLE) {
        			throw ex;
        		}
            }
        }
        
        // The completion or error summary is shown only when something was queued.
        if (total > 0) {
	        if (hasErrorFlag) SyncTaskAbs.mBHasErrorsLastSync = true;
	        mSyncTask.updateProgress(getStringArr(hasErrorFlag ? R.string.ErrorsDuringDownloadMsg : R.string.DownloadCompletedMsg ));
        }
        
    	LogUtils.logMsg("downloaded files:" + downloaded + " out of " + total);
		return downloaded;
	}

    /**
     * Reads the whole stream into a string, parses it as JSON and builds the key record with the
     * given remote timestamp. It leaves the stream open; the caller closes it.
     */
    private ExternalKeyRec getExternalKeyRec(final InputStream inputStream, long fileTimestamp) throws Exception
    {
		String fString = new String(FileMgr.inputStreamToString(inputStream));
        JSONObject jsonObjectEncr = new JSONObject(fString);
        return new ExternalKeyRec().init(jsonObjectEncr, fileTimestamp);
    }
	
    /**
     * Downloads encryptionKeys.js, parses it and checks it. The mode depends on the task's master
     * password. With a password, the password is validated; on the first run the key record is
     * stored with the remote password hint, and the new external key is saved. Without one, the
     * file is checked against the stored key, and the stored copy is refreshed when the remote
     * file is newer. Missing, corrupted or mismatched keys throw SyncException. A failed save in
     * password mode returns null.
     */
    private ExternalKeyRec loadExternalKey(String sourcePath) throws Exception {
	
		InputStream inputStream = null;
        
		String fileName = "encryptionKeys.js";
		String filePath = sourcePath + "/data/default/" + fileName;
        String hintFilePath = sourcePath + "/data/default/.password.hint";
		
        // Metadata is fetched together with the file because its server modified time becomes the
        // record's timestamp.
        inputStream = DropboxUtils.downloadFile(mSyncTaskDropbox, filePath);
        FileMetadata fileMetaData = DropboxUtils.getFileMetadata(mSyncTaskDropbox, filePath);
		if (inputStream == null) {
            //Download of fileName has failed. Cannot sync without this file.
			SyncTaskAbs.mBHasErrorsLastSync = true;
            String[] messgs = getStringArr(R.string.FileNotExistsMsg, new String[]{fileName, sourcePath});
            throw new SyncException(messgs[0], messgs[1]);
		}

		ExternalKeyRec extKeyRecNew;
		// The finally closes the stream even when JSON parsing or record setup throws.
		try {
			extKeyRecNew = getExternalKeyRec(inputStream, SyncProcessorHelper.getRemoteTime(fileMetaData.getServerModified()));
		} finally {
			inputStream.close();
			inputStream = null;
		}

		if (!extKeyRecNew.isValid()) {
			SyncTaskAbs.mBHasErrorsLastSync = true;
            String[] messgs = getStringArr( R.string.FileCorruptedMsg, new String[]{fileName, sourcePath});
            throw new SyncException(messgs[0], messgs[1]);
		}

        mSyncTask.updateProgress(null, getStringArr( R.string.FoundFileMsg, new String[]{fileName})[1]);

		// verify if master pwd is USED for sync, if NO did we store masterkey and this keychain item was changed in keychain
        String pwd = mSyncTask.getMasterPwd();

		// Password mode returns from inside this block, so the stored-key checks below run only
		// when no password was given.
		if (!TextUtils.isEmpty(pwd)) {
            mSyncTask.updateProgress(getStringArr( R.string.ValidatingPwdMsg));

			//check master password
			boolean pwdIsOk = EncryptionMgr.validateExternalKey(extKeyRecNew, pwd);
			if(!pwdIsOk) {
				SyncTaskAbs.mBHasErrorsLastSync = true;
                String[] messgs = getStringArr(R.string.InvalidPwdSimpleMsg);
                throw new SyncException(messgs[0], messgs[1]);
			}
            mSyncTask.updateProgress(getStringArr( R.string.PwdValidatedMsg));

            try {
                // The key record and hint are stored only when neither RecordMgr nor the database
                // holds one yet.
                if (RecordMgr.getEncrKeyRec() == null && mItemMgr.getEncrKeyRecFromDb() == null) {
                    String hintData = null;
                    // A hint that fails to download is logged and flagged, and saving goes on with
                    // a null hint.
                    try {
                        //no encr key stored yet: save it together with the password hint
                        if (DropboxUtils.fileExists(mSyncTaskDropbox, hintFilePath)) {
                            inputStream = DropboxUtils.downloadFile(mSyncTaskDropbox, hintFilePath);
                            if (inputStream != null) {
                                hintData = new String(FileMgr.inputStreamToString(inputStream));
                                LogUtils.logMsg("got hint");
                            }
                        }
                    } catch (Exception ex) {
                        SyncTaskAbs.mBHasErrorsLastSync = true;
                        LogUtils.logMsg("Error getting hint file:" + Utils.getStacktraceString(ex));
                    }
                    LogUtils.logMsg("Saving master pwd");
                    mItemMgr.saveEncrKeyRec(pwd, hintData);
					//display
                    mSyncTask.updateProgress(getStringArr( R.string.SavingMasterPwdMsg));
                }
                mItemMgr.saveNewExternalKey(extKeyRecNew);
            }  catch (Exception ex) {
                SyncTaskAbs.mBHasErrorsLastSync = true;
                mSyncTask.updateProgress(null, getStringArr( R.string.CannotSaveEncrKeyMsg, Utils.getStacktraceString(ex))[1]);
                // Returning null makes performSync fail with the invalid-key message instead of
                // syncing with unsaved keys.
                return null;
            } finally {
	            // This closes the hint stream if one was downloaded.
	            if(inputStream != null) inputStream.close();
            }
			return extKeyRecNew;
		}

		//We will use master key stored in keychain because master pwd was not specified
	    ExternalKeyRec extKeyRecOld = mItemMgr.getExtKeyRecFromDb();
	    boolean isValid = EncryptionMgr.verifyExternalKey(extKeyRecNew, extKeyRecOld, RecordMgr.getEncrKeyRec().getMasterKeyBa());

        //check if externalkeycheck is same as one that was used in this app... if not pwd was changed
	    if(!isValid) {
			SyncTaskAbs.mBHasErrorsLastSync = true;
            String[] messgs = getStringArr(R.string.EncrKeyChangedMsg);
            throw new SyncException(messgs[0], messgs[1]);
        }

		// timestamp changed? master key in keychain changed?
		if (extKeyRecNew.getDownloadedKeyDatetime() > extKeyRecOld.mTimeStamp) {

            String hintData = null;

            //check if pwd hint file changed
			inputStream = DropboxUtils.downloadFile(mSyncTaskDropbox, sourcePath + "/data/default/.password.hint");
			if(inputStream != null) {
                try {
                    hintData = FileMgr.inputStreamToString(inputStream);
                } finally {
                    inputStream.close();
                }
            }

            LogUtils.logMsg("will update EncryptionKey mDownloadedKeyTimeStamp=" + extKeyRecNew.getDownloadedKeyDatetime() + " stored mTimestamp=" + extKeyRecOld.mTimeStamp);
            mItemMgr.updateEncryptionKeyWithExternalData(extKeyRecNew, hintData);
            mSyncTask.updateProgress(getStringArr( R.string.KeychainPwdChangedMsg));
        }

		// store key identifiers if missing
		if(TextUtils.isEmpty(extKeyRecOld.mIdentifierSL3) && TextUtils.isEmpty(extKeyRecOld.mIdentifierSL5)) {
			extKeyRecOld.mIdentifierSL3 = extKeyRecNew.mIdentifierSL3;
			extKeyRecOld.mIdentifierSL5 = extKeyRecNew.mIdentifierSL5;
            mItemMgr.updateExternalKeyIdentifiers(extKeyRecOld);
		}
		
		return extKeyRecNew;
	}

    @Override
    public SyncResult performSyncPwd(String path, String pwdNew, String hintNew) throws Exception {
        String hintFilePath = path + "/data/default/.password.hint";
        SimpleDateFormat writeFormat = new SimpleDateFormat("MMdd_hhmmss");
        writeFormat.format(new Date());

        mSyncTask.updateProgress(getStringArr(R.string.SyncPasswordMsg));

        try {
            if (!TextUtils.isEmpty(hintNew)) {
                DropboxUtils.fileExists(mSyncTaskDropbox, hintFilePath);
                DropboxUtils.uploadItem(mSyncTaskDropbox, path + "/data/default/", hintNew.getBytes(), ".password.hint");
                mSyncTask.updateProgress(null, "hint updated timestamp");
            }

            ExternalKeyRec extKeyRecOld = loadExternalKey(path);
            String encPwdNewStr = extKeyRecOld.toNewJsonStr(pwdNew);

	        mSyncTask.updateProgress(null, "Generated encryptionKeys.js file");
            //update encryptionKeys
            FileMetadata resMetaData = DropboxUtils.uploadItem(mSyncTaskDropbox, path + "/data/default/", encPwdNewStr.getBytes(), "encryptionKeys.js");
	        mSyncTask.updateProgress(null, "Updated encryptionKeys.js");
            // This stores the same kind of value that loadExternalKey later compares with the
            // stored timestamp when deciding whether the remote key file changed.
            mItemMgr.updateExternalKeyTimestamp(SyncProcessorHelper.getRemoteTime(resMetaData.getServerModified()));

            String pwdKeyFileDataStr = getPasswordKeyFileAsString(path, extKeyRecOld);
            if (!TextUtils.isEmpty(pwdKeyFileDataStr)) {
                DropboxUtils.uploadItem(mSyncTaskDropbox, path + "/data/default/", pwdKeyFileDataStr.getBytes(), "1password.keys");
	            mSyncTask.updateProgress(null, "uploaded 1password.keys");
                DropboxUtils.uploadItem(mSyncTaskDropbox, path + "/data/default/", pwdKeyFileDataStr.getBytes(), ".1password.keys");
	            mSyncTask.updateProgress(null, "uploaded .1password.keys");
	            String[] msg = getStringArr(R.string.SyncCompletedMsg);
		        mSyncTask.updateProgress(msg);
                return new SyncResult(SyncStatusEnum.SUCCESS, msg[0]);
            } else {
                // A corrupted 1password.keys file, meaning one with no dict entries, ends the
                // password change as FAILED after encryptionKeys.js has already been replaced.
                return new SyncResult(SyncStatusEnum.FAILED, ".1keys file is null");
            }

        } catch (Exception ex) {
            SyncTaskAbs.mBHasErrorsLastSync = true;
            mSyncTask.updateProgress(getStringArr(R.string.SyncPwdErrorMsg, Utils.getStacktraceString(ex)));
            // Progress already shows the password error, and getResultForSyncFailure adds its own
            // status-specific message.
            return getResultForSyncFailure(ex, path);
        }
    }

    /**
     * Downloads 1password.keys, an XML document with dict entries inside its first array, and
     * rewrites their values from the key model. The first dict's "string" element holding SL5 or
     * SL3 decides its level: with SL3 the first dict is updated as SL3 and the second, if present,
     * as SL5. If neither string is found, the first dict is treated as SL3. Returns the serialized
     * document, or null when there is no dict.
     */
    private String getPasswordKeyFileAsString(String path, ExternalKeyRec encryptionKeysModel) throws Exception {

        String pwdKeyPath = path + "/data/default/1password.keys";
        InputStream inputStream = DropboxUtils.downloadFile(mSyncTaskDropbox, pwdKeyPath);
        Document doc = XMLUtils.getXMLDocument(inputStream);
        NodeList rootItemList = doc.getElementsByTagName("array");

        Element rootParent = (Element) rootItemList.item(0);
        NodeList xmlItems = rootParent.getElementsByTagName("dict");
        int pairCount = xmlItems.getLength();
        if (pairCount == 0) {
            LogUtils.logMsg("Error passwordKeys file corrupted");
            return null;
        }
        Element mainItem = (Element) xmlItems.item(0);
        NodeList pairList = mainItem.getChildNodes();

        boolean isSl5File = false;
        Element pairNode;
        Node node;
        for (int i = 0; i < pairList.getLength(); i++) {
            node = pairList.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) continue;
            pairNode = (Element) node;
            String propName = pairNode.getNodeName();
            String keyStr = XMLUtils.getElementValue(pairNode);
            // The loop stops at the first matching string element, so only one level marker per
            // dict is considered.
            if (propName.equals("string") && (keyStr.equals("SL5") || keyStr.equals("SL3"))) {
                isSl5File = keyStr.equals("SL5");
                break;
            }
        }
        updatePwdKeyXMLValues(pairList, encryptionKeysModel, isSl5File);
        //work with second item
        if (pairCount > 1) {
            Element parentItem = (Element) xmlItems.item(1);
            updatePwdKeyXMLValues(parentItem.getChildNodes(), encryptionKeysModel, !isSl5File);
        }

        return XMLUtils.getXmlDocumentAsString(doc);
    }

    /**
     * Resolves both paths canonically, which removes ".." parts and follows links, and requires
     * the target to lie strictly below the folder. With folder /x/att, "../a" resolves to /x/a and
     * fails; an empty name resolves to /x/att itself and also fails, because of the trailing
     * separator.
     */
    private static boolean isInsideFolder(String folderPath, String name) throws IOException {
        File folder = new File(folderPath).getCanonicalFile();
        File target = new File(folder, name).getCanonicalFile();
        return target.getPath().startsWith(folder.getPath() + File.separator);
    }

    /**
     * Mirrors a/default/files, which holds one remote subfolder per item with ".def" definition
     * files, into the local attachments directory. With no remote attachments the whole local
     * directory is deleted. Otherwise a folder is rebuilt only when its remote .def count differs
     * from its local file count. Each definition gives a file name and an encryption key, and the
     * file with the same path minus ".def" is downloaded, checked for size and saved with a
     * derived key. Errors are reported per folder and never end the item sync.
     */
    private void syncAttachments(String sourcePath, ExternalKeyRec extKeyRecNew) {
		//max attachment size is 1Mb on Intel cpu, 5Mb otherwise
		boolean isProcessorTypeIntel = Utils.isProcessorTypeIntel();

		mSyncTask.updateProgress(getStringArr(R.string.DownloadingAttachmentsMsg));
		LogUtils.logMsg("====syncAttachments=====");
		
		String path = sourcePath + "/a/default/files";
		
		try {
			FolderMetadata attachFolderMeta = null;
			try {
				//check if there are any attachments 
				attachFolderMeta = DropboxUtils.getFolderMetadata(mSyncTaskDropbox, path);
			} catch(GetMetadataErrorException ex) {
				//dont bother...attachFolderMeta will stay NULL
			}
			List<Metadata> attachFolderEntries = (attachFolderMeta == null) ? null : DropboxUtils.getFolderContents(mSyncTaskDropbox, path);
			final String attachmentsPath = mSyncTask.getListener().getContext().getFilesDir().getAbsolutePath()
                                                       + "/attachments/";
			// An existing but empty remote folder counts the same as a missing one.
			boolean haveAttachments = (attachFolderMeta != null && !attachFolderEntries.isEmpty());

			// With nothing remote, local attachments are removed so deleted remote attachments do
			// not linger; a delete failure is logged and flagged only.
			if(!haveAttachments) {
				mSyncTask.updateProgress(getStringArr(R.string.NoAttachmentsMsg));

				//check if file exist and delete all
				File atDirectory = new File(attachmentsPath);
				try {
					if(atDirectory.exists()) {
                        String[] msg = getStringArr(R.string.DeletedLocalAttachmentsMsg, atDirectory.getAbsolutePath());
						//delete local attachments folder...
						FileMgr.deleteDirectory(atDirectory);
						mSyncTask.updateProgress(msg);
						LogUtils.logMsg(msg[0]);
					}
				} catch (Exception ex) {
					// Ingore delete existing file errors
	                SyncTaskAbs.mBHasErrorsLastSync = true;
					LogUtils.logMsg("cannot delete local attachment directory:" + Utils.getStacktraceString(ex));
				}
				return;
			}

			int attachcount = 0;
			for (Metadata attachFolderEntry : attachFolderEntries) {
                try {
                	if(!(attachFolderEntry instanceof FolderMetadata)) continue;
                	
					String attachFolderName = attachFolderEntry.getName();
					// Folder names that would resolve outside the local attachments directory
					// abort this folder through the catch below.
					if (!isInsideFolder(attachmentsPath, attachFolderName)) {
						throw new Exception("ERROR: invalid attachment folder name");
					}
					File localAttachmentFolder = new File(attachmentsPath + attachFolderName);
					List<Metadata> metaFileList = DropboxUtils.getFolderContents(mSyncTaskDropbox, attachFolderEntry.getPathLower());
	
					// An empty remote folder is skipped and its local copy is left untouched.
					if (metaFileList.isEmpty()) continue;
	
					boolean exists = localAttachmentFolder.exists();
	
					if(!exists) {
						LogUtils.logMsg("directory for file " + attachFolderEntry.getName() + "  does not exist. Create " + attachmentsPath + attachFolderName + " and load all attachments");
					} else {
						//check if same number of attachments
						int serverFCount = 0;
						for(Metadata metaItem : metaFileList) {
							if(metaItem instanceof FileMetadata) {
		                		if(metaItem.getName().endsWith(".def")) serverFCount++;
							}
	                	}
						// Remote .def files are compared with all local files. For example, 3
						// definitions remotely and 3 files locally is taken as unchanged, even if
						// the contents differ.
						int localFCount = localAttachmentFolder.listFiles().length;
						if(localFCount == serverFCount) {
							//same number of files will assume no change
							LogUtils.logMsg("same number of attachments (" + localFCount + ") for folder:"+localAttachmentFolder.getName() + "(continue)");
							continue;
						}
						//delete folder all together and restore below
						LogUtils.logMsg("remote attachments: " + serverFCount + " locally have only : " + localAttachmentFolder.listFiles().length + " delete folder:"+localAttachmentFolder.getName() + " getting all new attach and replacing existing ones");
						// On a count mismatch the local folder is dropped and fully rebuilt,
						// rather than patched.
						FileMgr.deleteDirectory(localAttachmentFolder);
					}
					localAttachmentFolder.mkdirs();
					LogUtils.logMsg("saved folder: " + localAttachmentFolder.getName() + " system:" + System.currentTimeMillis() / 1000 * 1000);
					String[] msg = getStringArr(R.string.GettingAttachmentFolderMsg, localAttachmentFolder.getName());
					mSyncTask.updateProgress(msg);
					
					for (Metadata attachFileEntry : metaFileList) {
						if (attachFileEntry instanceof FileMetadata && attachFileEntry.getName().endsWith(".def")) {
							byte[] keyData = null;
							checkMemoryLow(); //throw exception and stop 
							// Each .def file is read first; one that fails to download is skipped.
							InputStream inputStream = DropboxUtils.downloadFile(mSyncTaskDropbox, attachFileEntry.getPathLower());
							if (inputStream == null) continue;
							
							String fileContent = FileMgr.inputStreamToString(inputStream);
							LogUtils.logMsg("Processing defn file...");
							
							String keyDataStr = null;
		                    String filenameStr = null;
		                    try {
								JSONObject jObj = new JSONObject(fileContent);
								filenameStr = jObj.getString("filename");
								keyDataStr = jObj.getString("encryptionKey");
	                        } catch(JSONException ex) {
	                        	SyncTaskAbs.mBHasErrorsLastSync = true;
                        		Document xDoc = XMLUtils.getXMLDocument(fileContent);
								Element rootParentItem = (Element) xDoc.getElementsByTagName("plist").item(0);
								NodeList items = rootParentItem.getElementsByTagName("dict");
								if (items.getLength() == 0) throw new Exception("cannot read xml defn for attachFileEntry.path");
								Element childItem = (Element) items.item(0);
								NodeList pairsList = childItem.getChildNodes();
								
								Node node;
								Element pairNode;
								
								for (int i = 0; i < pairsList.getLength(); i++) {
									node = pairsList.item(i);
									if (node.getNodeType() != Node.ELEMENT_NODE) continue;
									pairNode = (Element) node;
									String propName = pairNode.getNodeName();
									String keyStr = XMLUtils.getElementValue(pairNode);
									if (propName.equals("key")) {
										String nextStrVal = XMLUtils.getNextElementValue(node);
										if (keyStr.equals("encryptionKey")) {
											keyDataStr = nextStrVal;
										} else if (keyStr.equals("filename")) {
											filenameStr = nextStrVal;
										}
									}
								}
	                        }
	                        
	                        // Both values are trimmed, and an empty one throws, which abandons the
	                        // rest of this folder, not just this file.
	                        if (TextUtils.isEmpty(keyDataStr)) keyDataStr = "";
	                        keyDataStr = keyDataStr.trim();
                            if (TextUtils.isEmpty(filenameStr)) filenameStr = "";
	                        filenameStr = filenameStr.trim();
							if (keyDataStr.length() == 0 || filenameStr.length() == 0) {
								throw new Exception("ERROR: cannot load attachment defn");
							} else if (!isInsideFolder(attachmentsPath + attachFolderName, filenameStr)) {
								throw new Exception("ERROR: invalid attachment file name");
							} else {
                                LogUtils.logMsg("attach file:" + attachFileEntry.getPathLower() + " size:" + ((FileMetadata)attachFileEntry).getSize());
                                // The data file is the .def path with ".def" removed, so
                                // "/a/x/doc.pdf.def" gives "/a/x/doc.pdf".
                                inputStream = DropboxUtils.downloadFile(mSyncTaskDropbox, attachFileEntry.getPathLower().replace(".def", ""));
                                FileMetadata fileMetaData = DropboxUtils.getFileMetadata(mSyncTaskDropbox, attachFileEntry.getPathLower().replace(".def", ""));
                                if (inputStream == null || fileMetaData == null) {
                                    if (inputStream != null) inputStream.close();
                                    continue;
                                }
                                long cLen = fileMetaData.getSize();
							    // Files over the processor-specific limit are reported and
							    // skipped, without setting the error flag.
							    if(cLen > (isProcessorTypeIntel ? (CommonConstants.MAX_ATTACHMENT_SIZE_INTEL_PROCESSOR_BYTES) : (CommonConstants.MAX_ATTACHMENT_SIZE_BYTES))) {
							    	//skip files over the size limit
							        mSyncTask.updateProgress(getStringArr(R.string.AttachFileTooBigMsg, new String[] { fileMetaData.getName(), "" + cLen/1024 }));
							        inputStream.close();
							    	continue;
							    }
							}
    
							// The per-attachment key is derived from the definition's key string
							// and the external key record; no key means the file is skipped.
							keyData = getEncryptionKeyForAttachment(keyDataStr, extKeyRecNew);
							if (keyData == null || keyData.length == 0) {
								//no key: skip this attachment
								inputStream.close();
								continue;
							}

							// The whole file is read into memory before saving, and the time is
							// passed in seconds; only successful saves count toward the final
							// message.
							boolean saved = saveAttachmentFile(FileMgr.inputStreamToBa(inputStream), keyData, attachmentsPath + attachFolderName, filenameStr, System.currentTimeMillis() / 1000);
							if(saved) attachcount++;
						}
					}
                } catch (Exception ex) {
            		SyncTaskAbs.mBHasErrorsLastSync = true;
                    String[] errMsg = getStringArr(R.string.CannotGetAttachmentMsg, new String[] { attachFolderEntry.getPathLower(), Utils.getStacktraceString(ex)});
                    mSyncTask.updateProgress(errMsg);
                    LogUtils.logMsg(errMsg[0]);
                }
			}
			// Reports done when at least one file was saved, and up to date otherwise, even if
			// some folders failed.
			mSyncTask.updateProgress(getStringArr( (attachcount > 0) ? R.string.DoneMsg : R.string.AttachmentsUptodateMsg));
			LogUtils.logMsg("====done syncAttachments=====");
				
		} catch (Exception ex) {
			SyncTaskAbs.mBHasErrorsLastSync = true;
			mSyncTask.updateProgress(getStringArr(R.string.CannotGetAttachmentsMsg, Utils.getStacktraceString(ex)));
		}
	}
}
