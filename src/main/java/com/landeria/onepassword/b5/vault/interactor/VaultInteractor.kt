/*
 * Creates, edits and deletes vaults on the account's server by running sync commands over one
 * shared B5Session, and reports each outcome as Success or Failure. Vault creation needs a set
 * order of calls. getPreFlightData stores the group UUIDs. getGroupAttrsData then fetches those
 * groups and sorts them into mandatory and admin lists. An optional processSelectedImage and
 * postVaultIcon fill in mImageId. Last, postVaultCreateRequest encrypts the vault overview with a
 * new AES key and wraps that key once for the user and once for each chosen group. All fields are
 * instance state that these calls hand to one another.
 */
package com.landeria.onepassword.b5.vault.interactor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.text.TextUtils
import com.landeria.onepassword.R
import com.landeria.onepassword.b5.collection.B5SessionCollection
import com.landeria.onepassword.b5.crypto.B5CryptoUtils
import com.landeria.onepassword.b5.dataobj.Account
import com.landeria.onepassword.b5.dataobj.Keyset
import com.landeria.onepassword.b5.dataobj.VaultB5
import com.landeria.onepassword.b5.sync.B5Session
import com.landeria.onepassword.b5.sync.command.DeleteVault
import com.landeria.onepassword.b5.sync.command.GetCreateVaultPreflight
import com.landeria.onepassword.b5.sync.command.GetGroupAttrs
import com.landeria.onepassword.b5.sync.command.PostFile
import com.landeria.onepassword.b5.sync.command.PostVault
import com.landeria.onepassword.b5.sync.command.PutVault
import com.landeria.onepassword.b5.utils.B5ImgUtils
import com.landeria.onepassword.b5.utils.B5Utils
import com.landeria.onepassword.b5.vault.model.AccessorType
import com.landeria.onepassword.b5.vault.model.Group
import com.landeria.onepassword.b5.vault.model.OPVault
import com.landeria.onepassword.b5.vault.model.OPVaultCreateRequest
import com.landeria.onepassword.b5.vault.model.OPVaultUpdateRequest
import com.landeria.onepassword.b5.vault.model.VaultAccessRecord
import com.landeria.onepassword.core.XplatformUtils
import com.landeria.onepassword.support.Utils
import java.io.File
import java.io.FileDescriptor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jose4j.jwk.JsonWebKey
import org.jose4j.jwk.PublicJsonWebKey

/**
 * Holds the state for one vault create or edit flow. The session and server are taken from the
 * given account at construction.
 */
class VaultInteractor(account: Account) {

    private var mSession: B5Session = B5SessionCollection.getSyncSession(account.mId)
    private var mServer: String = account.mServer
    /**
     * One monitor is passed to every command this instance executes.
     */
    private var mProgressMonitor: ProgressMonitor = ProgressMonitor()
    /**
     * Set only by postVaultIcon after a successful upload, and read by the create and update
     * requests.
     */
    private var mImageId: String? = null
    /**
     * Both UUID lists are replaced by getPreFlightData and stay empty until it succeeds.
     */
    private var mMandatoryGroupUuids: List<String> = ArrayList()
    private var mAdminGroupUuids: List<String> = ArrayList()
    /**
     * Filled by getGroupData. The shown code only appends to these lists and never clears them, so
     * a second fetch of the same groups adds them again.
     */
    private val mMandatoryGroups: ArrayList<Group> = ArrayList()
    private val mAdminGroups: ArrayList<Group> = ArrayList()
    /**
     * Rebuilt from scratch on each setupGroups call.
     */
    private var mFinalGroups: MutableList<Group> = ArrayList()
    /**
     * Path of the saved thumbnail that postVaultIcon uploads.
     */
    private var mLocalImagePath: String? = null

    suspend fun deleteVault(context: Context, vaultUuid: String): Result<*> = withContext(Dispatchers.IO) {
        // The command is built outside the try so that its serverErrorCode can still be read in
        // the catch.
        val deleteVaultTask = DeleteVault(context, mServer, vaultUuid, mSession)
        try {
            deleteVaultTask.execute(mProgressMonitor)

            // A command error is rethrown so that it ends up on the same Failure path as an
            // exception thrown by execute.
            if (deleteVaultTask.hasError()) {
                throw Exception()
            }
        } catch (e: Exception) {
            return@withContext Failure("Delete vault request failed with code: ${deleteVaultTask.serverErrorCode}")
        }
        return@withContext Success(Any())
    }

    /**
     * Fetches mandatory groups first, then admin groups, and stops at the first failure. If
     * getPreFlightData has not run, both lists are empty and this returns Success with nothing
     * fetched.
     */
    suspend fun getGroupAttrsData(context: Context): Result<*> = withContext(Dispatchers.IO) {
        val groups = ArrayList<String>()
        groups.addAll(mMandatoryGroupUuids)
        groups.addAll(mAdminGroupUuids)

        for (s in groups) {
            when (val result = getGroupData(context, s)) {
                is Failure -> return@withContext Failure(result.drMessage)
                else -> {}
            }
        }
        return@withContext Success(Any())
    }

    /**
     * Asks for the group's "pubkey" attribute and sets the group's acl from its type. For example,
     * type "A" gets 0x02 and goes to the admin list, while "R" gets 0x01 and goes to the mandatory
     * list.
     */
    internal suspend fun getGroupData(context: Context, uuid: String): Result<*> = withContext(Dispatchers.IO) {
        val groupAttrsTask = GetGroupAttrs(context, mServer, mSession, uuid, "pubkey")
        try {
            groupAttrsTask.execute(mProgressMonitor)
            if (groupAttrsTask.hasError()) {
                throw Exception()
            }
            val group: Group = groupAttrsTask.group
            when (group.type) {
                GROUP_TYPE_ADMIN -> {
                    group.acl = ADMIN_PERMISSION
                    mAdminGroups.add(group)
                }
                GROUP_TYPE_OWNER -> {
                    group.acl = OWNER_PERMISSION
                    mMandatoryGroups.add(group)
                }
                GROUP_TYPE_RECOVERY -> {
                    group.acl = RECOVERY_PERMISSION
                    mMandatoryGroups.add(group)
                }
                else -> return@withContext Failure("Vault Group type not allowed")
            }
            return@withContext Success(Any())
        } catch (e: Exception) {
            return@withContext Failure("getGroupData request failed with code: ${groupAttrsTask.serverErrorCode}")
        }
    }

    /**
     * On failure, the stored UUID lists keep their earlier values.
     */
    suspend fun getPreFlightData(context: Context): Result<Pair<Boolean, Boolean>> = withContext(Dispatchers.IO) {
        val preFlightTask = GetCreateVaultPreflight(context, mServer, mSession)
        try {
            preFlightTask.execute(mProgressMonitor)
            if (preFlightTask.hasError()) {
                throw Exception()
            }
            mMandatoryGroupUuids = preFlightTask.mandatoryGroupUuids
            mAdminGroupUuids = preFlightTask.adminGroupUuids
        } catch (e: Exception) {
            return@withContext Failure("PreFlight request failed with code: ${preFlightTask.serverErrorCode}")
        }
        // The first flag is true only when both lists are non-empty. For example, one mandatory
        // UUID and zero admin UUIDs give false. The second flag is passed through from the server.
        return@withContext Success(Pair(mMandatoryGroupUuids.isNotEmpty() && mAdminGroupUuids.isNotEmpty(), preFlightTask.isEnableAdminGroupsByDefault))
    }

    /**
     * Needs the group lists to be filled first, and mImageId too if an icon is wanted. isChecked
     * decides whether admin groups get access.
     */
    suspend fun postVaultCreateRequest(context: Context, vaultName: String, vaultDescription: String, account: Account, isChecked: Boolean): Result<*> = withContext(Dispatchers.IO) {
        val vaultUuid = Utils.getShortUuid()
        // This new AES key encrypts the vault overview and is then wrapped for every accessor.
        val aesKey: JsonWebKey? = B5CryptoUtils.generateA256GCMKey()
        // An empty image id is sent as null.
        val imageId = if (!TextUtils.isEmpty(mImageId)) mImageId else null

        val opVault = OPVault(vaultUuid, VAULT_TYPE_USER, vaultName, vaultDescription, imageId)
        val jsonVault = XplatformUtils.vaultToJSON(opVault)
        val encryptedVault = B5CryptoUtils.encryptAes256GcmJwe(jsonVault, aesKey?.key?.encoded, aesKey!!.keyId)

        val vaultAccessRecords = ArrayList<VaultAccessRecord>()
        var currentKeyInfo: Keyset? = null
        val keyInfos = account.keysets
        // Uses the first keyset that is decrypted and has a private JWK. Later matching keysets
        // are ignored.
        for (keyInfo in keyInfos) {
            if (keyInfo.isDecrypted && keyInfo.jsonWebKeyPrivate != null) {
                currentKeyInfo = keyInfo
                break
            }
        }
        if (currentKeyInfo != null) {
            val pubKey: PublicJsonWebKey? = currentKeyInfo!!.jsonWebKeyPrivate
            val pubKeyId = pubKey!!.keyId
            // Wraps the serialized AES key with the keyset's key. The user's record gets an acl of
            // Integer.MAX_VALUE, and every record carries the user keyset's mSn.
            val encryptedKey = B5CryptoUtils.encryptWithPublicKey(pubKey, aesKey!!.toJson())
            vaultAccessRecords.add(
                VaultAccessRecord(vaultUuid, AccessorType.user, account.mUserUuid,
                    Integer.MAX_VALUE, 0, currentKeyInfo!!.mSn, pubKeyId, encryptedKey))

            //Setup mandatory and optional administrative groups
            setupGroups(isChecked)

            // Each group gets its own record with the AES key wrapped under that group's public
            // key, which is parsed from its pubKey string, and with the acl set by getGroupData.
            for (group in mFinalGroups) {
                val grPublicKey = PublicJsonWebKey.Factory.newPublicJwk(group.pubKey.toString())
                val grPublicKeyId = grPublicKey.keyId
                val grEncryptedKey = B5CryptoUtils.encryptWithPublicKey(grPublicKey, aesKey.toJson())
                vaultAccessRecords.add(
                    VaultAccessRecord(vaultUuid, AccessorType.group, group.uuid,
                        group.acl, 0, currentKeyInfo!!.mSn, grPublicKeyId, grEncryptedKey))
            }

            val opVaultCreateRequest = OPVaultCreateRequest(vaultUuid, VAULT_TYPE_USER, encryptedVault, vaultAccessRecords)
            val vaultCreateTask = PostVault(context, mServer, mSession, opVaultCreateRequest)
            try {
                vaultCreateTask.execute(mProgressMonitor)

                if (vaultCreateTask.hasError()) {
                    throw Exception()
                }
            } catch (e: Exception) {
                return@withContext Failure("Create vault request failed with code: ${vaultCreateTask.serverErrorCode}")
            }
            return@withContext Success(Any())
        }
        // If no usable keyset exists, nothing is sent to the server.
        return@withContext Failure("No KeySet found")
    }

    /**
     * With no local image this returns Success without uploading, and mImageId keeps its earlier
     * value.
     */
    suspend fun postVaultIcon(context: Context): Result<*> = withContext(Dispatchers.IO) {
        if (TextUtils.isEmpty(mLocalImagePath)) {
            return@withContext Success(Any())
        }

        val postFileRequest = PostFile(context, mServer, File(mLocalImagePath!!), mSession, PostFile.PostFileType.IMAGE)
        try {
            postFileRequest.execute(mProgressMonitor)

            if (postFileRequest.hasError()) {
                throw Exception()
            }
            mImageId = postFileRequest.imageId
        } catch (e: Exception) {
            return@withContext Failure("Post vault icon failed with code: ${postFileRequest.serverErrorCode}")
        }
        return@withContext Success(Any())
    }

    /**
     * Reuses the vault's existing key instead of making a new one, so access records are not
     * resent. mAttrVersion goes with the request.
     */
    suspend fun postVaultUpdateRequest(context: Context, vaultB5: VaultB5, vaultName: String, vaultDescription: String): Result<*> = withContext(Dispatchers.IO) {
        val vaultSkey = vaultB5.vaultKey
        // If no new icon was uploaded in this session, the vault's current image name is kept.
        val imageId = if (!TextUtils.isEmpty(mImageId)) mImageId else vaultB5.imgFileName
        val updatedOPVault = OPVault(vaultB5.mUuid, vaultB5.mType, vaultName, vaultDescription, imageId)
        val updatedJsonVault = XplatformUtils.vaultToJSON(updatedOPVault)

        val encryptedVaultOverview = B5CryptoUtils.encryptAes256GcmJwe(updatedJsonVault, vaultSkey.key?.encoded, vaultSkey.keyId)

        val updateOpVaultRequest = OPVaultUpdateRequest(vaultB5.mUuid, vaultB5.mType, encryptedVaultOverview, vaultB5.mAttrVersion)
        val vaultUpdateTask = PutVault(context, mServer, mSession, updateOpVaultRequest)
        try {
            vaultUpdateTask.execute(mProgressMonitor)

            if (vaultUpdateTask.hasError()) {
                throw Exception()
            }
        } catch (e: Exception) {
            return@withContext Failure("Update vault request failed with code: ${vaultUpdateTask.serverErrorCode}")
        }
        return@withContext Success(Any())
    }

    /**
     * Decodes the picked image, crops it to a centred square of vault_img_size pixels, saves it as
     * the "temp" file and stores that path for postVaultIcon.
     */
    fun processSelectedImage(selectedImage: Uri, context: Context): Result<Bitmap> {
        val parcelFileDescriptor: ParcelFileDescriptor? = context.contentResolver.openFileDescriptor(selectedImage, "r")
        if (parcelFileDescriptor != null) {
            val fileDescriptor: FileDescriptor = parcelFileDescriptor.fileDescriptor
            val squareBitmap: Bitmap? = BitmapFactory.decodeFileDescriptor(fileDescriptor)
            // The descriptor is closed before the decode result is checked, so a failed decode
            // closes it too.
            parcelFileDescriptor.close()
            if (squareBitmap == null) {
                return Failure("", context.resources.getString(R.string.vault_image_process_error_msg), false)
            }

            val dimension: Int = context.resources.getDimensionPixelSize(R.dimen.vault_img_size)
            val thumbnail: Bitmap = ThumbnailUtils.extractThumbnail(squareBitmap, dimension, dimension)

            return try {
                mLocalImagePath = B5ImgUtils.saveTempVaultBitmap(context, "temp", thumbnail)
                Success(thumbnail)
            } catch (e: Exception) {
                Failure("", context.resources.getString(R.string.vault_image_process_error_msg), false)
            }
        }
        // Reached when the resolver returns no descriptor for the Uri.
        return Failure("", context.resources.getString(R.string.vault_image_not_found_error_msg), false)
    }

    /**
     * Works like the Uri overload but reads a bundled resource. The resource id is used as the
     * temp file name.
     */
    fun processSelectedImage(resId: Int, context: Context): Result<Bitmap> {
        val dimension: Int = context.resources.getDimensionPixelSize(R.dimen.vault_img_size)
        val bitmap: Bitmap = B5Utils.getBitmap(context, resId)
        val thumbnail: Bitmap = ThumbnailUtils.extractThumbnail(bitmap, dimension, dimension)

        return try {
            mLocalImagePath = B5ImgUtils.saveTempVaultBitmap(context, "" + resId, thumbnail)
            Success(thumbnail)
        } catch (e: Exception) {
            Failure("", context.resources.getString(R.string.vault_image_process_error_msg), false)
        }
    }

    /**
     * Mandatory groups always get access. Admin groups are added only when isChecked is true and
     * at least one was fetched.
     */
    fun setupGroups(isChecked: Boolean) {
        mFinalGroups = ArrayList()
        mFinalGroups.addAll(mMandatoryGroups)
        if (isChecked && mAdminGroups.isNotEmpty()) {
            mFinalGroups.addAll(mAdminGroups)
        }
    }

    /**
     * Owner and admin groups share the value 0x02, while recovery groups get 0x01.
     */
    companion object {
        const val GROUP_TYPE_ADMIN = "A"
        const val GROUP_TYPE_OWNER = "O"
        const val GROUP_TYPE_RECOVERY = "R"
        const val VAULT_TYPE_USER = "U"
        const val OWNER_PERMISSION = 0x02
        const val ADMIN_PERMISSION = 0x02
        const val RECOVERY_PERMISSION = 0x01
    }
}
