/*
 * Edit-form row for a file attachment that lets the user download, open or remove the attachment
 * through a popup menu. setEnabled sets up the row's icons and click handling. A tap shows the
 * menu unless an upload is still pending. The download and open items start GetDocumentTask or
 * DecryptFileTask, and each task receives this row as its GetDocumentActionIface. Those callbacks
 * drive a progress dialog, show errors, and on success open the decrypted file in an external
 * viewer through FileProvider. updatePopupMenu recomputes which items are visible from the upload
 * state and from whether the encrypted file is on disk. It runs after setup, after a successful
 * fetch, and after a removal.
 */
package com.landeria.onepassword.control

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.landeria.onepassword.R
import com.landeria.onepassword.activity.ActivityHelper
import com.landeria.onepassword.b5.document.DecryptFileTask
import com.landeria.onepassword.b5.document.GetDocumentActionIface
import com.landeria.onepassword.b5.document.GetDocumentTask
import com.landeria.onepassword.b5.files.FileAttributes
import com.landeria.onepassword.enums.Enumerations
import com.landeria.onepassword.item.GenericItemBase
import com.landeria.onepassword.item.ItemPropertyFile
import com.landeria.onepassword.support.CommonConstants
import com.landeria.onepassword.support.Utils
import java.io.File
import java.net.URLConnection

/**
 * Edit control for a file attachment.
 */

class EditNodeFile(topPanel: LinearLayout?, itemProperty: ItemPropertyFile, val item: GenericItemBase) :

    EditNode(topPanel, itemProperty), GetDocumentActionIface {


    /**
     * This is null until a fetch starts. The later callbacks use null-safe calls because of that.
     */
    private var progressDialog: CustomProgressDialog? = null
    private val fileAttributes: FileAttributes = itemProperty.fileAttribute

    override fun setEnabled(value: Boolean) {
        super.setEnabled(value)

        // The listener acts only when the row was set not enabled. After setEnabled(true), taps do
        // nothing.
        mDataParentPanel.setOnClickListener { if (!value) doOnClick(this) }

        mDataParentPanel.setOnLongClickListener(null)

        // The data view stays disabled in both modes; interaction goes through the parent panel
        // and the menu.
        mDataView.isEnabled = false

        val documentDrawable =
            ContextCompat.getDrawable(mContext, R.drawable.ic_document)
        // While an upload is pending, a progress bar is shown instead of the attachment icon.
        if (fileAttributes.isPendingUpload()) {
            val progressBarView = findViewById<View>(R.id.progressBarView)
            progressBarView.visibility = View.VISIBLE
        } else {
            // imageview displays attachment icon
            val rowIconView = findViewById<ImageView>(R.id.rowIconView)
            rowIconView?.let {
                it.visibility = View.VISIBLE
                it.setImageDrawable(documentDrawable)
            }
        }

        // Both icon lookups use null-safe let, so a layout that lacks either view is tolerated.
        val rowIconOld = findViewById<ImageView>(R.id.rowIcon)
        rowIconOld?.let {
            it.visibility = View.VISIBLE
            it.setImageDrawable(documentDrawable)
        }

        mLabelView.visibility = View.GONE
        mLabelDelimiter.visibility = View.GONE

        // The menu is brought in line with the current file state every time the enabled state
        // changes.
        updatePopupMenu()
    }

    override fun doOnClick(v: View?) {
        v?.let {
            // A pending upload shows a toast instead of the menu. The panel is marked selected in
            // either case.
            if (fileAttributes.isPendingUpload())
                ActivityHelper.showToast(mContext, R.string.FileUnavailableDuringUpload)
            else
                mPopupMenu.show()

            mDataParentPanel.isSelected = true
        }
    }

    override fun processPopupMenuItemClick(menuItem: MenuItem?) {
        menuItem?.let {
            if (menuItem.itemId == R.id.downloadFile) {
                // user needs to be online for this

                if (Utils.isNetworkAvailable(mContext))
                    // Running on the thread-pool executor lets this task run in parallel instead
                    // of queueing behind other AsyncTasks on the default serial executor.
                    GetDocumentTask(
                        this,
                        item,
                        fileAttributes
                    )
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                else
                    ActivityHelper.showToast(
                        mContext,
                        mContext.getString(R.string.b5DialogServerUnreachableMsg)
                    )

            } else if (it.itemId == R.id.showdocument) {

                // decrypt and show
                DecryptFileTask(
                    this,
                    fileAttributes,
                    item
                ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

            } else if (it.itemId == R.id.removedocument) {

                // delete file
                fileAttributes.deleteDocumentDir(mContext, item)

                // show popup delete message
                ActivityHelper.showToast(mContext, R.string.DocumentFileRemovedMsg)

                // update context menu
                Handler(Looper.getMainLooper()).postDelayed(
                    {
                        // The refresh is posted to the main thread and runs after the platform's
                        // short animation duration, not inside this click handler.
                        updatePopupMenu()
                    },
                    mContext.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
                )
            }
        }
    }

    override fun onStartGettingFile(diagnosticMsg: String?) {

        // The dialog is not cancelable, so it stays up until a success or error callback dismisses
        // it.
        progressDialog = CustomProgressDialog(context).apply {
            setCancelable(false)
            setMessage(context.getString(R.string.LoadingWaitMsg))
        }?.also {
            it.show()
        }
    }

    /**
     * Sync cancellation needs no handling in this row.
     */
    override fun onCancelB5Sync(acctUuid: String?) {
    }

    /**
     * mContext is cast to Activity here, so this row must live in an Activity context or the cast
     * throws.
     */
    override fun onGotFileError(errorMsg: String?) {
        progressDialog?.dismiss()

        ActivityHelper.getErrorDialog(
            mContext as Activity,
            R.string.GenericErrorDialogHeader,
            R.string.OpenDocumentErrorMsg,
            errorMsg,
            true,
            false
        ).show()
    }

    override fun onGotFileSuccess() {
        progressDialog?.dismiss()

        // now update the popup menu
        updatePopupMenu()

        // If the decrypted file does not exist, only the menu refresh happens and nothing is
        // opened.
        val decryptedFile = File(fileAttributes.getDecryptedDocumentPath(context, item))

        if (decryptedFile.exists()) {
            // now show
            val uriToFile =
                FileProvider.getUriForFile(
                    mContext,
                    "com.landeria.onepassword.fileprovider",
                    decryptedFile
                )

            // The type is guessed from the file name; for example "page.html" gives "text/html".
            // An unrecognised extension gives null, which falls back to "text/plain".
            var mimeType = URLConnection.guessContentTypeFromName(fileAttributes.getFileName())
            if (mimeType == null)
                mimeType = "text/plain"

            // The read-permission flag lets the external viewer open the content URI. The request
            // code lets the Activity recognise the viewer's return.
            try {
                // start activity to show document
                (mContext as Activity)
                    .startActivityForResult(
                        Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uriToFile, mimeType)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), CommonConstants.REQUEST_CODE_LAUNCH_EXTERNAL_VIEWER
                    )
            } catch (e: ActivityNotFoundException) {
                // If no installed app handles the MIME type, the toast names that type.
                ActivityHelper.showToast(
                    mContext,
                    Utils.getStringWithParams(
                        mContext.getString(R.string.NoAppAvailForMimeTypeMsg),
                        mimeType
                    )
                )
            }
        }
    }

    override fun updateProgress(vararg values: String?) {
        progressDialog?.let {
            // Only the first value is used. A null or empty first value leaves the current message
            // unchanged.
            if (values[0]?.isNotEmpty() == true)
                it.setMessage(values[0])
        }
    }

    /**
     * Items are looked up by PopupMenuEnum ordinal, so the menu resource must list them in that
     * enum's order. For example, a downloaded file with no pending upload hides Download and shows
     * Launch and Remove. A pending upload hides all three.
     */
    private fun updatePopupMenu() {
        val fileIsUploadingAsAttachment = fileAttributes.isPendingUpload()
        val fileDownloaded = fileAttributes.isEncryptedFileDownloaded(context, item)
        val menu = mPopupMenu.menu
        menu.getItem(Enumerations.PopupMenuEnum.DOWNLOAD_FILE.ordinal).apply {
            isVisible = !fileDownloaded && !fileIsUploadingAsAttachment
        }
        menu.getItem(Enumerations.PopupMenuEnum.LAUNCH_DOCUMENT.ordinal).apply {
            isVisible = fileDownloaded && !fileIsUploadingAsAttachment
        }
        menu.getItem(Enumerations.PopupMenuEnum.REMOVE_DOCUMENT.ordinal).apply {
            isVisible = fileDownloaded && !fileIsUploadingAsAttachment
        }
    }
}
