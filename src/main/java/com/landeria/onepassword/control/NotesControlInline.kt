/*
 * Notes field placed inside an item's panel. Its edit view is top-aligned, with a hint and a
 * minimum height, long-press is turned off, and the label stays hidden.
 */
package com.landeria.onepassword.control

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.landeria.onepassword.R
import com.landeria.onepassword.item.ItemProperty

class NotesControlInline(parentPanel: LinearLayout, itemProperty: ItemProperty) :
    NotesControlAbstract(parentPanel, itemProperty) {

    init {
        mDataView.gravity = Gravity.START or Gravity.TOP
        mDataView.setHint(R.string.YourNoteMsg)
        val minHeight = mContext.resources.getDimensionPixelSize(R.dimen.secure_note_edittext_min_height)
        mDataView.minHeight = minHeight
        mOnLongClickListener = null
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Hidden after super.setEnabled, so the label stays gone whatever the parent sets.
        mLabelView.visibility = View.GONE
    }
}
