/*
 * Navigation list adapter with one section per account, each wrapping a NavVaultAdapter of that
 * account's vaults. Within a section, position 0 is the NavAccount and later positions map to
 * vaults. isEnabled and getHeaderView both use the section count to decide whether a header can be
 * clicked and whether its expander radio button shows. Headers also show frozen or suspended state
 * and hide their content when there is no caption.
 */
package com.landeria.onepassword.activity

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import com.landeria.onepassword.R
import com.landeria.onepassword.adapter.SectionedAdapter
import com.landeria.onepassword.control.NavAccount
import com.landeria.onepassword.control.NavSection

class NavAccountAdapter(context: Context) : SectionedAdapter(context) {

    /**
     * Adds a section for the account of [navSection] listing its vaults.
     * @param context context
     * @param navSection [NavSection]
     */
    fun addSection(context: Context, navSection: NavSection) {
        mSections.add(AccountSection(navSection.account, NavVaultAdapter(context,  navSection.vaults)))
    }

    override fun isEnabled(position: Int): Boolean {
        // Only headers are checked. A header with a section count of 1 or less cannot be clicked,
        // and all other rows are enabled.
        if (getItemViewType(position) == TYPE_SECTION_HEADER_POS) {
            val sectionNum = getSectionForPosition(position)
            val section = getSection(sectionNum)
            return (section.count > 1)
        }
        return true
    }

    override fun getHeaderView(sectionNum: Int, caption: String?, convertView: View?, parent: ViewGroup?): View {
        // Views are recycled, so every visibility below is set on each call to clear state left
        // from a previous header.
        val view = convertView ?: mInflater.inflate(R.layout.nav_list_header, parent, false)

        val spacer:           View       = view.findViewById(R.id.spacer)
        val accountName:      TextView   = view.findViewById(R.id.account_title)
        val contentFrame:     ViewGroup  = view.findViewById(R.id.content_frame)
        val vaultIcon:        ImageView  = view.findViewById(R.id.vault_icon)
        val snowflakeIcon:    ImageView  = view.findViewById(R.id.snowflake_icon)
        val expanderIcon:     RadioButton = view.findViewById(R.id.radio_btn)

        val section = getSection(sectionNum)
        if (section is AccountSection) {
            section.mAccount?.let {
                vaultIcon.setImageBitmap(it.icon)
                // Suspended wins over frozen: a suspended account shows the error icon, frozen
                // only shows the snowflake, and neither hides the icon.
                if (it.isFrozen || it.isSuspended) {
                    snowflakeIcon.setImageResource(
                        if (it.isSuspended)
                            R.drawable.ic_vault_error_small
                        else
                            R.drawable.ic_snowflake)
                    snowflakeIcon.visibility = View.VISIBLE
                } else {
                    snowflakeIcon.visibility = View.GONE
                }

                when {
                    // Uses the same count test as isEnabled. INVISIBLE keeps the space, so headers
                    // line up whether or not they have an expander.
                    section.count > 1 -> { expanderIcon.visibility = View.VISIBLE   }
                    else -> { expanderIcon.visibility = View.INVISIBLE }
                }
            }
        }

        // The spacer separates sections, so it is hidden above the first one only.
        spacer.visibility = if (sectionNum == 0) View.GONE else View.VISIBLE

        // Hide the header content when there is no caption
        if (TextUtils.isEmpty(caption)) {
            contentFrame.visibility = View.GONE
        } else {
            contentFrame.visibility = View.VISIBLE
            accountName.text = caption
        }
        return view
    }

    /**
     * The account name becomes the section caption. A null account gives a null caption, which
     * hides the header content.
     */
    inner class AccountSection(var mAccount: NavAccount?,
                               adapter: BaseAdapter) : Section(mAccount?.name, adapter) {

        /**
         * Positions after 0 shift down by one into the vault adapter, so position 3 returns vault
         * item 2. An empty vault adapter returns null.
         */
        override fun getItem(position: Int): Any? =
            if (position == 0)
                this.mAccount
            else if (mAdapter.isEmpty) null else mAdapter.getItem(position - 1)
    }
}
