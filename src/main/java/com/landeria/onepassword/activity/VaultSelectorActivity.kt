/*
 * Hosts a fragment that lets the user pick one vault from a list of Uris passed in the launching
 * intent. onCreate reads that list, builds the fragment with it, adds an up arrow to the action
 * bar and places the fragment in the vaultSelectorView container. The fragment, not this activity,
 * sets the result and finishes.
 */
package com.landeria.onepassword.activity

import android.net.Uri
import android.os.Bundle
import android.view.MenuItem

import com.landeria.onepassword.R

class VaultSelectorActivity : AbstractActivity() {

    private lateinit var vaultSelectorFrag: VaultSelectorFrag

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.vault_selector_activity)
        // A missing extra yields null, which the fragment accepts; taps then finish without
        // setting a result.
        val vaultList = intent.getParcelableArrayListExtra<Uri>("Local STORAGE vault list")
        vaultSelectorFrag = VaultSelectorFrag(vaultList)
        val supportActionBar = supportActionBar
        supportActionBar?.setTitle(R.string.ChooseAVault)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        ft.replace(R.id.vaultSelectorView, vaultSelectorFrag)
        ft.show(vaultSelectorFrag).commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        return if (id == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }
}
