/*
 * Runs the screen that creates a vault for the account named by the ACCOUNT_UUID intent extra, and
 * binds that screen to a CreateVaultViewModel. Observers copy the model's LiveData (name, icon,
 * admin flag, switch visibility and status) into the widgets, and listeners send the user's edits
 * back to the model. The status value drives the flow. A fresh model in Loading picks a random
 * icon and starts the data load. PreFlightCheck locks the form, Ready unlocks it, and error states
 * go through handleError. The create button checks the network, copies the form into the model and
 * launches the request.
 */
package com.landeria.onepassword.activity

import android.graphics.Bitmap
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import com.landeria.onepassword.R
import com.landeria.onepassword.b5.collection.AccountsCollection
import com.landeria.onepassword.b5.utils.B5Utils
import com.landeria.onepassword.b5.vault.viewmodel.CreateVaultViewModel
import com.landeria.onepassword.b5.vault.viewmodel.Failure
import com.landeria.onepassword.b5.vault.viewmodel.Status
import com.landeria.onepassword.support.Utils
import kotlin.random.Random
import android.content.DialogInterface

class CreateVaultActivity : VaultAbstractActivity() {
    /**
     * This is assigned only inside the ACCOUNT_UUID branch of onCreate; without that extra the
     * activity finishes before anything reads it.
     */
    override lateinit var viewModel: CreateVaultViewModel
    override val layoutResourceId = R.layout.create_vault_activity
    override val progressMessageId = R.string.vault_create_progress

    private lateinit var adminManageTxt: TextView
    private lateinit var adminManagedSwitch: Switch
    private lateinit var createBtn: Button
    private lateinit var spinner: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without an account id no view model can be built, so the else branch shows a toast and
        // closes the screen.
        if (intent.hasExtra("ACCOUNT_UUID")) {
            val uuid = intent.getStringExtra("ACCOUNT_UUID")
            val account = AccountsCollection.getAccount(uuid);
            configureIconGrid()
            // The anonymous factory passes the looked-up account into the constructor.
            // ViewModelProviders calls it only when no model is already stored for this activity.
            viewModel = ViewModelProviders.of(this, object : ViewModelProvider.Factory {
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    @Suppress("UNCHECKED_CAST")
                    return CreateVaultViewModel(account) as T
                }
            }).get(CreateVaultViewModel::class.java)
            spinner = findViewById(R.id.spinner)
            adminManageTxt = findViewById(R.id.admin_switch_txt)
            adminManagedSwitch = findViewById(R.id.admin_switch)
            createBtn  = findViewById(R.id.create_btn)

            // The button follows the name's length: "" disables it and "A" enables it.
            viewModel.vaultName.observe(this, Observer<String> { value ->
                createBtn.isEnabled = value.length > 0
            })
            viewModel.vaultIcon.observe(this, Observer<Bitmap?> { bitmap ->
                vaultIcon.setImageBitmap(B5Utils.getRoundedIcon(this@CreateVaultActivity, bitmap))
            })
            viewModel.adminManaged.observe(this, Observer<Boolean> { value ->
                adminManagedSwitch.isChecked = value
            })
            // The label and the switch always share one visibility, either VISIBLE or GONE.
            viewModel.adminManageVisible.observe(this, Observer<Boolean> { value ->
                adminManageTxt.visibility = if (value) View.VISIBLE else View.GONE
                adminManagedSwitch.visibility = if (!value) View.GONE else View.VISIBLE
            })
            viewModel.status.observe(this, Observer<Status> { status ->
                when (status) {
                    is Status.PreFlightCheck -> {
                        spinner.visibility = View.VISIBLE
                        createBtn.isEnabled = false
                        setViewEnabled(false)
                    }
                    is Status.Ready -> {
                        ActivityHelper.showKeyboard(this@CreateVaultActivity)
                        setViewEnabled(true)
                        vaultNameTxt.requestFocus()
                        // The name may still be null if no text was entered; isNullOrEmpty treats
                        // that as empty and keeps the button disabled.
                        createBtn.isEnabled = (viewModel.vaultName.value.isNullOrEmpty()).not()
                        spinner.visibility = View.GONE
                    }
                    is Status.PreflightError -> {
                        spinner.visibility = View.GONE
                        handleError(status.failure)
                    }
                    is Status.Error -> {
                        spinner.visibility = View.GONE
                        handleError(status.failure)
                    }
                    is Status.Finished -> handleSuccess()
                    is Status.Processing -> handleProcessing()
                    is Status.ImageError -> handleImageError()
                    else -> {}
                }
            })
            // Any icon pick closes the grid if it is showing.
            viewModel.iconPicked.observe(this, Observer<Boolean> {
                if (vaultIconGridLayout.visibility == View.VISIBLE) {
                    hideIconGrid()
                }
            })

            // The switch's own isChecked is sent to the model first, and only then is setupGroups
            // called.
            adminManagedSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                viewModel.setAdminManaged(adminManagedSwitch.isChecked)
                viewModel.setupGroups()
            }
            vaultNameTxt.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    viewModel.setVaultName("$s")
                }
            })
            createBtn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // When offline, only a toast appears and nothing is sent to the model.
                    if (Utils.isNetworkAvailable(this@CreateVaultActivity)) {
                        prepareForRequest()
                    } else {
                        ActivityHelper.showToast(this@CreateVaultActivity, R.string.ConnectionFailedMsg)
                    }
                }
            })
            title = getString(R.string.vault_create_title)
            // Only a model still in Loading starts the load. A kept model in a later state skips
            // both the random icon and a second load.
            if (viewModel.status.value is Status.Loading) {
                pickRandomImage()
                viewModel.launchDataLoad()
            }
        } else {
            ActivityHelper.showToast(this, getString(R.string.vault_create_error_msg), Toast.LENGTH_SHORT)
            finish()
        }
    }

    /**
     * The base processing handling runs first, then the form inputs are locked.
     */
    override fun handleProcessing() {
        super.handleProcessing()
        setViewEnabled(false)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            // The toolbar's up arrow acts exactly like the back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return false
        }
    }

    private fun pickRandomImage() {
        // The pick lies in 1 until iconCount, so it covers 1 to 9 when iconCount is 10.
        onItemClick(Random.nextInt(1, iconCount))
    }

    /**
     * Only the icon, arrow, name and description change here. The create button and admin switch
     * are set in other places.
     */
    private fun setViewEnabled(enable: Boolean) {
        vaultIcon.isEnabled = enable
        vaultIconArrow.isEnabled = enable
        vaultNameTxt.isEnabled = enable
        vaultDescriptionTxt.isEnabled = enable
    }

    /**
     * All form values are written into the model before launchRequest, so a retry from the error
     * dialog sends the current text.
     */
    private fun prepareForRequest() {
        viewModel.setVaultName(vaultNameTxt.text.toString())
        viewModel.setVaultDescription(vaultDescriptionTxt.text.toString())
        viewModel.setAdminManaged(adminManagedSwitch.isChecked)
        viewModel.launchRequest()
    }

    override fun showError(failure: Failure) {
        // Only failures flagged for logging are written to the app log, with the failure's message
        // and the account's mUuid.
        if (failure.shouldLogError) {
            val buffer = StringBuffer("Unable to create vault: " + failure.drMessage)
                .append("\nAccount UUID: " + viewModel.account.mUuid)
            Utils.saveAppLogToFile(this, buffer.toString())
        }
        // An empty userMessage falls back to the generic create-error string.
        var message = if (failure.userMessage.isNotEmpty()) {
            failure.userMessage
        } else {
            getString(R.string.vault_create_error_msg)
        }
        // A failed preflight closes the screen or reloads; a failed request returns to the form or resends it.
        ActivityHelper.getVaultRetryDialog(this, message, DialogInterface.OnClickListener { _, _ ->
            if (viewModel.status.value is Status.PreflightError) {
                finish()
            } else {
                // Setting Ready runs the Ready observer, which unlocks the form and restores the
                // button state.
                viewModel.setStatus(Status.Ready())
            }
        }, DialogInterface.OnClickListener { _, _ ->
            if (viewModel.status.value is Status.PreflightError) {
                viewModel.launchDataLoad()
            } else {
                prepareForRequest()
            }
        }, DialogInterface.OnCancelListener { dialog -> dialog.dismiss()
            // Cancelling the dialog dismisses it and closes the screen, whatever kind of failure
            // occurred.
            finish()
        }).show()
    }
}
