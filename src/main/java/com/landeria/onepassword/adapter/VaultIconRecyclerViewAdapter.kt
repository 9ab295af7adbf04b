/*
 * Shows vault icons taken from a TypedArray of drawable resources, drawing each as a rounded,
 * grey-bordered bitmap and marking the chosen one with a tick. The caller sets selectedItem and a
 * click listener; taps report the holder's adapter position, which getItem turns back into a
 * resource id. The TypedArray is read on every bind, count and lookup, so it must not be recycled
 * while the adapter is in use.
 */
package com.landeria.onepassword.adapter

import android.content.Context
import android.content.res.TypedArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.landeria.onepassword.R
import com.landeria.onepassword.b5.utils.B5Utils

class VaultIconRecyclerViewAdapter internal constructor(context: Context?, private val mVaultIcons: TypedArray) :
    RecyclerView.Adapter<VaultIconRecyclerViewAdapter.ViewHolder>() {
    private val mInflater: LayoutInflater
    var mClickListener: ItemClickListener? = null
    /**
     * Index of the icon to tick, or null for none. Setting it does not refresh any cell here;
     * ticks only change when cells are rebound.
     */
    var selectedItem: Int? = null

    // inflates the item layout from xml when needed
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = mInflater.inflate(R.layout.vault_icon_recyclerview_item, parent, false)
        return ViewHolder(view)
    }

    // binds the icon and tick to each cell
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val context = holder.mIconView.context ?: return
        // A position with no resource yields -1, which is handed on to the bitmap helper as is.
        val imageResource = mVaultIcons.getResourceId(position, -1)
        var originalBitmap = B5Utils.getBitmap(context, imageResource);
        val borderRadius = context.resources.getDimensionPixelSize(R.dimen.account_img_rounded_border_size)
        val desiredImageSize = context.resources.getDimensionPixelSize(R.dimen.vault_img_picker_icon_size)
        val roundedBitmap = B5Utils.getRoundedImageWithBorder(
            originalBitmap,
            ContextCompat.getColor(context, R.color.bits_grey_one),
            context,
            desiredImageSize,
            borderRadius, false
        )
        holder.mIconView.setImageBitmap(roundedBitmap)

        // The first icon never shows a tick
        if (position != 0
            && (selectedItem != null && position == selectedItem)
        ) {
            holder.mTickView.setVisibility(View.VISIBLE)
        } else {
            holder.mTickView.setVisibility(View.INVISIBLE)
        }
    }

    // total number of cells
    override fun getItemCount(): Int {
        return mVaultIcons.length()
    }

    // stores and recycles views as they are scrolled off screen
    inner class ViewHolder internal constructor(itemView: View) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var mIconView: ImageView
        var mTickView: ImageView
        override fun onClick(view: View) {
            if (mClickListener != null) mClickListener!!.onItemClick(adapterPosition)
        }

        init {
            mIconView = itemView.findViewById(R.id.icon_image)
            mTickView = itemView.findViewById(R.id.tick)
            itemView.setOnClickListener(this)
        }
    }

    // convenience method for getting data at click position
    fun getItem(id: Int): Int {
        // Returns -1 when the index has no resource.
        return mVaultIcons.getResourceId(id, -1)
    }

    // allows clicks events to be caught
    fun setClickListener(itemClickListener: ItemClickListener?) {
        mClickListener = itemClickListener
    }

    // callback for icon clicks
    interface ItemClickListener {
        fun onItemClick(position: Int)
    }

    init {
        // The inflater is assigned here rather than at its declaration; it is only used once views
        // are created, after construction finishes.
        mInflater = LayoutInflater.from(context)
    }
}
