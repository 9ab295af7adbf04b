/*
 * Full secure-note variant of the notes control: both the editable view and the read-only view
 * show the whole note on as many lines as it needs.
 */
package com.landeria.onepassword.control

import android.widget.LinearLayout
import com.landeria.onepassword.item.ItemProperty

/**
 * Custom class for secured notes.
 */
class NotesControl(topPanel: LinearLayout, itemProperty: ItemProperty) :
    NotesControlAbstract(topPanel, itemProperty) {

    init {
        mDataView.maxLines = Int.MAX_VALUE
        mDataCpyView.isSingleLine = false
        mDataCpyView.maxLines = Int.MAX_VALUE
    }
}
