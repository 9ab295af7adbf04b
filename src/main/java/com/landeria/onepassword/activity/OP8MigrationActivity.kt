package com.landeria.onepassword.activity

import android.os.Bundle
import android.view.MenuItem
import com.landeria.onepassword.R
import com.landeria.onepassword.mgr.MyPreferencesMgr

/**
 * Container activity for the 1Password 8 account migration process.
 *
 * This activity manages the 1Password 8 migration flow.
 */
class OP8MigrationActivity : AbstractActivity() {
    private var migrationDialog: AccountMigrationDialog? = null
    private val migrationDialogTag = "AccountMigrationDialog"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.op8_migration_activity)
        supportActionBar?.setTitle(R.string.op8_migration_title)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

    }

    override fun onResume() {
        super.onResume()

        // A non-null uuid means a migration is pending; checking on every resume reopens the flow
        // after returning here.
        val accountUUID: String? = MyPreferencesMgr.shouldShowAccountMigration(this)

        if (accountUUID != null){
            this.startMigrationForAccount(accountUUID)
        }
    }

    public override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            android.R.id.home -> {
                // The up button behaves exactly like back.
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(menuItem)
    }

    /**
     * Start the account migration workflow for the specified account.
     * @param accountUuid the `AccountsCollection`'s uuid identifier for the account.
     */
    public fun startMigrationForAccount(accountUuid: String) {
        // Guards against stacking a second dialog when onResume runs while one is already shown.
        if (migrationDialog?.isVisible == true || supportFragmentManager.findFragmentByTag(migrationDialogTag) != null) {
            // An AccountMigrationDialog is already visible. Ignore this request.
        } else {
            // Stores the uuid so onResume finds it again later.
            MyPreferencesMgr.setShowAccountMigration(this, accountUuid)
            val dialog = AccountMigrationDialog()
            dialog.show(supportFragmentManager, migrationDialogTag)
            migrationDialog = dialog
        }
    }
}
