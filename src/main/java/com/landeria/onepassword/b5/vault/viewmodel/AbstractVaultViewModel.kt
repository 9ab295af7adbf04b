/*
 * Base view model for vault screens. It keeps the vault's name, description and icon as LiveData
 * and turns a picked image, from a content Uri or a drawable resource, into a square thumbnail
 * saved to a temporary file. launchRequest first uploads that file, if there is one, and only then
 * calls the subclass's sendRequest. Progress and failures are reported through the status
 * LiveData. A successful upload leaves the server's image id in mImageId for the subclass to use.
 */
package com.landeria.onepassword.b5.vault.viewmodel

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.net.Uri
import android.text.TextUtils
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.landeria.onepassword.R
import com.landeria.onepassword.app.OnePassApp
import com.landeria.onepassword.b5.collection.B5SessionCollection
import com.landeria.onepassword.b5.dataobj.Account
import com.landeria.onepassword.b5.sync.command.PostFile
import com.landeria.onepassword.b5.utils.B5ImgUtils
import com.landeria.onepassword.b5.utils.B5Utils
import com.landeria.onepassword.support.Utils
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class AbstractVaultViewModel(
    var account: Account
) : AndroidViewModel(OnePassApp.getApplication()) {

    companion object {
        const val ADMIN_PERMISSION = 2
        const val RECOVERY_PERMISSION = 1
        const val OWNER_PERMISSION = ADMIN_PERMISSION
        const val VAULT_TYPE_USER = "U"
        const val GROUP_TYPE_OWNER = "O"
        const val GROUP_TYPE_ADMIN = "A"
        const val GROUP_TYPE_RECOVERY = "R"
    }

    protected val _status = MutableLiveData<Status>()
    val status: LiveData<Status> get() = _status

    protected val _iconPicked = MutableLiveData<Boolean>()
    val iconPicked: LiveData<Boolean> get() = _iconPicked

    protected val _vaultSyncStatus = MutableLiveData<VaultSyncStatus>()
    val vaultSyncStatus: LiveData<VaultSyncStatus> get() = _vaultSyncStatus

    protected val _vaultName by lazy { MutableLiveData<String>() }
    val vaultName: LiveData<String> get() = _vaultName

    protected val _vaultDescription by lazy { MutableLiveData<String>() }
    val vaultDescription: LiveData<String> get() = _vaultDescription

    protected val _vaultIcon by lazy { MutableLiveData<Bitmap>() }
    val vaultIcon: LiveData<Bitmap> get() = _vaultIcon

    fun setStatus(value: Status) {
        _status.value = value
    }

    fun setVaultName(value: String) {
        _vaultName.value = value
    }

    fun setVaultDescription(value: String) {
        _vaultDescription.value = value
    }

    fun setVaultIcon(value: Bitmap) {
        _vaultIcon.value = value
    }

    /**
     * account is a var, but mSession and mServer are read from it only once, at construction, so
     * reassigning account later does not change them.
     */
    protected var mSession = B5SessionCollection.getSyncSession(account.mId)
    /**
     * Stays null until postVaultIcon succeeds. It is left untouched when no icon was picked.
     */
    protected var mImageId: String? = null
    protected var mLocalImagePath: String? = null
    protected var mServer = account.mServer

    protected var mProgressMonitor = ProgressMonitor()

    override fun onCleared() {
        super.onCleared()
        Utils.deleteVaultIconsDir(OnePassApp.appContext)
    }

    abstract suspend fun sendRequest()

    /**
     * Processing is set right away on the calling thread, which must be the main thread because
     * LiveData.value is used. sendRequest runs only when the upload returns Success, and having no
     * picked icon counts as Success. On failure, uploadVaultIcon has already published the Error
     * status.
     */
    fun launchRequest() {
        _status.value = Status.Processing()
        viewModelScope.launch {
            if (uploadVaultIcon() is Success) {
                sendRequest()
            }
        }
    }

    /**
     * The Failure is published after withContext returns to the caller's dispatcher. Calling this
     * from a non-main coroutine would break the LiveData.value assignment.
     */
    suspend fun uploadVaultIcon(): Result<Any> {
        val result = postVaultIcon()
        if (result is Failure) {
            _status.value = Status.Error(result)
        }
        return result
    }

    protected suspend fun postVaultIcon(): Result<Any> = withContext(Dispatchers.IO) {
        // A null or empty path means nothing to send, so no network call is made.
        if (TextUtils.isEmpty(mLocalImagePath)) {
            // No vault icon was picked by user, this is Ok
            return@withContext Success(Any())
        }
        val post = PostFile(
            getApplication<Application>(),
            mServer,
            File(mLocalImagePath!!),
            mSession,
            PostFile.PostFileType.IMAGE
        )

        try {
            post.execute(mProgressMonitor)
            // A server-side error is turned into an exception so that thrown errors and reported
            // errors both end in the same Failure carrying serverErrorCode.
            if (post.hasError()) {
                throw Exception()
            }
            mImageId = post.imageId
        } catch (exc: Exception) {
            return@withContext Failure("Post vault icon failed with code: ${post.serverErrorCode}")
        }
        Success(Any())
    }

    /**
     * A missing file, a null descriptor or a decoding exception each set ImageError and leave the
     * previous icon and path unchanged.
     */
    fun processSelectedImage(selectedImage: Uri) {
        val app = getApplication<Application>() as OnePassApp
        val parcelFileDescriptor =
            try {
                app.contentResolver.openFileDescriptor(selectedImage, "r")
            } catch (e: FileNotFoundException) {
                _status.value = Status.ImageError()
                return
            }
        parcelFileDescriptor?.let {
            var image: Bitmap
            try {
                val fileDescriptor = it.fileDescriptor
                image = BitmapFactory.decodeFileDescriptor(fileDescriptor)
            } catch (e: Exception) {
                _status.value = Status.ImageError()
                return
            } finally {
                // The descriptor is closed in every case, including the early return, before any
                // scaling starts.
                it.close()
            }
            val size = app.resources.getDimensionPixelSize(R.dimen.vault_img_size)
            // extractThumbnail scales the image and center-crops it to the target size. For
            // example, an 800x600 image with size 96 is cut to its centered 600x600 square and
            // then scaled to 96x96.
            image = ThumbnailUtils.extractThumbnail(image, size, size)
            try {
                // The path is assigned before the icon LiveData is updated. If saving throws, the
                // old path is kept and only an Error status is posted.
                mLocalImagePath = B5ImgUtils.saveTempVaultBitmap(app, "temp", image)
                _vaultIcon.value = image
                _iconPicked.value = true
            } catch (exc: Exception) {
                val app = getApplication<Application>()
                val msg = app.resources.getString(R.string.vault_image_process_error_msg)
                _status.value = Status.Error(Failure("", msg, false))
            }
        } ?: run {
            _status.value = Status.ImageError()
        }
    }

    /**
     * Same flow as the Uri version, but the temp file is named after the resource id. There is no
     * ImageError branch here: only a failure to save is caught.
     */
    fun processSelectedImage(resId: Int) {
        val app = getApplication<Application>() as OnePassApp
        val size = app.resources.getDimensionPixelSize(R.dimen.vault_img_size)
        val bitmap = B5Utils.getBitmap(app, resId)
        val image = ThumbnailUtils.extractThumbnail(bitmap, size, size)
        try {
            mLocalImagePath = B5ImgUtils.saveTempVaultBitmap(app, resId.toString(), image)
            _vaultIcon.value = image
            _iconPicked.value = true
        } catch (exc: Exception) {
            val msg = app.resources.getString(R.string.vault_image_process_error_msg)
            _status.value = Status.Error(Failure("", msg, false))
        }
    }
}
