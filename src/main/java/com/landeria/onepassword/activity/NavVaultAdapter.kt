/*
 * Binds a list of NavVault entries to list rows, one row per entry. getView fills each row from
 * its entry, and from the account AccountsCollection returns for the entry's account uuid, which
 * only decides the frozen or suspended badge. The entry's type decides the spacer, radio button,
 * icon and menu button. Each visibility and click listener is set on both branches because rows
 * are recycled and would otherwise keep state from their last entry. A B5 vault's menu button
 * opens VaultDetailActivity for that vault.
 */
package com.landeria.onepassword.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import com.landeria.onepassword.R
import com.landeria.onepassword.b5.collection.AccountsCollection
import com.landeria.onepassword.control.NavVault
import com.landeria.onepassword.control.NavVaultType

class NavVaultAdapter(context: Context?, vaults: List<NavVault>) : BaseAdapter() {
    var mInflater: LayoutInflater? = LayoutInflater.from(context)
    private var items: List<NavVault>? = vaults

    override fun getItemId(position: Int): Long {
        // Ids are the positions themselves, so an id names a row slot rather than a particular
        // vault.
        return position.toLong()
    }

    override fun getCount(): Int {
        return items?.size ?: 0
    }

    override fun getItem(position: Int): NavVault? {
        // Null comes back only for a null or empty list; a position outside a non-empty list
        // throws from the list lookup.
        return if (items == null || items!!.isEmpty()) {
            null
        } else items!![position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is reused as is; a new one is inflated without attaching it, since the
        // list view attaches it.
        val view = convertView?: mInflater!!.inflate(R.layout.nav_list_vault, parent, false)
        val item = getItem(position)
        val account = if (item!!.accountUuid != null) AccountsCollection.getAccount(item.accountUuid) else null
        val imgSnowFlakeIcon = view.findViewById<ImageView>(R.id.snowflake_icon)
        val textVaultTitle = view.findViewById<TextView>(R.id.vault_title)
        textVaultTitle.text = item.vaultName
        val spacer = view.findViewById<View>(R.id.horizontal_spacer)
        val imageVaultIcon = view.findViewById<ImageView>(R.id.vault_icon)
        val buttonMenu = view.findViewById<ImageButton>(R.id.menu_icon)
        // An ImageButton takes focus by default, which would keep the list row from receiving its
        // own clicks.
        buttonMenu.isFocusable = false
        buttonMenu.isFocusableInTouchMode = false
        val radioButton = view.findViewById<RadioButton>(R.id.radio_btn)

        // The spacer is only shown for B5 vaults and the "New vault" item
        if (item.type === NavVaultType.B5VAULT || item.type === NavVaultType.NEW_VAULT) {
            spacer.visibility = View.VISIBLE
        } else {
            spacer.visibility = View.GONE
        }

        // Handle special "New vault" item in the vault selection list
        if (item.type === NavVaultType.NEW_VAULT) {
            radioButton.visibility = View.INVISIBLE
            imageVaultIcon.setImageResource(R.drawable.ic_new_vault)
        } else {
            radioButton.visibility = View.VISIBLE
            imageVaultIcon.setImageBitmap(item.vaultIcon)
        }

        // Handle special snowflake and error icon for frozen or suspended accounts
        imgSnowFlakeIcon.visibility = View.GONE
        if (account != null) {
            if (account.isFrozen || account.isSuspended) {
                // Suspension takes priority, so an account both frozen and suspended shows the
                // error icon.
                imgSnowFlakeIcon.setImageResource(
                    if (account.isSuspended) R.drawable.ic_vault_error_small else R.drawable.ic_snowflake)
                imgSnowFlakeIcon.visibility = View.VISIBLE
            }
        }

        if (item.type === NavVaultType.B5VAULT) {
            buttonMenu.visibility = View.VISIBLE
            buttonMenu.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val c = v.context
                    val intent = Intent(c, VaultDetailActivity::class.java)
                    intent.putExtra("ACCOUNT_UUID", item.accountUuid)
                    intent.putExtra("VAULT_UUID", item.vaultUuid)
                    intent.putExtra("VAULT_NAME", item.vaultName)
                    (v.context as Activity).startActivity(intent)
                }
            })
        } else {
            buttonMenu.visibility = View.GONE
            // Clearing the listener stops a recycled row from opening the details of the B5 vault
            // it showed before.
            buttonMenu.setOnClickListener(null)
        }
        return view
    }
}
