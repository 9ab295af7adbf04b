/*
 * Shows a list of category entries in a bottom sheet and reports the tapped entry back to a
 * caller. The RecyclerView adapter takes its row count and items from the wrapped
 * EntityEnumAdapter and inflates one row layout per holder. Each holder keeps the item it was last
 * bound to. On a tap it logs that item, dismisses the owning fragment, and then passes the item to
 * the listener if one is set.
 */
package com.landeria.onepassword.choosecategory

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.landeria.onepassword.R
import com.landeria.onepassword.adapter.EntityEnumAdapter
import com.landeria.onepassword.enums.EntityEnum
import com.landeria.onepassword.support.LogUtils

class ChooseCategoryAdapter(
    val context: Context?, val frag: ChooseCategoryFrag,
    private val onChooseCategoryListener: OnChooseCategoryListener?,
    val data: EntityEnumAdapter<EntityEnum>
) :
    RecyclerView.Adapter<ChooseCategoryAdapter.ViewHolderItem>() {

    /**
     * The listener may be null. In that case a tapped row only closes the sheet.
     */
    interface OnChooseCategoryListener {
        /** Selects a category item  */
        fun onChooseCategoryItemClick(item: EntityEnum)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderItem {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.popup_item_row, parent, false)
        // The listener is handed to each holder when the holder is created, not looked up from the
        // adapter at click time.
        return ViewHolderItem(view, onChooseCategoryListener)
    }

    override fun onBindViewHolder(holderItem: ViewHolderItem, position: Int) {
        // Binding a recycled holder replaces its stored item, so a tap always reports the entry
        // the row currently shows.
        holderItem.bind(data.getItem(position))
    }

    override fun getItemCount(): Int {
        // This count must match the positions that getItem accepts, because onBindViewHolder asks
        // for every position below it.
        return data.count
    }

    inner class ViewHolderItem(
        val view: View,
        private val onChooseCategoryListener: OnChooseCategoryListener?
    ) : RecyclerView.ViewHolder(view), View.OnClickListener {
        private val imageView: ImageView = view.findViewById(R.id.rowIcon)
        private val categoryText: TextView = view.findViewById(R.id.line1)

        /**
         * This is set only in bind. The click listener is attached in that same call, so onClick
         * never reads it uninitialised.
         */
        private lateinit var categoryItem: EntityEnum

        fun bind(item: EntityEnum) {
            itemView.setOnClickListener(this)
            this.categoryItem = item

            // A runtime bitmap takes priority; the resource icon is used only when no bitmap is
            // present.
            if (item.iconBitmap == null)
                imageView.setImageResource(item.iconResId)
            else
                imageView.setImageBitmap(item.iconBitmap)

            categoryText.text = item.localizedString
        }

        override fun onClick(view: View?) {
            // TextUtils.isEmpty treats null and "" alike, so either case logs the caption resource
            // id instead of the text.
            LogUtils.logFrameworkMsg(
                "selected enum=>" + if (!TextUtils.isEmpty(categoryItem.localizedString))
                    categoryItem.localizedString
                else
                    "EMPTY: RESID=>" + categoryItem.captionResId
            )

            // The sheet is dismissed before the callback runs, so the listener runs after the
            // close has been requested.
            frag.dismiss()
            if (onChooseCategoryListener != null)
                 onChooseCategoryListener.onChooseCategoryItemClick(this.categoryItem)
        }
    }
}
