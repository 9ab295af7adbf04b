/*
 * Wraps a file attachment's JSON metadata and turns it into validity checks, crypto inputs and
 * on-disk paths for the downloaded, decrypted and pending-upload copies of the file. Getters read
 * straight from the JSON. Every path helper starts from getDocumentFileDirPath, whose layout
 * depends on whether a documentId is present. fileFieldKey only changes where
 * getUploadDocumentDirPath finds the upload.
 */
package com.landeria.onepassword.b5.files

import android.content.Context
import android.text.TextUtils

import com.landeria.onepassword.b5.crypto.B5CryptoUtils
import com.landeria.onepassword.b5.utils.B5Utils
import com.landeria.onepassword.item.GenericItemBase

import java.io.File

import org.jose4j.base64url.Base64Url
import org.jose4j.jwk.JsonWebKey
import org.json.JSONObject

class FileAttributes(json: String, val fileFieldKey: String? = null) : JSONObject(json) {
    companion object {
        const val fileNameJsonKey = "fileName"
        const val integrityHashJsonKey = "integrityHash"
        const val EncryptedSizeJsonKey = "encryptedSize"
        const val UnencryptedSizeJsonKey = "unencryptedSize"
        const val NonceJsonKey = "nonce"
        const val SigningKeyJsonKey = "signingKey"
        const val DocumentIdJsonKey = "documentId"
        const val EncryptionKeyJsonKey = "encryptionKey"
        const val CustomIconsJsonKey = "icons"
        const val CustomIconDetailKeyJsonKey = "detail"
        const val FileIdJsonKey = "fileId"
    }

    /**
     * documentId is not required here, so metadata for a file not yet uploaded can still pass. A
     * size of zero and a missing size both fail.
     */
    fun isValid(): Boolean {
        return !TextUtils.isEmpty(optString(fileNameJsonKey)) &&
                !TextUtils.isEmpty(optString(EncryptionKeyJsonKey)) &&
                !TextUtils.isEmpty(optString(integrityHashJsonKey)) &&
                optLong(EncryptedSizeJsonKey, 0L) > 0 &&
                optLong(UnencryptedSizeJsonKey, 0L) > 0 &&
                !TextUtils.isEmpty(optString(NonceJsonKey))
    }

    /**
     * Once putSigningKey has been called, this returns true.
     */
    fun usesFilesApi2(): Boolean {
        return has(SigningKeyJsonKey)
    }

    /**
     * getString throws JSONException when the key is missing. The optString reads in isValid and
     * getDocumentId return an empty string instead.
     */
    fun getFileName(): String {
        return getString(fileNameJsonKey)
    }

    fun getDocumentId(): String {
        return optString(DocumentIdJsonKey)
    }

    fun getIntegrityHash(): String {
        return getString(integrityHashJsonKey)
    }

    fun getEncryptedSize(): Long {
        return getLong(EncryptedSizeJsonKey)
    }

    fun getDecryptedSize(): Long {
        return getLong(UnencryptedSizeJsonKey)
    }

    fun getNonce(): ByteArray {
        return Base64Url.decode(getString(NonceJsonKey))
    }

    fun isPendingUpload(): Boolean {
        return TextUtils.isEmpty(optString(DocumentIdJsonKey))
    }

    fun getEncryptionKey(): JsonWebKey {
        // The key is stored as a nested JSON object and is serialized back to a string before the
        // symmetric key is built.
        return B5CryptoUtils.newSymmKey(getJSONObject(EncryptionKeyJsonKey).toString())
    }

    fun getEncryptedDocumentPath(context: Context, item: GenericItemBase): String {
        return childPath(getDocumentFileDirPath(context, item), getDocumentId() + ".1Pencr")
    }

    fun getDecryptedDocumentPath(context: Context, item: GenericItemBase): String {
        return childPath(getDocumentFileDirPath(context, item), getFileName())
    }

    fun getUploadDocumentDirPath(context: Context, item: GenericItemBase): String? {
        // Without a field key, the path is built by hand as <pending dir>/<vault parent
        // uuid>/<item uuid>/file.1Pencr. With a field key, the lookup is delegated and may yield
        // null.
        return if (fileFieldKey == null) {
            B5Utils.getPendingDocumentUploadDir(context) +
                    /* vault */          File.separator + item.vaultB5.parent.mUuid +
                    /* item */           File.separator + item.mUuId +
                    /* encrypted file */ File.separator + "file.1Pencr"
        } else {
            val file = FileUploadUtils.getFileFieldForUpload(context, item, fileFieldKey)
            file?.absolutePath
        }
    }

    fun deleteDocumentDir(context: Context, item: GenericItemBase) {
        val documentDir = File(getDocumentFileDirPath(context, item))
        if (documentDir.exists()) {
            documentDir.deleteRecursively()
        }
    }

    fun deleteDecryptedFile(context: Context, item: GenericItemBase) {
        val documentFile = File(getDecryptedDocumentPath(context, item))
        if (documentFile.exists()) {
            documentFile.deleteRecursively()
        }
    }

    fun putSigningKey(signingKeyJson: JSONObject) {
        put(SigningKeyJsonKey, signingKeyJson)
    }

    fun isEncryptedFileDownloaded(context: Context, item: GenericItemBase): Boolean {
        return File(getEncryptedDocumentPath(context, item)).exists()
    }

    private fun getDocumentFileDirPath(context: Context, item: GenericItemBase): String {
        val dirPath = FileUploadUtils.getDownloadedFileDirPath(context,
            item.mUuId,
            item.vaultB5.mUuid,
            item.vaultB5.parent.mUuid)
        // A pending upload has no documentId, so its files sit directly in the item's download
        // dir. Otherwise they go in a subdirectory named after the documentId.
        return if (isPendingUpload()) dirPath + "" else childPath(dirPath, getDocumentId())
    }

    private fun childPath(dirPath: String?, name: String): String {
        val dir = File(dirPath).canonicalFile
        val child = File(dir, name).canonicalFile
        // Both paths are canonicalized first, so a name such as ../x that resolves outside dir
        // throws IllegalArgumentException. The returned string still joins the uncanonicalized
        // dirPath and name.
        require(child.path.startsWith(dir.path + File.separator)) { "Invalid document path: $name" }
        return dirPath + File.separator + name
    }
}
