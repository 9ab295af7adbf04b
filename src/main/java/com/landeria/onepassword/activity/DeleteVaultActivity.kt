/*
 * Confirms and performs deletion of one vault, looked up from the account and vault UUID extras in
 * the launching intent. A DeleteVaultViewModel built through a custom factory holds the state, and
 * its status LiveData drives which controls are enabled: typing the exact vault name moves Ready
 * to Validated and enables OK. doClick then starts the delete request. Processing locks the
 * screen, Error opens a retry dialog, and Finished or a DELETED sync status closes the activity
 * with RESULT_OK.
 */
package com.landeria.onepassword.activity

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import com.landeria.onepassword.R
import com.landeria.onepassword.activity.ActivityHelper.canInitSyncAction
import com.landeria.onepassword.activity.ActivityHelper.getVaultRetryDialog
import com.landeria.onepassword.activity.ActivityHelper.hideKeyboard
import com.landeria.onepassword.activity.ActivityHelper.launchForceSyncAll
import com.landeria.onepassword.activity.ActivityHelper.needsSyncB5
import com.landeria.onepassword.activity.ActivityHelper.showKeyboard
import com.landeria.onepassword.activity.ActivityHelper.showToast
import com.landeria.onepassword.b5.collection.AccountsCollection
import com.landeria.onepassword.b5.vault.viewmodel.DeleteVaultViewModel
import com.landeria.onepassword.b5.vault.viewmodel.Failure
import com.landeria.onepassword.b5.vault.viewmodel.Status
import com.landeria.onepassword.b5.vault.viewmodel.VaultSyncStatus
import com.landeria.onepassword.support.Utils

class DeleteVaultActivity : AbstractActivity() {

    lateinit var vaultNameEditTxt: EditText
    lateinit var cancelBtn: Button
    lateinit var okBtn: Button
    private lateinit var spinner: ProgressBar
    private lateinit var messageTxt: TextView
    private lateinit var detailedTxt: TextView

    lateinit var viewModel: DeleteVaultViewModel

    /**
     * Lets ViewModelProviders build a view model that needs constructor arguments by wrapping a
     * lambda; the unchecked cast holds only because the caller asks for the same class the lambda
     * returns.
     */
    @Suppress("UNCHECKED_CAST")
    protected inline fun <VM : ViewModel> viewModelFactory(crossinline f: () -> VM): ViewModelProvider.Factory =
        object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(aClass: Class<T>): T = f() as T
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.vault_delete_activity)

        // The rest of onCreate reads viewModel, so both extras are required for it to be assigned
        // here.
        if (intent.hasExtra("ACCOUNT_UUID") && intent.hasExtra("VAULT_UUID")) {

            val vaultB5 = AccountsCollection.getVaultB5(
                intent.getStringExtra("ACCOUNT_UUID"), intent.getStringExtra("VAULT_UUID")
            )

            val account = AccountsCollection.getAccount(intent.getStringExtra("ACCOUNT_UUID"))

            // The provider calls the factory lambda only when no view model is stored for this
            // activity, so after a configuration change the existing instance and its current
            // status are reused.
            viewModel = ViewModelProviders.of(this, viewModelFactory {
                DeleteVaultViewModel(account, vaultB5)
            }).get(DeleteVaultViewModel::class.java)
        }

        messageTxt = findViewById(R.id.message_txt)
        detailedTxt = findViewById(R.id.detailed_txt)

        vaultNameEditTxt = findViewById(R.id.vault_name_edit)

        cancelBtn = findViewById(R.id.cancel_btn)
        okBtn = findViewById(R.id.ok_btn)
        spinner = findViewById(R.id.spinner)

        setupMessage()
        vaultNameEditTxt.hint = ""

        // Each state sets all three controls explicitly so that any transition leaves the screen
        // consistent; Ready keeps OK disabled until the typed name matches.
        viewModel.status.observe(this, Observer {
            when(it) {
                is Status.Ready -> {
                    showKeyboard(this)
                    vaultNameEditTxt.isEnabled = true
                    okBtn.isEnabled = false
                    cancelBtn.isEnabled = true
                    vaultNameEditTxt.requestFocus()
                    spinner.visibility = View.GONE
                }
                is Status.Validated -> {
                    vaultNameEditTxt.isEnabled = true
                    okBtn.isEnabled = true
                    cancelBtn.isEnabled = true
                    vaultNameEditTxt.requestFocus()
                    spinner.visibility = View.GONE
                }
                is Status.Processing -> {
                    hideKeyboard(this)
                    spinner.visibility = View.VISIBLE
                    vaultNameEditTxt.isEnabled = false
                    okBtn.isEnabled = false
                    cancelBtn.isEnabled = false
                }
                is Status.Error -> handleError(it.failure)
                is Status.Finished -> handleSuccess()
                else -> {}
            }
        })

        vaultNameEditTxt.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // The match is exact and case-sensitive, and only Ready is promoted, so a matching
                // text cannot pull the status out of Processing or Error. For a vault named
                // "Work", typing "Wor" gives Ready, "Work" gives Validated, and "Works" gives
                // Ready again.
                if(vaultNameEditTxt.text.toString() == viewModel.getVaultB5().name) {
                    if (viewModel.status.value is Status.Ready) viewModel.setStatus(Status.Validated())
                } else {
                    viewModel.setStatus(Status.Ready())
                }
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        // Null values are ignored; any status other than UPDATED or DELETED does nothing.
        viewModel.vaultSyncStatus.observe(this, Observer {
            status -> status?.let {
                when (status) {
                     VaultSyncStatus.UPDATED -> {
                        // The counts may have changed, so the message is rebuilt. Clearing the
                        // field fires the watcher above, which resets the status to Ready so the
                        // user must retype the name.
                        setupMessage()
                        vaultNameEditTxt.setText("")
                    }
                    VaultSyncStatus.DELETED -> {
                        showToast(this, getString(R.string.vault_deleted_message), Toast.LENGTH_SHORT)
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                    else -> {}
                }
            }
        })
    }

    /**
     * Chooses the message by archived count: none archived, all archived, or a mix. With 10 items
     * of which 3 are archived, the mixed plural is picked by quantity 3 and receives "10" and "3";
     * the other two are picked by the total count.
     */
    private fun setupMessage() {
        messageTxt.text =
                if(viewModel.archivedItemCount == 0) resources.getQuantityString(R.plurals.vault_delete_message, viewModel.allItemCount, viewModel.allItemCount.toString())
                else if(viewModel.archivedItemCount == viewModel.allItemCount) resources.getQuantityString(R.plurals.vault_delete_message_only_archived, viewModel.allItemCount, viewModel.allItemCount.toString())
                else resources.getQuantityString(R.plurals.vault_delete_message_with_archived, viewModel.archivedItemCount, viewModel.allItemCount.toString(), viewModel.archivedItemCount.toString())

        // The resource holds markup, and the escaped vault name is inserted into it before rendering.
        detailedTxt.text = Html.fromHtml(resources.getQuantityString(R.plurals.vault_delete_message_detailed, viewModel.allItemCount, Html.escapeHtml(viewModel.getVaultB5().name)))
    }

    /**
     * Handles both buttons; any view other than ok_btn is treated as cancel. Without a network the
     * request is not started and the status stays as it was, so the user can press OK again.
     */
    fun doClick(view: View) {
        if (view.id == R.id.ok_btn) {
            if (Utils.isNetworkAvailable(this))
                viewModel.launchDeleteRequest()
            else
                showToast(this, R.string.ConnectionFailedMsg)
        } else {
            hideKeyboard(this)
            finish()
        }
    }

    /**
     * Hides only the spinner; the retry dialog decides whether the activity closes or the request
     * runs again.
     */
    protected fun handleError(failure: Failure) {
        spinner.visibility = View.GONE
        showError(failure)
    }

    /**
     * A full forced sync is launched when a sync action is currently allowed or a B5 sync is
     * needed, before the result is set and the activity closes.
     */
    protected fun handleSuccess() {
        spinner.visibility = View.GONE

        if (canInitSyncAction(this) == ActivityHelper.SYNC_ACTION_OK || needsSyncB5(this)) {
            launchForceSyncAll(this)
        }
        setResult(Activity.RESULT_OK)
        hideKeyboard(this)
        finish()
    }

    /**
     * The log entry is written only when the failure asks for it, and it records the vault and
     * account UUIDs for tracing.
     */
    private fun showError(failure: Failure) {
        if(failure.shouldLogError) Utils.saveAppLogToFile(this,
                "Unable to delete vault: ${failure.drMessage}" +
                "\nVault UUID: ${viewModel.getVaultB5().mUuid}" +
                "\nAccount UUID: ${viewModel.account.mUuid}"
            )

        // An empty user message falls back to the generic delete error string.
        val message = if (failure.userMessage.isNotEmpty()) failure.userMessage else getString(R.string.vault_delete_error_msg)
        // The first click listener closes the activity, the second retries the same delete
        // request, and cancelling the dialog dismisses it and closes the activity as well.
        val alertDialog = getVaultRetryDialog(this, message,
            DialogInterface.OnClickListener { _, _ -> finish() },
            DialogInterface.OnClickListener { _, _ -> viewModel.launchDeleteRequest() },
            DialogInterface.OnCancelListener {
                it.dismiss()
                finish()
            })

        alertDialog.show()
    }
}
