/*
 * Encrypts item attachments and custom icons into per-item directories under the app's files
 * directory, and records their keys and nonces in the item's JSON. After upload it writes the
 * server ids back into the item's encrypted overview or details. Attachments are first written
 * under "filesToSave/account/vault/item/fieldUuid". movePendingSaveFilesForUpload then copies only
 * those whose field survives in the saved item details into
 * "filesToUpload/account/vault/item/files/fieldUuid", and deletes the whole pending root. Icons go
 * straight to ".../item/customIcon". The locator methods walk that same tree one level at a time,
 * so every writer and reader must agree on the directory names.
 */
package com.landeria.onepassword.b5.files

import android.app.Activity
import android.content.Context
import android.net.Uri
import com.landeria.onepassword.b5.crypto.B5CryptoUtils
import com.landeria.onepassword.b5.dataobj.ItemB5
import com.landeria.onepassword.b5.utils.AppInternalError
import com.landeria.onepassword.b5.utils.B5Utils
import com.landeria.onepassword.control.CustomSectionControl
import com.landeria.onepassword.enums.Enumerations
import com.landeria.onepassword.item.GenericItem
import com.landeria.onepassword.item.GenericItemBase
import com.landeria.onepassword.item.ItemProperty
import com.landeria.onepassword.item.ItemPropertyFile
import com.landeria.onepassword.mgr.RecordMgrB5
import com.landeria.onepassword.support.Utils
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException
import kotlin.io.copyTo
import kotlin.io.deleteRecursively
import kotlin.io.readBytes
import kotlin.io.walkTopDown
import kotlin.sequences.emptySequence
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jose4j.base64url.Base64Url
import org.jose4j.lang.JoseException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no state of its own; everything shared between calls lives on disk under context.filesDir
 * or inside the item's encrypted JSON.
 */
object FileUploadUtils {
    // region Package API
    @Throws(AppInternalError::class, NoSuchAlgorithmException::class, JoseException::class, JSONException::class)
    fun addCustomIconForUpload(context: Context, icon: ByteArray, item: GenericItem) {
        val vaultB5 = item.vaultB5
        // Both the account and vault lookups use non-null assertions, so an item whose vault has
        // no parent account throws here.
        val accountUuid = vaultB5.parent!!.mUuid
        val vaultUuid = item.vaultB5.mUuid
        // The cast throws if the item has no uuid yet; unlike attachments, no uuid is generated on
        // this path.
        val itemUuid = item.mUuId as String

        // Custom icon destination directory
        val iconDstDirName = getUploadItemDirPath(context, accountUuid, vaultUuid, itemUuid) + File.separator + "customIcon"
        // The icon bypasses the pending-save stage and lands directly in the upload tree, where
        // getCustomIconForUpload later picks it up.
        val iconDstDir = File(iconDstDirName)
        if (!iconDstDir.exists()) {
            iconDstDir.mkdirs()
        }

        // Read icon content and encrypt it with a newly generated key
        val istream = ByteArrayInputStream(icon)

        // A fresh key and nonce are made for every icon, so the only way to decrypt the stored
        // icon is the copy of both written into the overview below.
        val iconFileKey = B5CryptoUtils.generateA256GCMKey()
        val iconFileIvec = B5CryptoUtils.generateRandomIvec()

        B5CryptoUtils.istreamToEncrFile(istream, iconFileKey.key.encoded, iconFileIvec, iconDstDir.absolutePath) {
            // Progress is not reported
        }

        // Prepare custom icon details
        val iconFileDetails = JSONObject()
        // The key is stored as the JSON object produced by toJson, and the nonce as base64url
        // text, alongside each other under one detail object.
        val keyJson = JSONObject(iconFileKey.toJson())
        iconFileDetails.put("encryptionKey", keyJson)
        iconFileDetails.put("nonce", Base64Url.encode(iconFileIvec))

        // The overview gets the shape icons.detail; addUploadedIconDetailsToItem reads exactly
        // this path, so changing it breaks the later update.
        val iconsJson = JSONObject().put("detail", iconFileDetails)
        item.addToOverview("icons", iconsJson)
    }

    fun addAttachmentFileForSave(activity: Activity, contentUri: Uri, customSectionControl: CustomSectionControl, item: GenericItem) {
        // Runs on the Default background pool and returns at once; the caller gets no result, and
        // the UI change happens only after reading and encrypting finish.
        CoroutineScope(Dispatchers.Default).launch {
            val contentName = B5Utils.getContentName(activity, contentUri)
            val iStream = activity.contentResolver.openInputStream(contentUri)
            // The whole attachment is read into memory; if the resolver returns no stream, nothing
            // is added and no field appears.
            val itemFileBA = iStream?.use { it.readBytes() }

            if (itemFileBA != null) {
                // A uuid is needed before building the pending path, because getPendingSaveDirPath
                // asserts that mUuId is non-null.
                if (item.mUuId == null) {
                    item.mUuId = Utils.getShortUuid()
                }

                val itemPropertyFile = addAttachmentFileForSave(activity, contentName, itemFileBA, item)
                // The encryption runs on a background thread, so the new field is handed to the
                // control on the UI thread.
                activity.runOnUiThread { customSectionControl.addFileField(itemPropertyFile) }
            }
        }
    }

    @Throws(AppInternalError::class, NoSuchAlgorithmException::class, JoseException::class, JSONException::class)
    fun addAttachmentFileForSave(context: Context, filename: String, file: ByteArray, item: GenericItem): ItemPropertyFile {
        // The temporary property exists only to obtain a fresh key. That key becomes the field
        // uuid, the pending subdirectory name and the field key of the returned property.
        val itemTmpProp = ItemProperty("", 0).setAsNewProperty()

        val fieldUuid = itemTmpProp.key.toString()
        val pendingSaveDirPath = getPendingSaveDirPath(context, item)
        // This directory name is later matched against the field's "n" value by
        // movePendingSaveFilesForUpload. The item must save the field under this uuid, or the file
        // is never copied for upload.
        val fileNameOut = pendingSaveDirPath + File.separator + fieldUuid

        val dstDir = File(fileNameOut)
        if (!dstDir.exists()) {
            dstDir.mkdirs()
        }

        // Read file content and encrypt it with a newly generated key
        val istream = ByteArrayInputStream(file)

        // Each attachment has its own random key and nonce, and both are embedded in the
        // attributes below.
        val fileKey = B5CryptoUtils.generateA256GCMKey()
        val fileIvec = B5CryptoUtils.generateRandomIvec()

        // The result supplies the plain and encrypted sizes and the integrity hash;
        // movePendingSaveFilesForUpload copies only an entry named file.1Pencr from this
        // directory.
        val encrypted = B5CryptoUtils.istreamToEncrFile(istream, fileKey.key.encoded, fileIvec, dstDir.absolutePath) {
            // Progress is not reported
        }

        // Prepare file attributes
        val fileAttrJson = JSONObject()
        fileAttrJson.put("fileName", filename)
        fileAttrJson.put("unencryptedSize", encrypted.originalFileSize)
        fileAttrJson.put("encryptedSize", encrypted.encryptedFileSize)
        fileAttrJson.put("integrityHash", encrypted.integrityHash)
        fileAttrJson.put("nonce", Base64Url.encode(fileIvec))
        fileAttrJson.put("encryptionKey", JSONObject(fileKey.toJson()))

        // This constructor receives only the attribute JSON, whereas getFileAttributes passes the
        // whole field JSON plus its key.
        val fileAttr = FileAttributes(fileAttrJson.toString())
        // The property is not stored anywhere here; the caller adds it to the item's fields.
        return ItemPropertyFile(fieldUuid, "", fileAttr)
    }

    @Throws(Exception::class)
    fun addUploadedIconDetailsToItem(context: Context, recordMgrB5: RecordMgrB5, item: ItemB5, fileId: String, signingKey: String) {
        // Decrypt item overview
        val vaultKeyBa = item.parent!!.decryptedVaultKeyBa
        val itemOverview = item.mEncryptedOverview
        // The overview is decrypted with the vault's decrypted key; the same key and its keyId are
        // used to re-encrypt it below.
        val overviewDecr = B5CryptoUtils.decryptItemEncrData(vaultKeyBa, JSONObject(itemOverview))

        // Get 'icons' details
        val overviewDecrObj = JSONObject(overviewDecr)
        // getJSONObject throws JSONException if "icons" or "detail" is missing, for example when
        // addCustomIconForUpload never ran for this item.
        val iconsJsonObj = overviewDecrObj.getJSONObject("icons")
        val detailsJsonObj = iconsJsonObj.getJSONObject("detail")

        detailsJsonObj.put("fileId", fileId)
        // signingKey must be a JSON object string, since it is parsed rather than stored as text.
        detailsJsonObj.put("signingKey", JSONObject(signingKey))

        iconsJsonObj.put("detail", detailsJsonObj)
        overviewDecrObj.put("icons", iconsJsonObj)
        val newDecryptedOverview = overviewDecrObj.toString()

        // Put encrypted overview back into item
        val encrypted = B5CryptoUtils.encryptAes256Gcm(newDecryptedOverview, item.parent!!.getDecryptedVaultKeyBa(), item.parent!!.vaultKey.keyId)

        item.mEncryptedOverview = encrypted
        // The local edit count is bumped and the timestamp updated in whole seconds before
        // persisting, marking the item as locally changed.
        item.mLocalEditCount++
        item.mUpdatedAt = System.currentTimeMillis() / 1000

        recordMgrB5.saveItem(context, item)
    }

    @Throws(Exception::class)
    fun addUploadedFileFieldDetailsToItem(context: Context, recordMgrB5: RecordMgrB5, item: ItemB5, fieldUuid: String, documentId: String, signingKey: String): FileAttributes? {
        // This stays null when no FILE field has the name fieldUuid; in that case nothing is
        // re-encrypted or saved.
        var fileAttributes: FileAttributes? = null

        // Decrypt item details detailsEncrData and get field from sections->fields
        val vaultKeyBa = item.parent!!.decryptedVaultKeyBa // decrypted vault key
        val itemDetails = item.mEncryptedDetails // item data

        // Decrypt item details data
        val detailsDecr = B5CryptoUtils.decryptItemEncrData(vaultKeyBa, JSONObject(itemDetails))

        val detailsObj = JSONObject(detailsDecr)
        val sectionsJsonArray = if (detailsObj.has("sections")) detailsObj.getJSONArray("sections") else JSONArray()

        for (sindex in 0 until sectionsJsonArray.length()) {
            val sectionObj = sectionsJsonArray.getJSONObject(sindex)
            val fieldsJsonArray = if (sectionObj.has("fields")) sectionObj.getJSONArray("fields") else JSONArray()

            for (findex in 0 until fieldsJsonArray.length()) {
                val fieldJsonObj = fieldsJsonArray.getJSONObject(findex)
                // A field matches only if its kind "k" is FILE and its name "n" equals the uuid;
                // only the first match is updated, because the method returns inside the loop.
                if (fieldJsonObj.optString("k") == Enumerations.FieldTypeEnum.FILE.value && fieldJsonObj.optString("n") == fieldUuid) {
                    // Save details for uploaded file (documentId, signingKey)
                    val fileDetailsJsonStr = fieldJsonObj.getString("v")
                    val fileDetailsJsonObj = JSONObject(fileDetailsJsonStr)

                    // documentId and signingKey are added next to the existing attributes (name,
                    // sizes, hash, nonce, key), which stay unchanged.
                    fileDetailsJsonObj.put("signingKey", JSONObject(signingKey))
                    fileDetailsJsonObj.put("documentId", documentId)

                    fieldJsonObj.put("v", fileDetailsJsonObj)
                    fieldsJsonArray.put(findex, fieldJsonObj)
                    sectionObj.put("fields", fieldsJsonArray)
                    sectionsJsonArray.put(sindex, sectionObj)
                    detailsObj.put("sections", sectionsJsonArray)
                    val newDecryptedItemDetails = detailsObj.toString()

                    // Put encrypted item details back into item
                    val encrypted = B5CryptoUtils.encryptAes256Gcm(newDecryptedItemDetails, item.parent!!.getDecryptedVaultKeyBa(), item.parent!!.vaultKey.keyId)

                    // Save changes to db
                    item.mEncryptedDetails = encrypted
                    item.mLocalEditCount++
                    item.mUpdatedAt = System.currentTimeMillis() / 1000

                    recordMgrB5.saveItem(context, item)

                    // The returned attributes include the new documentId and signingKey.
                    fileAttributes = FileAttributes(fileDetailsJsonObj.toString())

                    return fileAttributes
                }
            }
        }

        return fileAttributes
    }

    @Throws(IOException::class)
    fun movePendingSaveFilesForUpload(context: Context, item: ItemB5) {
        // The path is built from the ItemB5 fields. It must name the same account, vault and item
        // uuid that addAttachmentFileForSave used via GenericItem, or the pending directory is not
        // found.
        val accountUuid = item.parent!!.parent!!.mUuid
        val vaultUuid = item.parent!!.mUuid
        val itemUuid = item.mItemUuid
        val pendingDirName = getPendingSaveDirPath(context, accountUuid, vaultUuid, itemUuid)

        // Pending save files source directory
        val pendingDir = File(pendingDirName)
        if (pendingDir.exists()) {
            // The attributes come from the item's saved, encrypted details. A pending directory
            // whose field was removed before saving has no match and is skipped, so its file is
            // never uploaded.
            val fileAttributes = getFileAttributes(item)

            // walkTopDown with maxDepth(1) yields the directory itself and then its direct
            // children, which is why the root is excluded.
            for (fileFieldDir in pendingDir.walkTopDown().maxDepth(1)) {
                if (fileFieldDir != pendingDir) {
                    // File field directory - e.g. ..., mUuid, itemUuid, fieldUuid
                    val accAttr = fileAttributes.firstOrNull { fileAttr -> fileAttr.fileFieldKey == fileFieldDir.name }
                    if (accAttr != null) {
                        for (itemFileDir in fileFieldDir.walkTopDown().maxDepth(1)) {
                            if (itemFileDir.name == "file.1Pencr") {
                                // Upload files destination directory
                                val uploadFilesDir = File(getUploadFilesDirPath(context, accountUuid, vaultUuid, itemUuid) + File.separator + fileFieldDir.name)
                                if (!uploadFilesDir.exists()) {
                                    uploadFilesDir.mkdirs()
                                }

                                // Copy encrypted file
                                val fileDstName = uploadFilesDir.absolutePath + File.separator + "file.1Pencr"
                                val dstFile = File(fileDstName)
                                // With overwrite false, copyTo throws if the destination file
                                // already exists, for example when the same field was copied
                                // earlier and not yet cleared.
                                itemFileDir.copyTo(dstFile, false)
                            }
                        }
                    }
                }
            }
        }

        // Once all files are copied to upload directory - delete the pending save directory
        deletePendingSaveDir(context)
    }

    fun hasFileFieldInItem(item: ItemB5, fieldUuid: String): Boolean {
        // Each call decrypts the full item details again through getFileAttributes.
        return getFileAttributes(item).firstOrNull { fileAttr -> fileAttr.fileFieldKey == fieldUuid } != null
    }

    fun getFileAttributes(item: ItemB5): List<FileAttributes> {
        val fileAttrList = ArrayList<FileAttributes>()

        // Decrypt item details detailsEncrData and get field from sections->fields
        val vaultKeyBa = item.parent!!.decryptedVaultKeyBa // decrypted vault key
        val itemDetails = item.mEncryptedDetails // item data

        // Decrypt item details data
        val detailsDecr = B5CryptoUtils.decryptItemEncrData(vaultKeyBa, JSONObject(itemDetails))

        val detailsObj = JSONObject(detailsDecr)
        val sectionsJsonArray = if (detailsObj.has("sections")) detailsObj.getJSONArray("sections") else JSONArray()

        for (sindex in 0 until sectionsJsonArray.length()) {
            val sectionObj = sectionsJsonArray.getJSONObject(sindex)
            val fieldsJsonArray = if (sectionObj.has("fields")) sectionObj.getJSONArray("fields") else JSONArray()

            for (findex in 0 until fieldsJsonArray.length()) {
                val fieldJsonObj = fieldsJsonArray.getJSONObject(findex)
                // Only fields whose kind is FILE are collected, in section order and then field
                // order.
                if (fieldJsonObj.optString("k") == Enumerations.FieldTypeEnum.FILE.value) {
                    val fileJson = fieldJsonObj.toString()
                    // optString returns "" when "n" is missing, so such a field gets an empty key
                    // and never matches a directory name.
                    val key = fieldJsonObj.optString("n")
                    val fileAttr = FileAttributes(fileJson, key)
                    fileAttrList.add(fileAttr)
                }
            }
        }

        return fileAttrList
    }

    fun getAccountDirForUpload(context: Context, accountUuid: String): File {
        // Account files source directory
        val accountDirName = getRootFilesDirPath(context) + File.separator + accountUuid
        // The returned File may not exist; hasAccountFilesForUpload is the existence check.
        return File(accountDirName)
    }

    fun getVaultDirsForUpload(accountDir: File): List<File> {
        val vaultDirs = ArrayList<File>()

        // Only direct subdirectories count as vaults; plain files at this level are ignored.
        for (vaultDir in accountDir.walkTopDown().maxDepth(1)) {
            if (vaultDir != accountDir && vaultDir.isDirectory) {
                vaultDirs.add(vaultDir)
            }
        }

        return vaultDirs
    }

    fun getItemDirsForUpload(vaultDir: File): List<File> {
        val itemDirs = ArrayList<File>()

        for (itemDir in vaultDir.walkTopDown().maxDepth(1)) {
            if (itemDir != vaultDir && itemDir.isDirectory) {
                itemDirs.add(itemDir)
            }
        }

        return itemDirs
    }

    fun getCustomIconForUpload(itemDir: File): File? {
        // Only the first regular file inside customIcon is returned, and directory listing order
        // is not defined, so one icon file per item is expected.
        val iconDir = itemDir.walkTopDown().maxDepth(1).firstOrNull { iconDir -> iconDir != itemDir && iconDir.name == "customIcon" }
        if (iconDir != null) {
            val iconFile = iconDir.walkTopDown().maxDepth(1).firstOrNull { iconFile -> iconFile != iconDir && iconFile.isFile }
            if (iconFile != null) {
                return iconFile
            }
        }

        return null
    }

    fun getFileFieldsDirForUpload(itemDir: File): Sequence<File> {
        // The result is a lazy sequence that is re-walked each time it is iterated. It stays empty
        // when the item has no "files" subdirectory.
        var fileFieldDirs = emptySequence<File>()

        // Files source directory
        val filesParentDir = itemDir.walkTopDown().maxDepth(1).firstOrNull { filesParentDir -> filesParentDir != itemDir && filesParentDir.name == "files" }

        if (filesParentDir != null) {
            // List of directories which represent files
            fileFieldDirs = filesParentDir.walkTopDown().maxDepth(1).filter { fileFieldDir -> fileFieldDir != filesParentDir }
        }

        return fileFieldDirs

    }

    fun getFileFieldForUpload(fileFieldDir: File): File? {
        // The first regular file found inside the field directory is treated as its encrypted
        // content.
        for (fileContentDir in fileFieldDir.walkTopDown().maxDepth(1)) {
            if (fileContentDir != fileFieldDir && fileContentDir.isFile) {
                return fileContentDir
            }
        }

        return null
    }

    /**
     * Resolves account, vault, item and field directories in turn by name; a missing level at any
     * step yields null.
     */
    fun getFileFieldForUpload(context: Context, item: GenericItemBase, fieldKey: String): File? {
        // Locate vault, item and file field directories for upload
        val vaultB5 = item.vaultB5
        val accountUuid = vaultB5.parent!!.mUuid
        val vaultDir = getVaultDirsForUpload(getAccountDirForUpload(context, accountUuid))
                .firstOrNull { vaultDir -> vaultDir.name == item.vaultB5.mUuid }
        val itemDir = if (vaultDir != null)
            getItemDirsForUpload(vaultDir)
                    .firstOrNull { itemDir -> itemDir.name == item.mUuId }
        else
            null

        val fileFieldDir = if (itemDir != null)
            getFileFieldsDirForUpload(itemDir)
                    .firstOrNull { fileFieldDir -> fileFieldDir.name == fieldKey }
        else
            null

        return if (fileFieldDir != null) getFileFieldForUpload(fileFieldDir) else null
    }

    fun hasAccountFilesForUpload(context: Context, accountUuid: String): Boolean {
        // Account files source directory
        val accountDirName = getRootFilesDirPath(context) + File.separator + accountUuid
        val accountDir = File(accountDirName)
        // Only the directory's existence is checked; an empty account directory still returns
        // true.
        return accountDir.exists()
    }

    fun getDownloadedFileDirPath(context: Context, itemUuid: String, vaultUuid: String, accountUuid: String): String {
        // The parameters arrive as item, vault, account, but the path is built as
        // account/vault/item.
        return B5Utils.getPathDocumentsDir(context) + File.separator + accountUuid + File.separator + vaultUuid + File.separator + itemUuid
    }

    fun deleteFileRecursively(dir: File) {
        // The Boolean result of deleteRecursively is discarded, so partial failures go unnoticed.
        dir.deleteRecursively()
    }

    fun deletePendingSaveDir(context: Context) {
        val pendingDirName = getRootPendingSaveDirPath(context)

        val pendingDir = File(pendingDirName)
        if (pendingDir.exists()) {
            pendingDir.deleteRecursively()
        }
    }

    /**
     * Deletes downloaded file directories of the item whose document id is not in doNotDeleteFileList.
     * If mIsTrashed is above 1 or the list is empty, the whole downloaded directory of the item is deleted.
     */
    fun deleteDownloadedFilesForRemovedFields(context: Context, itemB5: ItemB5, doNotDeleteFileList: ArrayList<FileAttributes>) {
        val itemUuid = itemB5.mItemUuid
        val vaultUuid = itemB5.parent!!.mUuid
        val accountUuid = itemB5.parent!!.parent!!.mUuid

        // Downloaded files directory
        val downloadedDirName = getDownloadedFileDirPath(context, itemUuid, vaultUuid, accountUuid)

        val downloadedDir = File(downloadedDirName)
        if (downloadedDir.exists()) {
            // For example, with mIsTrashed = 2, or an empty keep-list, the whole item directory is
            // removed instead of being filtered per file.
            if (itemB5.mIsTrashed <= 1 && !doNotDeleteFileList.isEmpty()) {
                for (downloadedFileDir in downloadedDir.walkTopDown().maxDepth(1)) {
                    if (downloadedFileDir != downloadedDir) {
                        var hasDocument = false
                        for (accAttr in doNotDeleteFileList) {
                            // Each subdirectory's name is compared with a document id, so
                            // downloaded files are expected to sit in directories named by
                            // document id.
                            if (accAttr.getDocumentId() == downloadedFileDir.name) {
                                hasDocument = true
                            }
                        }

                        if (!hasDocument) {
                            // File is no longer present in the item and should be removed
                            downloadedFileDir.deleteRecursively()
                        }
                    }
                }
            } else {
                downloadedDir.deleteRecursively()
            }
        }
    }
    // endregion

    // region Private Methods
    private fun getRootPendingSaveDirPath(context: Context): String {
        // The pending root sits in app-private storage, as a sibling of the "filesToUpload" root.
        return context.filesDir.absolutePath + File.separator + "filesToSave"
    }

    private fun getPendingSaveDirPath(context: Context, item: GenericItemBase): String {
        val vaultB5 = item.vaultB5
        val accountUuid = vaultB5.parent!!.mUuid
        val vaultUuid = item.vaultB5.mUuid
        val itemUuid = item.mUuId

        // The assertion throws if the item has no uuid; the attachment path assigns one first to
        // avoid this.
        return getPendingSaveDirPath(context, accountUuid, vaultUuid, itemUuid!!)
    }

    private fun getPendingSaveDirPath(context: Context, accountUuid: String, vaultUuid: String, itemUuid: String): String {
        return getRootPendingSaveDirPath(context) + File.separator + accountUuid + File.separator + vaultUuid + File.separator + itemUuid
    }

    private fun getUploadFilesDirPath(context: Context, accountUuid: String, vaultUuid: String, itemUuid: String): String {
        // The "files" directory sits beside "customIcon" under the same item directory;
        // getFileFieldsDirForUpload looks for this exact name.
        return getUploadItemDirPath(context, accountUuid, vaultUuid, itemUuid) + File.separator + "files"
    }

    private fun getUploadItemDirPath(context: Context, accountUuid: String, vaultUuid: String, itemUuid: String): String {
        return getRootFilesDirPath(context) + File.separator + accountUuid + File.separator + vaultUuid + File.separator + itemUuid
    }

    fun getRootFilesDirPath(context: Context): String {
        // The root of the upload tree, shared by every account; the account, vault and item
        // locators all start here.
        return context.filesDir.absolutePath + File.separator + "filesToUpload"
    }
    // endregion
}
