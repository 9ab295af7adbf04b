/*
 * Two-way sync between the local records and a keychain folder on Dropbox, using the older Dropbox
 * client (DropboxAPI) and Android file storage. performSync first lists the "/data/default"
 * folder, then loadExternalKey downloads and checks encryptionKeys.js, then loadDataFiles compares
 * each remote ".1password" file's modified time with the local item's mUpdatedDate to pick
 * downloads and uploads, and finally syncAttachments copies "/a/default/files" into the app's
 * "attachments" directory. performSyncPwd instead backs up and rewrites the remote key files and
 * hint for a new password. Any problem sets the shared static SyncTaskAbs.mBHasErrorsLastSync, and
 * all remote times are handled as whole seconds from getRemoteTime.
 */
package com.landeria.onepassword.sync;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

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
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.StatusLine;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Works on the DropboxAPI from getApi(), reports through mSyncTask and saves through mItemMgr, all
 * supplied by the Dropbox base class.
 */
public class SyncProcessorDropbox extends SyncProcessorAbsDropbox {

	SyncProcessorDropbox(SyncTaskDropbox syncTask) {
		super(syncTask);
	}

	/**
	 * Always returns a result and never throws: every failure, including a rejected key, is turned
	 * into a SyncResult by getResultForSyncFailure.
	 */
	@Override
	public SyncResult performSync(String dropboxRemotePath) {

		SyncResult retVal;
		List<DropboxAPI.Entry> keychainEntries = null;
		try {
			// The folder is listed before the key is checked, so a missing keychain folder fails
			// the whole sync through the catch below.
			keychainEntries = (getApi().metadata(dropboxRemotePath + "/data/default", 0, null, true, null)).contents;
			
			// Throws SyncException when the key file is missing, corrupt, or no longer matches the
			// stored key; it returns null only when saving a key during a password restore fails.
			ExternalKeyRec externalKeyRec = loadExternalKey(dropboxRemotePath);
			if( externalKeyRec!=null && externalKeyRec.isValid()){
				// A non-empty master password means a restore run: loadExternalKey has already
				// validated and saved the key, so no items are synced and success is returned at
				// once.
				if(TextUtils.isEmpty(mSyncTask.getMasterPwd())){ //we are not changing password so get the data
					Utils.logMsg( "Loaded secure keys SL3="+ externalKeyRec.getEncrKeyArraySL3().length + " SL5="+ externalKeyRec.getEncrKeyArraySL5().length);
					mSyncTask.updateProgress( null, getStringArr(R.string.GotMetadataMsg));
					retVal = loadDataFiles(getApi(), keychainEntries, dropboxRemotePath, externalKeyRec);
					// Attachments are fetched only after the data files load without an exception,
					// because the attachment keys come from the same external key.
					if( retVal.mSyncStatus == CommonConstants.SyncStatusEnum.SUCCESS){
						syncAttachments(dropboxRemotePath, externalKeyRec);
					}
				}else{
					retVal = new SyncResult(CommonConstants.SyncStatusEnum.SUCCESS,"");
				}
			}else{
				// Reached when the key came back null or invalid; the message goes to the catch
				// like any other failure.
				throw new Exception(getString(R.string.EncrKeyInvalidMsg));
			}
		} catch (Exception ex) {
			retVal = getResultForSyncFailure(ex, dropboxRemotePath);
		}
		return retVal;
	}

	/**
	 * Picks the status and the progress text for a failure. An exception carrying a known status
	 * keeps that status; a SyncException shows its own message and becomes ENCRYPTION_KEY_CHANGED
	 * only when that message equals EncrKeyChangedMsg; anything else is FAILED with a generic
	 * message plus the path and stack trace.
	 */
	private SyncResult getResultForSyncFailure(Exception ex, String dropboxRemotePath) {
		SyncTaskAbs.mBHasErrorsLastSync=true;
		CommonConstants.SyncStatusEnum syncStatusEnum = CommonConstants.SyncStatusEnum.FAILED;
		if( Utils.getSyncStatusEnum(ex) != CommonConstants.SyncStatusEnum.FAILED){ //the exception carries a known sync status so use its message
			mSyncTask.updateProgress(getString(CommonConstants.SyncErrorEnum.sLastSyncErrorEnum.getMsgResId()), new String[]{ex.getLocalizedMessage(),ex.getMessage()});
			syncStatusEnum = Utils.getSyncStatusEnum(ex);
		}else{ //unknown failure so generic msg only

			if(ex instanceof  SyncException ){
				mSyncTask.updateProgress( ex.getLocalizedMessage(), new String[]{ex.getLocalizedMessage(),ex.getMessage()});
				if(ex.getLocalizedMessage().equals(mSyncTask.getString(R.string.EncrKeyChangedMsg)))
					syncStatusEnum = CommonConstants.SyncStatusEnum.ENCRYPTION_KEY_CHANGED;
			}else{
				mSyncTask.updateProgress(getString(R.string.SyncFailedGenericMsg), getStringArr(R.string.CannotGetDataFilesMsg, new String[]{dropboxRemotePath, Utils.getStackTraceFormatted(ex)}));
			}
		}
		return new SyncResult(syncStatusEnum);
	}

	/**
	 * Decides which files to download and which items to upload, then runs both. For an item in
	 * both places, a remote time of 1700 against a local mUpdatedDate of 1600 means download, 1500
	 * means upload, and 1600 means nothing. The result is always SUCCESS; errors leave as
	 * exceptions.
	 */
	private SyncResult loadDataFiles(DropboxAPI<AndroidAuthSession> api, List<DropboxAPI.Entry> contents, String dropboxRemotePath, ExternalKeyRec externalKeyRec) throws Exception{
		// Hashtable rejects null keys and values, so an item with a null mUuId would throw here.
		Map<String, GenericItemBase> existingItemsMap = new Hashtable<>();
		// Used only as a set of the valid uuids found remotely; key and value are the same string.
		Map<String, String> remoteEntriesMap = new Hashtable<>();
		List<DropboxAPI.Entry> entriesToDownload = new ArrayList<>();
		List<GenericItemBase> itemsToUpload = new ArrayList<>();
		String finalMsg;

		Utils.logMsg( "loading data files...");
		int noOfActualUploads=0;
		String dataFolderPath = dropboxRemotePath + "/data/default" + "/";

		//data files
		List<GenericItemBase> items = mSyncTask.getListener().getRecordMgr().getAllItems();

		for (GenericItemBase item : items) {
			existingItemsMap.put(item.mUuId, item);
		}

		Utils.logMsg( "remote files total:" + contents.size() + " existing items:" + existingItemsMap.size());
		// With no local items, every remote entry is passed on unfiltered, including other files
		// and conflicted copies; downloadItems then skips names that do not end in "1password".
		if (existingItemsMap.isEmpty()){
			// The same list object is used; no entries are copied.
			entriesToDownload=contents; //copy all entries
		}else{
			for (DropboxAPI.Entry entry : contents) {
				String remoteFileUuId = entry.fileName();
				// Whole seconds, the same unit as mUpdatedDate is compared in.
				long remoteUpdatedDate = getRemoteTime(entry.modified);
				// Only item files are compared; files such as encryptionKeys.js or 1password.keys
				// are ignored in this branch.
				if (remoteFileUuId.endsWith(".1password")) {
					// Drops the extension, for example "3F2A-9B.1password" becomes "3F2A-9B".
					remoteFileUuId = remoteFileUuId.substring(0, remoteFileUuId.lastIndexOf("."));
					// The pattern accepts only hex digits and hyphens, so "3F2A-9B" passes and
					// "notes" fails; because of the * quantifier an empty name also passes.
					if (remoteFileUuId.contains("conflicted copy") || !Pattern.compile("^[0-9a-fA-F-]*$").matcher(remoteFileUuId).matches()) { //conflicted copy or invalid uuId so skip it
						Utils.logMsg( "WARNING: file " + remoteFileUuId + " is not valid uuId (skipped)" );
					}else {
						remoteEntriesMap.put(remoteFileUuId, remoteFileUuId);
						// Items that are tombstoned locally are never compared, so they are
						// neither downloaded nor uploaded. Their uuid is still in
						// remoteEntriesMap, which keeps the pass below from queuing them.
						if (existingItemsMap.containsKey(remoteFileUuId)) {
							if(!existingItemsMap.get(remoteFileUuId).isTombstoned()) { //item is not tombstoned yet
								long recordUpdatedDate = existingItemsMap.get(remoteFileUuId).mUpdatedDate;
								if (remoteUpdatedDate > recordUpdatedDate) {
									entriesToDownload.add(entry);
									Utils.logMsg( "will update:" + remoteFileUuId + " rec date =" + recordUpdatedDate + " rem date=" + remoteUpdatedDate);
								} else if (remoteUpdatedDate < recordUpdatedDate) {
									itemsToUpload.add(existingItemsMap.get(remoteFileUuId));
									Utils.logMsg( "remote" + remoteUpdatedDate + " < record " + recordUpdatedDate + " add " + remoteFileUuId.substring(0, 5) + " to list");
								}
							}
						} else {
							entriesToDownload.add(entry);
							Utils.logMsg( "new item will create:" + entry.fileName());
						}
					}
				}
			}
		}
		// Items with no remote file are uploaded, except tombstoned ones; an item that was
		// tombstoned locally and is absent remotely is never sent.
		for (GenericItemBase item : items) {
			if (!remoteEntriesMap.containsKey(item.mUuId)) { // record was not in remote directory
				if(!item.isTombstoned()){
					Utils.logMsg( "adding " + item.mUuId + " to list");
					// With duplicate uuids in the local list, the map returns the last item put
					// for that uuid, so it may be queued more than once.
					itemsToUpload.add(existingItemsMap.get(item.mUuId));
				}
			}
		}
		// Downloads always run before uploads, and the upload call is skipped when nothing is
		// queued.
		int noOfActualDownloads = downloadItems(entriesToDownload, externalKeyRec);
		if (!itemsToUpload.isEmpty()) {
			noOfActualUploads = uploadItems(getApi(), itemsToUpload, dataFolderPath, externalKeyRec);
		}

		// Chooses the summary: any upload reports both counts, downloads alone report only the
		// download count, otherwise the nothing-to-sync text; for example 3 downloads and 0
		// uploads give SyncFinalResultNoUploadsMsg with "3".
		if( noOfActualUploads>0){
			finalMsg=Utils.getStringWithParams(getString(R.string.SyncFinalResultMsg), new String[]{noOfActualDownloads+"", noOfActualUploads+""});
		}else if (noOfActualDownloads>0 && noOfActualUploads==0){
			finalMsg=Utils.getStringWithParams(getString(R.string.SyncFinalResultNoUploadsMsg), new String[]{noOfActualDownloads+""});
		}else{
			finalMsg=getString(R.string.SyncFinalResultNothingToSyncMsg);
		}

		Utils.logMsg("completed loading data files : uploaded:"+noOfActualUploads + " downloaded:"+noOfActualDownloads);
		SyncResult syncResult = new SyncResult(CommonConstants.SyncStatusEnum.SUCCESS,finalMsg );
		// Tombstones are not counted as downloads, so a run that only received tombstones does not
		// ask for a list refresh.
		if(noOfActualDownloads>0) //update screen only if data was changed
			syncResult.setRefreshListView();
		return syncResult;
	}

	/**
	 * Fetches each chosen entry, turns it into a GenericItem and saves it with saveImportedItem,
	 * reporting progress per file. Returns the number of non-tombstone items saved. A failure on
	 * one file is reported and that file is skipped; only an exception whose status is RECOVERABLE
	 * stops the loop and leaves the method.
	 */
	private int downloadItems(List<DropboxAPI.Entry> entriesToDownload, ExternalKeyRec externalKeyRec) throws Exception {
		String msgs[];
		int noOfFilesToDownload = entriesToDownload.size();
		int noOfActualDownloads=0;
		boolean showWarning = false;
		Utils.logMsg("Downloading items:" + noOfFilesToDownload + " ...");
		if(noOfFilesToDownload>0){
			// The plural form is picked from the number of entries, which may include files later
			// skipped.
			msgs=  getQuantityArr(R.plurals.FoundDownloadsMsg, noOfFilesToDownload);
		}else{
			msgs=  getStringArr(R.string.NoUpdatesFoundMsg);
		}
		mSyncTask.updateProgress(msgs);
		for (DropboxAPI.Entry entry : entriesToDownload) {
			String fileName = entry.fileName();
			// The suffix is checked without its dot, then everything from the last dot on is
			// removed.
			if (fileName.endsWith("1password")) {
				fileName = fileName.substring(0, fileName.lastIndexOf("."));
				DropboxAPI.DropboxInputStream fileDownload = null;
				try {
					boolean isTombstone =false;
					// A file of 3 bytes or less is never downloaded and is treated as a tombstone;
					// a 2-byte file, for example, marks its item as deleted.
					if( entry.bytes > 3) {
						fileDownload = getDownloadedFile(getApi(), entry.path);
					}else{
						isTombstone = true;
					}
					GenericItem item = null;
					// getDownloadedFile can return null after failed retries; downloadedFileOk
					// decides whether the stream is usable.
					if (isTombstone || Utils.downloadedFileOk(fileDownload)) {
						JSONObject importedFileJSon = null;
						try {
							// Checked before the whole file is read into one string.
							checkMemoryLow();
							if (!isTombstone) {
								long fileSize = fileDownload.getFileInfo().getFileSize();
								// Files over 256000 bytes are skipped and reported in KB, so
								// 300000 bytes shows as 292.
								if (fileSize > 256000L) {
									if (fileName.length() > 8)
										fileName = fileName.substring(0, 4) + "..." + fileName.substring(fileName.length() - 4, fileName.length());
									msgs = getStringArr(R.string.DataFileTooBigMsg, new String[]{fileName, ""+(fileSize/1024)});
									mSyncTask.updateProgress(msgs);
									fileDownload.close();
									// The stream is closed and the file skipped before the counter
									// is raised.
									continue;
								}
								importedFileJSon = new JSONObject(FileMgr.inputStreamToString(fileDownload));
							}
						} catch (JSONException jEx) {
							showWarning = true;
							mSyncTask.updateProgress( getStringArr(R.string.InvalidJsonFileMsg, fileName));
							continue;
						}
						// A tombstone item carries only its uuid and the tombstone flag; no JSON
						// is read.
						if( isTombstone) { //the file was modified to be empty so treat it as tombstone
							item = new GenericItem();
							item.setTombstoned();
							item.mUuId = fileName;
						}else if (importedFileJSon != null) {
							String itemTypeName = Utils.getJsonProperty(importedFileJSon, "typeName");
							// Items with no typeName or an obsolete type are reported, with "NULL"
							// shown for a missing name, and are not saved.
							if (TextUtils.isEmpty(itemTypeName) || itemTypeIsObsolete(itemTypeName)) {//skip
								String typeName = TextUtils.isEmpty(itemTypeName)? "NULL" : itemTypeName;
								mSyncTask.updateProgress( getStringArr(R.string.IgnoredItemTypeMsg, typeName));
								continue;
							} else {
								item = new GenericItem().init1Pass(importedFileJSon, externalKeyRec);
							}
						}
						// The item takes the remote modified time in seconds, so the next sync
						// sees equal times and leaves it alone.
						item.mUpdatedDate = getRemoteTime(entry.modified);
						// The returned id names a string array whose first entry is the user text
						// and second the debug text for what the save did.
						int actionResId = saveImportedItem(item);
						String debugMsg, userMsg, fileString;
						// Names longer than 6 characters keep the first and last 6, so
						// "0123456789ABC" becomes "012345...789ABC".
						if (fileName.length() <= 6) {
							fileString = fileName;
						} else {
							fileString = fileName.substring(0, 6) + "..." + fileName.substring(fileName.length() - 6, fileName.length());
						}
						// Tombstones are saved but not counted.
						if(!isTombstone) noOfActualDownloads++;
						String statusMsg = Utils.getStringWithParams(getString(R.string.GotFileOutOfMsg), new String[]{noOfActualDownloads + "", noOfFilesToDownload + ""});

						// Refreshes on each multiple of 30; since a tombstone leaves the count
						// unchanged, a tombstone right after the 30th item refreshes again.
						if(noOfActualDownloads % 30==0) // refresh UI every 30 records
							mSyncTask.refreshResultSet();

						if(item==null || item.isTombstoned()) {
							mSyncTask.updateProgress(getString(R.string.IgnoredTombstonedMsg), new String[]{fileString+"(tombstone)", fileString+"(tombstone)"});
						}else{
							String[] actions = getStringArr(actionResId);
							userMsg = getStringArr(R.string.GotFileMsg, new String[]{fileString, actions[0]})[0];
							debugMsg = getStringArr(R.string.GotFileMsg, new String[]{fileString, actions[1]})[1];
							mSyncTask.updateProgress(statusMsg, new String[]{userMsg, debugMsg});
						}
					}else{
						// When the stream exists but is not usable, its HTTP status line supplies
						// the reason and code; with no stream the text stays "unknown" and the
						// code 0.
						String errorMsg = "unknown";
						int errorCode = 0;
						if(fileDownload!=null) { // if stream was successfully received as input stream
							StatusLine statusLine = fileDownload.getFileInfo().getHttpResponse().getStatusLine();
							errorMsg = statusLine.getReasonPhrase();
							errorCode = statusLine.getStatusCode();
						}
						msgs = getStringArr(R.string.ErrorGettingFileMsg, new String[]{fileName, errorMsg, errorCode+""});
						mSyncTask.updateProgress(null,msgs);
					}
				} catch (Exception ex) {
					msgs = getStringArr(R.string.ErrorGettingFileSimpleMsg, new String[]{fileName, Utils.getStackTraceFormatted(ex)});
					Utils.logMsg(msgs[1]);
					mSyncTask.updateProgress(msgs);

					showWarning = true;
					// A RECOVERABLE failure is re-thrown, ending the loop; loadDataFiles passes it
					// on to performSync's catch.
					if( Utils.getSyncStatusEnum(ex)==CommonConstants.SyncStatusEnum.RECOVERABLE)
						throw ex; //re throw original exception
				}
			}
		}
		// The closing message and the error flag are set only when something was queued; an empty
		// queue already showed NoUpdatesFoundMsg.
		if(noOfFilesToDownload > 0){
			if(showWarning) SyncTaskAbs.mBHasErrorsLastSync=true; //WARNING OPTION SHOULD BE ENABLED IF WARNING WAS SHOWN

			mSyncTask.updateProgress(	getString(R.string.DownloadCompletedMsg),
								getStringArr(!showWarning?R.string.DownloadCompletedMsg:R.string.ErrorsDuringDownloadMsg));
		}
		Utils.logMsg( "downloaded files:" + noOfActualDownloads + " out of " + noOfFilesToDownload);
		return noOfActualDownloads;
	}

	/**
	 * The modified time is read from the stream's metadata before the stream is consumed, then the
	 * JSON body and that time in seconds build the key record.
	 */
	private ExternalKeyRec getExternalKeyRec(DropboxAPI.DropboxInputStream downloadedFileIs) throws Exception {
		long encrKeyRemoteTimestamp = getRemoteTime(downloadedFileIs.getFileInfo().getMetadata().modified);
		JSONObject downloadedKeyAsJSONObj = new JSONObject(new String(FileMgr.inputStreamToString(downloadedFileIs)));
		return new ExternalKeyRec().init(downloadedKeyAsJSONObj, encrKeyRemoteTimestamp);
	}

	/**
	 * Works in two modes. With a master password (restore), the downloaded key must validate
	 * against it; when no key record exists in memory or the database, the password is saved with
	 * the remote hint if one can be read, then the key is stored. Without one (normal sync), the
	 * key must verify against the stored key using the master key; a newer remote key replaces it,
	 * and empty identifiers are filled in. Every other outcome throws SyncException and sets the
	 * error flag.
	 */
	private ExternalKeyRec loadExternalKey(String dropboxRemotePath) throws Exception {
		ExternalKeyRec externalKeyRec;
		String[] msgs;
		String hint = null;
		String encrKeysPath = dropboxRemotePath + "/data/default" + "/" + "encryptionKeys.js";

		String hintPath = dropboxRemotePath + "/data/default" + "/" + ".password.hint";

		DropboxAPI.DropboxInputStream downloadedFile = getDownloadedFile(getApi(), encrKeysPath);
		// A null or unusable stream after the download retries counts as a missing file and raises
		// ENCRYPTION_KEYS_NOT_FOUND below.
		if (Utils.downloadedFileOk(downloadedFile)) {
			externalKeyRec = getExternalKeyRec(downloadedFile);

			if(externalKeyRec.isValid()) {
				mSyncTask.updateProgress(null, getStringArr(R.string.FoundFileMsg, "encryptionKeys.js"));
			}else{
				SyncTaskAbs.mBHasErrorsLastSync = true;
				msgs = getStringArr(R.string.FileCorruptedMsg, new String[]{"encryptionKeys.js", dropboxRemotePath});
				throw new SyncException(msgs[0], msgs[1]);
			}


			//We are restoring the data so we have a master password (passed by user) so we have to compare it with the current extrn key obj
			String masterPwd = mSyncTask.getMasterPwd();
			// An empty master password selects the normal-sync branch further down.
			if (!TextUtils.isEmpty(masterPwd)) {
				mSyncTask.updateProgress(null, getStringArr(R.string.ValidatingPwdMsg));
				if (EncryptionMgr.validateExternalKey(externalKeyRec, masterPwd)) {
					mSyncTask.updateProgress(getStringArr(R.string.PwdValidatedMsg));
					String pwdHintStr = null;
					try {
						// The password is saved only when neither the in-memory record nor the
						// database holds one; a failed hint download leaves the hint null but does
						// not stop the save.
						if (RecordMgr.getEncrKeyRec() == null) {
							EncrKeyRec encrKeyRec = mItemMgr.getEncrKeyRecFromDb();
							if (encrKeyRec == null) {
								try {
									if (fileExists(getApi(), hintPath)) { //a hint was saved to the destination folder
										downloadedFile = getDownloadedFile(getApi(), hintPath);
										if(Utils.downloadedFileOk(downloadedFile)) {
											pwdHintStr = new String(FileMgr.inputStreamToString(downloadedFile));
											Utils.logMsg("got hint:" + pwdHintStr);
										}
									}
								} catch (Exception ex) {
									SyncTaskAbs.mBHasErrorsLastSync = true;
									Utils.logMsg("Error getting Hint file:" + Utils.getStackTraceFormatted(ex));
								}
								Utils.logMsg("Saving master pwd, hint:" + pwdHintStr);
								mItemMgr.saveEncrKeyRec(masterPwd, pwdHintStr);
								mSyncTask.updateProgress(getStringArr(R.string.SavingMasterPwdMsg));
							}
						}
						// Runs whether or not a master password record was created above.
						mItemMgr.saveNewExternalKey(externalKeyRec);
					} catch (Exception ex) {
						SyncTaskAbs.mBHasErrorsLastSync = true;
						mSyncTask.updateProgress(null, getStringArr(R.string.CannotSaveEncrKeyMsg, Utils.getStackTraceFormatted(ex)));
						externalKeyRec = null;
					}finally {
						// Closes whichever stream was last assigned: the hint stream if one was
						// downloaded, otherwise the key file stream.
						if (downloadedFile != null) downloadedFile.close();
					}
				} else {
					SyncTaskAbs.mBHasErrorsLastSync = true;
					msgs = getStringArr(R.string.InvalidPwdSimpleMsg);
					throw new SyncException(msgs[0], msgs[1]);
				}
			} else {
				// Both the in-memory key record and the stored external key are dereferenced here,
				// so both must exist before a normal sync.
				EncrKeyRec encrKeyRec = RecordMgr.getEncrKeyRec();
				ExternalKeyRec extKeyRecStored = mItemMgr.getExtKeyRecFromDb();
				if( EncryptionMgr.verifyExternalKey(externalKeyRec, extKeyRecStored, encrKeyRec.getMasterKeyBa()) ){
					// A remote key with a later time, say 500 against a stored 400, is taken along
					// with the remote hint; equal or older times keep the stored key.
					if (externalKeyRec.getDownloadedKeyDatetime() > extKeyRecStored.mTimeStamp) {
						DropboxAPI.DropboxInputStream hintFile = getDownloadedFile(getApi(), dropboxRemotePath + "/data/default" + "/" + ".password.hint");
						String remoteHint = null;
						if (Utils.downloadedFileOk(hintFile))
							remoteHint = FileMgr.inputStreamToString(hintFile);
						Utils.logMsg("will update EncryptionKey mDownloadedKeyTimeStamp=" + externalKeyRec.getDownloadedKeyDatetime() + " stored mTimestamp=" + extKeyRecStored.mTimeStamp + " and hint=" + remoteHint);
						mItemMgr.updateEncryptionKeyWithExternalData(externalKeyRec, remoteHint);
						mSyncTask.updateProgress(getStringArr(R.string.KeychainPwdChangedMsg));
					}
					// Only when both stored identifiers are empty are they copied from the
					// downloaded key and saved.
					if(TextUtils.isEmpty(extKeyRecStored.mIdentifierSL3) && TextUtils.isEmpty(extKeyRecStored.mIdentifierSL5)) {//identifiers are empty so fill them from the current key
						extKeyRecStored.mIdentifierSL3= externalKeyRec.mIdentifierSL3;
						extKeyRecStored.mIdentifierSL5= externalKeyRec.mIdentifierSL5;
						mItemMgr.updateExternalKeyIdentifiers(extKeyRecStored);
					}
				}else{
					SyncTaskAbs.mBHasErrorsLastSync = true;
					msgs = getStringArr(R.string.EncrKeyChangedMsg  );
					throw new SyncException(msgs[0], msgs[1]);
				}
			}
		} else {
			SyncTaskAbs.mBHasErrorsLastSync = true;
			msgs = getStringArr(R.string.FileNotExistsMsg, new String[]{"encryptionKeys.js", dropboxRemotePath});
			throw new SyncException(msgs[0], msgs[1], CommonConstants.SyncErrorEnum.ENCRYPTION_KEYS_NOT_FOUND);
		}
		return externalKeyRec;
	}

	/**
	 * Changes the password on the remote keychain. In order it backs up and replaces the hint,
	 * reloads and checks the current key, copies encryptionKeys.js to a timestamped backup and
	 * uploads the key rewritten for pwd, stores its new remote time, then backs up 1password.keys
	 * and uploads the rewritten keys file under both "1password.keys" and ".1password.keys".
	 */
	@SuppressLint("SimpleDateFormat")
	@Override
	public
	SyncResult performSyncPwd(String dropboxRemotePath, String pwd, String hint) throws Exception {

		SyncResult syncResult;
		String hintPath = dropboxRemotePath + "/data/default" + "/" + ".password.hint";
		String hintCopyPath = dropboxRemotePath + "/data/default" + "/" + ".passwordCPY.hint";
		String keysCopyPath;
		String keysPath;
		// The backup suffix is month, day, 24-hour hour, minutes and seconds joined as
		// MMdd_HHmmss.
		String dateTimeStamp = new SimpleDateFormat("MMdd_HHmmss").format(new Date());
		String finalMsg;
		DropboxAPI.Entry entry;
		mSyncTask.updateProgress( getStringArr(R.string.SyncPasswordMsg));

		try {
			// An empty hint leaves the remote hint files untouched.
			if (!TextUtils.isEmpty(hint)) {
				if(fileExists(getApi(), hintPath)) {
					// An earlier hint copy is removed first, so the copy always holds the hint
					// just replaced.
					if (fileExists(getApi(), hintCopyPath)) {
						getApi().delete(hintCopyPath);
						Utils.logMsg("Hint copy deleted");
					}
					entry = getApi().copy(hintPath, hintCopyPath);
					Utils.logMsg("Old hint saved timestamp:" + entry.modified);
				}
				long remoteDate = uploadItem(getApi(), dropboxRemotePath + "/data/default" + "/", hint.getBytes(), ".password.hint");
				Utils.logMsg("hint updated timestamp:" + remoteDate);
			}

			// Re-reads and checks the current remote key; any SyncException it throws is handled
			// by the catch below.
			ExternalKeyRec externalKeyRec = loadExternalKey(dropboxRemotePath);
			String externalKeyJsonStr = externalKeyRec.toNewJsonStr(pwd);
			Utils.logMsg("Ext key generated:" + externalKeyJsonStr);
			keysCopyPath = dropboxRemotePath + "/data/default" + "/";
			// The backup name is "encryptionKeys" plus the timestamp plus ".js".
			keysPath = dropboxRemotePath + "/data/default" + "/" + "encryptionKeys.js".replace(".js", "") + dateTimeStamp + ".js";
			// The backup is made before the upload, so a failed copy throws and leaves the key
			// file unchanged.
			entry = getApi().copy(keysCopyPath+"encryptionKeys.js", keysPath);
			Utils.logMsg("Copied encryptionKey timestamp:" + entry.modified);
			uploadItem(getApi(), dropboxRemotePath + "/data/default" + "/", externalKeyJsonStr.getBytes(), "encryptionKeys.js");
			// Reads the metadata again to get the server's modified time of the new key, which is
			// passed in seconds to updateExternalKeyTimestamp.
			entry = getApi().metadata(keysCopyPath + "encryptionKeys.js", 1, null, false, null);
			Utils.logMsg("Updated encryptionKey timestamp:" + entry.modified);
			mItemMgr.updateExternalKeyTimestamp(getRemoteTime(entry.modified));

			String pwdKeyFileStr = getPasswordKeyFileAsString(dropboxRemotePath, externalKeyRec);
			keysCopyPath = dropboxRemotePath + "/data/default" + "/"+"1password.keys";
			keysPath = dropboxRemotePath + "/data/default" + "/" + "1password.keys".replace(".keys", "") + dateTimeStamp + ".keys";
			// The keys file is backed up even when the rewritten text turns out to be null.
			entry = getApi().copy(keysCopyPath, keysPath);
			// A null string means the keys file had no dict entries; the result is then FAILED and
			// only the new key file and the backup remain changed.
			if(!TextUtils.isEmpty(pwdKeyFileStr)) {
				uploadItem(getApi(), dropboxRemotePath + "/data/default" + "/", pwdKeyFileStr.getBytes(), "1password.keys");
				Utils.logMsg("copied pwd file:" + entry.modified);
				// The same rewritten content is uploaded under both names.
				uploadItem(getApi(), dropboxRemotePath + "/data/default" + "/", pwdKeyFileStr.getBytes(), ".1password.keys");
				Utils.logMsg("copied .pwd file:" + entry.modified);
				finalMsg = getStringArr(R.string.SyncCompletedMsg)[0];
				mSyncTask.updateProgress( getStringArr(R.string.SyncCompletedMsg));
				syncResult = new SyncResult(CommonConstants.SyncStatusEnum.SUCCESS, finalMsg);
			}else{
				syncResult =  new SyncResult(CommonConstants.SyncStatusEnum.FAILED, ".1keys file is null");
			}

		} catch (Exception ex) {
			// Every failure is reported with its stack trace, then getResultForSyncFailure picks
			// the status.
			SyncTaskAbs.mBHasErrorsLastSync = true;
			mSyncTask.updateProgress( getStringArr(R.string.SyncPwdErrorMsg, Utils.getStackTraceFormatted(ex)));
			syncResult = getResultForSyncFailure(ex, dropboxRemotePath);
		}
		return syncResult;
	}

	/*
	 *  Reads the 1password.keys file, updates its key values from the given external key
	 *  and returns the resulting xml as a string (null if the file has no dict entries)
	 */
	private String getPasswordKeyFileAsString(String dropboxRemotePath, ExternalKeyRec externalKey) throws Exception {
		String pwdKeysPath = dropboxRemotePath + "/data/default" + "/" + "1password.keys";
		DropboxAPI.DropboxInputStream downloadedFile = getDownloadedFile(getApi(), pwdKeysPath);
		Document pwdKeysFileDoc = XMLUtils.getXMLDocument(downloadedFile);
		// Takes the dict elements under the first array element of the keys document.
		NodeList dist = ((Element)pwdKeysFileDoc.getElementsByTagName("array").item(0)).getElementsByTagName("dict");

		if(dist.getLength()==0) {
			Utils.logMsg("Error passwordKeys file corrupted: xml:" + XMLUtils.getXmlDocumentAsString(pwdKeysFileDoc));
			return null;
		}
		NodeList dict1Nodes = ((Element) dist.item(0)).getChildNodes();

		boolean isSL5 = false;
		// Looks for the first string child reading "SL5" or "SL3" to tell the level of the first
		// dict; if neither is found the first dict is treated as SL3.
		for (int i = 0; i < dict1Nodes.getLength(); i++) {
			Node node = dict1Nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element elem = (Element) node;
				String elemName = elem.getNodeName();
				String elemValue = XMLUtils.getElementValue(elem);
				if (elemName.equals("string") && (elemValue.equals("SL5") || elemValue.equals("SL3")) ) {
					isSL5 = elemValue.equals("SL5");
					break; // level found so stop reading
				}
			}
		}

		// The first dict is updated for the level found, for example SL3 when its string reads
		// "SL3".
		updatePwdKeyXMLValues(dict1Nodes, externalKey, isSL5);

		// A second dict is updated as the other level; dicts after the second are left unchanged.
		if(dist.getLength()>1){
			updatePwdKeyXMLValues(((Element) dist.item(1)).getChildNodes(), externalKey, !isSL5);
		}
		return XMLUtils.getXmlDocumentAsString(pwdKeysFileDoc);
	}

	/**
	 * Copies attachment folders from "/a/default/files" into the app's "attachments" directory,
	 * one local folder per remote subfolder. A folder is fetched again when the local directory is
	 * older than the remote one or holds a different number of files than the remote ".def"
	 * entries. Each ".def" file gives a filename and an encrypted key; the body is the same path
	 * without ".def". Errors are reported and flagged but never leave this method.
	 */
	private void syncAttachments(String dropboxRemotePath, ExternalKeyRec externalKeyRec) {
		int attachDownloaded=0;
		// Intel devices get a lower size limit for each attachment below.
		boolean isProcessorIntel = Utils.isProcessorTypeIntel();
		mSyncTask.updateProgress( getStringArr(R.string.DownloadingAttachmentsMsg));
		Utils.logMsg("====syncAttachments=====");
		try {
			DropboxAPI.Entry attachFolders;
			try {
				attachFolders = getApi().metadata(dropboxRemotePath + "/a/default/files", 0, null, true, null);
			} catch (DropboxServerException e) {
				// A missing remote attachments folder only reports "no attachments"; unlike the
				// empty-listing case, local attachments are kept.
				if (e.error == DropboxServerException._404_NOT_FOUND) {
					mSyncTask.updateProgress( getStringArr(R.string.NoAttachmentsMsg));
					return;
				}else {
					SyncTaskAbs.mBHasErrorsLastSync = true;
					throw e;
				}
			}
			File filesDir = mSyncTask.getListener().getContext().getFilesDir();
			String attachFoldersDirPath = filesDir.getAbsolutePath() + "/" + "attachments" + "/";
			// When the listing is missing, deleted or has no contents, the whole local attachments
			// directory is removed in the else branch.
			if (attachFolders != null && attachFolders.isDir && !attachFolders.isDeleted && attachFolders.contents != null) {


				for (DropboxAPI.Entry entry : attachFolders.contents) {
					try {

						if(entry.isDir) {

							// Seconds become milliseconds to match File.lastModified, so 1700
							// becomes 1700000.
							long remoteFolderTimestamp = getRemoteTime(entry.modified)*1000; //TO TIMESTAMPWITH MILISECONDS

							String attachFolderLocalPath = attachFoldersDirPath + entry.fileName();
							File dir = new File(attachFolderLocalPath);
							DropboxAPI.Entry attachFiles = getApi().metadata(entry.path, 0, null, true, null);
							// An empty remote folder is skipped and its local directory left as it
							// is.
							if(attachFiles.contents!=null && !attachFiles.contents.isEmpty()){

								if (dir.exists()) {// directory for item already exists so now see what we have to do
									Utils.logMsg("exists dir: " + dir.getName() + " dir.lastModified() :" + dir.lastModified() + " entry.modified:" + remoteFolderTimestamp);
									//count attachment definitions
									int noOfFileAttachInKeychain=0;
									for (DropboxAPI.Entry attachFile : attachFiles.contents) {
										if (attachFile.fileName().endsWith(".def"))
											noOfFileAttachInKeychain++;
									}

									// For example 3 remote ".def" files against 2 local files
									// clears the directory and fetches all again; the local count
									// includes every file in the directory.
									if(dir.lastModified() < remoteFolderTimestamp || dir.listFiles().length != noOfFileAttachInKeychain ) {
										Utils.logMsg("remote attachments: " + noOfFileAttachInKeychain +" locally have only : " + dir.listFiles().length + " delete folder:"+dir.getName()+" getting all new attach and replacing existing ones" );
										FileMgr.deleteDirectory(dir);
									}else {
										Utils.logMsg("same number of attachments (" + noOfFileAttachInKeychain + ") for folder:" + dir.getName() + "(continue)");
										// Same time and count means the folder is already current.
										continue;
									}

								} else {
									Utils.logMsg("directory for file " + entry.fileName() + "  does not exist. Create " + attachFolderLocalPath + " and load all attachments");
								}
								String attachFileName, attachKeyEncrypted;
								// Recreates the directory after a delete or for a new folder.
								dir.mkdirs();
								Utils.logMsg("saved folder: " + dir.getName() + " modified:" + entry.modified + " modifiedTime:" + remoteFolderTimestamp+ " system:"+(System.currentTimeMillis()/1000)*1000);
								mSyncTask.updateProgress( getStringArr(R.string.GettingAttachmentFolderMsg, dir.getName()));

								for (DropboxAPI.Entry attachFileEntry : attachFiles.contents) {

									// Only ".def" entries start a download; the attachment body
									// itself is found by removing ".def" from the path.
									if(attachFileEntry.fileName().endsWith(".def") ){

										checkMemoryLow();
										DropboxAPI.DropboxInputStream attachDefnFile = getDownloadedFile(getApi(), attachFileEntry.path);
										if (Utils.downloadedFileOk(attachDefnFile)) {
											attachFileName = null;
											attachKeyEncrypted = null;
											String defnFileAsStr = FileMgr.inputStreamToString(attachDefnFile);
											Utils.logMsg("Processing defn file:" + defnFileAsStr);
											// The definition is read as JSON first; if that fails
											// it is read as a plist whose key elements "filename"
											// and "encryptionKey" are each followed by their value
											// element, and the error flag is set either way.
											try {
												JSONObject attachDefnJson = new JSONObject(defnFileAsStr);
												attachFileName = attachDefnJson.getString("filename");
												attachKeyEncrypted = attachDefnJson.getString("encryptionKey");
											} catch (JSONException ex) {
												SyncTaskAbs.mBHasErrorsLastSync = true;
												NodeList dist = ((Element) XMLUtils.getXMLDocument(defnFileAsStr).getElementsByTagName("plist").item(0)).getElementsByTagName("dict");
												if(dist.getLength()==0)
													throw new Exception("cannot read xml defn for attachFileEntry.path (" + attachDefnFile.toString() + ")");
												NodeList dictNodes = ((Element) dist.item(0)).getChildNodes();
												for (int i = 0; i < dictNodes.getLength(); i++) {
													Node node = dictNodes.item(i);
													if (node.getNodeType() == Node.ELEMENT_NODE) {
														Element elem = (Element) node;
														String elemName = elem.getNodeName();
														String elemValue = XMLUtils.getElementValue(elem);
														if (elemName.equals("key")) {
															String nextElemValue = XMLUtils.getNextElementValue(node);
															if (elemValue.equals("encryptionKey")) {
																attachKeyEncrypted = nextElemValue;
															} else if (elemValue.equals("filename")) {
																attachFileName = nextElemValue;
															}
														}
													}
												}
											}
											Utils.logMsg("attachmentFileName: " + attachFileName + " keyEncrypted:" + attachKeyEncrypted);
											// Null values become empty and the rest are trimmed;
											// if either is empty the exception ends the current
											// folder, which the per-folder catch reports.
											attachFileName  = TextUtils.isEmpty(attachFileName)? "" : attachFileName.trim();
											attachKeyEncrypted  = TextUtils.isEmpty(attachKeyEncrypted)? "" : attachKeyEncrypted.trim();
											if (attachKeyEncrypted.length() == 0 || attachFileName.length() == 0) {
												throw new Exception("ERROR: cannot load attachment defn from " + defnFileAsStr);
											}
											// Names that resolve outside the folder, such as
											// "../x", are skipped.
											if (!isInsideFolder(attachFolderLocalPath, attachFileName)) {
												SyncTaskAbs.mBHasErrorsLastSync = true;
												Utils.logMsg("WARNING: attachment file name " + attachFileName + " is not valid (skipped)");
												continue;
											}
											Utils.logMsg("attach file:" + attachFileEntry.path + " size:" + attachFileEntry.size);
											DropboxAPI.DropboxInputStream attachFileIos = getDownloadedFile(getApi(), attachFileEntry.path.replace(".def",""));
											if (Utils.downloadedFileOk(attachFileIos)) {
												long fileSize = attachFileIos.getFileInfo().getFileSize();
												// Bodies over 1048576 bytes on Intel or 5242880
												// bytes otherwise are skipped and reported in KB.
												if(fileSize > (isProcessorIntel?1048576:5242880)) {
													mSyncTask.updateProgress( getStringArr(R.string.AttachFileTooBigMsg, new String[]{attachFileName, fileSize/1024 +""}));
													attachFileIos.close();
													continue;
												}
												// The attachment's key is decrypted with the
												// external key; a null or empty result skips the
												// file without a message.
												byte[] externalEncryptionKey = getEncryptionKeyForAttachment(attachKeyEncrypted, externalKeyRec, attachFileName);
												if (externalEncryptionKey != null && externalEncryptionKey.length != 0) {
													boolean result = saveAttachmentFile(FileMgr.inputStreamToBa(attachFileIos), externalEncryptionKey, attachFolderLocalPath, attachFileName, remoteFolderTimestamp);
													if(result) {
														attachDownloaded++;
														// The directory time is set after each saved file,
														// not only at the end.
														dir.setLastModified(remoteFolderTimestamp); //set last modified to the last file set to its folder
													}
												}
											}
										}
									}
								}
								// With the directory time equal to the remote time, the next sync
								// skips this folder unless the file count differs; a file skipped
								// above leaves the count short, so the folder is fetched again
								// next time.
								dir.setLastModified(remoteFolderTimestamp); //set last modified to the end of all downloads (all will have the same dir time)
							} //end if attachFiles!=null contents
						}
					} catch (Exception ex) {
						SyncTaskAbs.mBHasErrorsLastSync = true;
						String[] msgs = getStringArr(R.string.CannotGetAttachmentMsg, new String[]{entry.path, Utils.getStackTraceFormatted(ex)});
						mSyncTask.updateProgress( msgs);
						Utils.logMsg( msgs[0]);
					}
				}
				// The closing message depends only on whether any attachment was saved.
				mSyncTask.updateProgress( getStringArr(attachDownloaded>0?R.string.DoneMsg:R.string.AttachmentsUptodateMsg));
				Utils.logMsg("====done syncAttachments=====");
			}else{//no entry for folders/files for attachment
				mSyncTask.updateProgress( getStringArr(R.string.NoAttachmentsMsg));
				File attachDir = new File(attachFoldersDirPath);
				if( attachDir.exists()){
					try {
						String[] msgs = getStringArr(R.string.DeletedLocalAttachmentsMsg, attachDir.getAbsolutePath());
						FileMgr.deleteDirectory(attachDir );
						mSyncTask.updateProgress( msgs);
						Utils.logMsg(msgs[0]);
					} catch (Exception e) {
						SyncTaskAbs.mBHasErrorsLastSync=true;
						Utils.logMsg("cannot delete local attachment directory:"+Utils.getStackTraceFormatted(e));
					}
				}
			}
		} catch (Exception ex) {
			SyncTaskAbs.mBHasErrorsLastSync = true;
			mSyncTask.updateProgress( getStringArr(R.string.CannotGetAttachmentsMsg, Utils.getStackTraceFormatted(ex)));
		}
	}

	/**
	 * Resolves both paths canonically and requires the target to start with the folder path plus a
	 * separator. With folder "/a/b", "x.pdf" passes, "../c" resolves to "/a/c" and fails, and an
	 * empty name resolves to "/a/b" itself and fails.
	 */
	private static boolean isInsideFolder(String folderPath, String fileName) throws IOException {
		File folder = new File(folderPath).getCanonicalFile();
		File target = new File(folder, fileName).getCanonicalFile();
		return target.getPath().startsWith(folder.getPath() + File.separator);
	}

	/**
	 * Probes a path by opening a stream, up to 3 tries 300 ms apart. Returns true only when a
	 * stream opens and is usable; a 404 with reason "Not found" returns false at once, and a third
	 * failure of any other kind also returns false. Every opened stream is closed in the finally
	 * block.
	 */
	private boolean fileExists(DropboxAPI<AndroidAuthSession> api, String filePath) {
		boolean fileExist=true;
		for (int i = 0; i < 3; i++) { // try 3 times in case something bad happen
			Utils.logMsg("==>getDownloadedFile try: " + i+" ("+filePath+")");
			DropboxAPI.DropboxInputStream istream = null;
			try {
				istream = api.getFileStream(filePath, null);
				if (!Utils.downloadedFileOk(istream)) { //probably this is IOException (check everything was ok)
					throw new Exception();
				} else {
					break;
				}
			} catch (Exception ex) {
				if(ex instanceof DropboxServerException){
					SyncTaskAbs.mBHasErrorsLastSync=true;
					if(((DropboxServerException)ex).error == DropboxServerException._404_NOT_FOUND
							&& ((DropboxServerException)ex).reason.equalsIgnoreCase("Not found")){
						Utils.logMsg("fileExists =>DropboxServerException (404)  (" + Utils.getExceptionMsg(ex) + ")" );
						fileExist = false;
						break;
					}
				}
				if (i == 2) {
					fileExist = false;
					break;
				}
				try {
					Thread.sleep(300);
				} catch (InterruptedException iex) {
				}
			}finally {
				if(istream!=null)
				try {
					istream.close();
				} catch (IOException ioEx) {
					Utils.logMsg("cannot close istream: "+(Utils.getExceptionMsg(ioEx)));
				}
			}
		}
		return fileExist;
	}

	/**
	 * Same download without the optional log buffer.
	 */
	private DropboxAPI.DropboxInputStream getDownloadedFile(DropboxAPI<AndroidAuthSession> api, String filePath) throws DropboxException {
		return getDownloadedFile(api, filePath, null);
	}
	/**
	 * Opens a download stream, trying up to 3 times with 700 ms between Dropbox failures. After
	 * the third Dropbox failure it reports the error and re-throws it if its status is
	 * RECOVERABLE; otherwise it returns null. Other exceptions are only logged to sb and retried
	 * without a pause. sb, when given, collects timing and retry lines.
	 */
	private DropboxAPI.DropboxInputStream getDownloadedFile(DropboxAPI<AndroidAuthSession> api, String filePath, StringBuffer sb) throws DropboxException {
		String fileName=null;
		if(sb!=null) {
			// Keeps the name after the last slash without ".1password", then shortens names over 8
			// characters, so "ABCDEF123" becomes "ABCDEF1...".
			fileName = filePath.replaceAll("^.*/", "").replace(".1password","");
			if (fileName.length()>8)
				fileName = fileName.substring(0, 7) + "...";
		}


		for (int i = 0; i < 3; i++) { // try 3 times in case something bad happen
			if (sb != null) sb.append("==>getting file " + fileName + " try: " + i + "\n");
			try {
				long timeStart = System.currentTimeMillis();
				DropboxAPI.DropboxInputStream fileStream = api.getFileStream(filePath, null);
				if (sb != null) sb.append("==>got file (" + (System.currentTimeMillis() - timeStart) + " ms)\n");
				return fileStream;
			} catch (DropboxException ex) {
				SyncTaskAbs.mBHasErrorsLastSync=true;
				if (sb != null) sb.append("DropboxException: getting file:" + fileName + " ex:" + Utils.getStackTraceFormatted(ex) + "\n");
				if (sb != null) sb.append("==>getting file try: " + i + "\n");
				if (i == 2) {
					mSyncTask.updateProgress(getStringArr(R.string.ErrorGettingFileSimpleMsg, new String[]{filePath, Utils.getStackTraceFormatted(ex)}));
					if (Utils.getSyncStatusEnum(ex) == CommonConstants.SyncStatusEnum.RECOVERABLE)
						throw ex; //re throw original exception to catche on parent method
				} else {
					try {
						Thread.sleep(700);
					} catch (InterruptedException iex) {
					}
				}
			} catch (Exception ex) {
				if (sb != null) sb.append("EXCEPTION: getting file:" + filePath + " ex:" + Utils.getStackTraceFormatted(ex) + "\n");//throw DropboxException only
			}
		}
		return null;
	}

	/**
	 * RESTUtility.parseDate reads the Dropbox modified string; dividing milliseconds by 1000
	 * truncates to whole seconds, so 1500999 ms gives 1500.
	 */
	protected long getRemoteTime(String timestampFromDropbox){
		return RESTUtility.parseDate(timestampFromDropbox).getTime()/1000;
	}

	/**
	 * Reads every file in the data folder after loading the key, timing each download and read and
	 * sending the times to progress and the log. Nothing is saved; the result is SUCCESS, or
	 * FAILED carrying the stack trace.
	 */
	@SuppressWarnings("unused")
	public SyncResult performTestSync(String dropboxRemoteRootDir) {
		//function used for debugging purposes
		String logTag="SYNC_TEST";
		Log.e(logTag, "========PERFORM SYNC FROM:" + dropboxRemoteRootDir + "====");
		mSyncTask.updateProgress("========PERFORM SYNC FROM:" + dropboxRemoteRootDir + "====");
		long timestamp = System.currentTimeMillis();
		SyncResult result;
		try {
			DropboxAPI.Entry keychainEntries = getApi().metadata(dropboxRemoteRootDir + "/data/default", 0, null, true, null);
			Log.e(logTag, "got metadata (" + (System.currentTimeMillis() - timestamp) + " ms)");
			mSyncTask.updateProgress("got metadata (" + (System.currentTimeMillis() - timestamp) + " ms)");
			timestamp = System.currentTimeMillis();

			// The key is loaded only to time it; its result is not used.
			loadExternalKey(dropboxRemoteRootDir);
			mSyncTask.updateProgress("processed external key rec (" + (System.currentTimeMillis() - timestamp) + "ms)");

			StringBuffer sb = new StringBuffer();
			sb.append("Loading "+keychainEntries.size+ " files from"+keychainEntries.path+"\n");
			timestamp = System.currentTimeMillis();

			for (DropboxAPI.Entry entry : keychainEntries.contents ){
				String filename = entry.fileName().replace(".1password", "");
				if(filename.length()>8)
					filename = filename.substring(0,7)+"...";
				// A null stream from failed retries makes the read below throw, which ends the
				// whole run through the catch.
				DropboxAPI.DropboxInputStream fileDownload = getDownloadedFile(getApi(), entry.path, sb);
				sb.append("reading stream from:"+filename + " size:"+entry.size+"\n");
				long timestamp1 = System.currentTimeMillis();
				String fileStr= FileMgr.inputStreamToString(fileDownload);
				sb.append("read stream:"+filename + " size:"+entry.size+" string len:"+fileStr.length()+" ["+(System.currentTimeMillis() - timestamp1) +" ms]"+"\n");
				mSyncTask.updateProgress(null, new String[]{sb.toString(), sb.toString()});
				// The buffer is cleared after each file, so each progress message holds one file's
				// lines, with the first also carrying the "Loading" line.
				sb.setLength(0);
			}
			sb.append("Done reading "+keychainEntries.contents.size()+" files total time:"+(System.currentTimeMillis()-timestamp)+" msec"+"\n");
			Log.e(logTag, sb.toString());
			mSyncTask.updateProgress(sb.toString());
			result = new SyncResult(CommonConstants.SyncStatusEnum.SUCCESS );
		} catch (Exception ex) {
			String msg = Utils.getStackTrace(ex);
			Log.e(logTag, "EXCEPTION="+msg);
			mSyncTask.updateProgress("EXCEPTION="+msg);
			result = new SyncResult(CommonConstants.SyncStatusEnum.FAILED, msg);
		}
		return result;
	}

}
