/*
 * Feeds a list-style view with one row per account, reading rows from the accounts list given at
 * construction rather than from the ArrayAdapter's own item storage. Each row shows the account
 * name, a bordered avatar (the team avatar or a default drawable) and an icon for frozen or
 * suspended accounts. The selection button is always hidden.
 */
package com.landeria.onepassword.adapter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.landeria.onepassword.R
import com.landeria.onepassword.b5.dataobj.Account
import com.landeria.onepassword.b5.utils.B5Utils

class AccountAdapter(context: Context, val accounts: List<Account>) :
    ArrayAdapter<Any>(context, R.layout.settings_list_vault_single) {
    val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Count, item and id all come from accounts, so this list alone decides how many rows exist.
     */
    override fun getCount(): Int {
        return accounts.size
    }

    /**
     * An index outside accounts throws from the list instead of returning null.
     */
    override fun getItem(i: Int): Account? {
        return accounts[i]
    }

    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    override fun getView(i: Int, view: View?, viewgroup: ViewGroup): View {
        var view = view
        if (view == null) {
            // Inflating against a throwaway LinearLayout without attaching supplies layout params;
            // recycled rows skip this and have every field overwritten below.
            view = layoutInflater.inflate(
                    R.layout.settings_list_vault_single, LinearLayout(context), false
            )
        }
        val account = accounts[i]
        val vaultTitleView = view.findViewById<TextView>(R.id.vault_title)
        vaultTitleView.text = account.mAccountName
        val vaultIconView = view.findViewById<ImageView>(R.id.vault_icon)
        // Set account avatar image
        val teamAvatarBitmap: Bitmap = if (account.teamAvatarBitmap != null)
            account.teamAvatarBitmap
        else
            BitmapFactory.decodeResource(
                    context.resources,
                    R.drawable.b5_avatar_acct_default
            )
        vaultIconView.setImageBitmap(B5Utils.getAccountAvatarWithBorder(teamAvatarBitmap, view.context))

        val snowflakeView = view.findViewById<ImageView>(R.id.snowflakeIcon)
        // Visibility is set on both branches because a recycled row may still carry the previous
        // account's icon state. If an account is both frozen and suspended, the suspended error
        // icon wins.
        if (!account.isFrozen && !account.isSuspended) {
            snowflakeView.visibility = View.GONE
        } else {
            val image = if (accounts[i].isSuspended) R.drawable.ic_vault_error_small else R.drawable.ic_snowflake
            snowflakeView.setImageResource(image)
            snowflakeView.visibility = View.VISIBLE
        }
        val selectionView = view.findViewById<View>(R.id.radio_btn)
        selectionView.visibility = View.GONE
        return view
    }

}
