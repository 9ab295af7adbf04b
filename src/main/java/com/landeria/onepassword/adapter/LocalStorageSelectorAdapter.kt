/*
 * Shows storage locations as rows, each with its path text and an icon picked by the location's
 * ending, and reports row taps to the listener passed in. When the Uri list is null there are no
 * rows and binding does nothing. Each view holder registers itself as its row's click handler and
 * passes the row's layout position to the listener.
 */
package com.landeria.onepassword.adapter

import android.content.Context
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.landeria.onepassword.R
import com.landeria.onepassword.mgr.StorageAccessMgr

open class LocalStorageSelectorAdapter internal constructor(
    val context: Context?,
    private val dataList: List<Uri>?,
    private val onClickListener: OnClickListener
) : RecyclerView.Adapter<LocalStorageSelectorAdapter.ViewHolder>() {

    interface OnClickListener {
        fun onClick(position: Int)
    }

    // stores and recycles views as they are scrolled off screen
    inner class ViewHolder(val view: View, val onClickListener: OnClickListener?) :
        RecyclerView.ViewHolder(view), View.OnClickListener {
        private var textView: TextView = view.findViewById(R.id.line1)
        private var iconView: ImageView = view.findViewById(R.id.rowIcon)

        fun bind(uri: Uri, position: Int) {
            view.setOnClickListener(this);

            // Example: for a printed path "docs/vaults/a.opvault" the last slash is at index 11,
            // so the grey span covers indexes 0 to 11, "docs/vaults/"; with no slash the span runs
            // from 0 to 0 and colours nothing.
            val instanceFileName = StorageAccessMgr.printPath(uri)
            // make everything up to the last slash grey
            val ss = SpannableString(instanceFileName)
            // The context must be non-null by the time rows are bound, since the !! throws
            // otherwise.
            val color: Int =
                ContextCompat.getColor(context!!, R.color.dark_bits_grey_one)
            ss.setSpan(
                    ForegroundColorSpan(color),
                    0,
                    instanceFileName.lastIndexOf('/') + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            textView.text = ss

            // The check is case-sensitive and looks at the whole Uri string; anything without that
            // exact ending gets the opvault icon.
            if (uri.toString().endsWith(".agilekeychain")) {
                iconView.setImageResource(R.drawable.keychain_icon)
            } else {
                iconView.setImageResource(R.drawable.opvault_icon)
            }
        }

        override fun onClick(view: View?) {
            onClickListener?.onClick(layoutPosition)
        }
    }

    // inflates the row layout from xml when needed
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view: View =
            inflater.inflate(R.layout.vault_item_row, parent, false)
        // The cast requires the row layout's root to be a LinearLayout.
        return ViewHolder(view as LinearLayout, onClickListener)
    }

    // binds the data to the view and textView in each row
    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int
    ) {
        if (dataList != null) {
            holder.bind(dataList[position], position)
        }
    }

    // total number of rows
    override fun getItemCount(): Int {
        return dataList?.size ?: 0
    }
}
