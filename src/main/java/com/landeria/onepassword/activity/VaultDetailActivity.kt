package com.landeria.onepassword.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders

import com.landeria.onepassword.R
import com.landeria.onepassword.b5.collection.AccountsCollection
import com.landeria.onepassword.b5.dataobj.Account
import com.landeria.onepassword.b5.dataobj.VaultB5
import com.landeria.onepassword.b5.utils.B5Utils
import com.landeria.onepassword.b5.vault.viewmodel.EditVaultViewModel
import com.landeria.onepassword.b5.vault.viewmodel.Failure
import com.landeria.onepassword.b5.vault.viewmodel.Status
import com.landeria.onepassword.b5.vault.viewmodel.VaultSyncStatus
import com.landeria.onepassword.enums.Enumerations
import com.landeria.onepassword.support.CommonConstants
import com.landeria.onepassword.support.Utils

/**
 * Displays vault details and allows user to perform updates.
 */
class VaultDetailActivity : VaultAbstractActivity() {
    //region Private members
    private lateinit var menuItemEdit: MenuItem
    private lateinit var vaultIconBkg: ImageView
    private lateinit var countTxt: TextView
    private lateinit var deleteBtn: Button
    protected override val progressMessageId = R.string.vault_update_progress
    override lateinit var viewModel: EditVaultViewModel
    //endregion

    //region Activity Overrides
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        recordMgrB5

        // Create the view model for the vault passed in the intent
        if (intent.hasExtra("ACCOUNT_UUID") && intent.hasExtra("VAULT_UUID")) {
            val vaultB5: VaultB5? = AccountsCollection.getVaultB5(intent.getStringExtra("ACCOUNT_UUID"), intent.getStringExtra(
                "VAULT_UUID"))
            val account: Account? = AccountsCollection.getAccount(intent.getStringExtra("ACCOUNT_UUID"))
            // Create ViewModel stored in ViewModelStore of this activity.
            // Thus, if configuration changes, our ViewModelStoreOwner (this activity) is live and the ViewModel will be
            // handed to the newly configured Activity.
            viewModel = ViewModelProviders.of(this, object: ViewModelProvider.Factory {
                override fun <T : ViewModel> create(aClass: Class<T>): T {
                    // Both intent extras must resolve to a stored account and vault, because the
                    // `!!` throws if either lookup returned null. The factory runs only when this
                    // activity's store holds no EditVaultViewModel yet.
                    return EditVaultViewModel(account!!, vaultB5!!) as T
                }
            }).get(EditVaultViewModel::class.java)
        }

        // Show custom view in the action bar
        supportActionBar?.setDisplayShowCustomEnabled(true)
        vaultIconBkg  = findViewById(R.id.vault_icon_bkg)
        countTxt = findViewById(R.id.count_txt)
        deleteBtn = findViewById(R.id.delete_btn)

        // For view binding
        viewModel.vaultName.observe(this, { name -> vaultNameTxt.text = name })
        viewModel.vaultDescription.observe(this, { description -> vaultDescriptionTxt.text = description })
        viewModel.vaultIcon.observe(this@VaultDetailActivity, { icon -> vaultIcon.setImageBitmap(B5Utils.getRoundedIcon(this, icon)) })
        viewModel.itemCount.observe(this, { count -> countTxt.text = count})

        // For visibility
        viewModel.deleteButtonVisible.observe(this, { enabled -> deleteBtn.visibility = if (enabled) View.VISIBLE else View.GONE })

        // For state
        viewModel.status.observe(this, { status ->
            when (status) {
                is Status.Finished  -> handleSuccess()
                is Status.Error     -> handleError(status.failure)
                is Status.Processing -> handleProcessing()
                is Status.ImageError -> handleImageError()
                else                -> {}
            }
        })

        // Picking an icon closes the grid if it is showing.
        viewModel.iconPicked.observe(this, { selected ->
            if (vaultIconGridLayout.visibility == View.VISIBLE) hideIconGrid()
        })

        viewModel.vaultSyncStatus.observe(this, { status ->
            if (status != null) {
                when (status) {
                    VaultSyncStatus.UPDATED -> showVaultReloadPrompt()
                    VaultSyncStatus.DELETED -> {
                        ActivityHelper.showToast(this, getString(R.string.vault_deleted_message), Toast.LENGTH_SHORT)
                        finish()
                    }
                    else -> {}
                }
            }
        })

        deleteBtn.setOnClickListener { view ->
            if (Utils.isNetworkAvailable(this)) {
                val intent = Intent(view.context, DeleteVaultActivity::class.java)
                val account = viewModel.vaultB5.parent
                intent.putExtra("ACCOUNT_UUID", account?.mUuid)
                intent.putExtra("VAULT_UUID", viewModel.vaultB5.mUuid)
                intent.putExtra("VAULT_NAME", viewModel.vaultB5.name)
                // Request code 639 is matched in onActivityResult to close this screen once the
                // delete succeeds.
                startActivityForResult(intent, CommonConstants.REQUEST_CODE_DELETE_VAULT)
            } else {
                ActivityHelper.showToast(this, R.string.ConnectionFailedMsg)
            }
        }

        configureIconGrid()
    }

    /**
     * Displays dialog prompting user to reload the vault if it has been updated
     */
    private fun showVaultReloadPrompt() {
        ActivityHelper.getAlertDialogBuilder(this, getString(R.string.vault_updated_dialog_header),
                getString(R.string.vault_updated_dialog_msg), getString(R.string.ReloadBtn),
                DialogInterface.OnClickListener { dialog, which ->
                    viewModel.loadDefaults()
                    // Reloading discards local edits, then returns to edit mode with the fresh
                    // values. Continue keeps the current edits.
                    viewModel.setLaunchType(Enumerations.LaunchTypeEnum.EDIT)
                }).setPositiveButton(R.string.ContinueBtn, null).show()

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.vault_menu, menu)
        if (menu != null) {
            menuItemEdit = menu.findItem(R.id.menu_edit)
        }

        // Handle ab visibility based on viewModel launch type
        viewModel.launchType.observe(this, { lte ->
            if (lte == Enumerations.LaunchTypeEnum.VIEW) {
                abToViewMode()
            } else if (viewModel.status.value !is Status.Processing) {
                abToEditMode()
            }
        })

        // Set the custom view of the action bar
        prepareActionBar()
        return super.onCreateOptionsMenu(menu)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultIntent: Intent?) {
        // A successful delete closes this screen. Other request codes and results fall through to
        // the superclass.
        if (requestCode == CommonConstants.REQUEST_CODE_DELETE_VAULT && resultCode == Activity.RESULT_OK) {
            finish()
        }
        super.onActivityResult(requestCode, resultCode, resultIntent)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.menu_edit -> {
                viewModel.setLaunchType(Enumerations.LaunchTypeEnum.EDIT)
                // Returns false after switching to edit mode, so the selection is not reported as
                // consumed.
                false
            }
            else -> false
        }
    }

    override val layoutResourceId: Int = R.layout.vault_detail_activity

    /**
     * Sets up editor for saving operation.
     */
    override fun handleProcessing() {
        super.handleProcessing()
        disableViews()
    }
    //endregion

    /**
     * Sets up edit view to render custom ab.
     */
    private fun prepareActionBar() {
        val customView = View.inflate(this, R.layout.editor_custom_action_bar, null)
        supportActionBar?.setCustomView(customView)
    }

    //region Request Creators
    /**
     * Ensures connectivity, collects input and launches the update request.
     */
    private fun prepareForRequest() {
        if (Utils.isNetworkAvailable(this)) {
            // Use the entered name, or the current vault name if the field is empty.
            viewModel.setVaultName(if (vaultNameTxt.text.isNotEmpty()) vaultNameTxt.text.toString() else viewModel.vaultB5.name)
            // The check below is an exact string match, so any change to the default text, even
            // whitespace, keeps the typed value.
            var desc: String = vaultDescriptionTxt.text.toString()
            // Use the fixed description value for PERSONAL/EVERYONE vaults if the default text is left unchanged.
            if (desc == viewModel.defaultDescription() && (viewModel.vaultB5.isPersonal || viewModel.vaultB5.isEveryone)) {
                desc = "GYkuBJsjEZmMUuiP"
            }
            viewModel.setVaultDescription(desc)
            viewModel.launchRequest()
        } else {
            ActivityHelper.showToast(this, R.string.ConnectionFailedMsg)
        }
    }
    //endregion

    //region UI Manipulation methods
    /**
     * Switches the action bar to the custom editor view and enables editing.
     */
    private fun abToEditMode() {
        setAbMode(ActionBar.DISPLAY_SHOW_CUSTOM)
        viewModel.setEditMode(true)
        // The Edit item is hidden while the custom save/cancel bar is shown.
        menuItemEdit.isVisible = false
        vaultIcon.isEnabled = true
        vaultIconArrow.visibility = View.VISIBLE
        vaultIconBkg.visibility = View.VISIBLE
        // Personal vault: name and description stay disabled and are shown in the hint color.
        // Everyone vault: only the name becomes editable, and the description is greyed.
        if (!viewModel.vaultB5.isPersonal) {
            vaultNameTxt.isEnabled = true
            vaultNameTxt.requestFocus()
            // set text box as editable
            if (!viewModel.vaultB5.isEveryone) {
                vaultDescriptionTxt.isEnabled = true
            } else {
                vaultDescriptionTxt.setTextColor(ContextCompat.getColor(this, R.color.property_hint_color))
            }
            ActivityHelper.showKeyboard(this)
        } else {
            vaultNameTxt.setTextColor(ContextCompat.getColor(this, R.color.property_hint_color))
            vaultDescriptionTxt.setTextColor(ContextCompat.getColor(this, R.color.property_hint_color))
        }
    }

    /**
     * Switches the action bar back to view mode and disables editing.
     */
    private fun abToViewMode() {
        setAbMode(ActionBar.DISPLAY_SHOW_HOME or ActionBar.DISPLAY_HOME_AS_UP or ActionBar.DISPLAY_SHOW_TITLE)
        supportActionBar?.setTitle(viewModel.vaultB5.name)
        viewModel.setEditMode(false)
        // Edit is offered only when the user can manage the vault and the account is not frozen.
        if (viewModel.vaultB5.canManage() && !viewModel.account.isFrozen) {
            menuItemEdit.isVisible = true // Show Edit menu item
        } else {
            menuItemEdit.isVisible = false
        }
        vaultNameTxt.isEnabled = false
        vaultDescriptionTxt.isEnabled = false
        vaultIcon.isEnabled = false
        vaultIconArrow.visibility = View.GONE
        vaultIconBkg.visibility = View.GONE
        vaultNameTxt.setTextColor(ContextCompat.getColor(this, R.color.property_value_color))
        vaultDescriptionTxt.setTextColor(ContextCompat.getColor(this, R.color.property_value_color))
        if (vaultIconGridLayout.visibility == View.VISIBLE) {
            hideIconGrid()
        }
    }

    private fun setAbMode(optionMask: Int) {
        // The mask covers all four flags, so any flag missing from optionMask is cleared. For
        // example, edit mode passes only DISPLAY_SHOW_CUSTOM, which clears home, up and title.
        supportActionBar?.setDisplayOptions(optionMask, ActionBar.DISPLAY_SHOW_HOME or ActionBar.DISPLAY_HOME_AS_UP or ActionBar.DISPLAY_SHOW_TITLE or ActionBar.DISPLAY_SHOW_CUSTOM)
    }

    private fun disableViews() {
        vaultIcon.isEnabled = false
        vaultNameTxt.isEnabled = false
        vaultDescriptionTxt.isEnabled = false
    }
    //endregion

    //region Miscellaneous

    /**
     * Click handler for the cancel and save items of the custom action bar.
     * @param view the corresponding view.
     */
    fun doClick(view: View) {
        when (view.id) {
            R.id.cancel_menu_item -> cancelEditing()
            R.id.save_menu_item -> {
                // The icon grid is closed before the request so it is not left open while views
                // are disabled for processing.
                if (vaultIconGridLayout.visibility == View.VISIBLE) {
                    hideIconGrid()
                }
                prepareForRequest()
            }
        }
    }

    private fun cancelEditing() {
        // Restores the vault's values from the view model and hides the keyboard.
        viewModel.loadDefaults()
        ActivityHelper.hideKeyboard(this)
    }

    override fun showError(failure: Failure) {
        // Only failures flagged for logging are written to the app log, with the vault and account
        // UUIDs for tracing.
        if (failure.shouldLogError) {
            val buffer = StringBuffer("Unable to update vault: " + failure.drMessage)
                .append("\nVault UUID: " + viewModel.vaultB5.mUuid)
                .append("\nAccount UUID: " + viewModel.account.mUuid)
                Utils.saveAppLogToFile(this, buffer.toString())
        }
        // An empty user message falls back to the generic update error text.
        val errorMessage = if (failure.userMessage.isNotEmpty() ) failure.userMessage else getString(R.string.vault_update_error_msg)
        // The first button returns the user to editing, the second retries the request.
        val vaultRetryDialog = ActivityHelper.getVaultRetryDialog(this, errorMessage, DialogInterface.OnClickListener { _, _ ->
                abToEditMode()
            }, DialogInterface.OnClickListener { _, _ ->
                prepareForRequest()
            }, DialogInterface.OnCancelListener { di ->
                di.dismiss()
                // Handles canceled error dialog & back button press.
                if (ActivityHelper.canInitSyncAction(this@VaultDetailActivity) == ActivityHelper.SYNC_ACTION_OK || ActivityHelper.needsSyncB5(this@VaultDetailActivity)) {
                    ActivityHelper.launchForceSyncAll(this@VaultDetailActivity)
                }
                finish()
            })
        vaultRetryDialog!!.show()
    }
}
//endregion
