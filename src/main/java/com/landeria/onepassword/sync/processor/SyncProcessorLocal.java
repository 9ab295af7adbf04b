/*
 * Synchronizes a local keychain folder with the app's database. The folder is given either as a
 * plain file path or as a content URI handled through StorageAccessMgr. performSync loads and
 * checks the key record from encryptionKeys.js. If no master password was just entered, it then
 * compares each item data file's timestamp with the matching database record to build download and
 * upload lists, and finally copies decrypted attachments into app-private storage. performSyncPwd
 * re-encrypts the key files under a new master password after making timestamped backups. Every
 * step reports through the shared mSyncTask, and failures are turned into a SyncResult by
 * getSyncResultForSyncFailure.
 */
package com.landeria.onepassword.sync.processor;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.enums.Enumerations.SyncStatusEnum;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.mgr.EncryptionMgr;
import com.landeria.onepassword.mgr.FileMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.mgr.StorageAccessMgr;
import com.landeria.onepassword.model.ExternalKeyRec;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.support.XMLUtils;
import com.landeria.onepassword.sync.exception.SyncException;
import com.landeria.onepassword.sync.result.SyncResult;
import com.landeria.onepassword.sync.task.SyncTaskAbs;
import com.landeria.onepassword.wifi.dataobj.InvalidDataException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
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
 * Most methods branch on StorageAccessMgr.isContentUri. Content URIs are resolved with child
 * lookups, and any other string is treated as a filesystem path with "/data/default" or
 * "/a/default/files" appended.
 */
public class SyncProcessorLocal extends SyncProcessorKeychainAbs {

	/**
	 * The task passed here is kept as mSyncTask and supplies the context, the entered master
	 * password and progress reporting for every later call.
	 */
	public SyncProcessorLocal(SyncTaskAbs task) {
		super(task);
	}

	/**
	 * Main sync process to upload/download data from the local keychain folder
	 */
	@Override
	public SyncResult performSync(String folder) throws Exception {
		try {
			Context context = mSyncTask.getContext();
			Uri agileUri = null;
			// A content URI ending in the keychain suffix is used as the root as it stands; any
			// other URI is reduced to its root first. The root is then walked through "data" and
			// "default", so agileUri points at the folder that holds encryptionKeys.js.
			if (StorageAccessMgr.isContentUri(folder)) {
				Uri root = folder.endsWith(".agilekeychain") ? Uri.parse(folder) : StorageAccessMgr.getRootUri(folder);
				Uri rootDataUri = StorageAccessMgr.getChildUri(context, root, "data");
				agileUri = StorageAccessMgr.getChildUri(context, rootDataUri, "default");
			} else {
				// sdCardLocation is either /path_to_device_root/SD_CARD_ID /path_to_device_root/some_folder_for_pre_marshmallow
				if (!ActivityHelper.hasStoragePermission(mSyncTask.getContext(), false)) {
					// Only plain paths are gated by the storage permission check. A missing
					// permission returns the NO_PERMISSIONS status instead of throwing, so the
					// caller can start the restoration flow.
					return new SyncResult(SyncStatusEnum.NO_PERMISSIONS,
							"No storage permissions granted. Starting restoration process...");
				}
			}

			// get the encrKey for dataFiles decryption that is stored in encrFile encryptionKeys.js
			// if EnKeyFile for masterPwd already saved in the keychain - read it from db
			// if not (new pwd was just entered) - load encryptionKeys.js file and verify the mP and stored keychain
			// after successful pwd validation - save key to the localDB.
			ExternalKeyRec extKeyRec = null;
			// For content URIs the resolved data/default URI is passed, and getExternalKeyRec
			// looks for encryptionKeys.js directly beneath it. For paths the root folder is
			// passed, and "/data/default/encryptionKeys.js" is appended later.
			if (agileUri != null) {
				extKeyRec = loadExternalKey(agileUri.toString());
			} else {
				extKeyRec = loadExternalKey(folder);
			}

			// loadExternalKey returns null when the password check passed but saving the key
			// record failed, so that case also ends here as an invalid-key failure.
			if (extKeyRec == null || !extKeyRec.isValid()) {
				throw new Exception(getString(R.string.EncrKeyInvalidMsg));
			}

			// When a master password was just entered, this success result with an empty message
			// is returned unchanged: the run only validates and stores the keys and does not touch
			// data files or attachments.
			SyncResult syncResult = new SyncResult(SyncStatusEnum.SUCCESS, "");
			// data files are synced only when the master password was not just entered
			if (TextUtils.isEmpty(mSyncTask.getMasterPwd())) {
				// Logs only the lengths of the two key arrays, not their contents.
				LogUtils.logMsg("Loaded secure keys SL3=" + extKeyRec.getEncrKeyArraySL3().length+" SL5="+extKeyRec.getEncrKeyArraySL5().length);
				// get data files and download/upload them
				mSyncTask.updateProgress(null, getStringArr(R.string.GotMetadataMsg)[1]);
				// The same URI-or-path choice as for key loading picks the folder that
				// loadDataFiles lists.
				syncResult = agileUri != null ? loadDataFiles(agileUri.toString(), extKeyRec) : loadDataFiles(folder, extKeyRec);

				// Attachments are fetched only after the data-file pass reports SUCCESS.
				if (syncResult.getSyncStatus() == SyncStatusEnum.SUCCESS) {
					String state = Environment.getExternalStorageState();
					if (Environment.MEDIA_MOUNTED.equals(state)) {
						// Start downloading attachments
						syncAttachments(folder, extKeyRec);
					} else {
						// MEDIA_MOUNTED_READ_ONLY selects the read-only message; any other
						// unmounted state, such as removed or shared, selects the locked message.
						// In both cases attachments are skipped and the data-file result is still
						// returned.
						int errorStringID = (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
								? R.string.InternalStorageReadOnlyMsg
								: R.string.InternalStorageLockedMsg;
						mSyncTask.updateProgress(getStringArr(errorStringID));
					}
				}
			}

			return syncResult;
		} catch (Exception e) {
			// InvalidDataException comes from a key mismatch while permissions are being restored,
			// or from a missing encryptionKeys.js under a content URI. It becomes VAULT_MISMATCH
			// only during restoration. Otherwise it takes the generic FAILED path, because it is
			// not a SyncException.
			if (e instanceof InvalidDataException && MyPreferencesMgr.isRestoringPermissions(mSyncTask.getContext())) {
				return new SyncResult(SyncStatusEnum.VAULT_MISMATCH, e.getMessage());
			}
			return getSyncResultForSyncFailure(e, folder);
		}
	}

	/**
	 * Saves hint file encryptionKeys.js and 1password.keys
	 */
	@Override
	public SyncResult performSyncPwd(String folder, String masterPwd, String passwordHint) throws Exception {
		// These paths are built by string concatenation, so folder must not end with a separator.
		// For example, "/x/kc" gives "/x/kc/data/default/.password.hint".
		String passwordHintPath = folder + "/data/default/.password.hint";
		String passwordHintCpyPath = folder + "/data/default/.passwordCPY.hint";
		// The stamp is month, day, hour, minute and second. Backup names are built by replacing
		// the extension with the stamp and appending the extension again, giving "encryptionKeys"
		// + stamp + ".js".
		SimpleDateFormat fDate = new SimpleDateFormat("MMdd_HHmmss");
		String date = fDate.format(new Date());

		mSyncTask.updateProgress(getStringArr(R.string.SyncPasswordMsg));
		try {
			// Copy old password.hint file to passwordHintCpyPath and save new hint
			// with the same name and original file location
			if (!TextUtils.isEmpty(passwordHint)) {
				if (new File(passwordHintPath).exists()) {
					if (new File(passwordHintCpyPath).exists()) {
						new File(passwordHintCpyPath).delete();
						mSyncTask.updateProgress(null, "Hint copy deleted");
					}
					FileMgr.copyFile(new File(passwordHintPath), new File(passwordHintCpyPath));
				}
				uploadItem(folder + "/data/default/", passwordHint.getBytes(), ".password.hint");
				mSyncTask.updateProgress(null, "Hint updated");
			}

			// decrypt encr keys with old mP and encrypt them with new one
			// note that extKeyRec does not contain decrypted encrKey values
			// this stage decrypts them.
			ExternalKeyRec extKeyRec = loadExternalKey(folder);

			// ********* Generate and save encryptionKeys.js
			String extKeyFileAsString = extKeyRec.toNewJsonStr(masterPwd);
			// The new JSON is generated before anything is backed up or written, so an encryption
			// failure leaves every file on disk untouched.
			mSyncTask.updateProgress(null, "Generated encryptionKeys.js file");

			// make a copy of the file before storing updated version
			String extKeyFileCpy = "encryptionKeys.js"
					.replace(".js", date) + ".js";
			// If this backup copy throws, control jumps to the catch and encryptionKeys.js is
			// never overwritten.
			FileMgr.copyFile(	new File(folder + "/data/default/encryptionKeys.js"),
							new File(folder + "/data/default/" + extKeyFileCpy));
			mSyncTask.updateProgress(null, "Copied original encryptionKeys.js to " + extKeyFileCpy);

			// uploadItem returns -1 on any write failure, so a negative value means the new key
			// file was not stored.
			if (uploadItem(folder + "/data/default/", extKeyFileAsString.getBytes(), "encryptionKeys.js") < 0) {
				throw new Exception("cannot write encryptionKeys.js");
			}
			mSyncTask.updateProgress(null, "Updated encryptionKeys.js");

			File externalKeyFile = new File(folder + "/data/default/encryptionKeys.js");
			// Stores the new file's modification time in seconds (milliseconds divided by 1000),
			// so later runs do not treat the just-written key file as a newer download.
			mItemMgr.updateExternalKeyTimestamp(externalKeyFile.lastModified() / 1000);

			// Built from the current keys file before it is backed up or overwritten, so the XML
			// template is still the original.
			String pwdKeyFileAsString = getPasswordKeyFileAsString(folder, extKeyRec);

			// make a copy of the original file before storing updated version
			String pwdKeyFileCpy = "1password.keys".replace(".keys", date) + ".keys";
			FileMgr.copyFile(	new File(folder + "/data/default/1password.keys")	,
								new File(folder + "/data/default/"	+ pwdKeyFileCpy));
			mSyncTask.updateProgress(null, "Copied original 1password.keys to " + pwdKeyFileCpy);

			// ********* Generate and save 1password.keys
			if (TextUtils.isEmpty(pwdKeyFileAsString)) {
				mSyncTask.updateProgress(null,
						"INTERNAL ERROR: failed to updated master password key file  is not generated properly");
				throw new Exception(Utils.getStringWithParams(getString(R.string.ErrorGettingFileMsg), ".1encryptionKeys"));
			}
			// The same XML is written under two names, one plain and one dot-prefixed, and each
			// write is checked on its own.
			if (uploadItem(folder + "/data/default/", pwdKeyFileAsString.getBytes(), "1password.keys") < 0) {
				throw new Exception("cannot write 1password.keys");
			}
			mSyncTask.updateProgress(null, "Created 1password.keys");

			if (uploadItem(folder + "/data/default/", pwdKeyFileAsString.getBytes(), ".1password.keys") < 0) {
				throw new Exception("cannot write .1password.keys");
			}
			mSyncTask.updateProgress(null, "Created .1password.keys");

			mSyncTask.updateProgress(getStringArr(R.string.SyncCompletedMsg));
			return new SyncResult(SyncStatusEnum.SUCCESS, getStringArr(R.string.SyncCompletedMsg)[1]);

		} catch (Exception e) {
			return getSyncResultForSyncFailure(e, folder);
		}
	}

	/**
	 * Mirrors the vault's attachment tree into "<filesDir>/attachments/". When the source has no
	 * attachment folders, the local mirror is deleted. Every exception is caught and only
	 * reported, so attachment problems never change the SyncResult that performSync returns.
	 */
	private void syncAttachments(String folder, ExternalKeyRec extKeyRec) {
		boolean isProcessorIntel = Utils.isProcessorTypeIntel();
		String[] msgs = getStringArr(R.string.DownloadingAttachmentsMsg);
		mSyncTask.updateProgress(msgs);
		LogUtils.logMsg("====syncAttachments=====");
		try {
			boolean noAttachments = true;
			Context context = mSyncTask.getListener().getContext();
			List<Uri> lstFoldersUri = null;
			File attachFolder = null;
			if (StorageAccessMgr.isContentUri(folder)) {
				// The vault folder, as performSync resolves data/default.
				Uri root = folder.endsWith(".agilekeychain") ? Uri.parse(folder) : StorageAccessMgr.getRootUri(folder);
				// The path is root, then "a", then "default", then "files". Its child list is read
				// first, but noAttachments changes only when filesUri exists and is a directory;
				// otherwise it stays true and the local mirror is removed.
				Uri rootA = StorageAccessMgr.getChildUri(context, root, "a");
				Uri defaultUri =  StorageAccessMgr.getChildUri(context, rootA, "default");
				Uri filesUri =  StorageAccessMgr.getChildUri(context, defaultUri, "files");
				lstFoldersUri = StorageAccessMgr.listChildUri(context, filesUri, false);
				if (filesUri != null && StorageAccessMgr.isDirectory(context, filesUri) && StorageAccessMgr.uriExists(context, filesUri)) {
					noAttachments = lstFoldersUri.isEmpty();
				}
			} else {
				// In the path branch a missing folder also leaves noAttachments true.
				attachFolder = new File(folder + "/a/default/files");
				if (attachFolder.isDirectory() && attachFolder.exists()) {
					noAttachments = attachFolder.listFiles().length == 0;
				}
			}

			// Each source attachment folder maps to a subfolder of this directory with the same
			// name.
			String localDirPath = mSyncTask.getListener().getContext().getFilesDir().getAbsolutePath() + "/attachments/";
			// An empty or missing source removes the local mirror, so attachments deleted in the
			// vault disappear locally. A failed delete is only logged.
			if (noAttachments) {
				msgs = getStringArr(R.string.NoAttachmentsMsg);
				mSyncTask.updateProgress(msgs);
				File localDir = new File(localDirPath);
				if (localDir.exists()) {
					try {
						msgs = getStringArr(R.string.DeletedLocalAttachmentsMsg, localDir.getAbsolutePath());
						FileMgr.deleteDirectory(localDir);
						mSyncTask.updateProgress(msgs);
						LogUtils.logMsg(msgs[0]);
					} catch (Exception e) {
						LogUtils.logMsg("cannot delete local attachment directory:" + Utils.getStacktraceString(e));
					}
				}
				return;
			}
			// lstFoldersUri stays null only in the path branch, so it selects the File-based
			// overload.
			if (lstFoldersUri == null) {
				processAttachmentFolder(attachFolder, localDirPath, isProcessorIntel, extKeyRec);
			} else {
				processAttachmentFolder(lstFoldersUri, localDirPath, isProcessorIntel, extKeyRec);
			}

		} catch (Exception e) {
			msgs = getStringArr(R.string.CannotGetAttachmentsMsg, Utils.getStacktraceString(e));
			LogUtils.logMsg(msgs[0]);
			mSyncTask.updateProgress(msgs);
		}
	}

	/**
	 * Walks the attachment subfolders under a content URI. A subfolder is refetched only when its
	 * local mirror is missing or older than the source, and the stale mirror is deleted first.
	 * Each .def file names an attachment and its wrapped key, and the data file of the same name
	 * without ".def" holds the encrypted bytes. After each save the mirror's modification time is
	 * set to the source time, so the next run skips the folder. An exception abandons the rest of
	 * that subfolder but not the loop.
	 */
	private void processAttachmentFolder(List<Uri> lstFoldersUri, String localDirPath, boolean isProcessorIntel,
										 ExternalKeyRec extKeyRec) throws Exception {
		int attachFiles = 0;
		Context context = mSyncTask.getListener().getContext();
		String attachmentFileName = "";
		for (Uri aUri : lstFoldersUri) {
			long modifiedTime = 0;
			try {
				// Loose files directly under "files" are ignored; only subfolders hold
				// attachments.
				if (!StorageAccessMgr.isDirectory(context,aUri)) {
					continue;
				}
				String dirPath = localDirPath + StorageAccessMgr.getFileName(context, aUri);
				File dir = new File(dirPath);
				List<Uri> lst = StorageAccessMgr.listChildUri(context, aUri, false);
				if (lst.isEmpty()) {
					continue;
				}
				// This source time is used both for the comparison below and for stamping the
				// local mirror after each saved file.
				modifiedTime= StorageAccessMgr.getLastModified(context, aUri);

				if (dir.exists()) {
					LogUtils.logMsg("dir.lastModified() :" + dir.lastModified() + " file.lastModified:" + modifiedTime + " no updates, continue");
					// Example: a local mirror at 2000 with a source at 2000 is skipped; a local
					// mirror at 1000 with a source at 2000 is deleted and rebuilt from scratch.
					if (dir.lastModified() >= modifiedTime) {
						LogUtils.logMsg("no updates for  folder:" + dir.getName() + "(continue)");
						continue;
					} else {
						LogUtils.logMsg("delete folder:" + dir.getName() + " will get new version");
						FileMgr.deleteDirectory(dir);
					}
				} else {
					LogUtils.logMsg("dir.lastModified() :" + dir.lastModified() + " file.lastModified:" + modifiedTime + " no updates, continue");
				}
				// Recreates the mirror folder, either deleted above or never created, before any
				// file is written into it.
				dir.mkdirs();
				LogUtils.logMsg("saved folder: " + dir.getName() + " modified:" + modifiedTime
						+ " modifiedTime:" + (modifiedTime) + " system:" + (System.currentTimeMillis() / 1000) * 1000);
				String[] msgs = getStringArr(R.string.GettingAttachmentFolderMsg, dir.getName());
				mSyncTask.updateProgress(msgs);

				for (Uri file : lst) {
					String name = StorageAccessMgr.getFileName(context, file);
					// Only definition files drive the work. The matching data file is found from
					// the definition's name rather than by listing.
					if (!name.endsWith(".def")) {
						continue;
					}
					// Requests a collection before reading each definition when memory is low,
					// because attachment bytes are read fully into memory.
					if (Utils.isLowOnMemory(mSyncTask.getListener().getContext())) {
						System.gc();
					}

					String defFileAsString = new String(StorageAccessMgr.getContentAsBsa(context, file));
					LogUtils.logMsg("Processing defn file");
					attachmentFileName = null;
					String keyEncrypted = null;
					// JSON is tried first. JSONException switches to the plist XML form, in which
					// the first dict under plist holds <key> elements, each followed by its value
					// element. For example, <key>filename</key><string>a.jpg</string> sets
					// attachmentFileName to "a.jpg".
					try {
						JSONObject defJObj = new JSONObject(defFileAsString);
						attachmentFileName = defJObj.getString("filename");
						keyEncrypted = defJObj.getString("encryptionKey");

					} catch (JSONException e) {
						// if string does not start with { then treat it as XML
						// get and decrypt attachFileEntry.key
						// get attachFileEntry.path
						// get the file pointed by the path
						// decrypt file using key

						Document doc = XMLUtils.getXMLDocument(defFileAsString);
						NodeList nList = doc.getElementsByTagName("plist");
						Element el = (Element) nList.item(0);

						// Each step is guarded, so a document without plist or dict leaves nl null
						// and raises the exception below.
						NodeList nl1 = (el != null) ? el.getElementsByTagName("dict") : null;
						Element el1 = (nl1 != null) ? (Element) nl1.item(0) : null;
						NodeList nl = (el1 != null) ? el1.getChildNodes() : null;

						if (nl == null) {
							throw new Exception("cannot read xml defn for attachFileEntry.path");

						} else {
							for (int idx = 0; idx < nl.getLength(); idx++) {
								Node node = nl.item(idx);

								if (node.getNodeType() == Node.ELEMENT_NODE) {
									Element elm = (Element) node;
									String typeName = elm.getNodeName();
									String key = XMLUtils.getElementValue(elm);

									if (typeName.equals("key")) {
										String val = XMLUtils.getNextElementValue(node);

										if (key.equals("encryptionKey")) {
											keyEncrypted = val;
										} else if (key.equals("filename")) {
											attachmentFileName = val;
										}
									}
								}
							}
						}
					}
					LogUtils.logMsg("attachmentFileName: " + attachmentFileName + " keyEncrypted");
					// Both values are trimmed. If either is missing or blank, the exception below
					// abandons the rest of this subfolder.
					attachmentFileName = (TextUtils.isEmpty(attachmentFileName)) ? "" : attachmentFileName.trim();
					keyEncrypted = (TextUtils.isEmpty(keyEncrypted)) ? "" : keyEncrypted.trim();
					if (keyEncrypted.length() == 0 || attachmentFileName.length() == 0) {
						throw new Exception("ERROR: cannot load attachment defn");
					}
					LogUtils.logMsg("attach file:" + file + " size:"
							+ StorageAccessMgr.getFileSize(context, file));

					// Strips ".def", for example "F00.def" becomes "F00", and looks up that
					// sibling in the same folder.
					String fileName = name.replace(".def", "");
					Uri fileToDownload = StorageAccessMgr.getChildUri(context,aUri,fileName);

					long fileSize = StorageAccessMgr.getFileSize(context, fileToDownload);
					// The size cap depends on the processor type. An oversized file is reported
					// with its size in KB (for example, 3145728 bytes shows as 3072) and skipped
					// without being counted.
					int MAX_SIZE = isProcessorIntel ? CommonConstants.MAX_ATTACHMENT_SIZE_INTEL_PROCESSOR_BYTES : CommonConstants.MAX_ATTACHMENT_SIZE_BYTES;
					if (fileSize > MAX_SIZE) {
						msgs = getStringArr(R.string.AttachFileTooBigMsg, new String[]{attachmentFileName,
								"" + (fileSize / 1024)});
						mSyncTask.updateProgress(msgs);
						continue;
					}

					// A missing or empty unwrapped key skips the file silently.
					byte[] key = getEncryptionKeyForAttachment(keyEncrypted, extKeyRec);
					if (key == null || key.length == 0) {
						continue;
					}

					// The target name is checked against the mirror folder before anything is
					// decrypted or written. A name that escapes the folder, or a failed save,
					// skips the file without counting it.
					if (!isInsideFolder(dirPath, attachmentFileName)
							|| !saveAttachmentFile(StorageAccessMgr.getContentAsBsa(context, fileToDownload),
							key, dirPath, attachmentFileName,
							modifiedTime)) {
						continue;
					}

					attachFiles++;
					// Re-stamped after every saved file, so the mirror carries the source time
					// once the folder is done.
					dir.setLastModified(modifiedTime);

				}
			} catch (Exception e) {
				String[] msgs = getStringArr(R.string.CannotGetAttachmentMsg,
						new String[]{StorageAccessMgr.getFileName(context, aUri), Utils.getStacktraceString(e)});
				mSyncTask.updateProgress(msgs);
				LogUtils.logMsg(msgs[0]);
			}
		}
		// Done is reported only if at least one file was saved in any folder; otherwise the
		// attachments are reported as up to date.
		String[] msgs = getStringArr((attachFiles > 0) ? R.string.DoneMsg : R.string.AttachmentsUptodateMsg);
		mSyncTask.updateProgress(msgs);
		LogUtils.logMsg("====done syncAttachments=====");
	}

	/**
	 * Same algorithm as the content-URI overload, using java.io.File. Here the source folder's
	 * lastModified is used both for the freshness test and for stamping the local mirror.
	 */
	private void processAttachmentFolder(File attachFolder, String localDirPath, boolean isProcessorIntel,
										 ExternalKeyRec extKeyRec) throws Exception {
		int attachFiles = 0;
		String attachmentFileName = "";
		File[] entry = attachFolder.listFiles();
		for (File aDir : entry) {
			try {
				if (!aDir.isDirectory()) {
					continue;
				}
				String dirPath = localDirPath + aDir.getName();
				File dir = new File(dirPath);
				File[] lst = aDir.listFiles();
				// listFiles can return null as well as an empty array, and both are skipped.
				if (lst == null || lst.length <= 0) {
					continue;
				}

				if (dir.exists()) {
					LogUtils.logMsg("dir.lastModified() :" + dir.lastModified()
							+ " file.lastModified:" + aDir.lastModified() + " no updates, continue");
					if (dir.lastModified() >= aDir.lastModified()) {
						LogUtils.logMsg("no updates for  folder:" + dir.getName() + "(continue)");
						continue;
					} else {
						LogUtils.logMsg("delete folder:" + dir.getName() + " will get new version");
						FileMgr.deleteDirectory(dir);
					}
				} else {
					LogUtils.logMsg("dir.lastModified() :" + dir.lastModified()
							+ " file.lastModified:" + aDir.lastModified() + " no updates, continue");
				}
				dir.mkdirs();
				LogUtils.logMsg("saved folder: " + dir.getName() + " modified:" + aDir.lastModified()
						+ " modifiedTime:" + (aDir.lastModified()) + " system:" + (System.currentTimeMillis() / 1000)
						* 1000);
				String[] msgs = getStringArr(R.string.GettingAttachmentFolderMsg, dir.getName());
				mSyncTask.updateProgress(msgs);

				for (File f : lst) {
					if (!f.getName().endsWith(".def")) {
						continue;
					}
					if (Utils.isLowOnMemory(mSyncTask.getListener().getContext())) {
						System.gc();
					}

					File file1 = new File(f.getAbsolutePath());
					String defFileAsString = new String(FileMgr.localFileToByteArray(file1));
					LogUtils.logMsg("Processing defn file");
					attachmentFileName = null;
					String keyEncrypted = null;
					try {
						JSONObject defJObj = new JSONObject(defFileAsString);
						attachmentFileName = defJObj.getString("filename");
						keyEncrypted = defJObj.getString("encryptionKey");

					} catch (JSONException e) {
						// if string does not start with { then treat it as XML
						// get and decrypt attachFileEntry.key
						// get attachFileEntry.path
						// get the file pointed by the path
						// decrypt file using key

						Document doc = XMLUtils.getXMLDocument(defFileAsString);
						NodeList nList = doc.getElementsByTagName("plist");
						Element el = (Element) nList.item(0);

						NodeList nl1 = el.getElementsByTagName("dict");
						Element el1 = (Element) nl1.item(0);
						NodeList nl = el1.getChildNodes();

						if (nl1.getLength() == 0) {
							throw new Exception("cannot read xml defn for attachFileEntry.path");

						} else {
							for (int idx = 0; idx < nl.getLength(); idx++) {
								Node node = nl.item(idx);

								if (node.getNodeType() == Node.ELEMENT_NODE) {
									Element elm = (Element) node;
									String typeName = elm.getNodeName();
									String key = XMLUtils.getElementValue(elm);

									if (typeName.equals("key")) {
										String val = XMLUtils.getNextElementValue(node);

										if (key.equals("encryptionKey")) {
											keyEncrypted = val;
										} else if (key.equals("filename")) {
											attachmentFileName = val;
										}
									}
								}
							}
						}
					}
					LogUtils.logMsg("attachmentFileName: " + attachmentFileName + " keyEncrypted");
					attachmentFileName = (TextUtils.isEmpty(attachmentFileName)) ? "" : attachmentFileName.trim();
					keyEncrypted = (TextUtils.isEmpty(keyEncrypted)) ? "" : keyEncrypted.trim();
					if (keyEncrypted.length() == 0 || attachmentFileName.length() == 0) {
						throw new Exception("ERROR: cannot load attachment defn");
					}
					LogUtils.logMsg("attach file:" + file1.getAbsolutePath() + " size:"
							+ file1.length());

					// The data file is the definition path with ".def" removed; its length drives
					// the size check.
					file1 = new File(f.getAbsolutePath().replace(".def", ""));
					int MAX_SIZE = isProcessorIntel ? CommonConstants.MAX_ATTACHMENT_SIZE_INTEL_PROCESSOR_BYTES : CommonConstants.MAX_ATTACHMENT_SIZE_BYTES;
					if (file1.length() > MAX_SIZE) {
						msgs = getStringArr(R.string.AttachFileTooBigMsg, new String[]{attachmentFileName,
								"" + (file1.length() / 1024)});
						mSyncTask.updateProgress(msgs);
						continue;
					}

					byte[] key = getEncryptionKeyForAttachment(keyEncrypted, extKeyRec);
					if (key == null || key.length == 0) {
						continue;
					}

					// The containment check runs before the data file is read, so rejected names
					// cost no decryption.
					if (!isInsideFolder(dirPath, attachmentFileName)
							|| !saveAttachmentFile(FileMgr.localFileToByteArray(file1), key, dirPath, attachmentFileName,
							aDir.lastModified())) {
						continue;
					}

					attachFiles++;
					dir.setLastModified(aDir.lastModified());
				}
			} catch (Exception e) {
				String[] msgs = getStringArr(R.string.CannotGetAttachmentMsg,
						new String[]{aDir.getName(), Utils.getStacktraceString(e)});
				mSyncTask.updateProgress(msgs);
				LogUtils.logMsg(msgs[0]);
			}
		}
		String[] msgs = getStringArr((attachFiles > 0) ? R.string.DoneMsg : R.string.AttachmentsUptodateMsg);
		mSyncTask.updateProgress(msgs);
		LogUtils.logMsg("====done syncAttachments=====");
	}

	/**
	 * Canonicalizes both paths, which resolves ".." and links, and requires the target to lie
	 * strictly below the base. Example: with base "/f/att/abc", "x/p.jpg" passes; "../p.jpg"
	 * resolves to "/f/att/p.jpg" and fails. An empty name resolves to the base itself and fails,
	 * because the required prefix ends with a separator, and that same rule stops a sibling such
	 * as "/f/att/abc2".
	 */
	private static boolean isInsideFolder(String dirPath, String fileName) throws IOException {
		File base = new File(dirPath).getCanonicalFile();
		File target = new File(base, fileName).getCanonicalFile();
		if (!target.getPath().startsWith(base.getPath() + File.separator)) {
			LogUtils.logMsg("attachment file name points outside of folder:" + base.getName() + " (skipped)");
			return false;
		}
		return true;
	}

	/**
	 * Prepare 2 uuid(s) lists
	 * - toDownload - contains files to be imported
	 * - toUpload - contains items from local db that need to be sent to remote
	 * after items are prepared this function calls routine to download/upload.
	 */
	private SyncResult loadDataFiles(String folder, ExternalKeyRec extKeyRec) {
		File[] files = new File[0];
		Uri folderUri = null;
		// For a content URI the children are listed below and filtered by name. For a path, the
		// same name filter runs in listFiles. encryptionKeys.js passes both filters, but
		// prepareDataFiles acts only on item data files, so the key file only adds to the logged
		// total.
		if (StorageAccessMgr.isContentUri(folder)) {
			folderUri = StorageAccessMgr.getContentUri(folder);
		} else {
			File dir = new File(folder + "/data/default");
			files = dir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(".1password") || name.equalsIgnoreCase("encryptionKeys.js");
				}
			});
		}
		String syncFinalResultMsg;
		int uploaded = 0;

		// Keyed by uuid; if two database records share a uuid, the later one wins.
		Map<String, GenericItemBase> dbRecordsMap = new Hashtable<>(); // contains existing db recs. will be populated in the loops

		// Used as a set of every valid remote uuid; key and value are identical.
		Map<String, String> onlyRemoteUuIdsMap = new Hashtable<>(); // will be used to find a list of files to uploaded

		ArrayList<String> toDownload = new ArrayList<>();

		List<GenericItemBase> toUpload = new ArrayList<>();

		LogUtils.logMsg("loading data files...");
		Context context = mSyncTask.getContext();
		List<Uri> lst = null;
		if (folderUri != null) {
			lst = StorageAccessMgr.listChildUri(context, folderUri, false);
		}
		List<Uri> lstData = new ArrayList<>();
		if (lst!=null){
			for (int i = 0; i < lst.size(); i++) {
				Uri f = lst.get(i);
				String name = StorageAccessMgr.getFileName(context,f);
				if (name.endsWith(".1password") || name.equalsIgnoreCase("encryptionKeys.js")) {
					lstData.add(f);
				}
			}
		}
		// Get list of uuid records from both local db and files from remote sdCardLocation
		String pathOnly = folder + "/data/default/";
		String localUuId, dataFileUuId;
		// mItemMgr is replaced here with the database's record manager. uploadItems and
		// updateContextFile, called later in this method, depend on this assignment.
		mItemMgr = DbAdapter.getDbAdapter(mSyncTask.getContext()).getRecordMgr();
		List<GenericItemBase> lstAllItems = mItemMgr.getAllItems();
		for (GenericItemBase t : lstAllItems) {
			localUuId = t.mUuId;
			dbRecordsMap.put(localUuId, t);
		}

		LogUtils.logMsg("remote files total:" + ((lst!=null)?lst.size():files.length) + " existing items:" + dbRecordsMap.size());
		if (lst == null){
			prepareDataFiles(files,onlyRemoteUuIdsMap,dbRecordsMap,toDownload,toUpload);
		} else {
			prepareDataFiles(lstData,onlyRemoteUuIdsMap,dbRecordsMap,toDownload,toUpload);
		}

		// This second pass adds every live local item that has no remote file at all.
		// prepareDataFiles already added the items whose remote file is older, so no item is
		// queued twice.
		for (GenericItemBase item : lstAllItems) {
			dataFileUuId = item.mUuId;
			if (!item.isTombstoned() && !onlyRemoteUuIdsMap.containsKey(dataFileUuId)) {
				LogUtils.logMsg("adding " + dataFileUuId + " to list");
				toUpload.add(item);
			}
		}
		// download dataFiles
		int downloaded = downloadItems(toDownload, extKeyRec);

		if (!toUpload.isEmpty()) {
			uploaded = uploadItems(toUpload, pathOnly, extKeyRec);
		}
		// Message selection: any upload gives the both-counts message (for example, 2 and 5).
		// Downloads with no uploads give the download-only message (for example, 3). Otherwise
		// "nothing to sync" is shown. The status is SUCCESS in all three cases.
		syncFinalResultMsg = getString(R.string.SyncFinalResultNothingToSyncMsg);

		if (uploaded > 0) {
			String[] msgs = new String[] { "" + downloaded, "" + uploaded };
			syncFinalResultMsg = Utils.getStringWithParams(getString(R.string.SyncFinalResultMsg), msgs);

		} else if ((downloaded > 0) && (uploaded == 0)) {
			String[] msgs = new String[] { "" + downloaded };
			syncFinalResultMsg = Utils.getStringWithParams(getString(R.string.SyncFinalResultNoUploadsMsg), msgs);
		}

		LogUtils.logMsg("completed loading data files : uploaded:" + uploaded + " downloaded:" + downloaded);
		SyncResult result = new SyncResult(SyncStatusEnum.SUCCESS, syncFinalResultMsg);
		// The list view refresh is flagged only when at least one item was downloaded.
		if (downloaded > 0) {
			result.setRefreshListView();
		}
		return result;
	}

	/**
	 * Classifies each remote item file by comparing its modification time in seconds with the
	 * record's mUpdatedDate. A newer remote file is queued for download, an older one queues the
	 * live record for upload, and equal times do nothing. A uuid with no record is a new item and
	 * is downloaded. Entries are queued as URI strings, which downloadItems recognizes as content
	 * URIs.
	 */
	private void prepareDataFiles(List<Uri> lst, Map<String, String> onlyRemoteUuIdsMap,
			Map<String, GenericItemBase> dbRecordsMap,
			List<String> toDownload, List<GenericItemBase> toUpload) {
		GenericItemBase item;
		Context context = mSyncTask.getContext();
		for (int i = 0; i < lst.size(); i++) {
			Uri f = lst.get(i);
			String remDataFileName = StorageAccessMgr.getFileName(context,f);
			long remDataFileModDate = StorageAccessMgr.getLastModified(context,f) / 1000;

			if (remDataFileName.endsWith(".1password")) {
				// The uuid is the name up to the last dot, for example "ABC-12.x" gives "ABC-12".
				String remDataFileUuId = remDataFileName.substring(0, remDataFileName.lastIndexOf("."));

				// skip conflicted copies and make sure uuid format is matching uuid string
				if (remDataFileUuId.contains("conflicted copy")
						|| !Pattern.compile("^[0-9a-fA-F-]*$").matcher(remDataFileUuId).matches()) {
					LogUtils.logMsg("WARNING: file " + remDataFileUuId + " is not valid uuId (skipped)");
					continue;
				}

				// Recorded before the timestamp test, so even up-to-date remote items keep their
				// local record out of the upload pass.
				onlyRemoteUuIdsMap.put(remDataFileUuId, remDataFileUuId);
				if (dbRecordsMap.containsKey(remDataFileUuId)) {
					long recModDate = dbRecordsMap.get(remDataFileUuId).mUpdatedDate;
					if (remDataFileModDate > recModDate) {
						toDownload.add(f.toString());
						LogUtils.logMsg("will update:" + remDataFileUuId + " rec date =" + recModDate + " rem date="
								+ remDataFileModDate);
					} else if (remDataFileModDate < recModDate) {
						item = dbRecordsMap.get(remDataFileUuId);
						// Tombstoned records whose remote file is older are not uploaded; their
						// remote file is left as it is.
						if (!item.isTombstoned()) {
							toUpload.add(item);
						}
						LogUtils.logMsg("remote" + remDataFileModDate + " < record " + recModDate + " add "
								+ remDataFileUuId.substring(0, 5) + " to list");
					}
				} else {
					toDownload.add(f.toString());
					LogUtils.logMsg("new item will create:" + remDataFileUuId);
				}
			}
		}
	}

	/**
	 * Path-based twin of the URI overload. It queues absolute file paths instead of URI strings
	 * and uses File.lastModified in seconds.
	 */
	private void prepareDataFiles(File[] files, Map<String, String> onlyRemoteUuIdsMap,
								  Map<String, GenericItemBase> dbRecordsMap,
								  List<String> toDownload, List<GenericItemBase> toUpload) {
		GenericItemBase item;
		for (File f : files) {
			String remDataFileName = f.getName();
			long remDataFileModDate = f.lastModified() / 1000;

			if (remDataFileName.endsWith(".1password")) {
				String remDataFileUuId = remDataFileName.substring(0, remDataFileName.lastIndexOf("."));

				// skip conflicted copies and make sure uuid format is matching uuid string
				if (remDataFileUuId.contains("conflicted copy")
						|| !Pattern.compile("^[0-9a-fA-F-]*$").matcher(remDataFileUuId).matches()) {
					LogUtils.logMsg("WARNING: file " + remDataFileUuId + " is not valid uuId (skipped)");
					continue;
				}

				onlyRemoteUuIdsMap.put(remDataFileUuId, remDataFileUuId);
				if (dbRecordsMap.containsKey(remDataFileUuId)) {
					long recModDate = dbRecordsMap.get(remDataFileUuId).mUpdatedDate;
					if (remDataFileModDate > recModDate) {
						toDownload.add(f.getAbsolutePath());
						LogUtils.logMsg("will update:" + remDataFileUuId + " rec date =" + recModDate + " rem date="
								+ remDataFileModDate);
					} else if (remDataFileModDate < recModDate) {
						item = dbRecordsMap.get(remDataFileUuId);
						if (!item.isTombstoned()) {
							toUpload.add(item);
						}
						LogUtils.logMsg("remote" + remDataFileModDate + " < record " + recModDate + " add "
								+ remDataFileUuId.substring(0, 5) + " to list");
					}
				} else {
					toDownload.add(f.getAbsolutePath());
					LogUtils.logMsg("new item will create:" + f.getName());
				}
			}
		}
	}

	/**
	 * Loads encryptionKeys.js from the keychain folder and validates it.
	 * Returns null if the validated key could not be saved.
	 */
	private ExternalKeyRec loadExternalKey(String folder) throws Exception {
		Context context = mSyncTask.getContext();
		Uri folderUri = null, passwordFileUri = null;
		// For content URIs the hint file is looked up directly under the given URI, beside
		// encryptionKeys.js.
		if (StorageAccessMgr.isContentUri(folder)) {
			folderUri = Uri.parse(folder);
			passwordFileUri = StorageAccessMgr.getChildUri(context,folderUri,".password.hint");
		}

		String filePath = folder + "/data/default/encryptionKeys.js";

		// ############### get encryption key file (encryptionKeys.js) ########################
		ExternalKeyRec keyRec = null;
		if (folderUri == null) {
			keyRec = getExternalKeyRec(filePath);
		} else {
			keyRec = getExternalKeyRec(folderUri.toString());

		}

		// An unusable key record stops the sync with a corrupted-file message that names
		// encryptionKeys.js and the folder.
		if (!keyRec.isValid()) {
			String[] msgs = getStringArr(R.string.FileCorruptedMsg, new String[]{"encryptionKeys.js", folder});
			throw new SyncException(msgs[0], msgs[1]);
		}
		mSyncTask.updateProgress(null, getStringArr(R.string.FoundFileMsg, new String[]{"encryptionKeys.js"})[1]);

		String masterPwd = mSyncTask.getMasterPwd();
		// There are two modes. With a freshly entered password, the key record is validated
		// against it and stored, together with the master key record if none exists in memory or
		// in the database. Without one, the record is checked against the stored copy, and a newer
		// key file or missing identifiers are written back.
		if (!TextUtils.isEmpty(masterPwd)) {
			mSyncTask.updateProgress(null, getStringArr(R.string.ValidatingPwdMsg)[1]);
			if (EncryptionMgr.validateExternalKey(keyRec, masterPwd)) {
				mSyncTask.updateProgress(getStringArr(R.string.PwdValidatedMsg));
			} else {
				// The message text is what getSyncResultForSyncFailure compares to pick
				// INVALID_LOGIN, so it must stay this exact string.
				throw new SyncException(getString(R.string.InvalidPwdSimpleMsg));
			}

			try {
				if (RecordMgr.getEncrKeyRec() == null) {
					if (mItemMgr.getEncrKeyRecFromDb() == null) {
						Uri finalPasswordFileUri = passwordFileUri;
						// The hint comes from the content URI child when it exists, otherwise from
						// the local .password.hint file, and is null when neither exists.
						String hint = (finalPasswordFileUri != null
										&& StorageAccessMgr.uriExists(mSyncTask.getContext(), finalPasswordFileUri))
								? StorageAccessMgr.getContents(mSyncTask.getContext(), finalPasswordFileUri) :
								(new File(folder + "/data/default/.password.hint").exists()) ?
										new String(FileMgr.localFileToByteArray(new File(folder + "/data/default/.password.hint"))) : null;
						LogUtils.logMsg("Saving master pwd");
						mItemMgr.saveEncrKeyRec(masterPwd, hint);
						mSyncTask.updateProgress(getStringArr(R.string.SavingMasterPwdMsg));
					}
				}

				// Runs even when a master key record already existed, so the external key is saved
				// on every password-entry run.
				mItemMgr.saveNewExternalKey(keyRec);
				return keyRec;
			} catch (Exception e) {
				mSyncTask.updateProgress(null, getStringArr(R.string.CannotSaveEncrKeyMsg,
						Utils.getStacktraceString(e))[1]);
				// Save failures are reported and turned into null, which performSync then raises
				// as an invalid-key error.
				return null;
			}

		} else {
			// verify the loaded key against the one stored in db
			ExternalKeyRec extKeyRecFromDb = mItemMgr.getExtKeyRecFromDb();
			// Reads the master key from RecordMgr's in-memory record, so this branch needs that
			// record to be loaded already.
			if (!EncryptionMgr.verifyExternalKey(keyRec, extKeyRecFromDb, RecordMgr.getEncrKeyRec().getMasterKeyBa())) {
				// During permission restoration a mismatch becomes InvalidDataException, which
				// performSync maps to VAULT_MISMATCH. Otherwise it is the key-changed
				// SyncException.
				if (MyPreferencesMgr.isRestoringPermissions(mSyncTask.getContext())) {
					throw new InvalidDataException("Keychain mismatch");
				}
				throw new SyncException(getString(R.string.EncrKeyChangedMsg));
			}

			// if the downloaded key is newer - update encrKeyRec and externalKeyRec
			if ((keyRec.getDownloadedKeyDatetime() / 1000) > (extKeyRecFromDb.mTimeStamp / 1000)) {
				// FIXME optimize the code: use the same handler as above
				File hintFile = new File(folder + "/data/default/.password.hint");
				// Only the local path is read for the hint here; it is decoded as UTF-8 and is
				// null when absent.
				String hint = (hintFile.exists()) ? new String(FileMgr.localFileToByteArray(hintFile), CommonConstants.UTF_8) : null;
				LogUtils.logMsg("will update EncryptionKey mDownloadedKeyTimeStamp="
						+ keyRec.getDownloadedKeyDatetime() + " stored mTimestamp=" + extKeyRecFromDb.mTimeStamp
						+ " and hint=null");
				mItemMgr.updateEncryptionKeyWithExternalData(keyRec, hint);
				mSyncTask.updateProgress(getStringArr(R.string.KeychainPwdChangedMsg));
			}

			// Identifiers are copied from the loaded key only when both stored identifiers are
			// empty; once set, they are not overwritten here.
			if (TextUtils.isEmpty(extKeyRecFromDb.mIdentifierSL3) &&
					TextUtils.isEmpty(extKeyRecFromDb.mIdentifierSL5)) {
				// If identifiers not previously stored - store them
				extKeyRecFromDb.mIdentifierSL3 = keyRec.mIdentifierSL3;
				extKeyRecFromDb.mIdentifierSL5 = keyRec.mIdentifierSL5;
				mItemMgr.updateExternalKeyIdentifiers(extKeyRecFromDb);
			}
			return keyRec;
		}
	}

	/**
	 * Downloads items or delete them from the local DB if marked as deleted
	 */
	private int downloadItems(List<String> toDownload, ExternalKeyRec extKeyRec) {
		int syncFilesCounter = 0;
		String shortName;
		boolean hasErrors = false;
		String progress;
		String[] msgs;
		int filesToDownload = toDownload.size();
		Context context = mSyncTask.getContext();

		LogUtils.logMsg("Downloading items:" + filesToDownload + " ...");
		if (filesToDownload > 0) {
			msgs = getQuantityArr(R.plurals.FoundDownloadsMsg, filesToDownload);
		} else {
			msgs = getStringArr(R.string.NoUpdatesFoundMsg);
		}
		mSyncTask.updateProgress(msgs);

		for (String fileToDownload : toDownload) {
			String fileName;
			GenericItem itemToImport = null;
			String itemType = "";
			File file = null;
			long fileSize = -1;
			Uri contentUri = null;
			File dataFile = null;
			if (StorageAccessMgr.isContentUri(fileToDownload)) {
				contentUri = StorageAccessMgr.getContentUri(fileToDownload);
			}
			if (!StorageAccessMgr.isContentUri(fileToDownload)) {
				dataFile = new File(fileToDownload);
			}
			if (contentUri != null) {
				fileName = StorageAccessMgr.getFileName(context,contentUri);
				// Example: "ABC-12.x" gives the uuid "ABC-12".
				fileName = fileName.substring(0, fileName.lastIndexOf("."));
			} else {
				fileName = dataFile.getName().substring(0, dataFile.getName().lastIndexOf("."));
			}

			try {
				if (dataFile != null) {
					file = new File(dataFile.getAbsolutePath());
				}
				fileSize = (contentUri != null) ? StorageAccessMgr.getFileSize(context, contentUri) : file.length();

				if (StorageAccessMgr.uriExists(context, contentUri) || (file!=null && file.exists())) {
					if (fileSize > CommonConstants.MAX_DOWNLOADED_ITEM_SIZE_BYTES) {
						shortName = fileName;
						// Names longer than 8 characters are shortened. For example, "0123456789"
						// shows as "0123...6789".
						if (fileName.length() > 8) {
							shortName = fileName.substring(0, 4) + "..."
									+ fileName.substring(fileName.length() - 4);
						}

						msgs = getStringArr(R.string.DataFileTooBigMsg, new String[]{shortName, fileSize / 1024 + ""});
						mSyncTask.updateProgress(msgs);
					} else {
						// A file below the minimum size is treated as a deletion marker: the
						// record carries only the uuid and the tombstone flag.
						if (fileSize < CommonConstants.MIN_DOWNLOADED_ITEM_SIZE_BYTES) {
							itemToImport = new GenericItem();
							itemToImport.setTombstoned();
							itemToImport.mUuId = fileName;

						} else {
							try {
								JSONObject jObj = (contentUri != null) ?
										new JSONObject(StorageAccessMgr.getContents(context, contentUri)) :
										new JSONObject(new String(FileMgr.localFileToByteArray(file), CommonConstants.UTF_8));
								itemType = Utils.getJsonProperty(jObj, "typeName");

								// Items with no typeName, or with an obsolete type, are reported
								// and skipped before saving, so they are not counted.
								if (TextUtils.isEmpty(itemType) || itemTypeIsObsolete(itemType)) {
									if (TextUtils.isEmpty(itemType)) {
										itemType = "NULL";
									}
									msgs = getStringArr(R.string.IgnoredItemTypeMsg, itemType);
									mSyncTask.updateProgress(msgs);
									continue;
								}

								itemToImport = new GenericItem().init1Pass(jObj, extKeyRec);

							} catch (JSONException e) {
								msgs = getStringArr(R.string.InvalidJsonFileMsg, fileName);
								mSyncTask.updateProgress(msgs);
								continue;
							}
						}

						int msgId = saveImportedItem(itemToImport);
						// Names of up to 6 characters are kept. Longer names show the first and
						// last six characters, for example "12345678901234" becomes
						// "123456...901234".
						shortName = (fileName.length() <= 6) ? fileName
								: fileName.substring(0, 6) + "..." + fileName.substring(fileName.length() - 6, fileName.length());

						syncFilesCounter++;
						String numOfOutOf = Utils.getStringWithParams(getString(R.string.GotFileOutOfMsg),
								new String[]{syncFilesCounter + "", filesToDownload + ""});
						// The result set is refreshed after every 50th saved item (50, 100, …), so
						// long downloads become visible in stages.
						if (syncFilesCounter % 50 == 0) {
							mSyncTask.refreshResultSet();
						}
						// Tombstones are saved and counted but produce no per-file progress line.
						if ((itemToImport != null) && !itemToImport.isTombstoned()) {
							progress = getStringArr(R.string.GotFileMsg, new String[]{shortName, getStringArr(msgId)[1]})[1];
							mSyncTask.updateProgress(numOfOutOf, progress);
						}
					}
				}

			} catch (Exception e) {
				msgs = getStringArr(R.string.ErrorGettingFileSimpleMsg, new String[]{fileName, Utils.getStacktraceString(e)});
				LogUtils.logMsg(msgs[0]);
				mSyncTask.updateProgress(msgs);
				hasErrors = true;
			}
		}
		// A completion or error summary is shown only when there was something to download.
		if (filesToDownload > 0) {
			int txtId = (!hasErrors) ? R.string.DownloadCompletedMsg : R.string.ErrorsDuringDownloadMsg;
			mSyncTask.updateProgress(getStringArr(txtId));
		}
		LogUtils.logMsg("downloaded files:" + syncFilesCounter + " out of " + filesToDownload);
		return syncFilesCounter;
	}

	/**
	 * Upload list of the locally modified items to the dataFiles folder on remote folder
	 */
	protected int uploadItems(List<GenericItemBase> dbRecords, String pathOnly, ExternalKeyRec extKeyRec) {
		int counter = 0;
		GenericItemBase item;
		String shortName;
		GenericItem gni;
		boolean hasErrors = false;
		String[] msgs;

		int totalFiles = dbRecords.size();
		LogUtils.logMsg("Uploading:" + totalFiles + " items to:" + pathOnly + " ...");
		msgs = getQuantityArr(R.plurals.FoundUploadsMsg, totalFiles);
		mSyncTask.updateProgress(msgs);

		for (int i = 0; i < dbRecords.size(); i++) {
			item = dbRecords.get(i);
			try {
				shortName = item.mUuId.substring(0, 6) + "..." + item.mUuId.substring(6, 12);
				gni = mItemMgr.getItemInclDeleted(item.mUuId);
				if (gni == null) {
					throw new SyncException("ERROR: cannot select item: " + item.mUuId);
				}
				if (gni.isTombstoned()) {
					mSyncTask.updateProgress(null, getStringArr(R.string.IgnoredTombstonedMsg)[1]);
					continue;
				}

				JSONObject jObj = gni.toJSonObj(extKeyRec);
				LogUtils.logMsg("uploading item");
				long uploadedTime = uploadItem(pathOnly, jObj.toString().getBytes(), item.mUuId + ".1password");
				// Zero or a negative value from uploadItem means the write failed; the error is
				// reported and the next item is tried.
				if (uploadedTime <= 0) {
					throw new SyncException("ERROR: cannot upload item: " + item.mUuId);
				}
				mItemMgr.updateDate(gni, uploadedTime/1000);
				mSyncTask.updateProgress(
						Utils.getStringWithParams(getString(R.string.UploadedFileOutOfMsg),
								new String[]{++counter + "", totalFiles + ""}),
						getStringArr(R.string.UploadedFileMsg, shortName)[1]);

			} catch (Exception e) {
				msgs = getStringArr(R.string.ErrorUploadingFileMsg, new String[]{item.mUuId,
						Utils.getStacktraceString(e)});
				LogUtils.logMsg(msgs[1]);

				mSyncTask.updateProgress(msgs);
				hasErrors = true;
			}
		}
		int txtId = (!hasErrors) ? R.string.UploadOkSimpleMsg : R.string.ErrorsDuringUploadMsg;
		mSyncTask.updateProgress(null, getStringArr(txtId)[1]);

		updateContextFile(pathOnly);
		LogUtils.logMsg("uploaded files:" + counter + " out of " + totalFiles);
		return counter;
	}

	/**
	 * Uploads byte array to a new file.
	 * If file already exists it will overwrite it.
	 * File name should already have an extension.
	 */
	protected long uploadItem(String folderPath, byte[] itemContent, String fileName) {
		Uri uri = null;
		long time = System.currentTimeMillis();
		if (StorageAccessMgr.isContentUri(folderPath)) {
			uri = Uri.parse(folderPath);
		}

		try {
			// create file if does not exist and update it
			if (uri == null) {
				FileMgr.byteArrayToLocalFile(itemContent, new File(folderPath + fileName), time);
				return time;
			}
			return StorageAccessMgr.createFileFromBsa(mSyncTask.getContext(),uri,itemContent,fileName,true);

		} catch (Exception e) {
			LogUtils.logMsg("cannot upload file:" + fileName + ":" + Utils.getExceptionName(e));
			return -1;
		}

	}

	/**
	 * Rewrites contents.js from every database item, tombstoned or not, as one JSON array. A
	 * failure is only reported and never stops the sync.
	 */
	private void updateContextFile(String pathOnly) {
		String[] msgs;
		mSyncTask.updateProgress(getStringArr(R.string.UpdatingContextFileMsg));
		List<GenericItemBase> lstAllItems = mItemMgr.getAllItems();

		JSONArray jArr = new JSONArray();
		try {
			for (GenericItemBase t : lstAllItems) {
				jArr.put(t.toJSonArrj());
			}

			int txtId = (uploadItem(pathOnly, jArr.toString().getBytes(), "contents.js") > 0)
					? R.string.UpdatedContextFileOKMsg : R.string.UpdatedContextFileFailMsg;

			msgs = getStringArr(txtId);
		} catch (Exception e) {
			LogUtils.logMsg("cannot update context.js:" + Utils.getStacktraceString(e));
			msgs = getStringArr(R.string.UpdatedContextFileFailMsg);
		}
		mSyncTask.updateProgress(msgs);
	}

	/**
	 * For a content URI the argument is the folder, and encryptionKeys.js is looked up as its
	 * child; if that child is absent, InvalidDataException is thrown. For a path the argument is
	 * the key file itself. In both cases the file's modification time is stored with the record.
	 */
	private ExternalKeyRec getExternalKeyRec(String fileLocation) throws Exception {
		Context c = mSyncTask.getContext();
		if (StorageAccessMgr.isContentUri(fileLocation)) {
			Uri f = StorageAccessMgr.getContentUri(fileLocation);
			Uri child = StorageAccessMgr.getChildUri(c,f,"encryptionKeys.js");
			if (child == null) {
				throw new InvalidDataException("Keychain mismatch");
			}
			long remDataFileModDate = StorageAccessMgr.getLastModified(c,child);
			String content = StorageAccessMgr.getContents(c, child);
			JSONObject jObj = new JSONObject(content);
			return new ExternalKeyRec().init(jObj, remDataFileModDate);
		} else {
			File f = new File(fileLocation);
			JSONObject jObj = new JSONObject(new String(FileMgr.localFileToByteArray(f)));
			return new ExternalKeyRec().init(jObj, f.lastModified());
		}
	}

	/**
	 * Copies values from encrKeyRec to XML document 1password.keys
	 * and returns generated document as a string value
	 * returns null if the document has no dict entries
	 */
	private String getPasswordKeyFileAsString(String folder, ExternalKeyRec encrKeyRec) throws Exception {
		String file = folder + "/data/default/1password.keys";

		File keysFile = new File(file);
		ByteArrayInputStream bais = new ByteArrayInputStream(FileMgr.localFileToByteArray(keysFile));
		Document doc = XMLUtils.getXMLDocument(bais);

		Element el = (Element) doc.getElementsByTagName("array").item(0);
		NodeList nList = el.getElementsByTagName("dict");
		el = (Element) nList.item(0);
		NodeList nl = (el != null) ? el.getChildNodes() : null;

		if (nList.getLength() == 0) {
			LogUtils.logMsg("Error passwordKeys file corrupted");
			return null;
		} else {
			boolean bSL5 = false;
			for (int i = 0; i < nl.getLength(); i++) {
				Node node = nl.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element elm = (Element) node;
					String name = elm.getNodeName();
					String dictKey = XMLUtils.getElementValue(elm);

					if (name.equals("string")
							&& (dictKey.equals("SL5") || dictKey.equals("SL3"))) {
						bSL5 = dictKey.equals("SL5");
						break;
					}
				}
			}

			updatePwdKeyXMLValues(nl, encrKeyRec, bSL5);

			if (nList.getLength() > 1) {
				Element el1 = (Element) nList.item(1);
				NodeList nl1 = el1.getChildNodes();
				updatePwdKeyXMLValues(nl1, encrKeyRec, !bSL5);
			}
		}
		return XMLUtils.getXmlDocumentAsString(doc);
	}


	/**
	 * Gets exception from the running sync task
	 * and handles UI update to display an error message
	 *
	 */
	private SyncResult getSyncResultForSyncFailure(Exception e, String folder) {
		SyncStatusEnum status = SyncStatusEnum.FAILED;

		if (e instanceof SyncException) {
			String msg = e.getLocalizedMessage();
			String eName = Utils.getExceptionName(e);
			mSyncTask.updateProgress(eName, msg);

			if (!TextUtils.isEmpty(msg) && msg.equals(mSyncTask.getString(R.string.InvalidPwdSimpleMsg))) {
				status = SyncStatusEnum.INVALID_LOGIN;
			}
		} else {
			String msg = getString(R.string.SyncFailedGenericMsg);
			String[] msgs = getStringArr(R.string.CannotGetDataFilesMsg, new String[]{folder, Utils.getStacktraceString(e)});
			mSyncTask.updateProgress(msg, msgs[1]);
		}
		// This static flag is set on every failure and shared by all sync tasks, not just this
		// one.
		SyncTaskAbs.mBHasErrorsLastSync = true;
		return new SyncResult(status);
	}
}
