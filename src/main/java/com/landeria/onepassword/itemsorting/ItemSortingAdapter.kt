/*
 * Fills the sorting bottom sheet with one row per sorting type and marks the current choice with a
 * check mark and a direction arrow. Tapping a row dismisses the owning sheet, then passes the
 * chosen type and the resulting direction to the listener. The current sort and direction are
 * fixed when the adapter is built, so showing a changed selection needs a new adapter.
 */
package com.landeria.onepassword.itemsorting

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.landeria.onepassword.R
import com.landeria.onepassword.enums.Enumerations.SortingType

class ItemSortingAdapter(val context: Context?,
                         val frag: ItemSortingFrag,
                         val selectedSort: SortingType,
                         val isDescending: Boolean,
                         private val onSortItemListener: OnSortItemListener?,
                         val data: List<SortingType>) : RecyclerView.Adapter<ItemSortingAdapter.ViewHolderItem>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderItem {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.sorting_bottom_sheet_item, parent, false) as LinearLayout
        return ViewHolderItem(v, onSortItemListener)
    }

    override fun onBindViewHolder(holder: ViewHolderItem, position: Int) {
        holder.bind(data[position], position)
    }

    override fun getItemCount() = data.size


    interface OnSortItemListener {
        fun onSortingItemClick(sortingType: SortingType, isDescending: Boolean)
    }

    inner class ViewHolderItem(val view: View, val onSortItemListener: OnSortItemListener?) : RecyclerView.ViewHolder(view),
            View.OnClickListener {

        private val textView: TextView
        private val orderingIcon: ImageView
        private val checkMarkIcon: ImageView
        /**
         * Assigned in bind, which also attaches the click listener, so onClick can only run after
         * this is set.
         */
        private lateinit var sortingType: SortingType

        fun bind(item: SortingType, position: Int) {
            // The selected row is found by comparing the enum ordinal with the row position. This
            // holds only while data lists every SortingType in declaration order, as
            // ItemSortingFrag supplies it. For example, a selectedSort with ordinal 2 marks the
            // third row.
            val sortChekmarkVisible = selectedSort.ordinal == position
            itemView.setOnClickListener(this)
            sortingType = item
            textView.text = context?.getString(item.labelResId)
            textView.isSelected = sortChekmarkVisible
            checkMarkIcon.visibility = if (sortChekmarkVisible) View.VISIBLE else View.INVISIBLE
            orderingIcon.visibility = if (sortChekmarkVisible) View.VISIBLE else View.INVISIBLE
            // The arrow image is set on every row, but the visibility line above hides it on all
            // rows except the selected one.
            orderingIcon.setImageResource(if (isDescending) R.drawable.ic_arrow_downward else R.drawable.ic_arrow_up)
        }

        override fun onClick(view: View?) {
            frag.dismiss()
            // Tapping the current sort flips its direction: if it is descending, a second tap asks
            // for ascending. Picking any other sort starts from that type's own default direction
            // instead.
            val isDescendingAction = if (selectedSort == sortingType) !isDescending else sortingType.isDefaultDescending()
            onSortItemListener?.run { onSortingItemClick(sortingType, isDescendingAction) }
        }

        init {
            textView = view.findViewById(R.id.sorting_text)
            orderingIcon = view.findViewById(R.id.ordering_icon)
            checkMarkIcon = view.findViewById(R.id.checkmark)
        }
    }
}
