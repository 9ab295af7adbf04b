/*
 * Shows field types as rows in a list and reports which one the user tapped. The fragment builds
 * the list and passes in itself and a listener. Each row's click first dismisses that fragment,
 * then hands the row's enum value to the listener.
 */
package com.landeria.onepassword.addfield

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.landeria.onepassword.R
import com.landeria.onepassword.enums.Enumerations

/**
 * Lists the field types that can be added to an item.
 */
class AddFieldAdapter constructor(
    val context: Context?,
    val frag: AddFieldFrag,
    private val onAddFieldItemListener: OnAddFieldListener?,
    val data: List<Enumerations.FieldTypeEnum>
) : RecyclerView.Adapter<AddFieldAdapter.ViewHolderItem>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderItem {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.popup_item_row, parent, false)

        return ViewHolderItem(view, onAddFieldItemListener);
    }

    override fun onBindViewHolder(holder: ViewHolderItem, position: Int) {
        return holder.bind(data.get(position), position)
    }

    override fun getItemCount(): Int {
        return data.size;
    }

    /**
     * This is an inner class so the click handler can reach the adapter's frag. Holders are reused
     * across rows, so bind rewrites every per-row value, including the click listener and
     * fieldValue.
     */
    inner class ViewHolderItem(val view: View,
                               private val onAddFieldItemListener: OnAddFieldListener?) : RecyclerView.ViewHolder(view), View.OnClickListener {
        private val imageView: ImageView
        private val addFieldText: TextView
        private val divider: View
        private lateinit var fieldValue: Enumerations.FieldTypeEnum

        init {
            imageView = view.findViewById(R.id.rowIcon)
            addFieldText = view.findViewById(R.id.line1)
            divider = view.findViewById(R.id.divider)
        }

        fun bind(item: Enumerations.FieldTypeEnum, position: Int) {
            // The click listener is set here rather than in init, and fieldValue is assigned in
            // the same call, so a click never reads the lateinit before it is set.
            itemView.setOnClickListener(this)
            fieldValue = item

            imageView.visibility = View.GONE
            addFieldText.text = item.labelStr
            // The divider is shown only for rows whose type has isB5Feature set; every other row
            // hides it.
            divider.visibility = if (item.isB5Feature) View.VISIBLE else View.GONE
        }

        override fun onClick(view: View?) {
            frag.dismiss()
            onAddFieldItemListener?.onAddFieldItemClick(fieldValue)
        }
    }

    interface OnAddFieldListener {
        fun onAddFieldItemClick(customFieldsEnum: Enumerations.FieldTypeEnum)
    }
}
