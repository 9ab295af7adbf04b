/*
 * Supplies the shared behaviour of the vault create and edit screens, while subclasses provide the
 * view model, layout and progress message. onCreate binds the views and loads the icon array, so
 * it must run before configureIconGrid or any icon click. A chosen grid icon reaches
 * viewModel.processSelectedImage as a drawable resource id, and a picked device picture reaches it
 * as a content URI. Subclasses drive the request through handleProcessing, then handleError,
 * handleSuccess or handleImageError, which share one reusable progress dialog.
 */
package com.landeria.onepassword.activity

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.res.TypedArray
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.landeria.onepassword.R
import com.landeria.onepassword.adapter.VaultIconRecyclerViewAdapter
import com.landeria.onepassword.b5.vault.viewmodel.AbstractVaultViewModel
import com.landeria.onepassword.b5.vault.viewmodel.Failure

/**
 * Base of the screens that create or edit an account vault: the vault icon with its picker grid
 * (the first cell picks a picture from the device), name and description, and the progress, error
 * and success handling of the vault request.
 */
abstract class VaultAbstractActivity : AbstractActivity(), VaultIconRecyclerViewAdapter.ItemClickListener {

    abstract val viewModel: AbstractVaultViewModel
    protected abstract val layoutResourceId: Int
    /**
     * String resource put into the progress dialog each time handleProcessing runs, so one dialog
     * can serve different screens.
     */
    protected abstract val progressMessageId: Int

    protected lateinit var vaultIcon: ImageView
    protected lateinit var vaultIconArrow: ImageView
    protected lateinit var vaultNameTxt: TextView
    protected lateinit var vaultDescriptionTxt: TextView
    protected lateinit var vaultIconGridLayout: View

    /**
     * Number of cells of the icon grid, the picture picker included.
     */
    protected var iconCount: Int = 0

    /**
     * Owned by this activity: loaded in onCreate and recycled in onDestroy, so it must not be read
     * after destruction.
     */
    private lateinit var vaultIcons: TypedArray
    /**
     * Stays null until configureIconGrid runs; until then the selection updates below are skipped.
     */
    private var iconAdapter: VaultIconRecyclerViewAdapter? = null
    private var progressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutResourceId)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        vaultIcon = ActivityCompat.requireViewById<ImageView>(this, R.id.vault_icon)
        vaultIconArrow = ActivityCompat.requireViewById<ImageView>(this, R.id.vault_icon_arrow)
        vaultNameTxt = ActivityCompat.requireViewById<TextView>(this, R.id.vault_name_txt)
        vaultDescriptionTxt = ActivityCompat.requireViewById<TextView>(this, R.id.vault_description_txt)
        vaultIconGridLayout = ActivityCompat.requireViewById<View>(this, R.id.vault_icon_grid_layout)

        vaultIcons = resources.obtainTypedArray(R.array.vault_icons)
        // Counts every entry of the array, including cell 0, which the grid treats as the picture
        // picker.
        iconCount = vaultIcons.length()
    }

    override fun onDestroy() {
        progressDialog?.dismiss()
        progressDialog = null
        // Guards the case where onCreate threw before loading the array, for example when a
        // requireViewById lookup found no view.
        if (this::vaultIcons.isInitialized) {
            vaultIcons.recycle()
        }
        super.onDestroy()
    }

    abstract fun showError(failure: Failure)

    /**
     * Tapping the icon opens or closes the grid of icons to choose from.
     */
    protected fun configureIconGrid() {
        val grid = ActivityCompat.requireViewById<RecyclerView>(this, R.id.vault_icon_grid)
        grid.layoutManager = GridLayoutManager(this, ICON_GRID_COLUMNS)
        val adapter = VaultIconRecyclerViewAdapter(this, vaultIcons)
        adapter.setClickListener(this)
        grid.adapter = adapter
        iconAdapter = adapter

        val toggle = View.OnClickListener {
            // Any state other than VISIBLE, whether GONE or INVISIBLE, counts as closed, so the
            // next tap opens the grid.
            if (vaultIconGridLayout.visibility == View.VISIBLE) {
                hideIconGrid()
            } else {
                showIconGrid()
            }
        }
        vaultIcon.setOnClickListener(toggle)
        vaultIconArrow.setOnClickListener(toggle)
    }

    private fun showIconGrid() {
        ActivityHelper.hideKeyboard(this)
        vaultIconGridLayout.visibility = View.VISIBLE
        vaultIconArrow.setImageResource(R.drawable.ic_arrow_drop_up_24dp)
    }

    protected fun hideIconGrid() {
        vaultIconGridLayout.visibility = View.GONE
        vaultIconArrow.setImageResource(R.drawable.ic_arrow_drop_down_24dp)
    }

    /**
     * The first cell opens the picture picker; the others set their icon.
     */
    override fun onItemClick(position: Int) {
        // Out-of-range positions are ignored; with 10 icons, positions 0 to 9 are handled and 10
        // returns here.
        if (position < 0 || position >= iconCount) {
            return
        }
        if (position == 0) {
            // A chooser lists every app that can return an image; if none can start, the exception
            // below shows a toast instead of crashing.
            val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            try {
                startActivityForResult(Intent.createChooser(intent, getString(R.string.vault_create_title)), REQUEST_CODE_PICK_GALLERY_IMAGE)
            } catch (e: Exception) {
                ActivityHelper.showToast(this, R.string.NoFileChooserAvailable)
            }
            return
        }
        iconAdapter?.let {
            it.selectedItem = position
            it.notifyDataSetChanged()
        }
        // Falls back to the default vault drawable when the array entry at this position is not a
        // resource.
        viewModel.processSelectedImage(vaultIcons.getResourceId(position, R.drawable.b5_avatar_vault_default))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == REQUEST_CODE_PICK_GALLERY_IMAGE && resultCode == Activity.RESULT_OK) {
            val uri = intent?.data
            if (uri != null) {
                iconAdapter?.let {
                    // A device picture matches no grid cell, so the highlight is cleared.
                    it.selectedItem = null
                    it.notifyDataSetChanged()
                }
                viewModel.processSelectedImage(uri)
            } else {
                // A successful result without data is treated as a missing image; a cancelled pick
                // matches no branch and changes nothing.
                handleImageError()
            }
        }
    }

    /**
     * The request runs: the keyboard goes and the progress shows.
     */
    protected open fun handleProcessing() {
        ActivityHelper.hideKeyboard(this)
        // The dialog is created once and reused; making it non-cancelable keeps the user from
        // dismissing it while the request runs.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(this).apply {
                isIndeterminate = true
                setCancelable(false)
            }
        }
        progressDialog?.setMessage(getString(progressMessageId))
        progressDialog?.show()
    }

    protected fun handleError(failure: Failure) {
        dismissProgress()
        showError(failure)
    }

    /**
     * The vault was saved: the accounts sync to show it, and the screen closes.
     */
    protected fun handleSuccess() {
        dismissProgress()
        // Either check is enough to start a full sync, so the new or edited vault appears in the
        // accounts.
        if (ActivityHelper.canInitSyncAction(this) == ActivityHelper.SYNC_ACTION_OK || ActivityHelper.needsSyncB5(this)) {
            ActivityHelper.launchForceSyncAll(this)
        }
        // The result is set before finish so the calling screen receives RESULT_OK.
        setResult(Activity.RESULT_OK)
        ActivityHelper.hideKeyboard(this)
        finish()
    }

    protected fun handleImageError() {
        dismissProgress()
        ActivityHelper.showToast(this, R.string.vault_image_not_found_error_msg)
    }

    /**
     * Only hides the dialog and keeps it for the next handleProcessing; onDestroy is what
     * dismisses and releases it.
     */
    private fun dismissProgress() {
        progressDialog?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
    }

    companion object {
        private const val ICON_GRID_COLUMNS = 5
        private const val REQUEST_CODE_PICK_GALLERY_IMAGE = 638
    }
}
